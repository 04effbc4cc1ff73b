/*
 * Defines a relic with three abilities. arcane_orb and mana_echo hold only stats, while
 * sanity_eclipse is also given instantaneous CastData from the inventory. Item use (m_7203_) and
 * the eclipse cast both stop on the SHADOW_VOID effect and on level.m_5776_(), then pass the work
 * to OblivionScepterEventHandler.fireOrb or castEclipse. The static getters let callers read
 * leveled stat values from any stack. They return fixed fallbacks when the stack holds a different
 * item, and 0.0 for the echo stats and the eclipse damage and gap stats while canUseAbility
 * refuses that ability. In the main hand the item also carries one extra attribute modifier.
 */
package com.taldania.marrelics.items;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.taldania.marrelics.event.OblivionScepterEventHandler;
import com.taldania.marrelics.registry.ModEffects;

import it.hurts.sskirillss.relics.items.relics.base.RelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.CastData;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastStage;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastType;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.RelicContainer;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilityData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.StatData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.misc.UpgradeOperation;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;
import it.hurts.sskirillss.relics.utils.MathUtils;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class OblivionScepterItem extends RelicItem {

    public static final String ABILITY_ARCANE_ORB = "arcane_orb";
    public static final String ABILITY_MANA_ECHO = "mana_echo";
    public static final String ABILITY_SANITY_ECLIPSE = "sanity_eclipse";

    /**
     * Both level gates feed requiredLevel in constructDefaultRelicData, and the matching getters
     * rely on canUseAbility to return 0.0 until that level is reached.
     */
    public static final int ECHO_REQUIRED_LEVEL = 5;
    public static final int ECLIPSE_REQUIRED_LEVEL = 10;
    public static final double ECLIPSE_RADIUS = 9.0;
    public static final double DAMAGE_PER_MANA = 1.0;
    public static final float DAMAGE_PER_EXPERIENCE = 2.0f;
    /**
     * Added only for the main hand by getAttributeModifiers with Operation.ADDITION, so it shifts
     * the attribute by -2.8 rather than scaling it.
     */
    private static final double ATTACK_SPEED_MODIFIER = -2.8;

    @Override
    public RelicData constructDefaultRelicData() {
        // Builds the stat table that getAbilityValue reads, so each stat name here must match the
        // string its getter passes. Only sanity_eclipse is given CastData, matching the single
        // ability castActiveAbility acts on. Both cooldown stats use negative ADD modifiers, which
        // is why their getters clamp the result.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_ARCANE_ORB)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("mana_ratio")
                                        .initialValue(3d, 3.6d)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.65d)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(2d, 2d)
                                        .upgradeModifier(UpgradeOperation.ADD, -0.16d)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_MANA_ECHO)
                                .requiredLevel(ECHO_REQUIRED_LEVEL)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("echo_chance")
                                        .initialValue(10d, 11d)
                                        .upgradeModifier(UpgradeOperation.ADD, 1.95d)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("echo_return")
                                        .initialValue(15d, 16d)
                                        .upgradeModifier(UpgradeOperation.ADD, 2.45d)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_SANITY_ECLIPSE)
                                .requiredLevel(ECLIPSE_REQUIRED_LEVEL)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .container(new RelicContainer[]{RelicContainer.INVENTORY})
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("base_damage")
                                        .initialValue(4d, 5d)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.6d)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("gap_ratio")
                                        .initialValue(0.10d, 0.12d)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.018d)
                                        .formatValue(value -> MathUtils.round(value, 2))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(170d, 170d)
                                        .upgradeModifier(UpgradeOperation.ADD, -4.0d)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 20, 100))
                .loot(LootData.builder()
                        .entry("irons_spellbooks:chests/(mountain_tower|pyromancer_tower)[\\w_/]*", 0.02F)
                        .build())
                .build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> inherited = super.getAttributeModifiers(slot, stack);
        // Slots other than MAINHAND get the inherited map back unchanged.
        if (slot != EquipmentSlot.MAINHAND) {
            return inherited;
        }

        // The inherited entries are copied into a fresh immutable builder first, so the extra
        // modifier sits alongside them instead of replacing them.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.putAll(inherited);
        // Keyed on Attributes.f_22283_, and uses the f_41375_ field reached through the superclass
        // chain as the modifier's identifier.
        builder.put(
                Attributes.f_22283_,
                new AttributeModifier(
                        f_41375_,
                        "Weapon modifier",
                        ATTACK_SPEED_MODIFIER,
                        AttributeModifier.Operation.ADDITION
                )
        );
        return builder.build();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // This check comes before the side test, so both sides refuse with m_19100_ while the
        // player has SHADOW_VOID.
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // A true m_41519_(this) from the player's m_36335_() also refuses before any side split.
        if (player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // When m_5776_() is true the method answers m_19090_ without calling fireOrb, so the orb
        // is fired only where m_5776_() is false.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }

        // The handler's boolean picks the result: true gives m_19090_ and false gives m_19100_. A
        // refused orb therefore reports m_19100_ even after all earlier checks passed.
        boolean fired = OblivionScepterEventHandler.fireOrb(player, stack, hand);
        return fired ? InteractionResultHolder.m_19090_(stack) : InteractionResultHolder.m_19100_(stack);
    }

    /**
     * Acts only for sanity_eclipse; every other ability name returns at once. Its side test and
     * SHADOW_VOID test mirror those in m_7203_, so the same effect blocks both the orb and the
     * eclipse.
     */
    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType type, CastStage stage) {
        if (!ABILITY_SANITY_ECLIPSE.equals(ability)) {
            return;
        }
        // Any stage other than END is ignored, so castEclipse is reached only from the END stage.
        if (stage != CastStage.END) {
            return;
        }
        if (player.m_9236_().m_5776_()) {
            return;
        }
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return;
        }
        OblivionScepterEventHandler.castEclipse(player, stack);
    }

    /**
     * Reads mana_ratio with no canUseAbility check, since arcane_orb sets no requiredLevel. A
     * stack of another item gives 3.0, the low end of the stat's initialValue pair.
     */
    public static double getOrbManaRatio(ItemStack stack) {
        if (stack.m_41720_() instanceof OblivionScepterItem item) {
            return item.getAbilityValue(stack, ABILITY_ARCANE_ORB, "mana_ratio");
        }
        return 3.0;
    }

    /**
     * Clamped at zero so the negative ADD steps can never produce a negative cooldown. For
     * example, a raw -0.2 returns 0.0. Other items fall back to 2.0.
     */
    public static double getOrbCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof OblivionScepterItem item) {
            return Math.max(0d, item.getAbilityValue(stack, ABILITY_ARCANE_ORB, "cooldown"));
        }
        return 2.0;
    }

    /**
     * Returns 0.0 both for other items and while canUseAbility refuses mana_echo, so a caller sees
     * a zero chance below ECHO_REQUIRED_LEVEL without checking the item itself.
     */
    public static double getEchoChance(ItemStack stack) {
        if (stack.m_41720_() instanceof OblivionScepterItem item) {
            if (!item.canUseAbility(stack, ABILITY_MANA_ECHO)) {
                return 0.0;
            }
            return item.getAbilityValue(stack, ABILITY_MANA_ECHO, "echo_chance");
        }
        return 0.0;
    }

    /**
     * Gated the same way as getEchoChance, giving a 0.0 return before mana_echo is usable.
     */
    public static double getEchoReturn(ItemStack stack) {
        if (stack.m_41720_() instanceof OblivionScepterItem item) {
            if (!item.canUseAbility(stack, ABILITY_MANA_ECHO)) {
                return 0.0;
            }
            return item.getAbilityValue(stack, ABILITY_MANA_ECHO, "echo_return");
        }
        return 0.0;
    }

    /**
     * Below the level at which canUseAbility allows sanity_eclipse, the base damage reads as 0.0.
     */
    public static double getEclipseBaseDamage(ItemStack stack) {
        if (stack.m_41720_() instanceof OblivionScepterItem item) {
            if (!item.canUseAbility(stack, ABILITY_SANITY_ECLIPSE)) {
                return 0.0;
            }
            return item.getAbilityValue(stack, ABILITY_SANITY_ECLIPSE, "base_damage");
        }
        return 0.0;
    }

    /**
     * Same gate as getEclipseBaseDamage, applied to gap_ratio.
     */
    public static double getEclipseGapRatio(ItemStack stack) {
        if (stack.m_41720_() instanceof OblivionScepterItem item) {
            if (!item.canUseAbility(stack, ABILITY_SANITY_ECLIPSE)) {
                return 0.0;
            }
            return item.getAbilityValue(stack, ABILITY_SANITY_ECLIPSE, "gap_ratio");
        }
        return 0.0;
    }

    /**
     * Unlike the other eclipse getters, this one skips canUseAbility and floors the result at 1.0,
     * so a raw 0.5 returns 1.0. Other items fall back to 60.0.
     */
    public static double getEclipseCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof OblivionScepterItem item) {
            return Math.max(1d, item.getAbilityValue(stack, ABILITY_SANITY_ECLIPSE, "cooldown"));
        }
        return 60.0;
    }
}
