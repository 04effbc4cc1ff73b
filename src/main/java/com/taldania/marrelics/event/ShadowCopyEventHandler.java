/*
 * Runs shadow copies on the server through Forge events. Each tick a shadow's lifespan counts
 * down, the shadow is pulled back onto its quarry, and a stalled melee exchange is broken with
 * forced strikes. When the lifespan runs out, or the shadow dies with chains left, it tries to
 * leap into a replacement near a new victim; otherwise it dissipates. Hurt events record whom a
 * lantern-bearing player fights in the concurrent OWNER_TARGETS map and cancel blows between a
 * player and what answers to that player. Blow times are kept in each shadow's persistent data
 * under the DUEL_* keys, and the static dealingByHand flag is set only while forced strikes run.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.OwnedCombatant;
import com.taldania.marrelics.entity.ProtectOwnerGoal;
import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.entity.SummonTaunt;
import com.taldania.marrelics.entity.shadow.ShadowFactory;
import com.taldania.marrelics.entity.shadow.ShadowMarker;
import com.taldania.marrelics.items.DeadLightLanternItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModParticles;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side handling of shadow copies: lifespan, leashing to their quarry, stalled fights, chain leaps,
 * friendly fire, drops and experience.
 */
@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ShadowCopyEventHandler {

    /**
     * Holds 400, the square of 20. The shadow's distance value to its quarry or target is compared
     * against it directly.
     */
    private static final double LEASH_DISTANCE_SQR = 20.0 * 20.0;

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only server-player watchers are sent the mark; any other tracking entity is ignored.
        if (!(event.getEntity() instanceof ServerPlayer watcher)) {
            return;
        }
        // Tell the watching client that this entity is a shadow.
        if (!ShadowMarker.isShadow(event.getTarget())) {
            return;
        }
        // The age counter decides freshness. A shadow first tracked at age 5 is sent as fresh; at
        // age 20 or more it is not.
        boolean fresh = event.getTarget().f_19797_ <  20;
        ModNetwork.sendShadowMark(watcher, event.getTarget(), true, fresh);
    }

    /**
     * Records who hits a lantern-bearing player and whom such a player hits.
     *
     * Runs at the highest priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOwnerFights(LivingHurtEvent event) {
        // A lantern-bearing player hurt by a living source that is not one of their own shadows
        // has that source stored as their last attacker, keyed by the player's UUID. This handler
        // runs before onShadowCombat at HIGH, so the records are made even for hits that handler
        // later cancels.
        if (event.getEntity() instanceof Player owner
                && !owner.m_9236_().f_46443_
                && event.getSource().m_7639_() instanceof LivingEntity attacker
                && !ShadowMarker.isOwnedBy(attacker, owner)
                && !DeadLightLanternEventHandler.findEquippedLantern(owner).m_41619_()) {
            ProtectOwnerGoal.ThreatTracker.setLastAttacker(owner.m_20148_(), attacker);
        }
        // A separate check, and both can fire on one event. A lantern-bearing player hitting any
        // non-shadow overwrites their OWNER_TARGETS entry, so only the latest victim is kept.
        if (event.getSource().m_7639_() instanceof Player sourcePlayer
                && !sourcePlayer.m_9236_().f_46443_
                && !ShadowMarker.isShadow(event.getEntity())
                && !DeadLightLanternEventHandler.findEquippedLantern(sourcePlayer).m_41619_()) {
            OWNER_TARGETS.put(sourcePlayer.m_20148_(), event.getEntity().m_20148_());
        }
    }

    /** True when the two belong to the same player, or one is the other's owner. */
    private static boolean isFriendlyFire(LivingEntity attacker, LivingEntity victim) {
        Player attackerOwner = ownerOf(attacker);
        Player victimOwner = ownerOf(victim);
        if (attackerOwner == null && victimOwner == null) {
            return false;
        }
        // For example, a shadow hitting its own owner returns here. A player's shadow hitting that
        // same player's OwnedCombatant returns true at the last line, because both owners are the
        // same player.
        if (attackerOwner != null && attackerOwner == victim) {
            return true;
        }
        if (victimOwner != null && victimOwner == attacker) {
            return true;
        }
        // At least one owner is known by this point. Different owners, or only one side owned, do
        // not count as friendly.
        return attackerOwner != null && attackerOwner == victimOwner;
    }

    @Nullable
    private static Player ownerOf(LivingEntity entity) {
        // An OwnedCombatant's owner is found by looking its owner UUID up in a ServerLevel. A null
        // UUID or a non-server level gives null, and shadow markers are not consulted for such
        // summons.
        if (entity instanceof OwnedCombatant summon) {
            UUID uuid = summon.m_21805_();
            if (uuid != null && entity.m_9236_() instanceof ServerLevel level) {
                return level.m_46003_(uuid);
            }
            return null;
        }
        // Anything else has an owner only if it is marked as a shadow.
        return ShadowMarker.isShadow(entity) ? ShadowMarker.getOwner(entity) : null;
    }

    /**
     * Maps an owner UUID to the UUID of the last entity that owner struck with a lantern equipped.
     * Entries are removed only on logout or by clearServerState.
     */
    private static final Map<UUID, UUID> OWNER_TARGETS = new ConcurrentHashMap<>();
    /**
     * Persistent-data keys on each shadow. They hold the foe's UUID, the time of the last landed
     * blow out from and in to the shadow, the time of the last forced strike in each direction,
     * the count of forced strikes, and whether the last one landed.
     */
    private static final String DUEL_FOE = "marrelics:duel_foe";
    private static final String DUEL_OUT = "marrelics:duel_out";
    private static final String DUEL_IN = "marrelics:duel_in";
    private static final String DUEL_OUT_AT = "marrelics:duel_out_at";
    private static final String DUEL_IN_AT = "marrelics:duel_in_at";
    private static final String DUEL_FORCED = "marrelics:duel_forced";
    private static final String DUEL_FORCED_HIT = "marrelics:duel_forced_hit";
    /**
     * Times in level ticks. A gap of 40 without a landed blow counts as a stall. Forced strikes
     * are at least 20 apart, and after 60 one is forced whatever the attacker's attack state.
     */
    private static final int DEADLOCK_TICKS = 40;
    private static final int TRADE_INTERVAL = 20;
    private static final int TRADE_PATIENCE = 60;

    /**
     * The last entity the owner struck while carrying the lantern, or null.
     */
    @Nullable
    public static UUID getOwnerTarget(UUID ownerUUID) {
        return OWNER_TARGETS.get(ownerUUID);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the leaving player's entry so the map does not keep targets for absent players.
        OWNER_TARGETS.remove(event.getEntity().m_20148_());
    }

    /** Forgets every remembered owner target. */
    public static void clearServerState() {
        OWNER_TARGETS.clear();
    }

    /**
     * Overwrites any earlier entry, the same way onOwnerFights does.
     */
    public static void rememberOwnerTarget(Player owner, LivingEntity target) {
        OWNER_TARGETS.put(owner.m_20148_(), target.m_20148_());
    }

    /**
     * Other handlers may not veto a shadow's change of target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onShadowChangeTarget(LivingChangeTargetEvent event) {
        // This handler runs last and also receives cancelled events, so it can undo a cancel made
        // by any earlier handler. Uncancelled events and non-shadows are left as they are.
        if (!event.isCanceled()) {
            return;
        }
        if (!ShadowMarker.isShadow(event.getEntity())) {
            return;
        }
        event.setCanceled(false);
    }

    @SubscribeEvent
    public static void onShadowTick(LivingEvent.LivingTickEvent event) {
        // Only Mob shadows on the server are handled. Each tick runs the stall check, then
        // lifespan, fire, leash and the ownerless fade, in that order.
        if (!(event.getEntity() instanceof Mob shadow)) {
            return;
        }
        if (shadow.m_9236_().f_46443_) {
            return;
        }
        if (!ShadowMarker.isShadow(shadow)) {
            return;
        }

        // These run before the lifespan countdown, so the stall check still runs on the tick the
        // shadow expires.
        ShadowFactory.unbindArenaGuards(shadow);
        breakDeadlock(shadow);

        // Lifespan drops by one per tick. At zero or below the shadow first tries to leap and
        // dissipates only if that fails. Either way the rest of the tick is skipped, since a
        // successful leap and dissipate both end with m_146870_ on the shadow.
        int remaining = ShadowMarker.getLifespan(shadow) - 1;
        ShadowMarker.setLifespan(shadow, remaining);
        if (remaining <= 0) {
            if (!leap(shadow)) {
                dissipate(shadow);
            }
            return;
        }

        // Put out a burning shadow standing in daylight under open sky, unless it is in lava.
        if (shadow.m_6060_()
                && shadow.m_9236_().m_46461_()
                && shadow.m_9236_().m_45527_(shadow.m_20183_())
                && !shadow.m_20077_()) {
            shadow.m_20095_();
        }

        // Keep the shadow on its quarry while the quarry is within leash range.
        if (shadow.f_19797_ % 10 == 0) {
            LivingEntity quarry = resolveQuarry(shadow);
            if (quarry != null && shadow.m_5448_() != quarry && shadow.m_20280_(quarry) < LEASH_DISTANCE_SQR) {
                ShadowMarker.forceTarget(shadow, quarry);
            } else if (quarry == null) {
                // The quarry is gone — drop a dead or distant target.
                LivingEntity current = shadow.m_5448_();
                // The current target is cleared only when it is dead or past the leash. A living
                // target within range stays.
                if (current != null && (!current.m_6084_() || shadow.m_20280_(current) > LEASH_DISTANCE_SQR)) {
                    ShadowMarker.forceTarget(shadow, null);
                }
            }
        }

        // An ownerless shadow fades once it is old enough.
        if (shadow.f_19797_ % 40 == 0 && ShadowMarker.getOwner(shadow) == null && shadow.f_19797_ > 200) {
            dissipate(shadow);
        }
    }

    /**
     * True only inside breakDeadlock's try block. noteLandedBlow sees the damage events that
     * forced strikes cause and skips them because of this flag. The finally block resets it even
     * if a strike throws.
     */
    private static boolean dealingByHand = false;

    /**
     * Watches the exchange between a shadow and its foe; when no blow has landed in one direction for a
     * while within reach, forces a strike in that direction.
     */
    private static void breakDeadlock(Mob shadow) {
        // The foe is the living target, or else the living quarry. With neither, nothing is
        // tracked this tick.
        LivingEntity foe = shadow.m_5448_();
        if (foe == null || !foe.m_6084_()) {
            foe = resolveQuarry(shadow);
            if (foe == null) return;
        }
        CompoundTag data = shadow.getPersistentData();
        long now = shadow.m_9236_().m_46467_();

        // A first or different foe restarts all four clocks at now, so nothing can be forced for
        // at least 40 ticks.
        if (!data.m_128403_(DUEL_FOE) || !data.m_128342_(DUEL_FOE).equals(foe.m_20148_())) {
            // A new exchange. Give both of them the benefit of having just landed.
            data.m_128362_(DUEL_FOE, foe.m_20148_());
            data.m_128356_(DUEL_OUT, now);
            data.m_128356_(DUEL_IN, now);
            data.m_128356_(DUEL_OUT_AT, now);
            data.m_128356_(DUEL_IN_AT, now);
            return;
        }

        // While the two are out of reach, the landed-blow clocks keep resetting, so a stall is
        // measured only at trading distance. The forced-strike clocks are left alone.
        if (!withinReach(shadow, foe)) {
            data.m_128356_(DUEL_OUT, now);
            data.m_128356_(DUEL_IN, now);
            return;
        }

        // For example, a last outward blow at tick 100 counts as stalled at tick 140, but not at
        // 139.
        boolean outDead = (now - data.m_128454_(DUEL_OUT)) >= DEADLOCK_TICKS;
        boolean inDead  = (now - data.m_128454_(DUEL_IN))  >= DEADLOCK_TICKS;
        if (!outDead && !inDead) return;

        // Between two mobs of the same type, deal the damage directly instead of through a regular attack.
        boolean sameCreature = foe.m_6095_() == shadow.m_6095_();

        dealingByHand = true;
        try {
            // An outward forced strike needs both the outward stall and ready's pacing on
            // DUEL_OUT_AT. DUEL_OUT itself is not reset, so while the stall lasts, ready alone
            // spaces the strikes.
            if (outDead && ready(data, DUEL_OUT_AT, now, shadow)) {
                data.m_128356_(DUEL_OUT_AT, now);
                data.m_128405_(DUEL_FORCED, data.m_128451_(DUEL_FORCED) + 1);
                // Remember whether the forced strike landed.
                data.m_128379_(DUEL_FORCED_HIT, strike(shadow, foe, sameCreature));
            }
            // Liveness is checked again because the shadow's strike may have just killed the foe.
            // Only a Mob foe still targeting this shadow strikes back, paced by its own attack
            // state, and the result is not recorded.
            if (inDead && foe.m_6084_()) {
                // The foe has stopped hitting back at the shadow; strike for it.
                if (foe instanceof Mob original && original.m_5448_() == shadow
                        && ready(data, DUEL_IN_AT, now, original)) {
                    data.m_128356_(DUEL_IN_AT, now);
                    strike(original, shadow, sameCreature);
                }
            }
        } finally {
            dealingByHand = false;
        }
    }
    /**
     * Under 20 ticks since the last forced strike, the answer is always no; at 60 or more, always
     * yes. In between, the attacker must report being mid-attack or report nothing. For example,
     * at 30 ticks a null report gives true and a false report gives false.
     */
    private static boolean ready(CompoundTag data, String key, long now, Mob attacker) {
        long since = now - data.m_128454_(key);
        if (since < TRADE_INTERVAL) {
            return false;
        }
        if (since >= TRADE_PATIENCE) {
            return true;
        }
        Boolean midAttack = midAttack(attacker);
        return midAttack == null || midAttack;
    }

    /**
     * Whether this mob is mid-attack right now, read through an accessor found once per class.
     *
     * Null when no such accessor exists or it could not be read.
     */
    @Nullable
    private static Boolean midAttack(Mob mob) {
        // The accessor is cached per runtime class, misses included as empty, so the reflective
        // search happens once per class.
        Optional<Method> tell = ATTACK_TELLS.computeIfAbsent(mob.getClass(), ShadowCopyEventHandler::findAttackTell);
        if (tell.isEmpty()) {
            return null;
        }
        try {
            Object value = tell.get().invoke(mob);
            // Any non-zero number counts as mid-attack. A non-number gives false, and a failed
            // invoke gives null.
            return value instanceof Number number && number.intValue() != 0;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Accessor names tried, in order. */
    private static final String[] ATTACK_TELL_NAMES = {"getAnimationTick", "getAttackState"};

    /** Per class, once. A class carrying none of them is remembered as such and never asked again. */
    private static final java.util.Map<Class<?>, Optional<Method>> ATTACK_TELLS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * getMethod finds only public methods, inherited ones included. A missing name throws and is
     * caught, and a name whose return type is not exactly int is skipped. For example, a class
     * with only a public int getAttackState() returns that method.
     */
    private static Optional<Method> findAttackTell(Class<?> type) {
        for (String name : ATTACK_TELL_NAMES) {
            try {
                Method method = type.getMethod(name);
                if (method.getParameterCount() != 0 || method.getReturnType() != int.class) {
                    continue;
                }
                // Lets invoke succeed even when the declaring class itself is not public.
                method.setAccessible(true);
                return Optional.of(method);
            } catch (Throwable ignored) {
                // Not present on this class — try the next.
            }
        }
        return Optional.empty();
    }

    /**
     * No strike is made when the attacker lacks the attribute instance. Otherwise a normal attack
     * call is used, unless throughTheGuard is set. In that case the attribute's value is dealt as
     * damage from a source typed by ModDamageTypeTags.SHADOW_STRIKE, with the attacker as both
     * entities. The method returns whether the hit was accepted.
     */
    private static boolean strike(Mob attacker, LivingEntity victim, boolean throughTheGuard) {
        if (attacker.m_21051_(Attributes.f_22281_) == null) {
            return false;
        }
        if (!throughTheGuard) {
            return attacker.m_7327_(victim);
        }
        float damage = (float) attacker.m_21133_(Attributes.f_22281_);
        // A zero or negative value means no strike at all, rather than a zero-damage hurt.
        if (damage <= 0.0F) {
            return false;
        }
        DamageSource source = new DamageSource(
                attacker.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(ModDamageTypeTags.SHADOW_STRIKE),
                attacker, attacker);
        // A rejected hurt returns before the victim is recorded.
        if (!victim.m_6469_(source, damage)) {
            return false;
        }
        // Record the victim as the attacker's last hurt mob.
        attacker.m_21335_(victim);
        return true;
    }

    /** Within melee reach, or touching bounding boxes inflated by one block. */
    private static boolean withinReach(Mob shadow, LivingEntity foe) {
        // For example, if m_20205_ gives 0.6 for both, then reachSqr = 0.6·2·0.6·2 + 0.6 = 2.04.
        // When that fails, the overlap of the inflated boxes decides.
        double reachSqr = shadow.m_20205_() * 2.0F * shadow.m_20205_() * 2.0F + foe.m_20205_();
        return shadow.m_20280_(foe) <= reachSqr
                || shadow.m_20191_().m_82400_(1.0).m_82381_(foe.m_20191_());
    }

    /**
     * Stamps the time of each blow dealt by or to a shadow against its current foe. Forced strikes are
     * skipped so they don't reset the stall clock.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void noteLandedBlow(LivingDamageEvent event) {
        // Cancelled damage never reaches this handler. Running at LOWEST means it reads the final
        // amount, and zero amounts and forced strikes are skipped.
        if (dealingByHand || event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        Entity dealer = event.getSource().m_7639_();
        LivingEntity struck = event.getEntity();

        // A shadow dealing damage stamps DUEL_OUT, and a shadow taking damage stamps DUEL_IN. A
        // shadow hitting another shadow stamps both, each in its own data.
        if (dealer instanceof Mob shadow && ShadowMarker.isShadow(shadow)) {
            stampDuel(shadow, struck, DUEL_OUT);
        }
        if (dealer != null && struck instanceof Mob struckShadow && ShadowMarker.isShadow(struckShadow)) {
            stampDuel(struckShadow, dealer, DUEL_IN);
        }
    }

    private static void stampDuel(Mob shadow, Entity other, String key) {
        CompoundTag data = shadow.getPersistentData();
        // Only blows involving the recorded foe move the clocks.
        if (data.m_128403_(DUEL_FOE) && data.m_128342_(DUEL_FOE).equals(other.m_20148_())) {
            data.m_128356_(key, shadow.m_9236_().m_46467_());
        }
    }

    @SubscribeEvent
    public static void onShadowDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob shadow)) {
            return;
        }
        if (shadow.m_9236_().f_46443_) {
            return;
        }
        if (!ShadowMarker.isShadow(shadow)) {
            return;
        }

        // Leaving the team happens before the leap attempt, so it applies whether or not the death
        // is cancelled.
        ShadowFactory.leaveShadowTeam(shadow);

        // A shadow with chains left leaps to a new victim instead of dying.
        if (ShadowMarker.getChainsLeft(shadow) > 0 && leap(shadow)) {
            event.setCanceled(true);
            shadow.m_146870_();
            return;
        }
        releaseTargeters(shadow);
    }

    @SubscribeEvent
    public static void onShadowDrops(LivingDropsEvent event) {
        if (ShadowMarker.isShadow(event.getEntity())) {
            // Every drop from a shadow is cancelled.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onShadowExperience(LivingExperienceDropEvent event) {
        if (ShadowMarker.isShadow(event.getEntity())) {
            // Experience is set to zero rather than the event being cancelled.
            event.setDroppedExperience(0);
        }
    }

    @SubscribeEvent
    public static void onShadowEffect(MobEffectEvent.Applicable event) {
        // Shadows are denied SHADOWLESS, the effect leap applies to each new victim and
        // findNewVictim uses to skip candidates.
        if (event.getEffectInstance().m_19544_() == ModEffects.SHADOWLESS.get()
                && ShadowMarker.isShadow(event.getEntity())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Runs at HIGH, after onOwnerFights, so its cancellations do not undo those records.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onShadowCombat(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();

        // The owner's own hits on what answers to it (its shadows and owned combatants) are
        // cancelled unless the owner is crouching; a crouching owner's hit lands (the
        // friendly-fire rule below is not applied to it).
        if (event.getSource().m_7639_() instanceof Player attacker && ownerOf(victim) == attacker) {
            if (!attacker.m_6144_()) event.setCanceled(true);
            return;
        }

        // Blows without a living source are not affected.
        if (!(event.getSource().m_7639_() instanceof LivingEntity source)) {
            return;
        }

        // No damage between a player and what answers to them, nor among those.
        if (isFriendlyFire(source, victim)) {
            event.setCanceled(true);
            return;
        }

        if (!ShadowMarker.isShadow(source)) {
            return;
        }
        Player owner = ShadowMarker.getOwner(source);
        if (owner != null && victim == owner) {
            event.setCanceled(true);
            return;
        }

        // A mob struck by a shadow turns on it, switching targets only when it has no living one.
        if (victim instanceof Mob struck && !ShadowMarker.isShadow(victim)) {
            // The struck mob always receives the shadow through m_6703_. Its target is replaced
            // only when it has none or that target is dead, so a mob already fighting something
            // alive keeps that fight.
            struck.m_6703_(source);
            LivingEntity theirTarget = struck.m_5448_();
            if (theirTarget == null || !theirTarget.m_6084_()) struck.m_6710_(source);
        }

        // An ownerless shadow feeds no lantern.
        if (owner == null) {
            return;
        }

        // Half the damage dealt, at least one, goes to the owner's lantern as experience.
        ItemStack lantern = DeadLightLanternEventHandler.findEquippedLantern(owner);
        if (lantern.m_41720_() instanceof DeadLightLanternItem lanternItem) {
            // For example, 7 damage gives (int) 3.5 = 3, and 1 damage gives 0, which is raised to
            // 1.
            lanternItem.spreadExperience(owner, lantern, Math.max((int) (event.getAmount() * 0.5), 1));
        }
    }

    /**
     * Succeeds only with a ServerLevel, chains left, an owner holding a lantern of level 10 or
     * more, and a victim within leap range. Each failed check returns false and leaves the shadow
     * untouched.
     */
    private static boolean leap(Mob shadow) {
        if (!(shadow.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (ShadowMarker.getChainsLeft(shadow) <= 0) {
            return false;
        }
        Player owner = ShadowMarker.getOwner(shadow);
        if (owner == null) {
            return false;
        }

        ItemStack lantern = DeadLightLanternEventHandler.findEquippedLantern(owner);
        if (!(lantern.m_41720_() instanceof DeadLightLanternItem lanternItem)) {
            return false;
        }
        if (lanternItem.getLevel(lantern) < 10) {
            return false;
        }

        LivingEntity newVictim = findNewVictim(level, shadow, owner, lantern);
        if (newVictim == null) {
            return false;
        }

        // The replacement is passed the steal percent plus the inherit bonus and one fewer chain.
        // For example, 20 and 5 pass 25, with 2 chains becoming 1.
        float stealPercent = ShadowMarker.getStealPercent(shadow) + ShadowMarker.getInheritBonus(shadow);
        int lifespanTicks = DeadLightLanternEventHandler.lifespanFor(lantern, newVictim);
        int chains = ShadowMarker.getChainsLeft(shadow) - 1;
        boolean fromSever = ShadowMarker.isFromSever(shadow);

        // ShadowFactory.create is tried first. If it returns null, the lantern handler's
        // silhouette is used and its quarry is set here. The factory's mob is instead placed at
        // findShadowSpot, facing the victim's way, and added to the level.
        Mob replacement = ShadowFactory.create(level, owner, newVictim, stealPercent, chains,
                ShadowMarker.getInheritBonus(shadow), lifespanTicks);
        if (replacement == null) {
            replacement = DeadLightLanternEventHandler.spawnSilhouette(level, owner, newVictim, stealPercent,
                    chains, ShadowMarker.getInheritBonus(shadow), lifespanTicks);
            if (replacement == null) {
                return false;
            }
            ShadowMarker.setQuarry(replacement, newVictim.m_20148_());
            DeadLightLanternEventHandler.applyShadowless(newVictim, lantern);
        } else {
            DeadLightLanternEventHandler.applyShadowless(newVictim, lantern);
            Vec3 spot = DeadLightLanternEventHandler.findShadowSpot(level, replacement, newVictim, owner.m_20182_());
            replacement.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, newVictim.m_146908_(), 0.0F);
            level.m_7967_(replacement);
        }

        // The sever flag carries over to the replacement.
        if (fromSever) ShadowMarker.setFromSever(replacement);
        // Tell watching clients the replacement is a shadow.
        if (ShadowMarker.isShadow(replacement)) {
            ModNetwork.sendShadowMarkToWatchers(replacement, true, true);
        }

        // The replacement is forced onto its victim. Then come the effects from the old position
        // to the new one, one experience for the lantern and a message to the owner. Last, the old
        // shadow releases its targeters and is removed.
        ShadowMarker.forceTarget(replacement, newVictim);
        playLeapEffects(level, shadow.m_20182_(), replacement.m_20182_(), replacement.m_20206_());
        lanternItem.spreadExperience(owner, lantern, 1);
        owner.m_5661_(Component.m_237115_("message.marrelics.lantern.leaped"), true);
        releaseTargeters(shadow);
        shadow.m_146870_();
        return true;
    }

    /**
     * Plays a burst at the origin, a trail along the straight path lifted by a sine arc that peaks
     * 0.9 above the midpoint, then a descending spiral and wisps at the destination, and four
     * sounds.
     */
    private static void playLeapEffects(ServerLevel level, Vec3 from, Vec3 to, float height) {
        double burstY = from.f_82480_ + height * 0.5;
        level.m_8767_(ModParticles.SHADOW_WISP.get(), from.f_82479_, burstY, from.f_82481_,
                45, 0.35, 0.5, 0.35, 0.05);
        level.m_8767_(ModParticles.SHADOW_EMBER.get(), from.f_82479_, burstY, from.f_82481_,
                18, 0.3, 0.4, 0.3, 0.08);

        Vec3 span = to.m_82546_(from);
        // For example, a 5-block leap gives max(6, 20) = 20 steps, so there are 19 trail points
        // with wisps at i = 3, 6, …, 18. Any leap under 1.5 blocks still gets 6 steps.
        int steps = Math.max(6, (int) (span.m_82553_() * 4.0));
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            Vec3 point = from.m_82549_(span.m_82490_(t));
            double arc = Math.sin(t * Math.PI) * 0.9;
            level.m_8767_(ModParticles.SHADOW_EMBER.get(),
                    point.f_82479_, point.f_82480_ + height * 0.5 + arc, point.f_82481_,
                    2, 0.05, 0.05, 0.05, 0);
            if (i % 3 == 0) {
                level.m_8767_(ModParticles.SHADOW_WISP.get(),
                        point.f_82479_, point.f_82480_ + height * 0.5 + arc, point.f_82481_,
                        1, 0.1, 0.1, 0.1, 0.01);
            }
        }

        // Points are 20° apart, so the 36 points make two full turns. The radius shrinks from 1.4
        // to about 0.43, and the height falls from height + 0.1 to about 0.1 above the
        // destination.
        for (int i = 0; i < 36; i++) {
            double angle = i * Math.PI / 9.0;
            double climb = i / 36.0;
            double radius = 1.4 - climb * 1.0;
            level.m_8767_(ModParticles.SHADOW_EMBER.get(),
                    to.f_82479_ + Math.cos(angle) * radius,
                    to.f_82480_ + height * (1.0 - climb) + 0.1,
                    to.f_82481_ + Math.sin(angle) * radius,
                    1, 0, 0, 0, 0);
        }
        level.m_8767_(ModParticles.SHADOW_WISP.get(), to.f_82479_, to.f_82480_ + height * 0.5, to.f_82481_,
                24, 0.25, 0.4, 0.25, 0.02);

        level.m_5594_(null, BlockPos.m_274446_(from), SoundEvents.f_215740_,    SoundSource.PLAYERS, 1.0f, 0.7f);
        level.m_5594_(null, BlockPos.m_274446_(to),   SoundEvents.f_144243_,    SoundSource.PLAYERS, 1.2f, 0.6f);
        level.m_5594_(null, BlockPos.m_274446_(to),   SoundEvents.f_215774_, SoundSource.PLAYERS, 0.9f, 0.8f);
        level.m_5594_(null, BlockPos.m_274446_(to),   SoundEvents.f_12404_,  SoundSource.PLAYERS, 1.0f, 0.5f);
    }

    /**
     * Null when no quarry UUID is stored, the level is not a ServerLevel, the lookup gives no
     * LivingEntity, or that entity is dead.
     */
    @Nullable
    private static LivingEntity resolveQuarry(Mob shadow) {
        UUID quarryUUID = ShadowMarker.getQuarryUUID(shadow);
        if (quarryUUID == null || !(shadow.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        return level.m_8791_(quarryUUID) instanceof LivingEntity quarry && quarry.m_6084_() ? quarry : null;
    }

    /**
     * Searches the shadow's box inflated by the lantern's leap range and returns the candidate
     * with the smallest distance value; on a tie the first one found is kept. Excluded are the
     * shadow, its owner, any shadow or anything that answers to the owner, IllusionEntity and
     * ShadowEntity instances, anything already SHADOWLESS, and anything for which m_7307_ holds
     * between owner and candidate in either direction. No candidate gives null.
     */
    private static LivingEntity findNewVictim(ServerLevel level, Mob shadow, Player owner, ItemStack lantern) {
        double leapRange = DeadLightLanternItem.getLeapRange(lantern);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                shadow.m_20191_().m_82400_(leapRange),
                nearby -> nearby.m_6084_()
                        && nearby != shadow
                        && nearby != owner
                        && !ShadowMarker.isShadow(nearby)
                        && ownerOf(nearby) != owner
                        && !(nearby instanceof IllusionEntity)
                        && !(nearby instanceof ShadowEntity)
                        && !nearby.m_21023_(ModEffects.SHADOWLESS.get())
                        && !owner.m_7307_(nearby)
                        && !nearby.m_7307_(owner));
        LivingEntity closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            double distance = shadow.m_20280_(candidate);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = candidate;
            }
        }
        return closest;
    }

    /**
     * Particles need a ServerLevel, but targeters are released and the shadow removed either way.
     */
    private static void dissipate(Mob shadow) {
        if (shadow.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ModParticles.SHADOW_WISP.get(), shadow.m_20185_(), shadow.m_20186_() + 0.8, shadow.m_20189_(),
                    26, 0.3, 0.5, 0.3, 0.02);
            level.m_8767_(ModParticles.SHADOW_EMBER.get(), shadow.m_20185_(), shadow.m_20186_() + 0.8, shadow.m_20189_(),
                    8, 0.2, 0.35, 0.2, 0.03);
        }
        releaseTargeters(shadow);
        shadow.m_146870_();
    }

    /** Stands every mob down that was taking aim at a shadow that no longer exists. */
    private static void releaseTargeters(Mob shadow) {
        ShadowFactory.leaveShadowTeam(shadow);
        if (!(shadow.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Searches 32 blocks around the shadow's box and resets only mobs whose current target is
        // this shadow: each one's taunt is cleared and both target calls are given null.
        for (Mob other : level.m_6443_(Mob.class, shadow.m_20191_().m_82400_(32.0), mob -> mob != shadow && mob.m_5448_() == shadow)) {
            SummonTaunt.clear(other);
            other.m_6710_(null);
            other.m_6703_(null);
        }
    }

}
