/*
 * Checks relic tooltip text. tooltip turns the components a stack returns for the test player into
 * plain strings, and count finds exact line matches. The first test flips Blood Magic's loaded
 * flag and restores it in finally. The second raises an Ichor Vessel's level and sets its Not
 * Today cooldown, then reads the lines again.
 */
package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldania.marrelics.items.IchorVesselItem;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;

/** J03: the relic tooltip lines follow the loaded mods; the Ichor Vessel shows its reserve and Not Today. */
class J03TooltipTest extends ModTestBase {

    @Test
    void j03_requiresLinesFollowTheLoadedMods() {
        ItemStack ring = new ItemStack(ModItems.BLOOD_SHIELD_RING.get());
        // With no companion mod marked loaded, the ring shows its requirement line exactly once.
        assertEquals(1, count(tooltip(ring), "Requires Blood Magic"));
        ModList.get().setLoaded("bloodmagic", true);
        try {
            assertEquals(0, count(tooltip(ring), "Requires Blood Magic"));
            // The grimoire needs both mods, so Iron's Spells still missing keeps its line.
            assertEquals(1, count(tooltip(new ItemStack(ModItems.BLOODGRIMOIRE.get())),
                    "Requires Blood Magic and Iron's Spells"));
        } finally {
            // This is restored in finally so the Damon's Blessing check below, and later tests,
            // see Blood Magic absent.
            ModList.get().setLoaded("bloodmagic", false);
        }
        // Damon's Blessing shows its line whether or not Vampirism is there.
        assertEquals(1, count(tooltip(new ItemStack(ModItems.DAMONS_BLESSING.get())), "Enhanced by Vampirism"));
    }

    @Test
    void j03_ichorVesselShowsItsReserveAndNotToday() {
        ItemStack vessel = new ItemStack(ModItems.ICHOR_VESSEL.get());
        IchorVesselItem relic = (IchorVesselItem) vessel.m_41720_();
        List<String> lines = tooltip(vessel);
        // Only the prefix is matched, because the reserve's maximum is not fixed here; the full
        // list is the failure message.
        assertEquals(1, lines.stream().filter(l -> l.startsWith("Ichor: 0 / ")).count(), lines.toString());
        assertEquals(0, count(lines, "Not Today is ready"));

        // At level 10 the ready line appears, and setting a cooldown of 2450 turns it into the
        // recovery line shown as 2:02.
        relic.setLevel(vessel, 10);
        assertEquals(1, count(tooltip(vessel), "Not Today is ready"));
        relic.setAbilityCooldown(vessel, "not_today", 2450);
        assertEquals(1, count(tooltip(vessel), "Not Today recovers in 2:02"));
    }

    private List<String> tooltip(ItemStack stack) {
        // The anonymous TooltipFlag uses only the interface's default methods.
        return stack.m_41651_(game.player(), new TooltipFlag() {}).stream().map(Component::getString).toList();
    }

    private static long count(List<String> lines, String line) {
        // Only whole-line matches count, so a line with extra text around it gives 0.
        return lines.stream().filter(line::equals).count();
    }
}
