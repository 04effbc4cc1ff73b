package com.taldania.marrelics.event;

import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.entity.shadow.ShadowFactory;
import com.taldania.marrelics.entity.shadow.ShadowMarker;
import com.taldania.marrelics.items.DeadLightLanternItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.network.packet.DeadLightLanternS2CPacket;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModEntities;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.registry.ModParticles;
import com.taldania.marrelics.util.Allies;
import com.taldania.marrelics.util.BossUtils;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Game-logic handler for "Погасший Фонарь" (Dead Light Lantern).
 *
 * <p>Abilities implemented here (server-side):</p>
 * <ol>
 *   <li>{@link #castSever(ItemStack, Player)}   — steal & spawn shadow</li>
 *   <li>{@link #castHaunt(ItemStack, Player)}   — ring nearby enemies with shadow clones</li>
 *   <li>{@link #castSwap(ItemStack, Player)}     — position-swap with shadow</li>
 *   <li>{@link #onShadowExpired(ShadowEntity)}   — chain leap on death</li>
 *   <li>{@link #onShadowDeath(LivingDeathEvent)} — leap instead of dying while chains remain</li>
 *   <li>{@link #onShadowlessWeakening(LivingHurtEvent)} — damage modifier</li>
 * </ol>
 *
 * <p>All abilities run ONLY on the logical server side.  OpenGL / rendering is
 * never touched from here.</p>
 */
@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DeadLightLanternEventHandler {

    /**
     * Seven yaw offsets in radians around the ring angle, the plain angle first, then alternating
     * sides and widening, so the spot closest to the even spacing wins.
     */
    private static final double[] HAUNT_TURNS = {0.0, 0.35, -0.35, 0.7, -0.7, 1.2, -1.2};
    /**
     * Fractions of the full gap, tried from farthest to nearest; with a gap of 2.1 a reach of 0.5
     * puts the clone 1.05 blocks from the target's centre.
     */
    private static final double[] HAUNT_REACHES = {1.0, 0.75, 0.5};
    /**
     * Vertical offsets in blocks: level ground first, then one block up for steps, then one down
     * for dips.
     */
    private static final double[] HAUNT_LIFTS = {0.0, 1.0, -1.0};
    /**
     * Key in the player's persistent data, set by sever and cleared by tickSeverCooldown once no
     * sever shadow is left.
     */
    private static final String SEVER_OUT = "marrelics_sever_shadow_out";

    // ─────────────────────────────────────────────────────────────────────────
    //  1. SEVER  (RPM ability "sever")
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Cast the Sever ability from {@code player}:
     * <ol>
     *   <li>Find the entity the player is looking at within 12 blocks.</li>
     *   <li>Apply the {@code shadowless} mob effect to the target.</li>
     *   <li>Spawn a shadow beside the target.</li>
     *   <li>Apply the RPM cooldown.</li>
     *   <li>Award experience to the player.</li>
     * </ol>
     *
     * @param stack  the lantern ItemStack that holds this relic
     * @param player the casting player
     */
    public static void castSever(ItemStack stack, Player player) {
        // Shadows, effects and particles are server state; on the client this returns before any
        // of it happens.
        if (player.m_9236_().f_46443_) return;

        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // One shadow per caster: sever only works while none of the player's shadows is alive nearby.
        if (!findShadowsOf(level, player).isEmpty()) {
            player.m_5661_(Component.m_237115_("message.marrelics.lantern.shadow_active"), true);
            return;
        }

        // Raycast to find a target the player is looking at
        EntityHitResult hitResult =
                EntityUtils.rayTraceEntity(
                        player, ((Entity ent) -> !ent.m_5833_()
                                && ent instanceof LivingEntity && ent != player),
                        12.0);

        if (hitResult == null || !(hitResult.m_82443_() instanceof LivingEntity victim)) {
            player.m_5661_(
                    Component.m_237115_("message.marrelics.lantern.no_target"), true);
            return;
        }

        // Can't target yourself
        if (victim == player) {
            player.m_5661_(
                    Component.m_237115_("message.marrelics.lantern.own_shadow"), true);
            return;
        }

        // Can't target allies
        if (player.m_7307_(victim) || victim.m_7307_(player)) {
            player.m_5661_(
                    Component.m_237115_("message.marrelics.lantern.ally_shadow"), true);
            return;
        }

        // Illusions and shadows have no shadow to lose; already shadowless targets are refused too
        if (victim instanceof IllusionEntity
                || victim instanceof ShadowEntity
                || ShadowMarker.isShadow(victim)) {
            player.m_5661_(
                    Component.m_237115_("message.marrelics.lantern.cannot_lose_shadow"), true);
            return;
        }
        if (victim.m_21023_(ModEffects.SHADOWLESS.get())) {
            player.m_5661_(
                    Component.m_237115_("message.marrelics.lantern.already_shadowless"), true);
            return;
        }

        // ── Read config values ────────────────────────────────────────────────
        double stealPercent   = DeadLightLanternItem.getStealPercent(stack);
        double cooldownSec    = DeadLightLanternItem.getSeverCooldown(stack);
        // The chain limit is cut down to a whole number of leaps left, for example 2.7 gives 2.
        int chainLimit        = (int) DeadLightLanternItem.getChainLimit(stack);
        double inheritBonus   = DeadLightLanternItem.getInheritBonus(stack);
        // Read before the shadow is made so both spawn paths get the same lifespan, halved against
        // players and bosses.
        int lifespanTicks     = lifespanFor(stack, victim);

        // ── Apply Shadowless to victim ────────────────────────────────────────
        applyShadowless(victim, stack);

        // ── Spawn the Shadow ──────────────────────────────────────────────────
        // Prefer a shadow made by the factory; if it can't make one for this victim,
        // fall back to the silhouette.
        Mob shadowMob = ShadowFactory.create(level, player, victim,
                (float) stealPercent, chainLimit, (float) inheritBonus, lifespanTicks);
        if (shadowMob != null) {
            // The mark is set before the spot is searched and before the mob is added, so the
            // first tick and the watcher packet already see a sever shadow.
            ShadowMarker.setFromSever(shadowMob);
            // Seat it beside the victim, then add it to the world and tell watchers it is a shadow.
            Vec3 spot = findShadowSpot(level, shadowMob, victim, player.m_20182_());
            shadowMob.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, victim.m_146908_(), 0f);
            level.m_7967_(shadowMob);
            // Only this path sends the mark to clients; the silhouette below is a ShadowEntity and
            // is not sent this packet here.
            ModNetwork.sendShadowMarkToWatchers(shadowMob, true, true);
        } else {
            shadowMob = spawnSilhouette(level, player, victim,
                    stealPercent, chainLimit, inheritBonus, lifespanTicks);
            // No shadow could be made at all: the victim keeps its shadowless effect, but no
            // cooldown, experience or SEVER_OUT flag is set.
            if (shadowMob == null) return;
            ShadowMarker.setFromSever(shadowMob);
            // The quarry is stored by UUID, so it still names the victim after the entity
            // reference is gone.
            ShadowMarker.setQuarry(shadowMob, victim.m_20148_());
            ShadowMarker.forceTarget(shadowMob, victim);
        }

        // Point the shadow at the victim and remember it as the owner's target.
        ShadowMarker.forceTarget(shadowMob, victim);
        // Both paths end here, so owner-target tracking is the same whether the factory or the
        // silhouette made the shadow.
        ShadowCopyEventHandler.rememberOwnerTarget(player, victim);

        // ── World effects ─────────────────────────────────────────────────────
        level.m_5594_(null, victim.m_20183_(),
                SoundEvents.f_12052_, SoundSource.PLAYERS, 1.5f, 0.7f);
        level.m_5594_(null, victim.m_20183_(),
                SoundEvents.f_215774_, SoundSource.PLAYERS, 1.0f, 0.8f);
        // A burst of wisps and embers at the victim's middle, and a ring of wisps at its feet.
        double vcx = victim.m_20185_();
        // Mid height of the victim, for example 0.9 above the feet for a 1.8 tall body.
        double vcy = victim.m_20186_() + victim.m_20206_() * 0.5;
        double vcz = victim.m_20189_();
        level.m_8767_(ModParticles.SHADOW_WISP.get(), vcx, vcy, vcz, 50, 0.4, 0.6, 0.4, 0.04);
        level.m_8767_(ModParticles.SHADOW_EMBER.get(), vcx, vcy, vcz, 16, 0.35, 0.5, 0.35, 0.06);
        for (int i = 0; i < 20; i++) {
            // Twenty evenly spaced wisps, one every 18 degrees, on a ring of radius 0.8 at the
            // feet.
            double angle = (Math.PI * 2.0) * i / 20.0;
            double ripple = 0.8;
            double rx = vcx + Math.cos(angle) * ripple;
            double rz = vcz + Math.sin(angle) * ripple;
            level.m_8767_(ModParticles.SHADOW_WISP.get(), rx, victim.m_20186_() + 0.1, rz, 1, 0.0, 0.02, 0.0, 0.01);
        }
        // Experience and cooldown
        if (stack.m_41720_() instanceof DeadLightLanternItem lanternItem) {
            lanternItem.spreadExperience(player, stack, 1);
            // The cooldown is set in full at the start; tickSeverCooldown rewrites it while the
            // shadow lives, so counting down only starts once the shadow is gone.
            lanternItem.setAbilityCooldown(stack, "sever",
                    (int)(DeadLightLanternItem.getSeverCooldown(stack) * 20.0));
        }

        // Flag that a sever shadow is out, so the cooldown is held while it lives.
        player.getPersistentData().m_128379_(SEVER_OUT, true);
        // Sent after the world changes, so the client effect plays only on a successful sever.
        ModNetwork.sendDeadLightLantern(player, DeadLightLanternS2CPacket.sever(player, victim));

        player.m_5661_(
                Component.m_237115_("message.marrelics.lantern.severed"), true);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  2. HAUNT  (RPM ability "haunt")
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Cast the Haunt ability from {@code player}: spreads a budget of shadow clones of the
     * player over nearby hostiles (players and bosses first), ringing each target.
     *
     * @param stack  the lantern ItemStack
     * @param player the casting player
     */
    public static void castHaunt(ItemStack stack, Player player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (!(stack.m_41720_() instanceof DeadLightLanternItem lantern)) return;
        // Haunt unlocks at level 10.
        if (lantern.getLevel(stack) < 10) {
            player.m_5661_(
                    Component.m_237115_("message.marrelics.lantern.haunt_locked"), true);
            return;
        }
        if (lantern.isAbilityOnCooldown(stack, "haunt")) return;

        // At least one clone is sent even when the configured count is zero or negative.
        int budget           = Math.max(1, DeadLightLanternItem.getHauntClones(stack));
        double radius        = DeadLightLanternItem.getHauntRadius(stack);
        double statPercent   = DeadLightLanternItem.getHauntStatPercent(stack);
        // The configured lifespan is in seconds; 6.5 seconds becomes 130 ticks.
        int lifespanTicks    = (int)(DeadLightLanternItem.getHauntLifespan(stack) * 20.0);

        List<LivingEntity> worthy = new ArrayList<>();
        List<LivingEntity> ordinary = new ArrayList<>();
        gatherHauntTargets(level, player, radius, worthy, ordinary);
        if (worthy.isEmpty() && ordinary.isEmpty()) {
            player.m_5661_(
                    Component.m_237115_("message.marrelics.lantern.haunt_empty"), true);
            return;
        }

        // Insertion order follows the target lists, so targets are ringed from nearest to
        // farthest.
        Map<LivingEntity, Integer> assignment = assignClones(worthy, ordinary, budget);
        int spawned = 0;
        for (Map.Entry<LivingEntity, Integer> entry : assignment.entrySet()) {
            LivingEntity target = entry.getKey();
            int count = entry.getValue();
            List<Vec3> taken = new ArrayList<>(count);
            // Spread this target's clones evenly on a ring around it.
            for (int i = 0; i < count; i++) {
                // Even ring spacing per target: three clones stand at 0, 120 and 240 degrees.
                double angle = (Math.PI * 2.0) * i / count;
                // The taken list is per target, so crowding is only checked among clones around
                // the same target.
                if (spawnHauntClone(level, player, target, angle, statPercent, lifespanTicks, taken) != null) {
                    spawned++;
                }
            }
        }
        // Targets were found but no clone could be made; nothing is charged, no cooldown or
        // experience is given.
        if (spawned == 0) {
            player.m_5661_(
                    Component.m_237115_("message.marrelics.lantern.haunt_empty"), true);
            return;
        }

        ModNetwork.sendDeadLightLantern(player, DeadLightLanternS2CPacket.haunt(player, spawned));
        // Experience scales with the clones actually spawned, two per clone, not with the budget.
        lantern.spreadExperience(player, stack, 2 * spawned);
        // The cooldown is added only after a successful cast; a cast with no targets costs
        // nothing.
        lantern.addAbilityCooldown(stack, "haunt", (int)(DeadLightLanternItem.getHauntCooldown(stack) * 20.0));

        level.m_5594_(null, player.m_20183_(),
                SoundEvents.f_215771_, SoundSource.PLAYERS, 0.7f, 1.4f);
        level.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12054_, SoundSource.PLAYERS, 1.2f, 0.7f);
        level.m_8767_(ModParticles.SHADOW_WISP.get(), player.m_20185_(),
                player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_(), 60, 0.5, 0.7, 0.5, 0.05);
        player.m_5661_(
                Component.m_237110_("message.marrelics.lantern.haunt_cast", spawned), true);
    }

    /**
     * Collects hostile targets within {@code radius}: players and bosses into {@code worthy},
     * other enemies into {@code ordinary}; both sorted nearest first.
     */
    private static void gatherHauntTargets(ServerLevel level, Player player, double radius,
                                           List<LivingEntity> worthy, List<LivingEntity> ordinary) {
        // The box query is a cube, so the distance check in the loop below cuts it down to a
        // sphere.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(radius),
                e -> e != player
                        && e.m_6084_()
                        && e.m_6097_()
                        && !(e instanceof ShadowEntity)
                        && !(e instanceof IllusionEntity)
                        && !ShadowMarker.isShadow(e)
                        && Allies.isHostile(player, e));
        for (LivingEntity candidate : candidates) {
            if (candidate.m_20270_(player) > radius) continue;
            // Players and bosses are worthy even if they are not of type Enemy; other hostiles
            // must be Enemy or they are dropped.
            if (candidate instanceof Player || BossUtils.isBoss(candidate)) {
                worthy.add(candidate);
            } else if (candidate instanceof Enemy) {
                ordinary.add(candidate);
            }
        }
        // Nearest first, so round-robin hands the first and any extra clones to the closest
        // targets.
        worthy.sort(Comparator.comparingDouble(player::m_20270_));
        ordinary.sort(Comparator.comparingDouble(player::m_20270_));
    }

    /**
     * Deals {@code budget} clones round-robin over the worthy targets, or over the ordinary
     * ones when there are no worthy targets.
     */
    private static Map<LivingEntity, Integer> assignClones(List<LivingEntity> worthy, List<LivingEntity> ordinary,
                                                          int budget) {
        // Ordinary enemies get clones only when no player or boss is in range; the two lists are
        // never mixed.
        List<LivingEntity> order = worthy.isEmpty() ? ordinary : worthy;
        Map<LivingEntity, Integer> assignment = new LinkedHashMap<>();
        for (int placed = 0; placed < budget && !order.isEmpty(); placed++) {
            // Round-robin: a budget of 5 over 2 targets gives 3 to the nearer and 2 to the
            // farther.
            assignment.merge(order.get(placed % order.size()), 1, Integer::sum);
        }
        return assignment;
    }

    /** Spawns one clone of the player at {@code angle} around {@code target}, facing it. */
    private static ShadowEntity spawnHauntClone(ServerLevel level, Player player, LivingEntity target, double angle,
                                                double statPercent, int lifespanTicks, List<Vec3> taken) {
        ShadowEntity clone = ModEntities.SHADOW.get().m_20615_(level);
        if (clone == null) return null;
        // The player is both owner and model, so the clone copies the caster; it gets no chains
        // and no inherit bonus, so it never leaps.
        clone.setupFrom(player, player, (float) statPercent, 0, 0.0f);
        clone.setLifespan(lifespanTicks);

        // Half of each body's width plus 1.1 blocks of clearance; two 0.6 wide bodies give 1.7
        // blocks.
        double gap = target.m_20205_() * 0.5 + clone.m_20205_() * 0.5 + 1.1;
        Vec3 spot = openSpotAround(level, clone, target, angle, gap, taken);
        // The spot is recorded even when it is the fallback, so later clones keep clear of it too.
        taken.add(spot);
        // Yaw toward the target in Minecraft convention, where yaw 0 faces positive Z, hence the
        // 90 degree shift from atan2.
        float yaw = (float) (Math.toDegrees(Math.atan2(target.m_20189_() - spot.f_82481_,
                target.m_20185_() - spot.f_82479_)) - 90.0);
        clone.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0f);
        level.m_7967_(clone);

        ShadowMarker.setQuarry(clone, target.m_20148_());
        ShadowMarker.setRingAngle(clone, (float) angle);
        ShadowMarker.forceTarget(clone, target);
        ShadowCopyEventHandler.rememberOwnerTarget(player, target);

        double cy = spot.f_82480_ + clone.m_20206_() * 0.5;
        level.m_8767_(ModParticles.SHADOW_WISP.get(), spot.f_82479_, cy, spot.f_82481_, 18, 0.3, 0.5, 0.3, 0.03);
        level.m_8767_(ModParticles.SHADOW_EMBER.get(), spot.f_82479_, cy, spot.f_82481_, 6, 0.25, 0.4, 0.25, 0.05);
        return clone;
    }

    /**
     * Finds a collision-free spot near {@code angle} around the target that keeps clear of the
     * spots already {@code taken}, trying shorter reaches, small turns and lifts; falls back
     * to the plain ring position.
     */
    private static Vec3 openSpotAround(ServerLevel level, ShadowEntity clone, LivingEntity target, double angle,
                                       double gap, List<Vec3> taken) {
        // Clones keep at least their width plus 0.3 between centres; compared squared to avoid a
        // square root.
        double spacingSqr = (clone.m_20205_() + 0.3) * (clone.m_20205_() + 0.3);
        for (double reach : HAUNT_REACHES) {
            for (double turn : HAUNT_TURNS) {
                for (double lift : HAUNT_LIFTS) {
                    Vec3 candidate = target.m_20182_().m_82520_(
                            Math.cos(angle + turn) * gap * reach, lift, Math.sin(angle + turn) * gap * reach);
                    // The clone's standing box is tested at the candidate, so a spot is only
                    // accepted if the body fits there.
                    if (!level.m_45756_(clone, clone.m_6972_(Pose.STANDING).m_20393_(candidate))) continue;
                    boolean crowded = false;
                    for (Vec3 other : taken) {
                        if (candidate.m_82557_(other) < spacingSqr) {
                            crowded = true;
                            break;
                        }
                    }
                    if (!crowded) return candidate;
                }
            }
        }
        // No clear and uncrowded spot was found: the clone goes on the plain ring spot even if it
        // is blocked or overlaps another.
        return target.m_20182_().m_82520_(Math.cos(angle) * gap, 0.0, Math.sin(angle) * gap);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  3. SWAP  (RPM ability "swap")
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Cast the Swap ability from {@code player}:
     * <ol>
     *   <li>Find a live shadow owned by this player.</li>
     *   <li>Teleport both player and shadow to each other's positions.</li>
     *   <li>Apply the invincibility grace period to both.</li>
     *   <li>Apply the cooldown.</li>
     * </ol>
     *
     * @param stack  the lantern ItemStack
     * @param player the casting player
     */
    public static void castSwap(ItemStack stack, Player player) {
        if (player.m_9236_().f_46443_) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (!(stack.m_41720_() instanceof DeadLightLanternItem lantern)) return;
        // Swap unlocks at level 5.
        if (lantern.getLevel(stack) < 5) {
            player.m_5661_(
                    Component.m_237115_("message.marrelics.ability_unavailable"), true);
            return;
        }

        // ── Find a shadow owned by this player ────────────────────────────────
        List<Mob> shadows = findShadowsOf(level, player);
        if (shadows.isEmpty()) {
            player.m_5661_(
                    Component.m_237115_("message.marrelics.lantern.no_shadow"), true);
            return;
        }
        // The first shadow found is used; if several exist, which one is picked is not controlled
        // here.
        Mob shadow = shadows.get(0);

        // ── Swap positions ────────────────────────────────────────────────────
        double px = player.m_20185_(),  py = player.m_20186_(),  pz = player.m_20189_();
        float  pyaw   = player.m_146908_();
        double sx = shadow.m_20185_(),  sy = shadow.m_20186_(),  sz = shadow.m_20189_();
        float  syaw   = shadow.m_146908_();

        double graceSec = DeadLightLanternItem.getGrace(stack);

        player.m_6021_(sx, sy, sz);
        player.m_146922_(syaw);
        shadow.m_6021_(px, py, pz);
        shadow.m_146922_(pyaw);

        // Grace period — both are invulnerable for a moment
        player.f_19802_ = (int)(graceSec * 20);
        shadow.f_19802_ = (int)(graceSec * 20);

        level.m_6263_(null, px, py, pz, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.0f);
        level.m_6263_(null, sx, sy, sz, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.0f);

        // Visual flash on both
        level.m_8767_(ParticleTypes.f_123760_, px, py + 1, pz, 30, 0.3, 0.8, 0.3, 0.5);
        level.m_8767_(ParticleTypes.f_123760_, sx, sy + 1, sz, 30, 0.3, 0.8, 0.3, 0.5);

        // ── Apply cooldown ────────────────────────────────────────────────────
        double cooldownSec = DeadLightLanternItem.getSwapCooldown(stack);
        if (stack.m_41720_() instanceof DeadLightLanternItem lanternItem) {
            lanternItem.spreadExperience(player, stack, 1);
            // Config is in seconds.
            lanternItem.addAbilityCooldown(stack, "swap", (int)(cooldownSec * 20.0));
        }

        ModNetwork.sendDeadLightLantern(player, DeadLightLanternS2CPacket.swap(player, shadow));
        player.m_5661_(
                Component.m_237115_("message.marrelics.lantern.swapped"), true);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  4. CHAIN LEAP  (called when a shadow dies while chains remain)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Called when a {@link ShadowEntity} that has at least one chain remaining expires.
     * The shadow jumps to a new nearby enemy, applying {@code shadowless} there and
     * refreshing its own lifespan.
     *
     * <p>Called from {@link #onShadowDeath}.</p>
     *
     * @param shadow the expiring shadow entity
     * @return true if the leap succeeded (shadow stays alive), false if there was no target
     *         (shadow should then be killed normally)
     */
    public static boolean onShadowExpired(ShadowEntity shadow) {
        if (shadow.m_9236_().f_46443_) return false;
        if (!(shadow.m_9236_() instanceof ServerLevel level)) return false;
        // No chains left means no leap; the caller lets the shadow die.
        if (shadow.getChainsLeft() <= 0) return false;

        Player owner = shadow.getOwner();
        if (owner == null) return false;

        ItemStack lantern = findLantern(owner);
        if (lantern.m_41619_()) return false;
        if (!(lantern.m_41720_() instanceof DeadLightLanternItem lanternItem)) return false;
        // The chain leap needs level 10.
        if (lanternItem.getLevel(lantern) < 10) return false;

        // ── Find the nearest valid new target ─────────────────────────────────
        double leapRange = DeadLightLanternItem.getLeapRange(lantern);
        // Unlike haunt, this does not check hostility, only alliance, so any non-allied living
        // entity in range can be picked.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                shadow.m_20191_().m_82400_(leapRange),
                e -> e.m_6084_()
                        && e != shadow
                        && e != owner
                        && !(e instanceof IllusionEntity)
                        && !(e instanceof ShadowEntity)
                        && !e.m_21023_(ModEffects.SHADOWLESS.get())
                        && !owner.m_7307_(e)
                        && !e.m_7307_(owner));

        if (candidates.isEmpty()) return false;

        // Pick nearest
        LivingEntity newVictim = null;
        double closest = Double.MAX_VALUE;
        for (LivingEntity c : candidates) {
            double d = shadow.m_20280_(c);
            // Nearest by squared distance, which gives the same order as real distance without a
            // square root.
            if (d < closest) { closest = d; newVictim = c; }
        }
        if (newVictim == null) return false;

        // ── Apply Shadowless to new victim ────────────────────────────────────
        double weakenPercent = DeadLightLanternItem.getWeakenPercent(lantern);
        double shadowlessSec = DeadLightLanternItem.getShadowlessDuration(lantern);
        // The weaken fraction is stored as the effect amplifier in percent; 0.25 becomes 25, read
        // back in onShadowlessWeakening.
        int amp = (int)(weakenPercent * 100.0);
        MobEffectInstance shadowlessEffect = new MobEffectInstance(ModEffects.SHADOWLESS.get(),
                (int)(shadowlessSec * 20), amp);
        newVictim.m_7292_(shadowlessEffect);

        // ── Re-position and re-target the shadow ─────────────────────────────
        float newSteal = shadow.getStealPercent() + shadow.getInheritBonus(); // inherit forwards
        // The chain count drops by one on every leap, so a shadow leaps at most as many times as
        // its chain limit.
        shadow.setupFrom(owner, newVictim, newSteal,
                shadow.getChainsLeft() - 1, shadow.getInheritBonus());

        // Move beside the new victim, away from the owner
        Vec3 spot = findShadowSpot(level, shadow, newVictim, owner.m_20182_());
        shadow.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        shadow.m_6710_(newVictim);

        // Reset its lifespan for the new victim.
        shadow.setLifespan(lifespanFor(lantern, newVictim));

        // ── Effects ───────────────────────────────────────────────────────────
        level.m_5594_(null, shadow.m_20183_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1.2f, 1.8f);
        level.m_5594_(null, shadow.m_20183_(),
                SoundEvents.f_215774_, SoundSource.PLAYERS, 0.8f, 1.2f);

        level.m_8767_(ParticleTypes.f_123762_,
                shadow.m_20185_(), shadow.m_20186_() + 1, shadow.m_20189_(), 30, 0.3, 0.7, 0.3, 0.04);
        level.m_8767_(ParticleTypes.f_123746_,
                shadow.m_20185_(), shadow.m_20186_() + 1, shadow.m_20189_(), 15, 0.2, 0.5, 0.2, 0.02);

        if (lanternItem != null) lanternItem.spreadExperience(owner, lantern, 1);

        ModNetwork.sendDeadLightLantern(owner, DeadLightLanternS2CPacket.leap(owner, newVictim));
        owner.m_5661_(
                Component.m_237115_("message.marrelics.lantern.leaped"), true);
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  5. SHADOW DEATH → chain leap on killed
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * When a {@link ShadowEntity} dies, cancel the death and perform a chain leap
     * instead — IF chains remain and a new target is found.
     */
    @SubscribeEvent
    public static void onShadowDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ShadowEntity shadow)) return;
        if (shadow.m_9236_().f_46443_) return;

        // If chains remain, don't die — leap instead
        if (shadow.getChainsLeft() <= 0) return;

        boolean leaped = onShadowExpired(shadow);
        if (leaped) {
            // Cancel the death: the shadow moved on to the new target
            event.setCanceled(true);
        }
        // If no target was found, let death proceed normally.
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  6. SHADOWLESS WEAKENING — applied as LivingHurtEvent modifier
    // ─────────────────────────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onShadowlessWeakening(LivingHurtEvent event) {
        // Low priority lets earlier handlers change or cancel the hit before these multipliers
        // apply.
        if (event.isCanceled()) return;

        LivingEntity victim = event.getEntity();

        // ① Damage TAKEN by a shadowless victim is amplified.
        MobEffectInstance victimEffect = victim.m_21124_(ModEffects.SHADOWLESS.get());
        if (victimEffect != null) {
            // The amplifier holds the percent, so 25 makes damage taken 1.25 times larger.
            float extra = victimEffect.m_19564_() / 100.0f;
            // Applied first, then the attacker's cut below; both multiply, so shadowless attacker
            // and victim together give 1.25 times 0.75 at 25.
            event.setAmount(event.getAmount() * (1.0f + extra));
        }

        // ② Damage DEALT by a shadowless attacker is reduced.
        if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
            MobEffectInstance attackerEffect = attacker.m_21124_(ModEffects.SHADOWLESS.get());
            if (attackerEffect != null) {
                float reduce = attackerEffect.m_19564_() / 100.0f;
                // An amplifier of 100 or more drops damage to zero or below.
                event.setAmount(event.getAmount() * (1.0f - reduce));
            }
        }
    }

    /**
     * While a sever shadow of the player is out, the sever cooldown is kept at its full
     * length (re-written every 10 ticks). Once no sever shadow remains, the flag is cleared
     * and the cooldown is set one last time, so it starts counting down.
     */
    @SubscribeEvent
    public static void tickSeverCooldown(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        // Runs once every 10 ticks on the server only, to limit the cost of the shadow search.
        if (player.m_9236_().f_46443_ || player.f_19797_ % 10 != 0) return;
        // The flag avoids searching for shadows on every player who never cast sever.
        if (!player.getPersistentData().m_128471_(SEVER_OUT)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        ItemStack lantern = findEquippedLantern(player);
        if (!(lantern.m_41720_() instanceof DeadLightLanternItem relic)) return;

        double cooldownSec = DeadLightLanternItem.getSeverCooldown(lantern);
        boolean severShadowOut = findShadowsOf(level, player).stream()
                .anyMatch(ShadowMarker::isFromSever);

        if (severShadowOut) {
            // Hold the cooldown at full length while the shadow lives.
            relic.setAbilityCooldown(lantern, "sever", (int)(cooldownSec * 20.0));
            return;
        }

        // One-shot: disarm and start the sever cooldown counting down.
        player.getPersistentData().m_128379_(SEVER_OUT, false);
        // Last write at full length; after the flag is cleared this handler stops, and the
        // cooldown counts down from here.
        relic.setAbilityCooldown(lantern, "sever", (int)(cooldownSec * 20.0));
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  7. SHADOW DAMAGE DEALT → 50 % XP TO OWNER
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * When the owner's shadow deals damage, half of that damage amount (at least 1)
     * is converted to experience for the lantern.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onShadowDealsDamage(LivingHurtEvent event) {
        if (event.isCanceled()) return;

        Entity src = event.getSource().m_7639_();

        // Count damage from silhouettes and from shadow-marked mobs alike.
        Player owner;
        if (src instanceof ShadowEntity s) {
            owner = s.getOwner();
        } else if (src != null && ShadowMarker.isShadow(src)) {
            // Factory-made shadows are not ShadowEntity and carry their owner in the marker
            // instead.
            owner = ShadowMarker.getOwner(src);
        } else {
            return;
        }
        if (owner == null) return;
        if (owner.m_9236_().f_46443_) return;

        ItemStack lantern = findLantern(owner);
        if (lantern.m_41619_()) return;
        if (!(lantern.m_41720_() instanceof DeadLightLanternItem lanternItem)) return;

        // 50 % of damage dealt converted to xp, at least 1 per hit
        int xp = Math.max((int)(event.getAmount() * 0.5), 1);
        lanternItem.spreadExperience(owner, lantern, xp);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Shared helpers
    // ─────────────────────────────────────────────────────────────────────────

    /** Shadow lifespan for {@code lantern} vs {@code victim} — halved (at least 20 ticks) against players and bosses. */
    public static int lifespanFor(ItemStack lantern, LivingEntity victim) {
        int lifespanTicks = (int)(DeadLightLanternItem.getLifespan(lantern) * 20.0);
        if (victim instanceof Player || BossUtils.isBoss(victim)) {
            // Halved against players and bosses but never below 20 ticks; 30 ticks becomes 20, not
            // 15.
            lifespanTicks = Math.max(20, lifespanTicks / 2);
        }
        return lifespanTicks;
    }

    /** Applies the {@code shadowless} effect from {@code lantern} to {@code victim}. */
    public static void applyShadowless(LivingEntity victim, ItemStack lantern) {
        double weakenPercent = DeadLightLanternItem.getWeakenPercent(lantern);
        double shadowlessSec = DeadLightLanternItem.getShadowlessDuration(lantern);
        // The weaken fraction becomes a percent amplifier, so 0.3 gives 30.
        int amp = (int)(weakenPercent * 100.0);
        victim.m_7292_(new MobEffectInstance(ModEffects.SHADOWLESS.get(),
                (int)(shadowlessSec * 20), amp));
    }

    /** Spawns a {@link ShadowEntity} silhouette of {@code target} beside it, owned by {@code player}. */
    public static Mob spawnSilhouette(ServerLevel level, Player player, LivingEntity target,
                                      double stealPercent, int chainLimit, double inheritBonus, int lifespanTicks) {
        ShadowEntity shadow = ModEntities.SHADOW.get().m_20615_(level);
        if (shadow == null) return null;
        shadow.setupFrom(player, target, (float) stealPercent, chainLimit, (float) inheritBonus);
        shadow.setLifespan(lifespanTicks);

        // Seat it beside the target, away from the player.
        Vec3 spot = findShadowSpot(level, shadow, target, player.m_20182_());
        shadow.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, target.m_146908_(), 0f);
        level.m_7967_(shadow);
        return shadow;
    }

    /** All living shadow mobs owned by {@code player} within 64 blocks. */
    public static List<Mob> findShadowsOf(ServerLevel level, Player player) {
        // Both kinds of shadow count: mobs marked as owned by the player, and ShadowEntity whose
        // owner UUID matches.
        return level.m_6443_(Mob.class,
                player.m_20191_().m_82400_(64),
                e -> e.m_6084_()
                        && (ShadowMarker.isOwnedBy(e, player)
                        || e instanceof ShadowEntity s && player.m_20148_().equals(s.m_21805_())));
    }

    /**
     * Returns a clear spot beside the target, on the side away from the threat (the player),
     * just past both bodies' half widths: tried directly away first, then progressively
     * rotated. Falls back to the target's own position.
     */
    public static Vec3 findShadowSpot(ServerLevel level, Mob shadow, LivingEntity target, Vec3 threat) {
        Vec3 tPos = target.m_20182_();
        Vec3 flat = tPos.m_82546_(threat);
        flat = new Vec3(flat.f_82479_, 0, flat.f_82481_);
        // Use the target's facing when the threat is on top of them.
        if (flat.m_82556_() < 1.0E-4) {
            float yaw = target.m_146908_();
            flat = Vec3.m_82498_(0f, yaw);
        }
        flat = flat.m_82541_();
        // Just past the edges of both bodies, with 0.25 blocks spare.
        double gap = target.m_20205_() * 0.5 + shadow.m_20205_() * 0.5 + 0.25;
        // Directly away first, then widening turns on either side, and last the threat's own side.
        for (float degrees : new float[] {0f, 40f, -40f, 80f, -80f, 130f, -130f, 180f}) {
            Vec3 dir = flat.m_82524_((float) Math.toRadians(degrees));
            Vec3 pos = tPos.m_82549_(dir.m_82490_(gap));
            AABB box = shadow.m_6972_(Pose.STANDING).m_20393_(pos);
            if (level.m_45756_(shadow, box)) return pos;
        }
        // No side was clear: the shadow is placed inside the target's position.
        return tPos;
    }

    /**
     * Locates the first DeadLightLantern ItemStack the player is wearing via Curios.
     *
     * @return the ItemStack, or {@link ItemStack#EMPTY} if not found.
     */
    public static ItemStack findEquippedLantern(Player player) {
        return findLantern(player);
    }

    private static ItemStack findLantern(Player player) {
        AtomicReference<ItemStack> ref = new AtomicReference<>(ItemStack.f_41583_);
        // With no Curios inventory or no lantern worn, the empty stack stays and callers see it as
        // empty.
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
                handler.findFirstCurio(ModItems.DEAD_LIGHT_LANTERN.get())
                       .ifPresent(slot -> ref.set(slot.stack())));
        return ref.get();
    }
}
