/*
 * For each relic row, the test counts the vertices drawn in render types whose names contain the
 * row's texture file. The count must be zero with the slot empty, above zero two ticks after the
 * relic is put in its curio slot, and zero again one tick after the slot is emptied.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.count;
import static com.taldania.marrelics.TestKit.equip;
import static com.taldania.marrelics.TestKit.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.taldania.marrelics.registry.ModItems;

import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;


/**
 * J41: each worn relic's curio renderer (registered at client setup) draws its model on the
 * player while the relic is worn, and nothing once it is taken off. The frames are seen from
 * behind the player, so the local player is drawn.
 */
class J41WornRelicVisualsTest extends ModTestBase {
    /**
     * Each row gives the curio slot type, the registry entry of the relic and the texture file its
     * renderer binds; the file name is matched as a substring of render type names.
     */
    static Stream<Arguments> relics() {
        return Stream.of(
                arguments("hands", ModItems.RIME_GIANT_BRACER, "rime_giant_bracer.png"),
                arguments("necklace", ModItems.APOSTLE_OF_DECAY, "apostle_of_decay.png"),
                arguments("head", ModItems.DEMONIC_CROWN, "demonic_crown.png"),
                arguments("necklace", ModItems.PRISM_OF_RETRIBUTION, "prism_of_retribution.png"),
                arguments("belt", ModItems.ICHOR_VESSEL, "ichor_vessel.png"),
                arguments("belt", ModItems.DEAD_LIGHT_LANTERN, "dead_light_lantern.png"),
                arguments("back", ModItems.ILLUSION_CAPE, "illusion_cape_clasp.png"));
    }

    /**
     * The display name of each case is the texture file.
     */
    @ParameterizedTest(name = "{2}")
    @MethodSource("relics")
    void j41_wornRelicIsDrawnOnlyWhileWorn(String slot, RegistryObject<? extends Item> relic, String texture) {
        Minecraft mc = game.client();
        // The zero baseline makes sure that any vertices counted later come from the relic and not
        // from something else in the scene.
        assertEquals(0, count(frame(mc, true), texture));

        equip(game.player(), slot, new ItemStack(relic.get()));
        // A packet sent to the client reaches its client state on the next client tick, so two
        // ticks leave room for the new slot contents to arrive before drawing.
        tick(2);
        assertTrue(count(frame(mc, true), texture) > 0, texture + " drawn while worn");

        // The empty stack takes the relic off the same slot it was put in.
        equip(game.player(), slot, ItemStack.f_41583_);
        tick(1);
        assertEquals(0, count(frame(mc, true), texture), texture + " gone once taken off");
    }
}
