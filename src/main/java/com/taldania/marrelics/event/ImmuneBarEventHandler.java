/*
 * Runs the Immune Bar curio's timed active window on the server, using a boolean flag and an end
 * game-time held in the player's persistent data. Login clears the flag. On each end-of-tick, the
 * window is switched off and the client is told when the curio is gone or the time has passed.
 * Otherwise harmful effects are stripped, stun immunity is kept up when the epicfight mod is
 * loaded, and a gold figure-eight of particles is drawn. Magic damage to a wearer always grants
 * relic experience; while the window is active that damage is cancelled or cut by the item's
 * resistance percentage.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.entity.ArcaneOrbEntity;
import com.taldania.marrelics.items.ImmuneBarItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber
public class ImmuneBarEventHandler {

    /**
     * Orange-gold dust at scale 1.5, shared by the figure-eight and the broken flash.
     */
    private static final DustParticleOptions GOLD_PARTICLE =
            new DustParticleOptions(new Vector3f(1.0f, 0.65f, 0.0f), 1.5f);

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Clearing the flag here means a window running at logout does not resume; the stored end
        // time is left untouched.
        event.getEntity().getPersistentData().m_128379_("immune_bar_active", false);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        boolean active = player.getPersistentData().m_128471_("immune_bar_active");

        // Check curios slot first — if relic is gone but flag is active, clean up immediately
        AtomicReference<ItemStack> barStack = new AtomicReference<>(ItemStack.f_41583_);
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            handler.findFirstCurio(ModItems.IMMUNE_BAR.get()).ifPresent(slotResult -> {
                barStack.set(slotResult.stack());
            });
        });

        // Only a missing curio with the flag still set is handled here; a missing curio with the
        // flag off falls through to the return below.
        if (barStack.get().m_41619_() && active) {
            player.getPersistentData().m_128379_("immune_bar_active", false);
            active = false;
            // Notify client that the bar is no longer active
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                ModNetwork.sendImmuneBarState(sp, sp.m_20148_(), false);
            }
            return;
        }

        if (!active) return;

        // A missing end time reads as 0, so an active flag without one switches off on this same
        // tick.
        long endTime = player.getPersistentData().m_128454_("immune_bar_end_time");
        if (player.m_9236_().m_46467_() >= endTime) {
            player.getPersistentData().m_128379_("immune_bar_active", false);

            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                ModNetwork.sendImmuneBarState(sp, sp.m_20148_(), false);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8f, 1.2f);
            }
            return;
        }

        // Both steps repeat on every tick of the window, so a harmful effect added in between
        // lasts at most until the next end-of-tick pass.
        removeHarmfulEffects(player);
        applyEpicFightStunImmunity(player);

        // Lemniscate (gold "8" infinity symbol) around the player, every 2 ticks
        if (player.m_9236_().m_46467_() % 2 == 0 && player.m_9236_() instanceof ServerLevel serverLevel) {
            spawnLemniscateParticles(serverLevel, player);
        }
    }

    private static void removeHarmfulEffects(Player player) {
        // Snapshot first to avoid ConcurrentModificationException while removing
        java.util.List<net.minecraft.world.effect.MobEffect> toRemove = new java.util.ArrayList<>();
        for (net.minecraft.world.effect.MobEffectInstance instance : player.m_21220_()) {
            net.minecraft.world.effect.MobEffect effect = instance.m_19544_();
            if (effect.m_19483_() == net.minecraft.world.effect.MobEffectCategory.HARMFUL) {
                toRemove.add(effect);
            }
        }
        for (net.minecraft.world.effect.MobEffect effect : toRemove) {
            player.m_21195_(effect);
        }
    }

    private static void applyEpicFightStunImmunity(Player player) {
        // Without the mod nothing is looked up, so none of its classes are loaded.
        if (!net.minecraftforge.fml.ModList.get().isLoaded("epicfight")) return;

        try {
            Class<?> effectsClass = Class.forName("yesman.epicfight.world.effect.EpicFightMobEffects");
            java.lang.reflect.Field field = effectsClass.getField("STUN_IMMUNITY");
            Object registryObject = field.get(null);
            
            if (registryObject instanceof net.minecraftforge.registries.RegistryObject) {
                Object effectObj = ((net.minecraftforge.registries.RegistryObject<?>) registryObject).get();
                if (effectObj instanceof net.minecraft.world.effect.MobEffect efEffect) {
                    // The 40-tick effect is added only when absent, so it never lapses while the
                    // window runs and runs out at most 2 seconds after it ends; the three false
                    // flags make it non-ambient, hidden and iconless.
                    if (!player.m_21023_(efEffect)) {
                        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(efEffect, 40, 0, false, false, false));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void spawnLemniscateParticles(ServerLevel level, Player player) {
        long gameTime = level.m_46467_();

        // Speed 0.12: full cycle every ~52.4 ticks = 2.6 s
        double speed = 0.12;
        double yRadius = 0.75 * 1.25; // vertical radius ~0.94 blocks
        double hRadius = 0.4  * 1.25; // horizontal lobe radius ~0.50 blocks per lobe
        double yawRad  = Math.toRadians(player.m_146908_());

        // Two particles run along the same sweep in opposite directions
        for (int i = 0; i < 2; i++) {
            double t = (gameTime * speed) % (2 * Math.PI);
            // Particle 1 uses 2π − t, so its cosine matches particle 0 and both sit at the same
            // height, while its sine is negated.
            double phaseT = (i == 0) ? t : (2 * Math.PI - t);

            double sinT = Math.sin(phaseT);
            double cosT = Math.cos(phaseT);

            // Y: from the player's feet at phaseT=0 up to the top at phaseT=π
            double yOff   = 0.75 * 1.25;
            // localY runs from 0 (cos = 1) to 1.875 blocks (cos = -1).
            double localY = yOff - yRadius * cosT;

            // Each particle's oval is turned by its own angle: 45° and 135°
            double ovalAngle = Math.PI / 4 + i * (Math.PI / 2);
            // At phaseT = π/2 particle 0 has sin = 1, so localX = localZ ≈ 0.5 * 0.707 ≈ 0.354 at
            // height 0.9375; particle 1 is then at 3π/2 with angle 135°, giving localX ≈ 0.354 and
            // localZ ≈ -0.354.
            double localX = hRadius * sinT * Math.cos(ovalAngle);
            double localZ = hRadius * sinT * Math.sin(ovalAngle);

            // Rotate to world orientation
            double offsetX = localX * Math.cos(yawRad) - localZ * Math.sin(yawRad);
            // A plain 2D rotation by the player's yaw, so the figure turns with the way the player
            // faces.
            double offsetZ = localX * Math.sin(yawRad) + localZ * Math.cos(yawRad);

            // One particle with zero spread and speed, so each lands exactly on the curve.
            level.m_8767_(GOLD_PARTICLE,
                    player.m_20185_() + offsetX,
                    player.m_20186_() + localY,
                    player.m_20189_() + offsetZ,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * HIGHEST priority lets this change or cancel the damage before lower-priority listeners see
     * it.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;

        DamageSource source = event.getSource();
        float amount = event.getAmount();
        if (amount <= 0) return;

        // DOOM is tested before the magic check, so it grants no experience and is never reduced,
        // even if it would also count as magic.
        if (source.m_276093_(ModDamageTypeTags.DOOM)) return;
        if (!isMagicDamage(source)) return;

        AtomicReference<ItemStack> barStack = new AtomicReference<>(ItemStack.f_41583_);
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            handler.findFirstCurio(ModItems.IMMUNE_BAR.get()).ifPresent(slotResult -> {
                barStack.set(slotResult.stack());
            });
        });

        if (barStack.get().m_41619_()) return;
        // A ceil of the raw amount is spread as experience, so 2.3 damage gives 3.
        if (!(barStack.get().m_41720_() instanceof ImmuneBarItem relic)) return;

        // Grant XP regardless of active state
        relic.spreadExperience(player, barStack.get(), (int) Math.ceil(amount));

        // The experience above is granted before this check and uses the unreduced amount.
        if (!player.getPersistentData().m_128471_("immune_bar_active")) return;

        // Broken on the Flame — такой урон отменяется полностью
        if (isBrokenOnTheFlame(source)) {
            // Cancelling removes the hit whatever the resistance value is; the flash is shown only
            // when the direct source is an ArcaneOrbEntity.
            event.setCanceled(true);
            if (source.m_7640_() instanceof ArcaneOrbEntity) {
                flashBroken(player);
            }
            return;
        }

        double resistance = ImmuneBarItem.getMagicResistance(barStack.get()) / 100.0;
        // E.g. a resistance of 40 and 10 damage give 10 * (1 - 0.4) = 6; a resistance of 100 or
        // more makes the result 0 or negative.
        float reduced = amount * (float) (1.0 - resistance);

        event.setAmount(reduced);

        // Fully resisted damage is cancelled; otherwise the hurt animation is reset
        if (reduced <= 0f) {
            // This also covers the negative results from a resistance above 100.
            event.setCanceled(true);
        } else {
            // Zeroing these two fields and sending the reset to the client stops the hurt
            // animation for damage that still lands.
            player.f_20916_ = 0;
            player.f_20917_ = 0;
            ModNetwork.sendResetHurtAnimation(player);
        }
    }

    /**
     * The two tag tests and the name test also appear in isMagicDamage; an ArcaneOrbEntity hit
     * reaches here only if isMagicDamage accepted it by some other test.
     */
    private static boolean isBrokenOnTheFlame(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268745_)) return true;
        if (source.m_269533_(DamageTypeTags.f_268419_)) return true;

        // Холод по message ID
        if (isColdByName(source)) return true;

        if (source.m_7640_() instanceof ArcaneOrbEntity) return true;

        return false;
    }

    private static boolean isColdByName(DamageSource source) {
        // A case-sensitive substring test on the message id, so any id containing one of these
        // fragments counts; a null id gives false.
        String msgId = source.m_19385_();
        return msgId != null && (
                msgId.contains("frost") ||
                msgId.contains("freeze") ||
                msgId.contains("cold") ||
                msgId.contains("ice") ||
                msgId.contains("cryo")
        );
    }

    private static void flashBroken(Player player) {
        if (player.m_9236_() instanceof ServerLevel level) {
            // 18 particles spread 0.35, 0.45 and 0.35 around 55% of the player's height, followed
            // by a sound at pitch 1.45.
            level.m_8767_(GOLD_PARTICLE,
                    player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55, player.m_20189_(),
                    18, 0.35, 0.45, 0.35, 0.0);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12346_, SoundSource.PLAYERS, 0.7f, 1.45f);
        }
    }

    /**
     * Returns on the first match, in order: four vanilla tags, the pure-damage tag, the ARCANE
     * type, cold names, the spell source class, then magic name fragments.
     */
    private static boolean isMagicDamage(DamageSource source) {
        // Ванильные тэги
        if (source.m_269533_(DamageTypeTags.f_268745_)) return true;
        if (source.m_269533_(DamageTypeTags.f_268419_)) return true;
        if (source.m_269533_(DamageTypeTags.f_268731_)) return true;
        if (source.m_269533_(DamageTypeTags.f_268490_)) return true;
        if (source.m_269533_(ModDamageTypeTags.IS_PURE_DAMAGE)) return true;

        // Arcane-урон
        if (source.m_276093_(ModDamageTypeTags.ARCANE)) return true;

        // Холод по message ID
        if (isColdByName(source)) return true;

        // Iron's Spellbooks — класс источника
        try {
            // The class is looked up by name on every call, so there is no compile-time
            // dependency; when it is absent the error is swallowed and the remaining tests still
            // run.
            Class<?> spellDamageClass = Class.forName("io.redspace.ironsspellbooks.damage.SpellDamageSource");
            if (spellDamageClass.isInstance(source)) return true;
        } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
        }

        // Fallback по msgId
        String msgId = source.m_19385_();
        // The last fallback is a case-sensitive substring match on the id, and a null id gives
        // false.
        return msgId != null && (
                msgId.contains("magic") ||
                msgId.contains("spell") ||
                msgId.contains("arcane")
        );
    }
}
