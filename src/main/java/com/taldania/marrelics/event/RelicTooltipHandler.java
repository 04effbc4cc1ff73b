/*
 * Adds extra lines to item tooltips. For some relics it adds a notice when a companion mod that
 * the relic needs, or is enhanced by, is not loaded; the Ichor Vessel instead gets its stored
 * amount and, from level 10, the state of its "not_today" cooldown. Each item check runs on its
 * own, and the mod-loaded flags are looked up once per tooltip and shared by all the checks.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.items.IchorVesselItem;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class RelicTooltipHandler {

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        var stack = event.getItemStack();
        // An empty stack gets no extra lines.
        if (stack.m_41619_()) return;

        var tooltip = event.getToolTip();
        var modList = ModList.get();
        // The flags are computed once here so each item branch below reuses them instead of
        // querying the mod list again.
        boolean bmLoaded = modList.isLoaded("bloodmagic");
        boolean ironsLoaded = modList.isLoaded("irons_spellbooks");

        // Blood-based
        if (stack.m_41720_() == ModItems.BLOOD_SHIELD_RING.get()) {
            if (!bmLoaded)
                tooltip.add(Component.m_237115_("tooltip.marrelics.requires_blood_magic").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        if (stack.m_41720_() == ModItems.BLOOD_RAPIER.get()) {
            if (!bmLoaded)
                tooltip.add(Component.m_237115_("tooltip.marrelics.requires_blood_magic").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        if (stack.m_41720_() == ModItems.BLOODGRIMOIRE.get()) {
            // The grimoire needs both mods, so the single combined notice shows when either one is
            // missing.
            if (!bmLoaded || !ironsLoaded)
                tooltip.add(Component.m_237115_("tooltip.marrelics.requires_blood_magic_and_irons_spells").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }

        // Arcane-based
        if (stack.m_41720_() == ModItems.MANA_BREAK.get()) {
            if (!ironsLoaded)
                tooltip.add(Component.m_237115_("tooltip.marrelics.requires_irons_spells").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        if (stack.m_41720_() == ModItems.MANA_FLUX_VEIL.get()) {
            if (!ironsLoaded)
                tooltip.add(Component.m_237115_("tooltip.marrelics.requires_irons_spells").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        if (stack.m_41720_() == ModItems.OBLIVION_SCEPTER.get()) {
            if (!ironsLoaded)
                tooltip.add(Component.m_237115_("tooltip.marrelics.requires_irons_spells").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        if (stack.m_41720_() == ModItems.APOSTLE_OF_DECAY.get()) {
            // Notices about enhancement use DARK_GRAY, while notices about requirements use GRAY.
            if (!ironsLoaded) // enhanced but not required
                tooltip.add(Component.m_237115_("tooltip.marrelics.enhanced_by_irons_spells").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        if (stack.m_41720_() == ModItems.DEMONIC_CROWN.get()) {
            if (!ironsLoaded) // enhanced but not required
                tooltip.add(Component.m_237115_("tooltip.marrelics.enhanced_by_irons_spells").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }

        // Vampirism-based
        if (stack.m_41720_() == ModItems.INEXHAUSTIBLE_CHALICE.get()) {
            if (!modList.isLoaded("vampirism"))
                tooltip.add(Component.m_237115_("tooltip.marrelics.requires_vampirism").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }

        // Average
        if (stack.m_41720_() == ModItems.IMMUNE_BAR.get()) {
            if (!ironsLoaded) // enhanced but not required
                tooltip.add(Component.m_237115_("tooltip.marrelics.enhanced_by_irons_spells").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        if (stack.m_41720_() == ModItems.DAMONS_BLESSING.get()) {
            // There is no loaded check here, so this line appears on every tooltip of this item
            // whether or not the mod is present.
            tooltip.add(Component.m_237115_("tooltip.marrelics.enhanced_by_vampirism").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }

        // Werewolves-based
        if (ModItems.LAST_PACK_VERTEBRA.isPresent() && stack.m_41720_() == ModItems.LAST_PACK_VERTEBRA.get()) {
            // The outer isPresent test guards the get() call, so this check only runs when the
            // vertebra item exists.
            if (!modList.isLoaded("werewolves"))
                tooltip.add(Component.m_237115_("tooltip.marrelics.requires_werewolves").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }

        // Cosmic-based
        if (stack.m_41720_() == ModItems.ICHOR_VESSEL.get()) {
            // This branch depends on no other mod and always shows the vessel's current reserve.
            appendIchorState(stack, tooltip);
        }

    }

    private static void appendIchorState(ItemStack stack, List<Component> tooltip) {
        // The pattern binds the relic so its level and cooldown can be read; any other item adds
        // nothing.
        if (!(stack.m_41720_() instanceof IchorVesselItem relic)) return;

        int ichor = Mth.m_14143_(IchorVesselItem.getIchor(stack));
        int capacity = Mth.m_14107_(IchorVesselItem.getCapacity(stack));
        tooltip.add(Component.m_237110_("tooltip.marrelics.ichor_vessel.reserve", ichor, capacity)
                .m_130940_(ChatFormatting.GOLD));

        // Not Today's line only shows on a vessel of level 10 or higher.
        if (relic.getLevel(stack) < 10) return;

        // The cooldown is read in ticks, and zero or less counts as ready.
        int ticks = relic.getAbilityCooldown(stack, "not_today");
        if (ticks <= 0) {
            tooltip.add(Component.m_237115_("tooltip.marrelics.ichor_vessel.not_today_ready")
                    .m_130940_(ChatFormatting.GREEN));
        } else {
            // There are 20 ticks per second and integer division drops the remainder. For example,
            // 1530 ticks gives 76 seconds, which is shown as "1:16".
            int seconds = ticks / 20;
            tooltip.add(Component.m_237110_("tooltip.marrelics.ichor_vessel.not_today_cooldown",
                            String.format("%d:%02d", seconds / 60, seconds % 60))
                    .m_130940_(ChatFormatting.DARK_RED));
        }
    }

}
