/*
 * Defines a relic sword with one active ability, shadow_void. Sneak-using the sword casts it on
 * the server: the cast reads four levelled stats and stores an active flag, an end time, the bonus
 * damage and the disable duration in the player's persistent data. It also marks the player
 * vanished through VanishManager and starts an item cooldown. The nested Events handler reads the
 * same persistent data when the player next causes a hurt event before the end time. It adds the
 * bonus damage, applies SHADOW_VOID to the victim, and clears the flag and the vanish. The
 * persistent-data keys and the vanish key "shade_blade_active" therefore have to match between
 * castActiveAbility and onStrike.
 */
package com.taldania.marrelics.items;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.util.VanishManager;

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

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class ShadeBladeItem extends RelicItem {

    /**
     * Used in the relic data, in the cast check and in every stat lookup, so all of them must use
     * the same string.
     */
    public static final String ABILITY_SHADOW_VOID = "shadow_void";

    /**
     * The stat names here are read back by name through getAbilityValue in the static getters, so
     * renaming one means renaming it there too. cast treats cooldown and invis_duration as seconds
     * and disable_duration is converted the same way in onStrike, while bonus_damage is added to
     * the hit as it is.
     */
    @Override
    public RelicData constructDefaultRelicData() {
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_SHADOW_VOID)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("disable_duration")
                                        .initialValue(2.0D, 5.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.333D)
                                        .formatValue(v -> MathUtils.round(v, 1))
                                        .build())
                                .stat(StatData.builder("invis_duration")
                                        .initialValue(10.0D, 15.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 1.111D)
                                        .formatValue(v -> MathUtils.round(v, 1))
                                        .build())
                                .stat(StatData.builder("bonus_damage")
                                        .initialValue(5.0D, 15.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 2.778D)
                                        .formatValue(v -> MathUtils.round(v, 0))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(70.0D, 60.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -2.5D)
                                        .formatValue(v -> MathUtils.round(v, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 10, 200))
                .loot(LootData.builder()
                        .entry(LootCollections.NETHER)
                        .build())
                .build();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        // Only sneak-use reaches the ability; otherwise control falls through to the final return
        // with the stack unchanged.
        ItemStack stack = player.m_21120_(hand);
        
        if (player.m_6144_()) {
            // canUseShadowVoid is false when the cooldown stat is not positive or its lookup
            // throws. The messages and the cast are gated on !world.m_5776_(), the same check
            // castActiveAbility repeats on the player's level.
            if (!canUseShadowVoid(stack)) {
                if (!world.m_5776_()) {
                    player.m_5661_(Component.m_237115_("message.marrelics.shade_blade.unavailable"), true);
                }
                return InteractionResultHolder.m_19100_(stack);
            }
            
            // Checks the cooldown keyed by this item, which is the cooldown castActiveAbility sets
            // at the end of a cast.
            if (player.m_36335_().m_41519_(this)) {
                if (!world.m_5776_()) {
                    player.m_5661_(Component.m_237115_("message.marrelics.ability_cooldown"), true);
                }
                return InteractionResultHolder.m_19100_(stack);
            }
            
            if (!world.m_5776_()) {
                this.castActiveAbility(stack, player, ABILITY_SHADOW_VOID, it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastType.INSTANTANEOUS, CastStage.START);
            }
            return InteractionResultHolder.m_19090_(stack);
        }
        
        return InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Returns early for any other ability, any stage but START, and the m_5776_ side, so the
     * effects below run once per cast.
     */
    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType castType, CastStage stage) {
        if (!ability.equals(ABILITY_SHADOW_VOID)) return;
        if (stage != CastStage.START) return;
        if (player.m_9236_().m_5776_()) return;
        
        // The getters run in order inside one try block. If one throws, the values read before it
        // keep their stat values and the rest keep these defaults. For example, if getBonusDamage
        // throws, the invis and cooldown values come from stats while bonus stays 5 and disable
        // stays 2.
        double invisDuration = 10.0D; // Значение по умолчанию если не получилось получить из статов 
        double cooldownDuration = 50.0D;
        double bonusDmg = 5.0D;
        double disableDur = 2.0D;
        
        try {
            invisDuration = getInvisDuration(stack);
            cooldownDuration = getCooldown(stack);
            bonusDmg = getBonusDamage(stack);
            disableDur = getDisableDuration(stack);
        } catch (Exception e) {
            MARRelicsMod.LOGGER.warn("ShadeBlade: using fallback values for ability", e);
        }

        // Converts seconds to ticks at 20 per second, cutting off any fraction: 12.34 s gives
        // 246.8, stored as 246 ticks.
        int invisTicks = (int) (invisDuration * 20);
        int cooldownTicks = (int) (cooldownDuration * 20);
        // Stores an absolute game time that onStrike compares against the same clock. A cast at
        // tick 1000 with 200 invis ticks ends at 1200.
        long endTime = player.m_9236_().m_46467_() + invisTicks;

        // The bonus and the duration are stored as floats; onStrike reads them back with
        // m_128457_.
        player.getPersistentData().m_128379_("shade_blade_active", true);
        player.getPersistentData().m_128356_("shade_blade_end_time", endTime);
        player.getPersistentData().m_128350_("shade_blade_bonus_damage", (float) bonusDmg);
        player.getPersistentData().m_128350_("shade_blade_disable_duration", (float) disableDur);
        
        VanishManager.setVanished(player, "shade_blade_active", true);
        
        // Применяем эффект невидимости через системный метод
        VanishManager.applyVanishingEffect(player, invisTicks, true);
        

        
        // Кулдаун
        player.m_36335_().m_41524_(this, cooldownTicks);
        
        // Сообщение об активации
        player.m_5661_(Component.m_237115_("message.marrelics.shade_blade.activated"), true);
    }

    /**
     * Adds 4.0 and -2.4 in the main hand only, using the item's base modifier ids f_41374_ and
     * f_41375_. Every other slot gets an empty map.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> multimap = HashMultimap.create();
        if (slot == EquipmentSlot.MAINHAND) {
            multimap.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", 4.0D, AttributeModifier.Operation.ADDITION));
            multimap.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", -2.4D, AttributeModifier.Operation.ADDITION));
        }
        return multimap;
    }

    /**
     * Any exception during the lookup is treated as unusable instead of being passed on.
     */
    public static boolean canUseShadowVoid(ItemStack stack) {
        if (stack.m_41720_() instanceof ShadeBladeItem item) {
            try {
                return item.getAbilityValue(stack, ABILITY_SHADOW_VOID, "cooldown") > 0;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The default is returned only for stacks that are not this item; exceptions from
     * getAbilityValue propagate, which is why castActiveAbility wraps these calls.
     */
    public static double getDisableDuration(ItemStack stack) {
        if (stack.m_41720_() instanceof ShadeBladeItem item) {
            return item.getAbilityValue(stack, ABILITY_SHADOW_VOID, "disable_duration");
        }
        return 2.0D;
    }

    public static double getInvisDuration(ItemStack stack) {
        if (stack.m_41720_() instanceof ShadeBladeItem item) {
            return item.getAbilityValue(stack, ABILITY_SHADOW_VOID, "invis_duration");
        }
        return 10.0D;
    }

    public static double getBonusDamage(ItemStack stack) {
        if (stack.m_41720_() instanceof ShadeBladeItem item) {
            return item.getAbilityValue(stack, ABILITY_SHADOW_VOID, "bonus_damage");
        }
        return 5.0D;
    }

    public static double getCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof ShadeBladeItem item) {
            return item.getAbilityValue(stack, ABILITY_SHADOW_VOID, "cooldown");
        }
        return 50.0D;
    }

    /** The vanish's follow-up, registered on the Forge bus. */
    @Mod.EventBusSubscriber(modid = "marrelics")
    public static final class Events {

        /**
         * Holds only static event handlers, so it is never instantiated.
         */
        private Events() {
        }

        /**
         * The first strike out of the shade deals the bonus damage and lays Shadow Void on the victim
         * for the disable duration; the player then reappears.
         */
        @SubscribeEvent
        public static void onStrike(LivingHurtEvent event) {
            // Only damage whose source entity, m_7640_, is a player counts, and only when the
            // player's level is not on the m_5776_ side.
            if (!(event.getSource().m_7640_() instanceof Player player) || player.m_9236_().m_5776_()) return;
            CompoundTag data = player.getPersistentData();
            // A hit at or after the end time returns early and leaves the flag as it was. With an
            // end time of 1200, a hit at tick 1199 counts and one at 1200 does not.
            if (!data.m_128471_("shade_blade_active") || player.m_9236_().m_46467_() >= data.m_128454_("shade_blade_end_time")) return;
            event.setAmount(event.getAmount() + data.m_128457_("shade_blade_bonus_damage"));
            // Converts seconds to ticks, so 2.5 gives 50 ticks; the amplifier is 0.
            event.getEntity().m_7292_(new MobEffectInstance(ModEffects.SHADOW_VOID.get(),
                    (int) (data.m_128457_("shade_blade_disable_duration") * 20), 0));
            // Clearing the flag and the vanish makes only the first strike in the window get the
            // bonus.
            data.m_128379_("shade_blade_active", false);
            VanishManager.setVanished(player, "shade_blade_active", false);
        }
    }
}
