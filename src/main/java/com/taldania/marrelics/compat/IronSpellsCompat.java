/*
 * Connects this mod's relics to Iron's Spells mana and spell events on the Forge event bus. init
 * registers the static handlers and gives manaFraction to the veil event handler as its charge
 * source. Mana is read and changed through MagicData methods that the static block looks up once
 * by reflection. When a lookup fails, issGetMana returns 0 and issAddMana does nothing, so those
 * paths do nothing instead of throwing. Each mana write is followed by a SyncManaPacket to the
 * affected ServerPlayer, and relic experience is granted from the amount of mana moved.
 */
package com.taldania.marrelics.compat;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.event.ManaFluxVeilEventHandler;
import com.taldania.marrelics.items.ManaFluxVeilItem;
import com.taldania.marrelics.util.Allies;
import com.taldania.marrelics.util.ShadowVoidHooks;

import io.redspace.ironsspellbooks.api.events.SpellDamageEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;
import io.redspace.ironsspellbooks.network.SyncManaPacket;
import io.redspace.ironsspellbooks.setup.Messages;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class IronSpellsCompat {
    
    /**
     * None of the handlers below receive events until this runs, and the veil handler reads charge
     * through manaFraction only after this call.
     */
    public static void init() {
        MinecraftForge.EVENT_BUS.register(IronSpellsCompat.class);
        ManaFluxVeilEventHandler.setChargeSource(IronSpellsCompat::manaFraction);
        MARRelicsMod.LOGGER.info("Iron's Spells compatibility initialized!");
    }
    
    // ========== Blood School Damage Bonus ==========
    
    @SubscribeEvent
    public static void onBloodSpellDamage(SpellDamageEvent event) {
        SpellDamageSource source = event.getSpellDamageSource();
        if (source == null) return;
        
        AbstractSpell spell = source.spell();
        if (spell == null) return;
        
        SchoolType school = spell.getSchoolType();
        // Only spells whose school id equals the blood school resource get the bonus; a null
        // school counts as non-blood.
        if (school == null || !SchoolRegistry.BLOOD_RESOURCE.equals(school.getId())) return;
        
        if (!(source.m_7639_() instanceof Player caster)) return;
        if (caster.m_9236_().m_5776_()) return;
        
        // The grimoire is looked up only in curio slots, and the returned stack is checked before
        // its bonus is read.
        net.minecraft.world.item.ItemStack grimoire = it.hurts.sskirillss.relics.utils.EntityUtils.findEquippedCurio(
            caster, com.taldania.marrelics.registry.ModItems.BLOODGRIMOIRE.get());
        if (grimoire.m_41619_()) return;
        
        double bonus = com.taldania.marrelics.items.BloodGrimoireItem.getBloodDamageBonus(grimoire);
        if (bonus <= 0) return;
        
        // The bonus is a fraction added to 1: a bonus of 0.25 turns 20 spell damage into 20 * 1.25
        // = 25, and a bonus at or below 0 leaves damage unchanged.
        event.setAmount(event.getAmount() * (float)(1.0 + bonus));
    }
    
    // ========== ISS Mana Compatibility ==========
    
    private static final Method GET_MANA_METHOD;
    /**
     * Both handles are null when their lookup failed, and each reflected read or write checks them
     * first.
     */
    private static final Method ADD_MANA_METHOD;
    
    static {
        // Each method is looked up in its own try, so a missing getter does not disable adding
        // mana, or the reverse; NoClassDefFoundError is caught as well as NoSuchMethodException.
        Method getMana = null, addMana = null;
        try { getMana = MagicData.class.getMethod("getMana"); } catch (NoSuchMethodException | NoClassDefFoundError ignored) {}
        try { addMana = MagicData.class.getMethod("addMana", float.class); } catch (NoSuchMethodException | NoClassDefFoundError ignored) {}
        GET_MANA_METHOD = getMana;
        ADD_MANA_METHOD = addMana;
    }
    
    /**
     * Returns 0 when the getter is missing, the player has no MagicData, or anything throws, so a
     * caller cannot tell an empty pool from unavailable data.
     */
    public static float getPlayerMana(Player player) {
        if (GET_MANA_METHOD == null) return 0f;
        try {
            MagicData magicData = MagicData.getPlayerMagicData(player);
            if (magicData == null) return 0f;
            return issGetMana(magicData);
        } catch (Throwable t) {
            return 0f;
        }
    }
    
    /**
     * Spending is an add of the negated amount, followed by a client resync when the player is a
     * ServerPlayer.
     */
    public static void spendMana(Player player, float amount) {
        if (ADD_MANA_METHOD == null) return;
        try {
            MagicData magicData = MagicData.getPlayerMagicData(player);
            if (magicData == null) return;
            issAddMana(magicData, -amount);
            if (player instanceof ServerPlayer sp) issSyncMana(sp, magicData);
        } catch (Throwable ignored) {}
    }
    
    /**
     * Reads the max mana attribute instead of MagicData, so it does not depend on the reflected
     * methods; any failure yields 0.
     */
    public static float getPlayerMaxMana(Player player) {
        try {
            return issGetMaxMana(player);
        } catch (Throwable ignored) { return 0f; }
    }
    
    /**
     * Zero or negative amounts are ignored, so this call never lowers mana.
     */
    public static void restoreMana(Player player, float amount) {
        if (ADD_MANA_METHOD == null || amount <= 0) return;
        try {
            MagicData magicData = MagicData.getPlayerMagicData(player);
            if (magicData == null) return;
            issAddMana(magicData, amount);
            if (player instanceof ServerPlayer sp) issSyncMana(sp, magicData);
        } catch (Throwable ignored) {}
    }
    
    /**
     * Absorbs damage by spending mana at the veil's damage-per-mana rate, up to the mana the
     * player has, and returns the damage absorbed. It changes no event, so the caller must
     * subtract the returned amount itself.
     */
    public static float absorbThroughMana(Player player, ItemStack veilStack, float damage) {
        if (damage <= 0f) return 0f;
        if (GET_MANA_METHOD == null) return 0f;
        try {
            MagicData magicData = MagicData.getPlayerMagicData(player);
            if (magicData == null) return 0f;
            float currentMana = issGetMana(magicData);
            if (currentMana <= 0f) return 0f;
            
            // With 2 damage per mana, 10 damage needs 5 mana; a player holding only 3 spends 3, 6
            // damage is blocked, and the caller still has 4 to apply.
            double dmgPerMana = ManaFluxVeilItem.getDamagePerMana(veilStack);
            float manaNeeded = (float)(damage / dmgPerMana);
            float manaToSpend = Math.min(currentMana, manaNeeded);
            float blockedDamage = (float)(manaToSpend * dmgPerMana);
            
            if (blockedDamage > 0f) {
                issAddMana(magicData, -manaToSpend);
                if (player instanceof ServerPlayer sp) issSyncMana(sp, magicData);
                
                // Experience is a third of the mana spent, floored, with a minimum of 1: spending
                // 7 mana gives 2, and spending 1 gives 1.
                int experience = Math.max((int)(manaToSpend / 3f), 1);
                if (veilStack.m_41720_() instanceof ManaFluxVeilItem relic) {
                    relic.spreadExperience(player, veilStack, experience);
                }
            }
            
            return blockedDamage;
        } catch (Throwable t) {
            MARRelicsMod.LOGGER.error("absorbThroughMana failed: {}", t.getMessage());
            return 0f;
        }
    }
    
    /**
     * Gives current mana over max mana, clamped to 0..1. Missing data, a max at or below 0, or any
     * error counts as full (1.0).
     */
    public static double manaFraction(Player player) {
        try {
            MagicData data = MagicData.getPlayerMagicData(player);
            if (data == null) return 1.0;
            float max = issGetMaxMana(player);
            if (max <= 0f) return 1.0;
            return Mth.m_14036_(issGetMana(data) / max, 0f, 1f);
        } catch (Throwable ignored) { return 1.0; }
    }
    
    // ISS mana compatibility helpers
    
    private static float issGetMana(MagicData data) {
        if (GET_MANA_METHOD == null) return 0f;
        try {
            Object v = GET_MANA_METHOD.invoke(data);
            // Any Number result is converted to float; a non-number result or a failed invoke
            // reads as 0.
            return v instanceof Number n ? n.floatValue() : 0f;
        } catch (Throwable ignored) { return 0f; }
    }
    
    private static float issGetMaxMana(LivingEntity entity) {
        try {
            return (float) entity.m_21133_(AttributeRegistry.MAX_MANA.get());
        } catch (Throwable ignored) { return 0f; }
    }
    
    private static void issAddMana(MagicData data, float amount) {
        if (ADD_MANA_METHOD == null) return;
        // Errors from the reflected call are swallowed without logging, so a failed write leaves
        // mana as it was.
        try { ADD_MANA_METHOD.invoke(data, amount); } catch (Throwable ignored) {}
    }
    
    private static void issSyncMana(ServerPlayer sp, MagicData magicData) {
        // A failed send is ignored, and the server-side mana change made before it stays in place.
        try { Messages.sendToPlayer(new SyncManaPacket(magicData), sp); } catch (Throwable ignored) {}
    }
    
    // ========== Mana Break (burns mana on hit) ==========
    
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onManaBreakHurt(LivingHurtEvent event) {
        // Runs at HIGH priority, so the added damage is already in the amount that normal-priority
        // hurt handlers see.
        if (event.getEntity().m_9236_().f_46443_) return;
        
        // Skip ability damage
        if (event.getSource().m_269533_(com.taldania.marrelics.registry.ModDamageTypeTags.IS_ABILITY_DAMAGE)) return;
        
        LivingEntity target = event.getEntity();
        Entity sourceEntity = event.getSource().m_7639_();
        // When the first source entity is null the second is tried, so a Player in either position
        // can trigger the burn.
        if (sourceEntity == null) sourceEntity = event.getSource().m_7640_();
        if (!(sourceEntity instanceof Player attacker)) return;
        
        // Shadow Void cancels Mana Break effect
        if (attacker.m_21023_(com.taldania.marrelics.registry.ModEffects.SHADOW_VOID.get())) return;
        
        ItemStack weapon = attacker.m_21205_();
        // Only the stack returned by m_21205_ is checked; the relic is not looked up in curio
        // slots here.
        if (!(weapon.m_41720_() instanceof com.taldania.marrelics.items.ManaBreakItem)) return;
        if (GET_MANA_METHOD == null) return;
        
        try {
            // Mana is burned from the target's MagicData, so a target without magic data takes no
            // extra damage.
            MagicData magicData = MagicData.getPlayerMagicData(target);
            if (magicData == null) return;
            
            float currentMana = issGetMana(magicData);
            if (currentMana <= 0) return;
            
            float maxMana = issGetMaxMana(target);
            // When the max attribute is missing or zero, current mana stands in for max so the
            // percentage part still has a base.
            if (maxMana <= 0) maxMana = currentMana;
            
            // Calculate mana burn: flat + percentage
            double burnFlat = com.taldania.marrelics.items.ManaBreakItem.getManaBurnFlat(weapon);
            double burnPercent = com.taldania.marrelics.items.ManaBreakItem.getManaBurnPercent(weapon) / 100.0;
            // With 5 flat and 10 percent against a max of 200, 5 + 0.1 * 200 = 25 mana is burned.
            // The amount is capped at current mana, so a target holding 12 loses 12 and the hit
            // gains 12 damage.
            float manaToBurn = (float)(burnFlat + burnPercent * maxMana);
            manaToBurn = Math.min(manaToBurn, currentMana);
            
            if (manaToBurn <= 0) return;
            
            issAddMana(magicData, -manaToBurn);
            if (target instanceof ServerPlayer sp) issSyncMana(sp, magicData);
            
            // Bonus damage equal to burned mana
            float bonusDamage = manaToBurn;
            event.setAmount(event.getAmount() + bonusDamage);
            
            // Experience on attacker
            if (weapon.m_41720_() instanceof com.taldania.marrelics.items.ManaBreakItem relic) {
                // Attacker experience is a fifth of the burned mana, floored, with a minimum of 1:
                // burning 25 gives 5.
                int exp = Math.max((int)(manaToBurn / 5f), 1);
                relic.spreadExperience(attacker, weapon, exp);
            }
        } catch (Throwable t) {
            MARRelicsMod.LOGGER.error("[ManaBreak] Mana burn failed: {}", t.getMessage());
        }
    }
    
    // ========== Mana Shield Event Handler ==========
    
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onManaShield(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
        if (!player.getPersistentData().m_128471_("mana_flux_shield_enabled")) return;
        
        // Find veil (seen through Shadow Void)
        ItemStack veilStack = ShadowVoidHooks.seeThroughVoid(() -> {
            java.util.concurrent.atomic.AtomicReference<net.minecraft.world.item.ItemStack> ref = 
                new java.util.concurrent.atomic.AtomicReference<>(net.minecraft.world.item.ItemStack.f_41583_);
            top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).ifPresent(handler ->
                    handler.findFirstCurio(com.taldania.marrelics.registry.ModItems.MANA_FLUX_VEIL.get())
                            .ifPresent(slotResult -> ref.set(slotResult.stack())));
            return ref.get();
        });
        
        // No veil equipped
        if (veilStack.m_41619_()) return;
        
        float incomingDamage = event.getAmount();
        if (incomingDamage <= 0) return;
        
        try {
            MagicData magicData = MagicData.getPlayerMagicData(player);
            if (magicData == null) return;
            
            float currentMana = issGetMana(magicData);
            if (currentMana <= 0) return;
            
            double dmgPerMana = ManaFluxVeilItem.getDamagePerMana(veilStack);
            float manaNeeded = (float)(incomingDamage / dmgPerMana);
            float manaToSpend = Math.min(currentMana, manaNeeded);
            float blockedDamage = (float)(manaToSpend * dmgPerMana);
            
            if (blockedDamage > 0) {
                issAddMana(magicData, -manaToSpend);
                if (player instanceof ServerPlayer sp) issSyncMana(sp, magicData);
                
                // Clamped at 0 because float rounding in the divide-then-multiply can make the
                // blocked amount slightly exceed the incoming damage.
                float remainingDamage = Math.max(0f, incomingDamage - blockedDamage);
                event.setAmount(remainingDamage);
                
                // As in absorbThroughMana, experience is a third of the mana spent, floored, with
                // a minimum of 1.
                int experience = Math.max((int)(manaToSpend / 3f), 1);
                if (veilStack.m_41720_() instanceof ManaFluxVeilItem relic) {
                    relic.spreadExperience(player, veilStack, experience);
                }
            }
        } catch (Throwable t) {
            MARRelicsMod.LOGGER.error("Shield failed: {}", t.getMessage());
        }
    }
    
    // ========== Apostle of Decay Events ==========
    
    /**
     * Drain mana from player every second while aura is active.
     * Also apply decay damage to nearby hostile mobs.
     */
    @SubscribeEvent
    public static void onApostleTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the work runs once per player tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        Level level = player.m_9236_();
        if (level.m_5776_()) return; // server only
        
        // Only process every 20 ticks (1 second)
        if (level.m_46467_() % 20 != 0) return;
        
        // Shadow Void cancels aura effects
        if (player.m_21023_(com.taldania.marrelics.registry.ModEffects.SHADOW_VOID.get())) return;
        
        // Find equipped Apostle of Decay
        java.util.concurrent.atomic.AtomicReference<net.minecraft.world.item.ItemStack> apostleStack = 
            new java.util.concurrent.atomic.AtomicReference<>(net.minecraft.world.item.ItemStack.f_41583_);
        top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).ifPresent(handler ->
            handler.findFirstCurio(com.taldania.marrelics.registry.ModItems.APOSTLE_OF_DECAY.get())
                .ifPresent(slotResult -> apostleStack.set(slotResult.stack())));
        
        // Both checks are needed: the type pattern binds relic, which is later used for experience
        // and for the damage pass.
        if (apostleStack.get().m_41619_()) return;
        if (!(apostleStack.get().m_41720_() instanceof com.taldania.marrelics.items.ApostleOfDecayItem relic)) return;
        
        // Check if aura is active
        if (!player.getPersistentData().m_128471_("apostle_decay_active")) return;
        
        // Drain mana
        try {
            // Mana is drained before any damage. When the player cannot pay the full per-second
            // cost, the aura flag is cleared, the player is told, the aura state is synced, and no
            // damage is dealt that tick.
            MagicData magicData = MagicData.getPlayerMagicData(player);
            if (magicData != null) {
                float currentMana = issGetMana(magicData);
                double manaCost = com.taldania.marrelics.items.ApostleOfDecayItem.getManaCostPerSec(apostleStack.get());
                if (currentMana < manaCost) {
                    player.getPersistentData().m_128379_("apostle_decay_active", false);
                    player.m_5661_(Component.m_237115_("message.marrelics.apostle_of_decay.no_mana"), true);
                    com.taldania.marrelics.event.ApostleOfDecayEventHandler.syncAura(player);
                    return;
                }
                issAddMana(magicData, (float) -manaCost);
                if (player instanceof ServerPlayer sp) issSyncMana(sp, magicData);
                // Experience is half the cost, floored, with a minimum of 1: a cost of 5 gives 2.
                int experience = Math.max((int) (manaCost / 2.0), 1);
                relic.spreadExperience(player, apostleStack.get(), experience);
            }
        } catch (Throwable t) {
            // A failed drain is only logged, so the damage pass below still runs that tick.
            MARRelicsMod.LOGGER.error("Apostle of Decay mana drain failed", t);
        }
        
        double damagePercent = com.taldania.marrelics.items.ApostleOfDecayItem.getDamagePercent(apostleStack.get());
        double radius = com.taldania.marrelics.items.ApostleOfDecayItem.getRadius(apostleStack.get());
        applyDecayDamage(player, level, damagePercent, radius, apostleStack.get(), relic);
    }
    
    /**
     * Reduce healing for hostile entities near an Apostle of Decay wearer.
     */
    @SubscribeEvent
    public static void onApostleHeal(LivingHealEvent event) {
        // Reduces healing on hostile entities near an active wearer, applying the reduction from
        // the first wearer that is in range and hostile.
        LivingEntity entity = event.getEntity();
        Level level = entity.m_9236_();
        if (level.m_5776_()) return;
        // A healed player under Shadow Void is exempt from every wearer's reduction.
        if (entity instanceof Player healedPlayer && healedPlayer.m_21023_(com.taldania.marrelics.registry.ModEffects.SHADOW_VOID.get())) return;
        
        // Find nearby players with Apostle of Decay (max 20 blocks)
        List<Player> nearbyPlayers = level.m_6443_(
            Player.class, entity.m_20191_().m_82400_(20.0),
            other -> !other.equals(entity));
        
        // Players outside the 20-block search box are never considered, whatever their own radius;
        // each found wearer's radius is then checked against the actual distance.
        for (Player player : nearbyPlayers) {
            java.util.concurrent.atomic.AtomicReference<net.minecraft.world.item.ItemStack> apostleStack = 
                new java.util.concurrent.atomic.AtomicReference<>(net.minecraft.world.item.ItemStack.f_41583_);
            top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).ifPresent(handler ->
                handler.findFirstCurio(com.taldania.marrelics.registry.ModItems.APOSTLE_OF_DECAY.get())
                    .ifPresent(slotResult -> apostleStack.set(slotResult.stack())));
            
            if (apostleStack.get().m_41619_()) continue;
            if (!(apostleStack.get().m_41720_() instanceof com.taldania.marrelics.items.ApostleOfDecayItem)) continue;
            // Wearers whose aura flag is off are skipped even with the relic equipped.
            if (!player.getPersistentData().m_128471_("apostle_decay_active")) continue;
            
            double radius = com.taldania.marrelics.items.ApostleOfDecayItem.getRadius(apostleStack.get());
            double distance = entity.m_20270_(player);
            if (distance <= radius && Allies.isHostile(player, entity)) {
                double healingReduction = com.taldania.marrelics.items.ApostleOfDecayItem.getHealingReduction(apostleStack.get());
                if (healingReduction > 0) {
                    // Reduce healing amount
                    float originalHeal = event.getAmount();
                    // healingReduction is a fraction: 0.4 turns a heal of 10 into 10 * 0.6 = 6,
                    // and a value at or below 0 leaves healing unchanged.
                    float reducedHeal = originalHeal * (float)(1.0 - healingReduction);
                    event.setAmount(reducedHeal);
                    
                    // Sync rot visual
                    com.taldania.marrelics.event.ApostleOfDecayEventHandler.sendRot(player, entity);
                    
                    // Visual effect - particles
                    if (level instanceof ServerLevel serverLevel) {
                        // Places 24 particles at random points inside the healed entity's width
                        // and height.
                        for (int i = 0; i < 24; i++) {
                            double ox = (level.f_46441_.m_188500_() - 0.5) * entity.m_20205_();
                            double oy = level.f_46441_.m_188500_() * entity.m_20206_();
                            double oz = (level.f_46441_.m_188500_() - 0.5) * entity.m_20205_();
                            serverLevel.m_8767_(ParticleTypes.f_175833_,
                                entity.m_20185_() + ox, entity.m_20186_() + oy, entity.m_20189_() + oz,
                                1, 0, 0.02, 0, 0.01);
                        }
                    }
                }
                // The break sits inside the in-range hostile check, so such a wearer ends the loop
                // even when its reduction is 0, and later wearers are not tried.
                break; // Only apply from one player
            }
        }
    }
    
    /** Apply aura decay damage to nearby hostile entities */
    private static void applyDecayDamage(Player player, Level level,
                                        double damagePercent, double radius,
                                        ItemStack stack,
                                        com.taldania.marrelics.items.ApostleOfDecayItem relic) {
        // The cubic box only gathers candidates; the distance check in the loop then trims them to
        // the radius around the player.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
            player.m_20185_() - radius, player.m_20186_() - radius, player.m_20189_() - radius,
            player.m_20185_() + radius, player.m_20186_() + radius, player.m_20189_() + radius);
        
        List<LivingEntity> mobs = level.m_6443_(LivingEntity.class, box,
            e -> e != player && e.m_6084_() && Allies.isHostile(player, e));
        
        LivingEntity nearest = null;
        double nearestSqr = Double.MAX_VALUE;
        
        for (LivingEntity target : mobs) {
            double distance = target.m_20270_(player);
            if (distance > radius) continue;
            
            // Damage is a share of the target's m_21233_ value: a percent of 0.05 on a value of 40
            // deals 2.
            float damage = (float)(target.m_21233_() * damagePercent);
            if (damage <= 0) continue;
            
            // Only targets that actually took damage count toward experience, particles and the
            // choice of nearest victim.
            float dealt = com.taldania.marrelics.utils.RelicDamageUtils.applyTrueDamage(target, damage, player, true);
            if (dealt <= 0) continue;
            
            // Comparing squared distances is enough to pick the nearest damaged target, so no
            // square root is needed.
            double distSqr = target.m_20280_(player);
            if (distSqr < nearestSqr) {
                nearestSqr = distSqr;
                nearest = target;
            }
            
            // Experience per mob hit
            int experience = Math.max((int)(damage * 0.5), 1);
            relic.spreadExperience(player, stack, experience);
            
            // Visual particles
            if (level instanceof ServerLevel serverLevel) {
                for (int i = 0; i < 8; i++) {
                    double ox = (level.f_46441_.m_188500_() - 0.5) * target.m_20205_();
                    double oy = level.f_46441_.m_188500_() * target.m_20206_();
                    double oz = (level.f_46441_.m_188500_() - 0.5) * target.m_20205_();
                    serverLevel.m_8767_(ParticleTypes.f_175833_,
                        target.m_20185_() + ox, target.m_20186_() + oy, target.m_20189_() + oz,
                        1, 0, 0.02, 0, 0.01);
                }
            }
        }
        
        // Bite visual at nearest victim
        com.taldania.marrelics.event.ApostleOfDecayEventHandler.sendBite(player, nearest);
    }
}
