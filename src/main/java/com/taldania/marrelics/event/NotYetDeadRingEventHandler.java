package com.taldania.marrelics.event;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.compat.EpicFightCompat;
import com.taldania.marrelics.compat.EpicFightRing;
import com.taldania.marrelics.items.NotYetDeadRingItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Server-side handling of the Not Yet Dead ring: the health-rewinding dash, the Still Falling
 * dodge and the Falling Fist time stop with its delayed After-Image hit.
 */
@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NotYetDeadRingEventHandler {
    private static final boolean EPIC_FIGHT = ModList.get().isLoaded("epicfight");

    // Per-tick health samples kept for the rewind.
    private static final int HISTORY_TICKS = 64;
    private static final Map<UUID, History> HISTORY = new ConcurrentHashMap<>();

    // Dash state: transient, lives in the player's persistent data, not on the item.
    private static final String DASH_UNTIL = "marrelics:nyd_dash_until";
    private static final String DASH_X = "marrelics:nyd_dash_x";
    private static final String DASH_Y = "marrelics:nyd_dash_y";
    private static final String DASH_Z = "marrelics:nyd_dash_z";

    // Delay between a Fist's trigger and its After-Image landing.
    public static final int FIST_DELAY_TICKS = 6;
    // A target that has moved this far out of reach when the Fist lands has evaded it.
    private static final double FIST_REACH_SQR = 8.0D * 8.0D;
    // Stagger applied through Epic Fight when a frozen entity is released.
    private static final float RESUME_STAGGER_SECONDS = 0.35F;

    private static final class History {
        private final float[] health = new float[HISTORY_TICKS];
        private int next;
        private int filled;

        void record(float value) {
            health[next] = value;
            // Ring buffer: after 64 samples the oldest slot is overwritten, so a rewind can never
            // reach back more than 64 ticks however long the configured window is.
            next = (next + 1) % HISTORY_TICKS;
            if (filled < HISTORY_TICKS) {
                filled++;
            }
        }

        /** Highest health recorded during the most recent {@code window} ticks. */
        float best(int window) {
            // Starts at 0 because health is never negative, so any recorded sample replaces it.
            float best = 0.0F;
            int count = Math.min(window, filled);
            for (int i = 1; i <= count; i++) {
                // Walks backwards from the newest sample: with next = 0, i = 1 reads slot 63, the
                // last one written. A window of 0 or an empty buffer returns 0, which callers
                // floor at current health.
                int slot = (next - i + HISTORY_TICKS) % HISTORY_TICKS;
                best = Math.max(best, health[slot]);
            }
            return best;
        }
    }

    // A scheduled Fist landing: who swung, at whom, how hard, when, and at which chain depth.
    private record Fist(UUID owner, UUID target, ResourceKey<Level> dimension, float damage, long at, int depth) {
    }

    private static final List<Fist> PENDING = new ArrayList<>();

    // The player's own most recent swing, recorded on its way through to the target.
    private record RawBlow(int targetId, float amount, long tick) {
    }

    private static final Map<UUID, RawBlow> RAW_BLOWS = new ConcurrentHashMap<>();

    // Chain depth of the Fist currently landing; a Fist can only trigger further Fists up to depth 3.
    private static int landingDepth = 0;

    // Entities held by a Fist's time stop, mapped to the game tick the hold ends.
    private static final Map<UUID, Long> FROZEN_UNTIL = new ConcurrentHashMap<>();

    // Cached handle to LivingEntity.lastHurt, the baseline the vanilla hit-frame check compares against.
    private static Field lastHurtField;
    private static boolean lastHurtLookedUp;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER) {
            return;
        }
        Player player = event.player;
        tickDash(player);
        ItemStack ring = findRing(player);
        if (ring.m_41619_()) {
            HISTORY.remove(player.m_20148_());
            return;
        }
        HISTORY.computeIfAbsent(player.m_20148_(), k -> new History()).record(player.m_21223_());
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        HISTORY.remove(event.getEntity().m_20148_());
        RAW_BLOWS.remove(event.getEntity().m_20148_());
    }

    // ------------------------------------------------------------------ dash

    private static void tickDash(Player player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(DASH_UNTIL)) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        if (now >= tag.m_128454_(DASH_UNTIL)) {
            tag.m_128473_(DASH_UNTIL);
            tag.m_128473_(DASH_X);
            tag.m_128473_(DASH_Y);
            tag.m_128473_(DASH_Z);
            return;
        }
        // Overwrites velocity every tick rather than adding to it, so gravity and friction cannot
        // bend the dash path.
        player.m_20334_(tag.m_128459_(DASH_X), tag.m_128459_(DASH_Y), tag.m_128459_(DASH_Z));
        // Marks the motion as changed so the velocity set here is sent to the client; without it
        // the dash would only happen on the server. Fall distance is reset so the dash cannot end
        // in fall damage.
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
    }

    /** Whether the entity's Not Yet dash is currently in its impulse window. */
    public static boolean isDashing(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return tag.m_128441_(DASH_UNTIL) && entity.m_9236_().m_46467_() < tag.m_128454_(DASH_UNTIL);
    }

    /** Server: rewind health to the recent peak and start the Not Yet dash. */
    public static void castDash(ItemStack stack, Player player) {
        if (!(player instanceof ServerPlayer)) {
            return;
        }
        if (!(stack.m_41720_() instanceof NotYetDeadRingItem relic)) {
            return;
        }
        if (relic.isAbilityOnCooldown(stack, "not_fallen_yet")) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        float before = player.m_21223_();

        // Rewind: jump to the recent peak up to X seconds ago, never above max health.
        History history = HISTORY.get(player.m_20148_());
        // Seconds become ticks rounded up, so 1.5 s gives a window of 30 samples, silently capped
        // at HISTORY_TICKS by best().
        int window = Mth.m_14165_(NotYetDeadRingItem.getRewindSeconds(stack) * 20.0D);
        // Without a history (ring just equipped) the rewind leaves health alone; taking the max
        // with current health means it can never lower it.
        float best = history == null ? before : Math.max(before, history.best(window));
        // Clamps to max health in case max health dropped since the peak was sampled.
        best = Math.min(best, player.m_21233_());
        float restored = 0.0F;
        // The 0.01 margin keeps float noise from counting as a rewind, which would show a message
        // and grant extra experience.
        if (best > before + 0.01F) {
            player.m_21153_(best);
            restored = best - before;
        }

        // Dismount and dash along the look direction, kept horizontal while on the ground.
        if (player.m_20159_()) {
            player.m_8127_();
        }
        Vec3 look = player.m_20154_();
        Vec3 direction;
        if (player.m_20096_()) {
            Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            // Looking straight up or down leaves almost no horizontal component; fall back to the
            // yaw so normalizing never divides by near zero.
            if (flat.m_82556_() < 1.0e-4D) {
                flat = Vec3.m_82498_(0.0F, player.m_146908_());
            }
            direction = flat.m_82541_();
        } else {
            direction = look.m_82541_();
        }
        // The dash lasts 10 ticks (see DASH_UNTIL below), so the distance is split evenly: 5
        // blocks gives 0.5 blocks per tick.
        double perTick = NotYetDeadRingItem.getDashDistance(stack) / 10.0D;
        Vec3 step = direction.m_82490_(perTick);

        CompoundTag tag = player.getPersistentData();
        // tickDash reapplies the same step every tick until this tick, then removes all four keys;
        // isDashing reads the same deadline.
        tag.m_128356_(DASH_UNTIL, now + 10L);
        tag.m_128347_(DASH_X, step.f_82479_);
        tag.m_128347_(DASH_Y, step.f_82480_);
        tag.m_128347_(DASH_Z, step.f_82481_);
        player.m_20256_(step);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;

        relic.addAbilityCooldown(stack, "not_fallen_yet",
                Mth.m_14165_(NotYetDeadRingItem.getDashCooldown(stack) * 20.0D));
        // At least 1 experience even with nothing restored; otherwise one per 2 health rewound,
        // e.g. 7 health gives 3.
        relic.spreadExperience(player, stack, Math.max(1, Mth.m_14143_(restored / 2.0F)));

        if (EPIC_FIGHT) {
            EpicFightRing.playDash(player);
        }
        ModNetwork.sendNotYetDeadVisual(player, (byte) 0, player.m_20148_(), 0,
                player.m_20182_(), direction);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.2F, 0.55F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.45F, 0.7F);
        if (restored > 0.0F) {
            player.m_5661_(Component.m_237110_("message.marrelics.not_yet_dead.rewound",
                    Math.round(restored * 10.0F) / 10.0F), true);
        }
    }

    // ------------------------------------------------------------------ dodge + invulnerability

    /**
     * Cancels attacks made by frozen entities, records the player's own swings for the Fist,
     * and cancels every attack on a dashing player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // All state here is server-side; the client-side copy of the event is ignored.
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        // A frozen attacker cannot swing.
        if (event.getSource().m_7639_() instanceof LivingEntity attacker && isFrozen(attacker)) {
            event.setCanceled(true);
            return;
        }
        // Remember the raw amount of the player's own swing; a Fist triggered by it reuses it.
        if (event.getSource().m_7639_() instanceof ServerPlayer striker
                && isOwnSwing(event.getSource(), striker)
                && event.getEntity() != striker) {
            // Only the latest swing per player is kept; onOwnerBlow accepts it only if it matches
            // the same target id and is at most one tick old.
            RAW_BLOWS.put(striker.m_20148_(),
                    new RawBlow(event.getEntity().m_19879_(), event.getAmount(), striker.m_9236_().m_46467_()));
        }
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Cancelled here and again in onHurt and onDamage, so damage that skips the attack event
        // is still blocked during the dash.
        if (isDashing(player)) {
            event.setCanceled(true);
        }
    }

    /** Rolls Still Falling for a hit on the player that would actually land. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttackDodge(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Zero-damage hits would otherwise use up the dodge chance and grant experience.
        if (event.getAmount() <= 0.0F) {
            return;
        }
        if (isDashing(player)) {
            // The dash already makes the player immune; no dodge roll is spent.
            return;
        }
        // Only roll for hits that vanilla would not already negate.
        if (!wouldLand(player, event.getSource(), event.getAmount())) {
            return;
        }
        tryDodge(player, event);
    }

    /** Blanket dash grace: block every hit while the window holds. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player player
                && !player.m_9236_().m_5776_() && isDashing(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDamage(LivingDamageEvent event) {
        if (event.getEntity() instanceof Player player
                && !player.m_9236_().m_5776_() && isDashing(player)) {
            event.setCanceled(true);
        }
    }

    private static void tryDodge(Player player, LivingAttackEvent event) {
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return;
        }
        ItemStack ring = findRing(player);
        if (ring.m_41619_() || !NotYetDeadRingItem.hasStillFalling(ring)) {
            return;
        }
        if (!(ring.m_41720_() instanceof NotYetDeadRingItem relic)) {
            return;
        }
        double chance = NotYetDeadRingItem.getDodgeChance(ring) / 100.0D;
        // getDodgeChance is a percentage; 25 becomes 0.25, and a roll of 0.25 or above fails.
        if (player.m_217043_().m_188500_() >= chance) {
            return;
        }
        event.setCanceled(true);
        ModNetwork.sendNotYetDeadVisual(player, (byte) 2, player.m_20148_(), 0,
                player.m_20182_(), Vec3.f_82478_);
        ModNetwork.sendResetHurtAnimation(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.9F, 1.35F);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.35F, 1.5F);
        player.m_5661_(Component.m_237115_("message.marrelics.not_yet_dead.dodged"), true);
        // Experience scales with the dodged damage.
        relic.spreadExperience(player, ring, Math.max(1, Mth.m_14143_(event.getAmount() / 3.0F)));
    }

    /**
     * Mirrors the vanilla checks that would make the hit do nothing, so a dodge is only rolled
     * for a hit that would really land.
     */
    private static boolean wouldLand(Player player, DamageSource source, float amount) {
        // Invulnerable to this source.
        if (player.m_6673_(source)) {
            return false;
        }
        // Creative-style invulnerability, unless the source bypasses it.
        if (player.m_150110_().f_35934_ && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        // Already dead.
        if (player.m_21224_()) {
            return false;
        }
        // Fire damage while fire-resistant.
        if (source.m_269533_(DamageTypeTags.f_268745_) && player.m_21023_(MobEffects.f_19607_)) {
            return false;
        }
        // Inside hit frames only a hit stronger than the last one lands.
        if (player.f_19802_ > 10 && !source.m_269533_(DamageTypeTags.f_273918_)) {
            Float lastHurt = lastHurt(player);
            // If the field can't be read, the hit is treated as not landing, so no dodge is rolled
            // inside hit frames.
            return lastHurt != null && amount > lastHurt;
        }
        return true;
    }

    @Nullable
    private static Float lastHurt(LivingEntity entity) {
        // The lookup is attempted once; after a failure lastHurtField stays null, and every later
        // call returns null without retrying or logging again.
        if (!lastHurtLookedUp) {
            lastHurtLookedUp = true;
            try {
                // SRG name, because findField resolves names against the runtime mappings.
                lastHurtField = ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20898_");
            } catch (Throwable e) {
                MARRelicsMod.LOGGER.warn("LivingEntity.lastHurt is out of reach; Still Falling will not roll inside hit frames", e);
                lastHurtField = null;
            }
        }
        if (lastHurtField == null) {
            return null;
        }
        try {
            return lastHurtField.getFloat(entity);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ fists

    /**
     * A connecting melee blow of the owner may roll Falling Fist: the target is frozen and an
     * After-Image of the blow is scheduled to land after {@link #FIST_DELAY_TICKS}.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOwnerBlow(LivingHurtEvent event) {
        // Runs at LOWEST so it sees the final amount after other handlers, and skips hits that
        // another handler cancelled.
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || target == player) {
            return;
        }
        if (!isOwnSwing(event.getSource(), player)) {
            return;
        }
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return;
        }
        ItemStack ring = findRing(player);
        if (ring.m_41619_() || !NotYetDeadRingItem.hasFallingFist(ring)) {
            return;
        }
        // Fists landed by Fists chain at most three deep.
        int depth = landingDepth;
        if (depth >= 3) {
            return;
        }
        if (player.m_217043_().m_188500_() >= NotYetDeadRingItem.getFistChance(ring) / 100.0D) {
            return;
        }
        // Freeze the target for the configured stun, at least eight ticks.
        int stunTicks = Math.max(8, Mth.m_14165_(NotYetDeadRingItem.getFistStun(ring) * 20.0D));
        stopTime(target, stunTicks);
        Vec3 side = new Vec3(player.m_217043_().m_188499_() ? 1.0D : -1.0D, 0.0D, 0.0D);
        ModNetwork.sendNotYetDeadVisual(target, (byte) 1, player.m_20148_(),
                target.m_19879_(), target.m_20182_(), side);
        // Prefer the raw amount of the swing recorded in onAttack this tick or the one before.
        float damage = event.getAmount();
        RawBlow raw = RAW_BLOWS.get(player.m_20148_());
        if (raw != null && raw.targetId() == target.m_19879_()
                && target.m_9236_().m_46467_() - raw.tick() <= 1L) {
            // The raw amount is used because event.getAmount() here is already reduced by armor
            // and similar effects; the After-Image goes through hurt() again and would otherwise
            // be reduced twice.
            damage = raw.amount();
        }
        // PENDING is a plain ArrayList; every access is made while holding its lock.
        synchronized (PENDING) {
            PENDING.add(new Fist(player.m_20148_(), target.m_20148_(), target.m_9236_().m_46472_(),
                    damage, target.m_9236_().m_46467_() + FIST_DELAY_TICKS, depth + 1));
        }
    }

    /**
     * Whether the source is the player's own direct melee hit: not ability damage, not pure
     * damage and not a projectile.
     */
    private static boolean isOwnSwing(DamageSource source, Player player) {
        if (source.m_7639_() != player) {
            return false;
        }
        if (source.m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE)) {
            return false;
        }
        if (source.m_269533_(ModDamageTypeTags.IS_PURE_DAMAGE)) {
            return false;
        }
        return !(source.m_7640_() instanceof Projectile);
    }

    /** Freeze {@code entity} for {@code durationTicks} from now and stop its motion. */
    private static void stopTime(LivingEntity entity, int durationTicks) {
        long now = entity.m_9236_().m_46467_();
        // A second freeze replaces the end tick instead of extending it, so a shorter stun can cut
        // a longer one short.
        FROZEN_UNTIL.put(entity.m_20148_(), now + durationTicks);
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = true;
        if (entity instanceof Player victim) {
            victim.m_36334_();
        }
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        if (EPIC_FIGHT) {
            EpicFightCompat.holdAnimator(entity, true);
        }
        // The freeze length travels in the position's x component.
        ModNetwork.sendNotYetDeadVisual(entity, (byte) 3, entity.m_20148_(), entity.m_19879_(),
                new Vec3(durationTicks, 0.0D, 0.0D), Vec3.f_82478_);
    }

    /** Whether the time stop is currently holding this entity. */
    public static boolean isFrozen(LivingEntity entity) {
        Long until = FROZEN_UNTIL.get(entity.m_20148_());
        return until != null && entity.m_9236_().m_46467_() < until;
    }

    // A frozen player cannot interact with the world.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getLevel().m_5776_() && isFrozen(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().m_5776_() && isFrozen(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!event.getLevel().m_5776_() && isFrozen(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!event.getLevel().m_5776_() && isFrozen(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * The time stop itself: while an entity is frozen its tick is cancelled and its velocity
     * zeroed; once the hold ends it is released and, with Epic Fight, staggered.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        Long until = FROZEN_UNTIL.get(entity.m_20148_());
        if (until == null) {
            return;
        }
        if (entity.m_9236_().m_46467_() < until) {
            entity.m_20256_(Vec3.f_82478_);
            // The cancelled tick skips the usual hit-frame countdown, so run it here for non-players.
            if (!(entity instanceof ServerPlayer)) {
                if (entity.f_19802_ > 0) {
                    entity.f_19802_--;
                }
            }
            event.setCanceled(true);
        } else {
            // Release happens on the first tick at or after the end tick. An entity that is no
            // longer ticked never reaches this branch, which is why onServerTick sweeps old
            // entries.
            FROZEN_UNTIL.remove(entity.m_20148_());
            entity.m_20256_(Vec3.f_82478_);
            entity.f_19864_ = true;
            if (EPIC_FIGHT) {
                EpicFightCompat.holdAnimator(entity, false);
                EpicFightCompat.breakSwing(entity, RESUME_STAGGER_SECONDS);
            }
        }
    }

    // ------------------------------------------------------------------ landing

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Uses the overworld clock for every dimension; Fists are scheduled with their own level's
        // game time, which is assumed to run in step with it.
        long now = server.m_129783_().m_46467_();

        // Expire freezes of entities that despawned or died mid-window.
        if (!FROZEN_UNTIL.isEmpty()) {
            // Keeps an entry 200 ticks past its end before dropping it, so entities that stop
            // ticking don't leak map entries.
            FROZEN_UNTIL.values().removeIf(until -> now > until + 200L);
        }

        List<Fist> due;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return;
            }
            // Due Fists are collected inside the lock but landed after it is released, so a
            // landing that schedules new Fists can add to PENDING without changing the list while
            // it is being iterated.
            due = new ArrayList<>();
            PENDING.removeIf(f -> {
                if (f.at() <= now) {
                    due.add(f);
                    return true;
                }
                return false;
            });
        }
        for (Fist f : due) {
            land(server, f);
        }
    }

    private static void land(MinecraftServer server, Fist fist) {
        ServerPlayer owner = server.m_6846_().m_11259_(fist.owner());
        if (owner == null || !owner.m_6084_()) {
            return;
        }
        ServerLevel level = server.m_129880_(fist.dimension());
        // The owner must still be in the Fist's dimension; otherwise the After-Image is dropped,
        // not sent across dimensions.
        if (level == null || owner.m_9236_() != level) {
            return;
        }
        Entity entity = level.m_8791_(fist.target());
        if (!(entity instanceof LivingEntity target) || !target.m_6084_()) {
            return;
        }
        // Squared distance against 8 squared, i.e. more than 8 blocks away evades.
        if (owner.m_20280_(target) > FIST_REACH_SQR) {
            // The target slipped away between the trigger and its After-Image.
            return;
        }

        ItemStack ring = findRing(owner);
        if (ring.m_41619_() || !(ring.m_41720_() instanceof NotYetDeadRingItem relic)) {
            return;
        }

        DamageSource source = owner.m_269291_().m_269075_(owner);
        if (target.m_6673_(source)) {
            return;
        }
        // Clear the hit frames for this hit only, and mark the chain depth so the hit can
        // trigger further Fists up to the limit.
        int frames = target.f_19802_;
        target.f_19802_ = 0;
        int previousDepth = landingDepth;
        landingDepth = fist.depth();
        boolean hurt;
        // finally restores the depth and frames even if hurt() throws, so a failure cannot leave
        // every later blow counted as chain depth or the target left without hit frames.
        try {
            hurt = target.m_6469_(source, fist.damage());
        } finally {
            landingDepth = previousDepth;
            target.f_19802_ = frames;
        }
        if (EPIC_FIGHT) {
            EpicFightCompat.forgetLastHit(owner);
        }
        if (!hurt) {
            return;
        }
        if (isFrozen(target)) {
            // Knockback from the After-Image must not move a frozen target.
            target.m_20256_(Vec3.f_82478_);
            target.f_19864_ = true;
        }
        relic.spreadExperience(owner, ring, 1);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12314_, SoundSource.PLAYERS,
                0.9F, 0.75F);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_144050_,
                SoundSource.PLAYERS, 0.7F, 0.6F);
    }

    /** Drop all server-side state of this handler. */
    public static void clearServerState() {
        HISTORY.clear();
        RAW_BLOWS.clear();
        FROZEN_UNTIL.clear();
        synchronized (PENDING) {
            PENDING.clear();
        }
        landingDepth = 0;
    }

    public static ItemStack findRing(Player player) {
        // Returns the empty stack when Curios has no inventory or no ring equipped; callers test
        // m_41619_ rather than null.
        AtomicReference<ItemStack> ref = new AtomicReference<>(ItemStack.f_41583_);
        CuriosApi.getCuriosInventory(player).ifPresent(inv ->
                inv.findFirstCurio(ModItems.NOT_YET_DEAD_RING.get())
                        .ifPresent(slot -> ref.set(slot.stack())));
        return ref.get();
    }
}
