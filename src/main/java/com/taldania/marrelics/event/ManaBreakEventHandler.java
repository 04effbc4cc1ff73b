/*
 * Handles hurt events on the server for the Mana Break weapon. When the attacker is a player,
 * handlePlayerManaBreak applies Arcane Suppression, spawns particles, sends a flash and grants 1
 * experience. Hits from an IllusionEntity or ShadowEntity go to burnThrough, which drains the
 * victim's mana through a spellbook mod's MagicData class found by reflection, adds the drained
 * amount to the damage and grants the owner 1 experience. Damage tagged as ability damage is
 * ignored before any of this.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.items.ManaBreakItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ManaBreakEventHandler {

    /**
     * High priority lets the burn raise the amount before normal-priority listeners read it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        // Ability damage never triggers Mana Break
        if (event.getSource().m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE)) return;

        LivingEntity target = event.getEntity();
        Entity sourceEntity = event.getSource().m_7639_();
        // When the first entity lookup on the source is null, the second is tried, so either kind
        // of source can supply the attacker.
        if (sourceEntity == null) sourceEntity = event.getSource().m_7640_();

        // The player's own weapon hit
        if (sourceEntity instanceof Player attacker) {
            // This branch returns, so a player attacker never reaches the burn-through path.
            handlePlayerManaBreak(event, attacker, target);
            return;
        }

        // Illusion / shadow hits burn mana through the owner's Mana Break
        if (sourceEntity instanceof IllusionEntity illusion) {
            // An illusion burns only while its Mana Break flag is set, and its damage multiplier
            // becomes the share of the burn.
            if (!illusion.isManaBreakActive()) return;
            burnThrough(event, illusion.getOwner(), target, illusion.getDamageMultiplier());
        } else if (sourceEntity instanceof ShadowEntity shadow) {
            // A shadow counts only while its held item is a ManaBreakItem. A negative steal
            // percent is raised to 0, which burnThrough then rejects.
            if (!(shadow.m_21205_().m_41720_() instanceof ManaBreakItem)) return;
            burnThrough(event, shadow.getOwner(), target, Math.max(0F, shadow.getStealPercent()));
        }
    }

    /**
     * Real-player weapon hit: Arcane Suppression + XP.
     * No mana burn here.
     */
    private static void handlePlayerManaBreak(LivingHurtEvent event, Player attacker, LivingEntity target) {
        // With Shadow Void on the attacker, nothing else in this handler runs for the hit.
        if (attacker.m_21023_(ModEffects.SHADOW_VOID.get())) return;

        ItemStack weapon = attacker.m_21205_();
        if (!(weapon.m_41720_() instanceof ManaBreakItem)) return;

        // Arcane Suppression at the weapon's level
        int suppressionLevel = ManaBreakItem.getArcaneSuppressionLevel(weapon);
        // Level 1 maps to amplifier 0 and level 3 to amplifier 2; level 0 or below applies no
        // effect.
        if (suppressionLevel > 0) {
            target.m_7292_(new MobEffectInstance(
                    ModEffects.ARCANE_SUPPRESSION.get(),
                    80,   // 4 seconds
                    suppressionLevel - 1, false, true, true
            ));
        }

        // Particles need a ServerLevel, but the flash packet below is sent either way.
        if (target.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123745_,
                    target.m_20185_(), target.m_20186_() + target.m_20192_() * 0.5, target.m_20189_(),
                    15, 0.3, 0.4, 0.3, 0.02);
        }
        // Shatter flash at the hit target
        ModNetwork.sendManaBreakFlash(target);

        // 1 hit = 1 XP
        if (weapon.m_41720_() instanceof ManaBreakItem relic) {
            relic.spreadExperience(attacker, weapon, 1);
        }
    }

    /**
     * Stand-in/shadow burn-through: burn
     *   (flat + maxMana% × scale) × share
     * from the victim.
     */
    private static void burnThrough(LivingHurtEvent event, Player owner, LivingEntity target, float share) {
        // Each guard returns before any burn, particle or experience: no owner, an owner under
        // Shadow Void, or a non-positive share.
        if (owner == null) return;
        if (owner.m_21023_(ModEffects.SHADOW_VOID.get())) return;
        if (share <= 0F) return;

        ItemStack manaBreakStack = findManaBreak(owner);
        // Without a Mana Break on the owner there is nothing to scale, so the hit keeps its base
        // damage.
        if (manaBreakStack.m_41619_()) return;

        double flatBurn = ManaBreakItem.getManaBurnFlat(manaBreakStack);
        double percentBurn = ManaBreakItem.getManaBurnPercent(manaBreakStack);
        // Both burn parts scale by share. Example: flat 10, percent 5, share 0.5 and max mana 200
        // give 5 + (2.5 / 100) × 200 = 10 mana.
        float scaledFlatBurn = (float) (flatBurn * share);
        float scaledPercentBurn = (float) (percentBurn * share);

        try {
            // Every spellbook class and method is looked up by name, so this code loads without
            // that mod. When a lookup throws, the catch logs it and the hit keeps its base damage.
            Class<?> magicDataClass = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            Method getPlayerMagic = magicDataClass.getMethod("getPlayerMagicData", LivingEntity.class);
            Object magicData = getPlayerMagic.invoke(null, target);
            if (magicData != null) {
                Method getMana = magicDataClass.getMethod("getMana");
                float currentMana = (float) getMana.invoke(magicData);
                // A victim with no mana loses nothing and gets no bonus damage, but the particles
                // and experience below still follow.
                if (currentMana > 0) {
                    // Max mana from the attribute, falling back to current mana
                    float maxMana = getMaxManaFromAttribute(target);
                    if (maxMana <= 0) maxMana = currentMana;

                    // Burn = (flat + maxMana% × scale) × share, capped to current mana
                    float manaToBurn = scaledFlatBurn + (scaledPercentBurn / 100.0F) * maxMana;
                    // In the example above, a victim holding only 8 mana loses 8, not 10.
                    manaToBurn = Math.min(manaToBurn, currentMana);
                    if (manaToBurn > 0) {
                        // subtract it
                        Method addMana = magicDataClass.getMethod("addMana", float.class);
                        // Passing the negative amount takes the mana away from the victim.
                        addMana.invoke(magicData, -manaToBurn);

                        // Sync the change to the victim's client
                        if (target instanceof ServerPlayer sp) {
                            syncManaToPlayer(magicDataClass, magicData, sp);
                        }

                        // Burned mana is added to the damage
                        event.setAmount(event.getAmount() + manaToBurn);
                    }
                }
            }

        } catch (Throwable e) {
            // Only the message is logged; particles, flash and experience below still run after a
            // failure.
            MARRelicsMod.LOGGER.error("[ManaBreak] Stand-in mana burn failed: {}", e.getMessage());
        }

        if (target.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123745_,
                    target.m_20185_(), target.m_20186_() + target.m_20192_() * 0.5, target.m_20189_(),
                    5, 0.3, 0.4, 0.3, 0.02);
        }
        ModNetwork.sendManaBreakFlash(target);

        // 1 hit = 1 XP
        if (manaBreakStack.m_41720_() instanceof ManaBreakItem relic) {
            relic.spreadExperience(owner, manaBreakStack, 1);
        }
    }

    /**
     * Reads the spellbook's max-mana attribute through its registry object. Any failure returns 0,
     * and burnThrough then uses current mana as the percentage base.
     */
    private static float getMaxManaFromAttribute(LivingEntity entity) {
        try {
            Class<?> attributeRegistryClass = Class.forName("io.redspace.ironsspellbooks.api.registry.AttributeRegistry");
            Field maxManaField = attributeRegistryClass.getField("MAX_MANA");
            Object registryObject = maxManaField.get(null);
            Method getMethod = registryObject.getClass().getMethod("get");
            Object attribute = getMethod.invoke(registryObject);
            return (float) entity.m_21133_((Attribute) attribute);
        } catch (Throwable ignored) {
            return 0F;
        }
    }

    /**
     * Builds the spellbook's own mana sync packet and sends it to the victim. Failures are
     * swallowed, so the server-side drain stands even when the client isn't updated.
     */
    private static void syncManaToPlayer(Class<?> magicDataClass, Object magicData, ServerPlayer sp) {
        try {
            Class<?> packetClass = Class.forName("io.redspace.ironsspellbooks.network.SyncManaPacket");
            Class<?> messagesClass = Class.forName("io.redspace.ironsspellbooks.setup.Messages");

            Constructor<?> packetConstructor = packetClass.getConstructor(magicDataClass);
            Object packet = packetConstructor.newInstance(magicData);

            Method sendMethod = messagesClass.getMethod("sendToPlayer", Object.class, ServerPlayer.class);
            sendMethod.invoke(null, packet, sp);
        } catch (Throwable ignored) {
            // Sync packet is optional (mana sync best-effort)
        }
    }

    /**
     * Finds the owner's Mana Break: equipped curio first, then main hand, then inventory.
     */
    private static ItemStack findManaBreak(Player player) {
        // The search order decides which stack gets experience: an equipped curio beats the held
        // item, which beats the inventory.
        ItemStack curioStack = EntityUtils.findEquippedCurio(player, ModItems.MANA_BREAK.get());
        if (!curioStack.m_41619_()) return curioStack;

        if (player.m_21205_().m_41720_() instanceof ManaBreakItem) return player.m_21205_();

        // Scans inventory slots in index order and returns the first match; the empty stack means
        // none was found.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(ModItems.MANA_BREAK.get())) return stack;
        }

        return ItemStack.f_41583_;
    }
}
