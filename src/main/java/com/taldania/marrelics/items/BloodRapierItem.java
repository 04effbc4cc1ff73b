/*
 * Defines the rapier relic's two passive abilities and the weapon stats it gives in the main hand.
 * Blood Price has no trigger in this class: getBonusDamage converts an LP figure cached on the
 * stack tag into bonus damage for its callers. Bleeding starts from the hit hook, which passes
 * each qualifying hit to BloodRapierEventHandler.openWound, while getBleedDuration supplies the
 * wound length.
 */
package com.taldania.marrelics.items;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.taldania.marrelics.event.BloodRapierEventHandler;
import com.taldania.marrelics.registry.ModEffects;

import it.hurts.sskirillss.relics.items.relics.base.RelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilityData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.StatData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.misc.UpgradeOperation;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.misc.LootCollections;
import it.hurts.sskirillss.relics.utils.MathUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Relic rapier, held in the main hand or worn as a curio. Blood Price (with Blood Magic) adds
 * damage from the wielder's LP, which BloodMagicCompat caches on the stack; Bleeding (level 5)
 * opens a wound on every main-hand hit that BloodRapierEventHandler drains over time.
 */
public class BloodRapierItem extends RelicItem implements ICurioItem {

    /**
     * These ids key the ability definitions and every stat lookup below.
     */
    public static final String ABILITY_BLOOD_PRICE = "blood_price";
    public static final String ABILITY_BLEEDING = "bleeding";

    /** Stack key written by BloodMagicCompat with the wielder's current LP. */
    private static final String TAG_CACHED_LP = "CachedPlayerLP";

    public BloodRapierItem() {
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // lp_per_damage drops by 400 per upgrade, so each bonus point costs less LP, while
        // max_bonus rises by 0.5. Bleeding has only a duration stat and unlocks at relic level 5.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_BLOOD_PRICE)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("lp_per_damage")
                                        .initialValue(10000.0D, 8000.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -400.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("max_bonus")
                                        .initialValue(4.0D, 6.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.5D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_BLEEDING)
                                .requiredLevel(5)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("duration")
                                        .initialValue(3.0D, 5.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.5D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 15, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.NETHER)
                        .build())
                .build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // A new map is built on every call. Any slot other than MAINHAND gets it empty, so wearing
        // the rapier as a curio adds no weapon stats through this method.
        Multimap<Attribute, AttributeModifier> multimap = HashMultimap.create();
        if (slot == EquipmentSlot.MAINHAND) {
            // A light blade: less damage than a sword, faster swings.
            multimap.put(Attributes.f_22281_,
                    new AttributeModifier(f_41374_, "Weapon modifier", 3.0D, AttributeModifier.Operation.ADDITION));
            multimap.put(Attributes.f_22283_,
                    new AttributeModifier(f_41375_, "Weapon modifier", -2.0D, AttributeModifier.Operation.ADDITION));
        }
        return multimap;
    }

    /**
     * Every main-hand hit by a player opens a wound, unless Shadow Void seals the wielder's
     * relics; the handler refuses it while Bleeding is locked.
     */
    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Non-player attackers, such as a mob holding the rapier, never open wounds, and the
        // m_5776_ check must be false for the attacker's level before the handler runs.
        if (!attacker.m_9236_().m_5776_() && attacker instanceof Player player
                && !player.m_21023_(ModEffects.SHADOW_VOID.get())) {
            BloodRapierEventHandler.openWound(player, target, stack);
        }
        // Opening a wound does not change the return value; the base behaviour decides it.
        return super.m_7579_(stack, target, attacker);
    }

    /** Whether Bleeding is unlocked on this stack. */
    public static boolean hasBleeding(ItemStack stack) {
        // Any other item returns false; for a rapier, canUseAbility decides whether Bleeding is
        // open.
        return stack.m_41720_() instanceof BloodRapierItem item && item.canUseAbility(stack, ABILITY_BLEEDING);
    }

    /** Seconds each wound stays open. */
    public static double getBleedDuration(ItemStack stack) {
        // The raw stat is floored at 0, so 3.5 stays 3.5; any other item gives 0 seconds.
        if (stack.m_41720_() instanceof BloodRapierItem item) {
            return Math.max(0.0D, item.getAbilityValue(stack, ABILITY_BLEEDING, "duration"));
        }
        return 0.0D;
    }

    /**
     * Extra damage from the cached LP: one point per lp_per_damage LP, capped at max_bonus. A stack
     * with no cache (no Blood Magic) gives 0.
     */
    public static double getBonusDamage(ItemStack stack) {
        if (!(stack.m_41720_() instanceof BloodRapierItem item)) return 0.0D;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return 0.0D;
        int lp = tag.m_128451_(TAG_CACHED_LP);
        double perDamage = item.getAbilityValue(stack, ABILITY_BLOOD_PRICE, "lp_per_damage");
        // Both guards return 0 early. The perDamage guard also keeps the division below from
        // running with a zero or negative step.
        if (lp <= 0 || perDamage <= 0.0D) return 0.0D;
        double cap = Math.max(0.0D, item.getAbilityValue(stack, ABILITY_BLOOD_PRICE, "max_bonus"));
        // Bonus grows linearly with LP up to the cap. For example, 30000 LP at 10000 per point
        // gives 3.0 under a cap of 4, while 80000 LP would give 8.0 and is cut to 4.
        return Math.min(cap, lp / perDamage);
    }

    /**
     * Always true, so using the rapier may equip it into a curio slot without any further
     * condition.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
