/*
 * Defines a curio-equippable relic with a passive lifesteal ability and an unlockable instant
 * wrath ability, plus static getters that read the levelled stats from an ItemStack.
 * castActiveAbility marks wrath as running through two entries in the caster's persistent data and
 * starts the ability cooldown. On a ServerLevel it also plays a sound and draws a ring of
 * particles. The getters turn percentage stats into fractions, floor the wrath duration and
 * cooldown, and return fixed fallbacks for other items.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModSounds;

import it.hurts.sskirillss.relics.items.relics.base.RelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.CastData;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastStage;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastType;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilityData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.StatData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.misc.UpgradeOperation;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.misc.LootCollections;
import it.hurts.sskirillss.relics.utils.MathUtils;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class DamonsBlessingItem extends RelicItem implements ICurioItem{

    /**
     * Shared by the relic data, castActiveAbility and the getters, so the ability ids used in each
     * place cannot drift apart.
     */
    public static final String ABILITY_VAMPIRE = "vampire";
    public static final String ABILITY_SATANIC_WRATH = "satanic_wrath";

    public DamonsBlessingItem() {
    }

    @Override
    public RelicData constructDefaultRelicData(){
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_VAMPIRE)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("lifesteal")
                                        .initialValue(5.0D, 8.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.778D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("radius")
                                        .initialValue(9.0D, 9.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_SATANIC_WRATH)
                                .requiredLevel(5)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("bonus_lifesteal")
                                        .initialValue(25.0D, 25.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 20.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("duration")
                                        .initialValue(6.0D, 6.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(120.0D, 120.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -10.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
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
    public void castActiveAbility(ItemStack stack, Player caster, String abilityId, CastType type, CastStage stage) {
        if (caster.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return;
        }
        if (!ABILITY_SATANIC_WRATH.equals(abilityId)) return;

        if (stage != CastStage.END) return;

        // When the level's f_46443_ flag is set the cast stops, so the state, cooldown and effects
        // below only run when it is false.
        if (caster.m_9236_().f_46443_) return;

        // A cast while damons_wrath_active is already true returns before the cooldown is added,
        // so it neither restarts the end time nor starts a cooldown.
        if (caster.getPersistentData().m_128471_("damons_wrath_active")) {
            return;
        }

        // getWrathDuration never returns less than 6, so the end time is at least 120 ticks past
        // the current m_46467_ value. The (long) cast truncates, so 6.07 gives 121.
        double duration = getWrathDuration(stack);
        caster.getPersistentData().m_128379_("damons_wrath_active", true);
        caster.getPersistentData().m_128356_("damons_wrath_end_time",
                caster.m_9236_().m_46467_() + (long) (duration * 20));

        // The stat starts at 120 with an ADD step of -10, and getWrathCooldown floors it at 10. A
        // value of 120 gives 2400 ticks; anything under 10 still gives 200.
        double cooldown = getWrathCooldown(stack);
        addAbilityCooldown(stack, ABILITY_SATANIC_WRATH, (int) (cooldown * 20));

        // Sound and particles need a ServerLevel, but the flag and cooldown above are set
        // regardless of this check.
        if (caster.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_5594_(null, caster.m_20183_(),
                    ModSounds.DAMONS_WRATH.get(), SoundSource.PLAYERS, 1.5f, 0.8f);

            // Ring of particles around the caster
            for (int i = 0; i < 40; i++) {
                // Forty points sit 2π/40 (9 degrees) apart on a circle of radius 2 around the
                // caster's m_20185_ and m_20189_, one above m_20186_. For i = 10, theta is π/2, so
                // x stays at the centre and z is offset by +2. Every point passes the same
                // trailing arguments 3, 0.1, 0.5, 0.1, 0.05.
                double theta = 2.0 * Math.PI * i / 40.0;
                double x = caster.m_20185_() + Math.cos(theta) * 2.0;
                double z = caster.m_20189_() + Math.sin(theta) * 2.0;
                serverLevel.m_8767_(ParticleTypes.f_123784_,
                        x, caster.m_20186_() + 1, z, 3, 0.1, 0.5, 0.1, 0.05);
            }
        }
    }

    /**
     * Divides the percentage stat by 100, so a lifesteal of 8 returns 0.08; other items get 0.05.
     */
    public static double getLifestealPercent(ItemStack stack) {
        if (stack.m_41720_() instanceof DamonsBlessingItem item) {
            return item.getAbilityValue(stack, ABILITY_VAMPIRE, "lifesteal") / 100.0;
        }
        return 0.05;
    }

    public static double getRadius(ItemStack stack) {
        if (stack.m_41720_() instanceof DamonsBlessingItem item) {
            return item.getAbilityValue(stack, ABILITY_VAMPIRE, "radius");
        }
        return 9.0;
    }

    /**
     * Same conversion for the wrath bonus: a stat of 25 becomes 0.25, and 45 becomes 0.45.
     */
    public static double getBonusLifestealPercent(ItemStack stack) {
        if (stack.m_41720_() instanceof DamonsBlessingItem item) {
            return item.getAbilityValue(stack, ABILITY_SATANIC_WRATH, "bonus_lifesteal") / 100.0;
        }
        return 0.25;
    }

    /**
     * Math.max keeps the result at 6 or more even if the stored stat is lower.
     */
    public static double getWrathDuration(ItemStack stack) {
        if (stack.m_41720_() instanceof DamonsBlessingItem item) {
            return Math.max(6.0, item.getAbilityValue(stack, ABILITY_SATANIC_WRATH, "duration"));
        }
        return 6.0;
    }

    public static double getWrathCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof DamonsBlessingItem item) {
            return Math.max(10.0, item.getAbilityValue(stack, ABILITY_SATANIC_WRATH, "cooldown"));
        }
        return 120.0;
    }

    /**
     * Returning true for every slot context and stack means this class adds no restriction on
     * equipping.
     */
    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    /**
     * Likewise allows equipping by use without any condition.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
