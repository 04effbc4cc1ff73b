/*
 * Runs a two-phase hunting ability on the server. A cast marks one living target, and each player
 * tick measures how far that target moves away from its hunter, turning that distance into traces.
 * A second cast, or the hunt's expiry, turns the traces into a primed strike whose bites land on
 * later ticks. State lives in three static maps keyed by the owner's UUID, so each player holds at
 * most one hunt, one strike and one remembered melee hit. Hurt events record the melee damage that
 * sizes bites, let the target erase traces by hitting back, and let a partial form seal one trace;
 * each hunt change is mirrored to the owner's client through a trail packet.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.compat.EpicFightCompat;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.entity.shadow.ShadowMarker;
import com.taldania.marrelics.items.LastPackVertebraItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.network.packet.LastPackTrailS2CPacket;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.RelicRollout;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Tracks the outward movement of a single marked target while it is hunted. Every stride of
 * outward movement leaves one trace, up to the relic's cap. Releasing the pack turns the traces
 * into staggered bites on the target.
 */
@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LastPackVertebraEventHandler {
    /**
     * Active hunts by owner UUID. An entry exists only between a successful mark and its release
     * or clearing.
     */
    private static final Map<UUID, Hunt> HUNTS = new ConcurrentHashMap<>();
    /**
     * Primed strikes by owner UUID. While one is present, a new cast is refused and a hunt cannot
     * auto-release, so bites from two strikes never overlap.
     */
    private static final Map<UUID, PackStrike> STRIKES = new ConcurrentHashMap<>();
    /**
     * The latest qualifying melee hit each player dealt, on any target. It sizes the bites only if
     * it hit the hunted target recently enough.
     */
    private static final Map<UUID, PhysicalStrike> LAST_PHYSICAL_STRIKES = new ConcurrentHashMap<>();

    /** Longer horizontal steps (teleports and the like) are not counted as flight. */
    private static final double MAX_NATURAL_STEP = 3.5;
    /**
     * Blocks of outward movement that make one trace, unless the survivalist form supplies its own
     * stride.
     */
    private static final double NORMAL_TRACE_STRIDE = 4.0;
    /** The hunt dissolves if the victim escapes more than 64 blocks. */
    private static final double MAX_HUNT_DISTANCE_SQR = 64.0 * 64.0;
    /** At most one trace is erased every 12 ticks. */
    private static final int ERASE_GRACE_TICKS = 12;
    /**
     * Bite timing in ticks after release: the first bite comes at 20 and each next one 6 later, so
     * 4 traces bite at +20, +26, +32 and +38.
     */
    private static final int FIRST_BITE_TICK = 20;
    private static final int BITE_STAGGER_TICKS = 6;
    /**
     * Extra ticks added only to the client visual length, after the last bite.
     */
    private static final int RELEASE_TAIL_TICKS = 8;
    /**
     * A melee hit older than this many ticks at release no longer sets bite damage.
     */
    private static final int RECENT_PHYSICAL_STRIKE_TICKS = 100;
    /**
     * Read once when the class loads, not on every bite.
     */
    private static final boolean EPIC_FIGHT = ModList.get().isLoaded("epicfight");

    /** Target currently taking a pack bite; its knockback is cancelled. */
    private static LivingEntity bitingTarget;

    // Damage last taken (LivingEntity.lastHurt), put back after a bite along with the frames.
    private static final Field LAST_HURT = ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20898_");

    /**
     * Static-only holder; never instantiated.
     */
    private LastPackVertebraEventHandler() {
    }

    /**
     * The first cast marks a target and starts a hunt, and a later cast while that hunt lives
     * releases it. Each refusal sends the owner a message key and leaves all maps unchanged.
     */
    public static void castTrail(ItemStack stack, Player player) {
        if (!RelicRollout.isReleased(ModItems.LAST_PACK_VERTEBRA)
                || player.m_9236_().f_46443_
                || !(player.m_9236_() instanceof ServerLevel level)) return;

        LastPackVertebraItem.HuntForm form = LastPackVertebraItem.getHuntForm(player);
        if (form == LastPackVertebraItem.HuntForm.MOD_MISSING) {
            message(player, "message.marrelics.last_pack.mod_missing");
            return;
        }
        if (form == LastPackVertebraItem.HuntForm.NOT_WEREWOLF) {
            message(player, "message.marrelics.last_pack.not_werewolf");
            return;
        }
        if (form == LastPackVertebraItem.HuntForm.UNTRANSFORMED) {
            message(player, "message.marrelics.last_pack.untransformed");
            return;
        }
        // A strike still biting blocks every cast, including marking a new target.
        if (STRIKES.containsKey(player.m_20148_())) {
            message(player, "message.marrelics.last_pack.already_primed");
            return;
        }

        Hunt existing = HUNTS.get(player.m_20148_());
        LivingEntity existingTarget = null;
        // A hunt whose target is gone or dead is cleared here, so this cast falls through to
        // marking a fresh target instead of failing.
        if (existing != null) {
            existingTarget = findTarget(level, existing.targetId);
            if (existingTarget == null || !existingTarget.m_6084_()) {
                clear(player, existing, (byte) 2);
                existing = null;
            }
        }
        if (existing != null) {
            // Releasing with no traces is refused and the hunt stays alive to keep collecting.
            // This also keeps the per-bite division in releasePack from seeing zero.
            if (existing.traces.isEmpty()) {
                message(player, "message.marrelics.last_pack.no_traces");
                return;
            }
            releasePack(level, player, stack, existingTarget, existing, form, false);
            return;
        }

        // The ray only accepts entities that pass isValidTarget within the relic's range.
        double range = LastPackVertebraItem.getRange(stack);
        EntityHitResult hit = EntityUtils.rayTraceEntity(player,
                entity -> isValidTarget(player, entity), range);
        if (hit == null || !(hit.m_82443_() instanceof LivingEntity target)) {
            message(player, "message.marrelics.last_pack.no_target");
            return;
        }

        // Hunt length is seconds times 20 with a 20-tick floor: a duration of 10 expires 200 ticks
        // from now, while 0.4 rounds to 8 and is raised to 20. The target's current position seeds
        // the first per-tick step.
        long now = level.m_46467_();
        Hunt hunt = new Hunt(
                target.m_20148_(),
                stack,
                target.m_20182_(),
                now + Math.max(20, (int) Math.round(LastPackVertebraItem.getDuration(stack) * 20.0)),
                player.m_217043_().m_188502_());
        // Any previous hunt for this owner was already cleared or released above, so this put
        // replaces nothing live.
        HUNTS.put(player.m_20148_(), hunt);

        sync(player, hunt, (byte) 0,
                (int) Math.max(0L, hunt.huntExpiresAt - now));
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12619_,
                SoundSource.PLAYERS, 0.85F, 0.65F);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.65F, 0.55F);
        level.m_8767_(ParticleTypes.f_123745_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55,
                target.m_20189_(), 18, target.m_20205_() * 0.35, target.m_20206_() * 0.35,
                target.m_20205_() * 0.35, 0.025);
        message(player, "message.marrelics.last_pack.marked", target.m_5446_());
    }

    /**
     * Builds a PackStrike from a hunt's traces. Both callers reach it only with at least one
     * trace, which keeps the division by traceCount defined.
     */
    private static void releasePack(ServerLevel level,
                                    Player owner,
                                    ItemStack stack,
                                    LivingEntity target,
                                    Hunt hunt,
                                    LastPackVertebraItem.HuntForm form,
                                    boolean automatic) {
        int traceCount = hunt.traces.size();
        long now = level.m_46467_();
        float physicalSnapshot = snapshotPhysicalDamage(owner, target, now);
        // Bite damage splits the snapshot times (1 + bonus) evenly across traces. For example, a
        // snapshot of 8, a base bonus of 0.2, a trace bonus of 0.1 and 4 traces give a bonus of
        // 0.6 and a multiplier of 1.6, so each bite deals 8 × 1.6 / 4 = 3.2; the floor is 0.1.
        double bonus = LastPackVertebraItem.getBaseBonus(stack)
                + traceCount * LastPackVertebraItem.getTraceBonus(stack);
        boolean beast = LastPackVertebraItem.hasThreeHides(stack)
                && form == LastPackVertebraItem.HuntForm.BEAST;
        // The beast form scales only the bonus, not the whole multiplier: a 0.6 bonus with a beast
        // bonus of 0.5 becomes 0.9, for a multiplier of 1.9.
        if (beast) bonus *= 1.0 + LastPackVertebraItem.getBeastBonus(stack);
        double totalMultiplier = 1.0 + bonus;
        float biteDamage = Math.max(0.1F, physicalSnapshot * (float) totalMultiplier / traceCount);

        // Visual length sent to the client: 4 traces give 20 + 3 × 6 + 8 = 46 ticks.
        int visualTicks = FIRST_BITE_TICK
                + (traceCount - 1) * BITE_STAGGER_TICKS
                + RELEASE_TAIL_TICKS;
        // Bleeding needs the beast form and at least 4 traces. Its duration is converted from
        // seconds to ticks.
        PackStrike strike = new PackStrike(
                hunt.targetId,
                stack,
                now,
                traceCount,
                biteDamage,
                beast && traceCount >= 4,
                (int) Math.round(LastPackVertebraItem.getBleedingDuration(stack) * 20.0),
                totalMultiplier,
                hunt.seed);
        // The strike is stored and the cooldown started before the hunt is removed, and the
        // release sync still reads the hunt's traces.
        STRIKES.put(owner.m_20148_(), strike);
        beginCooldown(stack);

        sync(owner, hunt, (byte) 1, visualTicks);
        // The two-argument remove drops only this exact hunt object.
        HUNTS.remove(owner.m_20148_(), hunt);

        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12620_,
                SoundSource.PLAYERS, 1.15F, 0.72F);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_215740_,
                SoundSource.PLAYERS, 0.7F, 1.45F);
        level.m_8767_(ParticleTypes.f_123745_, target.m_20185_(), target.m_20186_() + 0.8,
                target.m_20189_(), Math.min(40, traceCount * 6), 2.4, 0.65, 2.4, 0.015);
        message(owner, automatic ? "message.marrelics.last_pack.auto_released" : "message.marrelics.last_pack.primed",
                traceCount);
    }

    /**
     * At the end of each server player tick, any primed strike advances first, then the hunt is
     * validated, expired or fed new movement.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!RelicRollout.isReleased(ModItems.LAST_PACK_VERTEBRA)
                || event.phase != TickEvent.Phase.END
                || event.player.m_9236_().f_46443_
                || !(event.player instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel level)) return;

        PackStrike strike = STRIKES.get(player.m_20148_());
        // A strike stored by releasePack later in this same tick does not bite until its first
        // bite is due, 20 ticks out.
        if (strike != null) processPackStrike(level, player, strike);

        Hunt hunt = HUNTS.get(player.m_20148_());
        if (hunt == null) return;

        // The equipped stack found here supplies the stats for recording and auto-release. Losing
        // the relic or a usable form ends the hunt without a message.
        ItemStack equipped = findEquipped(player);
        LastPackVertebraItem.HuntForm form = LastPackVertebraItem.getHuntForm(player);
        if (equipped.m_41619_()
                || form == LastPackVertebraItem.HuntForm.MOD_MISSING
                || form == LastPackVertebraItem.HuntForm.NOT_WEREWOLF
                || form == LastPackVertebraItem.HuntForm.UNTRANSFORMED) {
            clear(player, hunt, (byte) 2);
            return;
        }

        LivingEntity target = findTarget(level, hunt.targetId);
        // The distance is compared squared, against 64 × 64 = 4096.
        if (target == null || !target.m_6084_() || target.m_20280_(player) > MAX_HUNT_DISTANCE_SQR) {
            clear(player, hunt, (byte) 2);
            message(player, "message.marrelics.last_pack.lost");
            return;
        }

        long now = level.m_46467_();
        if (now >= hunt.huntExpiresAt) {
            // Auto-release only happens when there are traces and no strike is still pending.
            if (!hunt.traces.isEmpty() && !STRIKES.containsKey(player.m_20148_())) {
                releasePack(level, player, equipped, target, hunt, form, true);
            } else {
                // An expired hunt that cannot release costs half the cooldown.
                applyHalfCooldown(hunt.relicStack);
                clear(player, hunt, (byte) 2);
                message(player, "message.marrelics.last_pack.trail_expired");
            }
            return;
        }

        // Movement is recorded only while the hunt is unexpired. The sync on ticks that are
        // multiples of 20 keeps the client countdown aligned even when no trace changes.
        recordFlight(player, target, equipped, form, hunt);
        if (now % 20L == 0L) {
            sync(player, hunt, (byte) 0,
                    (int) (hunt.huntExpiresAt - now));
        }
    }

    /**
     * Lands at most one bite per call. Bite n is due at releasedAt + 20 + 6n, so if calls were
     * missed, each later call lands one overdue bite rather than all of them at once. A lost, dead
     * or too-distant target drops the strike without a summary.
     */
    private static void processPackStrike(ServerLevel level, ServerPlayer owner, PackStrike strike) {
        LivingEntity target = findTarget(level, strike.targetId);
        if (target == null || !target.m_6084_() || target.m_20280_(owner) > MAX_HUNT_DISTANCE_SQR) {
            STRIKES.remove(owner.m_20148_(), strike);
            return;
        }

        long biteAt = strike.releasedAt + FIRST_BITE_TICK + strike.nextBite * (long) BITE_STAGGER_TICKS;
        if (level.m_46467_() < biteAt) return;

        // The index advances even when the bite fails, so a blocked bite is spent, not retried.
        int biteIndex = strike.nextBite++;
        boolean hurt = dealPackBite(level, owner, target, strike.biteDamage,
                strike.seed + biteIndex * 31);
        if (hurt) {
            strike.successfulBites++;
            if (strike.relicStack.m_41720_() instanceof LastPackVertebraItem relic) {
                relic.spreadExperience(owner, strike.relicStack, 1);
            }
            // Bleeding is applied once, on the final bite, and only if that bite hurt and the
            // target is still alive.
            if (strike.causesBleeding && strike.nextBite >= strike.traceCount && target.m_6084_()) {
                LastPackVertebraItem.applyBleeding(target, strike.bleedingTicks);
            }
        }

        if (strike.nextBite >= strike.traceCount || !target.m_6084_()) {
            STRIKES.remove(owner.m_20148_(), strike);
            // The summary reports landed bites and the multiplier as a floored percentage: 1.6
            // becomes 160.
            message(owner, "message.marrelics.last_pack.struck", strike.successfulBites,
                    Mth.m_14107_(strike.totalMultiplier * 100.0));
        }
    }

    /**
     * Applies one bite using the PACK_BITE damage type with the owner as both entities, and
     * returns whether damage landed. Sounds and particles follow only a landed bite.
     */
    private static boolean dealPackBite(ServerLevel level,
                                        Player owner,
                                        LivingEntity target,
                                        float damage,
                                        int seed) {
        DamageSource source = new DamageSource(level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageTypeTags.PACK_BITE), owner, owner);
        // This early exit returns before any target field is changed.
        if (target.m_6673_(source)) return false;
        // The hurt cooldown is saved and restored in finally, and the damage it measures later
        // blows against is put back after the bite, so normal hits after the bite still see the
        // target's real invulnerability window.
        int frames = target.f_19802_;
        // Bites land faster than the vanilla hurt cooldown would allow.
        target.f_19802_ = 0;
        boolean hurt;
        // bitingTarget lets onPackBiteKnockback cancel knockback for this one damage call. The
        // finally block clears it and restores the frames even if the call throws.
        bitingTarget = target;
        try {
            // The reflective read comes before the damage call so that the saved value is the one
            // from before the bite.
            float lastHurt = LAST_HURT.getFloat(target);
            hurt = target.m_6469_(source, damage);
            LAST_HURT.setFloat(target, lastHurt);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            bitingTarget = null;
            target.f_19802_ = frames;
        }
        // Runs after every attempt that passed the early check, whether it landed or not.
        if (EPIC_FIGHT) EpicFightCompat.forgetLastHit(owner);
        if (!hurt) return false;

        // floorMod keeps the offset non-negative for negative seeds, so the pitch runs from 0.76
        // to 0.97 in steps of 0.035; for example, a remainder of 4 gives 0.90.
        float pitch = 0.76F + Math.floorMod(seed, 7) * 0.035F;
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12619_,
                SoundSource.PLAYERS, 0.80F, pitch);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12313_,
                SoundSource.PLAYERS, 0.55F, 1.15F + Math.floorMod(seed, 5) * 0.04F);
        level.m_8767_(ParticleTypes.f_123745_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.50, target.m_20189_(),
                7, target.m_20205_() * 0.28, target.m_20206_() * 0.22,
                target.m_20205_() * 0.28, 0.045);
        level.m_8767_(ParticleTypes.f_123798_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.58, target.m_20189_(),
                2, target.m_20205_() * 0.20, target.m_20206_() * 0.15,
                target.m_20205_() * 0.20, 0.05);
        return true;
    }

    /**
     * Lowest priority without cancelled events means this sees the amount left after other
     * handlers and skips hits that were cancelled.
     */
    @SubscribeEvent(
            priority = EventPriority.LOWEST,
            receiveCanceled = false
    )
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!RelicRollout.isReleased(ModItems.LAST_PACK_VERTEBRA)
                || event.getEntity().m_9236_().f_46443_
                || event.getAmount() <= 0.0F) return;

        // When the hunted target damages its own hunter, the newest unsealed trace can be erased,
        // at most once per grace window.
        if (event.getEntity() instanceof Player huntedOwner
                && event.getSource().m_7639_() instanceof LivingEntity attacker) {
            Hunt hunted = HUNTS.get(huntedOwner.m_20148_());
            if (hunted != null && hunted.targetId.equals(attacker.m_20148_())) {
                eraseTrace(huntedOwner, hunted);
            }
        }

        // Every melee hit by a player is remembered even without a hunt, so a hit landed shortly
        // before marking still counts at release.
        if (!(event.getSource().m_7639_() instanceof Player owner) || !isMelee(event)) return;
        LAST_PHYSICAL_STRIKES.put(owner.m_20148_(), new PhysicalStrike(
                event.getEntity().m_20148_(), event.getAmount(), owner.m_9236_().m_46467_()));
        Hunt hunt = HUNTS.get(owner.m_20148_());
        if (hunt == null || !hunt.targetId.equals(event.getEntity().m_20148_())) return;

        ItemStack stack = findEquipped(owner);
        if (!(stack.m_41720_() instanceof LastPackVertebraItem)) return;
        LastPackVertebraItem.HuntForm form = LastPackVertebraItem.getHuntForm(owner);
        // The partial form with three hides seals the newest unsealed trace once per hunt, on a
        // melee hit against the hunted target. If every trace is already sealed, the seal is kept
        // for later.
        if (form == LastPackVertebraItem.HuntForm.PARTIAL
                && LastPackVertebraItem.hasThreeHides(stack)
                && !hunt.partialSealSpent) {
            Trace trace = newestUnsealed(hunt);
            if (trace != null) {
                trace.sealed = true;
                hunt.partialSealSpent = true;
                sync(owner, hunt, (byte) 0,
                        (int) Math.max(0L, hunt.huntExpiresAt - owner.m_9236_().m_46467_()));
                message(owner, "message.marrelics.last_pack.sealed");
            }
        }
    }

    @SubscribeEvent
    public static void onPackBiteKnockback(LivingKnockBackEvent event) {
        // bitingTarget is null outside dealPackBite, so ordinary knockback is never cancelled
        // here.
        if (event.getEntity() == bitingTarget) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // On logout all three entries are dropped, and no packet is sent.
        if (event.getEntity().m_9236_().f_46443_) return;
        UUID id = event.getEntity().m_20148_();
        HUNTS.remove(id);
        STRIKES.remove(id);
        LAST_PHYSICAL_STRIKES.remove(id);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only a dying player's own hunt and strike are dropped here. A dying target is caught by
        // the alive checks on the next tick.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getEntity() instanceof Player player) {
            Hunt hunt = HUNTS.get(player.m_20148_());
            if (hunt != null) clear(player, hunt, (byte) 2);
            STRIKES.remove(player.m_20148_());
        }
    }

    /**
     * Uses the owner's last melee hit if it struck this target within 100 ticks; otherwise it
     * estimates from an attribute reading plus EnchantmentHelper's bonus for the held item, never
     * below 1. For example, a 7.5 hit at tick 1000 is used at tick 1080 but not at 1101.
     */
    private static float snapshotPhysicalDamage(Player owner, LivingEntity target, long now) {
        PhysicalStrike recent = LAST_PHYSICAL_STRIKES.get(owner.m_20148_());
        if (recent != null && recent.targetId.equals(target.m_20148_())
                && now - recent.gameTime <= RECENT_PHYSICAL_STRIKE_TICKS
                && recent.amount > 0.0F) {
            return recent.amount;
        }
        double damage = owner.m_21133_(Attributes.f_22281_);
        damage += EnchantmentHelper.m_44833_(owner.m_21205_(), target.m_6336_());
        return (float) Math.max(1.0, damage);
    }

    private static void recordFlight(Player owner,
                                     LivingEntity target,
                                     ItemStack stack,
                                     LastPackVertebraItem.HuntForm form,
                                     Hunt hunt) {
        Vec3 targetPosition = target.m_20182_();
        Vec3 delta = new Vec3(targetPosition.f_82479_ - hunt.lastTargetPosition.f_82479_, 0.0,
                targetPosition.f_82481_ - hunt.lastTargetPosition.f_82481_);
        double step = delta.m_82553_();
        // The last position is updated before any early return. A rejected step, such as a
        // teleport or knockback, is therefore never measured again as part of the next step.
        hunt.lastTargetPosition = targetPosition;
        int maxTraces = LastPackVertebraItem.getMaxTraces(stack);

        // Discontinuous movement is never converted into a fabricated route, and movement while
        // the target is still in its hurt animation (knockback) is ignored.
        if (step < 0.0001 || step > MAX_NATURAL_STEP || target.f_20916_ > 0
                || hunt.traces.size() >= maxTraces) return;

        // Horizontal direction from the owner to the target. When the two are almost at the same
        // spot there is no direction, and the tick is skipped.
        Vec3 away = new Vec3(target.m_20185_() - owner.m_20185_(), 0.0, target.m_20189_() - owner.m_20189_());
        if (away.m_82556_() < 1.0e-5) return;
        // The step is projected onto the unit away vector, so sideways motion counts for almost
        // nothing. For example, a delta of (0.3, 0, 0.4) with away pointing along x gives an
        // outward of 0.3 from a step of 0.5.
        double outward = delta.m_82526_(away.m_82541_());
        if (outward <= 0.02) return;

        double stride = NORMAL_TRACE_STRIDE;
        if (form == LastPackVertebraItem.HuntForm.SURVIVALIST
                && LastPackVertebraItem.hasThreeHides(stack)) {
            // A survivalist stride is floored at 2.25 whatever the relic reports.
            stride = Math.max(2.25, LastPackVertebraItem.getSurvivalStride(stack));
        }
        // Only the component of movement away from the owner counts, capped by the actual step.
        hunt.outwardDistance += Math.min(outward, step);

        boolean changed = false;
        // The remainder carries over after each trace. At stride 2.25, a stored 1.5 plus 3.4 of
        // outward movement makes 4.9, which adds two traces and leaves 0.4. At stride 4, a
        // remainder below 4 plus a step of at most 3.5 yields at most one trace.
        while (hunt.outwardDistance >= stride && hunt.traces.size() < maxTraces) {
            hunt.outwardDistance -= stride;
            // Each trace sits at the target's current position, raised by 0.035.
            hunt.traces.add(new Trace(targetPosition.m_82520_(0.0, 0.035, 0.0), false));
            changed = true;
        }
        if (changed) {
            sync(owner, hunt, (byte) 0,
                    (int) Math.max(0L, hunt.huntExpiresAt - owner.m_9236_().m_46467_()));
            if (owner.m_9236_() instanceof ServerLevel level) {
                // The pitch rises by 0.04 for each trace held.
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_144212_,
                        SoundSource.PLAYERS, 0.45F, 1.25F + hunt.traces.size() * 0.04F);
            }
        }
    }

    /**
     * Removes the newest unsealed trace at most once every 12 ticks. nextEraseAt starts at 0, so
     * the first erase is immediate; hits inside the window, or when only sealed traces remain, do
     * nothing.
     */
    private static void eraseTrace(Player owner, Hunt hunt) {
        long now = owner.m_9236_().m_46467_();
        if (now < hunt.nextEraseAt) return;
        Trace trace = newestUnsealed(hunt);
        if (trace == null) return;

        hunt.traces.remove(trace);
        hunt.nextEraseAt = now + ERASE_GRACE_TICKS;
        sync(owner, hunt, (byte) 0,
                (int) Math.max(0L, hunt.huntExpiresAt - now));
        if (owner.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11937_,
                    SoundSource.PLAYERS, 0.55F, 1.65F);
        }
        message(owner, "message.marrelics.last_pack.erased");
    }

    /**
     * Returns null when the list is empty or every trace is sealed. Erasing and sealing both use
     * it, so both act on the same newest unsealed trace.
     */
    private static Trace newestUnsealed(Hunt hunt) {
        // Walks from the newest trace backwards, skipping sealed ones.
        for (int i = hunt.traces.size() - 1; i >= 0; i--) {
            Trace trace = hunt.traces.get(i);
            if (!trace.sealed) return trace;
        }
        return null;
    }

    /**
     * A hit counts as melee when its direct entity is not a Projectile and its source has none of
     * three vanilla damage-type tags or the mod's ability tag.
     */
    private static boolean isMelee(LivingHurtEvent event) {
        return !(event.getSource().m_7640_() instanceof Projectile)
                && !event.getSource().m_269533_(DamageTypeTags.f_268524_)
                && !event.getSource().m_269533_(DamageTypeTags.f_268415_)
                && !event.getSource().m_269533_(DamageTypeTags.f_268745_)
                && !event.getSource().m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE);
    }

    /**
     * Rejects self, non-living or dead entities, allies in either direction, and illusion or
     * shadow entities.
     */
    private static boolean isValidTarget(Player player, Entity entity) {
        if (!(entity instanceof LivingEntity living) || entity == player || entity.m_5833_()
                || !living.m_6084_()
                || player.m_7307_(living) || living.m_7307_(player)
                || living instanceof IllusionEntity || living instanceof ShadowEntity
                || ShadowMarker.isShadow(living)) return false;
        return true;
    }

    /**
     * Returns null for a missing or non-living entity; callers treat null as a lost target.
     */
    private static LivingEntity findTarget(ServerLevel level, UUID id) {
        Entity entity = level.m_8791_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Returns the empty stack when the item is not registered, the player has no curios inventory,
     * or no slot holds the relic. Otherwise it returns the first matching slot's stack; the
     * AtomicReference lets the lambdas set the result.
     */
    private static ItemStack findEquipped(Player player) {
        if (!ModItems.LAST_PACK_VERTEBRA.isPresent()) return ItemStack.f_41583_;
        AtomicReference<ItemStack> result =
                new AtomicReference<>(ItemStack.f_41583_);
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
                handler.findFirstCurio(ModItems.LAST_PACK_VERTEBRA.get())
                        .ifPresent(slot -> result.set(slot.stack())));
        return result.get();
    }

    /**
     * The cooldown is seconds times 20, at least 1 tick: 30 seconds gives 600.
     */
    private static void beginCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof LastPackVertebraItem relic) {
            relic.setAbilityCooldown(stack, "unreturning_trail",
                    Math.max(1, (int) Math.round(LastPackVertebraItem.getCooldown(stack) * 20.0)));
        }
    }

    /**
     * Half cooldown is seconds times 10, at least 20 ticks: 30 seconds gives 300, and 1 second
     * gives 10, which is raised to 20.
     */
    private static void applyHalfCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof LastPackVertebraItem relic) {
            relic.setAbilityCooldown(stack, "unreturning_trail",
                    Math.max(20, (int) Math.round(LastPackVertebraItem.getCooldown(stack) * 10.0)));
        }
    }

    /**
     * Removes only this exact hunt, then sends the given action with zero ticks.
     */
    private static void clear(Player owner, Hunt hunt, byte action) {
        HUNTS.remove(owner.m_20148_(), hunt);
        ModNetwork.sendLastPackTrail(owner, packet(owner, hunt, action, 0));
    }

    private static void sync(Player owner, Hunt hunt, byte action, int ticks) {
        ModNetwork.sendLastPackTrail(owner, packet(owner, hunt, action, ticks));
    }

    /**
     * The target's network id is -1 when it cannot be found, and ticks are clamped at zero. Each
     * trace becomes a point with its position and sealed flag.
     */
    private static LastPackTrailS2CPacket packet(Player owner, Hunt hunt, byte action, int ticks) {
        Entity target = owner.m_9236_() instanceof ServerLevel level ? level.m_8791_(hunt.targetId) : null;
        int targetId = target == null ? -1 : target.m_19879_();
        List<LastPackTrailS2CPacket.TracePoint> points = hunt.traces.stream()
                .map(trace -> new LastPackTrailS2CPacket.TracePoint(trace.position, trace.sealed))
                .toList();
        return new LastPackTrailS2CPacket(action, owner.m_19879_(), targetId, points,
                Math.max(0, ticks), hunt.seed);
    }

    private static void message(Player player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(key, args), true);
    }

    /**
     * Empties all three maps and resets bitingTarget without sending any packets.
     */
    public static void clearServerState() {
        HUNTS.clear();
        STRIKES.clear();
        LAST_PHYSICAL_STRIKES.clear();
        bitingTarget = null;
    }

    /**
     * A trace's position is fixed once made; sealed only ever changes from false to true.
     */
    private static final class Trace {
        private final Vec3 position;
        private boolean sealed;

        private Trace(Vec3 position, boolean sealed) {
            this.position = position;
            this.sealed = sealed;
        }
    }

    /**
     * Mutable state for one hunt. Its seed is shared with the client packets and with the strike
     * it releases into.
     */
    private static final class Hunt {
        private final UUID targetId;
        private final ItemStack relicStack;
        private final long huntExpiresAt;
        private final int seed;
        private final List<Trace> traces = new ArrayList<>();
        /**
         * Target position at the previous tick, used to measure the per-tick horizontal step.
         */
        private Vec3 lastTargetPosition;
        /**
         * Outward movement not yet turned into a trace. It stays below the stride after each
         * recordFlight call unless the trace cap stopped the loop.
         */
        private double outwardDistance;
        private boolean partialSealSpent;
        /**
         * The tick before which the target cannot erase another trace.
         */
        private long nextEraseAt;

        private Hunt(UUID targetId, ItemStack relicStack, Vec3 lastTargetPosition, long huntExpiresAt, int seed) {
            this.targetId = targetId;
            this.relicStack = relicStack;
            this.lastTargetPosition = lastTargetPosition;
            this.huntExpiresAt = huntExpiresAt;
            this.seed = seed;
        }
    }

    /**
     * Fixed release data plus two counters: nextBite indexes the bite schedule, and
     * successfulBites counts bites that landed.
     */
    private static final class PackStrike {
        private final UUID targetId;
        private final ItemStack relicStack;
        private final long releasedAt;
        private final int traceCount;
        private final float biteDamage;
        private final boolean causesBleeding;
        private final int bleedingTicks;
        private final double totalMultiplier;
        private final int seed;
        private int nextBite;
        private int successfulBites;

        private PackStrike(UUID targetId,
                           ItemStack relicStack,
                           long releasedAt,
                           int traceCount,
                           float biteDamage,
                           boolean causesBleeding,
                           int bleedingTicks,
                           double totalMultiplier,
                           int seed) {
            this.targetId = targetId;
            this.relicStack = relicStack;
            this.releasedAt = releasedAt;
            this.traceCount = traceCount;
            this.biteDamage = biteDamage;
            this.causesBleeding = causesBleeding;
            this.bleedingTicks = bleedingTicks;
            this.totalMultiplier = totalMultiplier;
            this.seed = seed;
        }
    }

    /**
     * The amount is the one the hurt event carried at lowest priority, and gameTime is when the
     * hit landed.
     */
    private record PhysicalStrike(UUID targetId, float amount, long gameTime) {
    }
}
