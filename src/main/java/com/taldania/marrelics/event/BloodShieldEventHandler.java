package com.taldania.marrelics.event;

import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.ShadowVoidHooks;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.function.ToDoubleBiFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side authority for the Blood Shield raise: sets/clears the
 * {@code blood_shield_active} data flag, broadcasts raise/drop/impact payloads
 * to tracking clients, plays cast sounds, and auto-drops the shield whenever
 * the ring leaves the player's curio slot or on death. Other systems query
 * {@link #isUp(Player)} to know whether the shield is intercepting damage.
 */
@Mod.EventBusSubscriber(modid = "marrelics")
public final class BloodShieldEventHandler {

    private static final String ACTIVE = "blood_shield_active";
    private static final String CHARGE = "blood_shield_charge";

    /**
     * Replaceable hook; without a registered source, every raised shield reports full charge.
     */
    private static ToDoubleBiFunction<Player, ItemStack> chargeSource = (player, ring) -> 1.0;

    /**
     * Supplies the charge fraction the shield projects; defaults to full.
     */
    public static void setChargeSource(ToDoubleBiFunction<Player, ItemStack> source) {
        chargeSource = source;
    }

    /** How often the server re-samples the charge while the shield is up. */
    private static final int CHARGE_POLL_TICKS = 5;
    /** Re-send once the charge steps at least this far (of 255) off the last broadcast. */
    private static final int CHARGE_STEP = 4;
    /** Force a periodic resync so a client that missed a packet cannot hold a stale fill forever. */
    private static final int REANNOUNCE_TICKS = 40;
    /** Hex centre as a fraction of player height. */
    private static final double CENTRE_HEIGHT = 0.52;

    private BloodShieldEventHandler() {}

    /** Raises the shield: marks the player active, charges it from their ring, and tells nearby clients to build it. */
    public static void raise(Player player) {
        player.getPersistentData().m_128379_(ACTIVE, true);

        ItemStack ring = EntityUtils.findEquippedCurio(player, ModItems.BLOOD_SHIELD_RING.get());
        int charge = packCharge(player, ring);
        player.getPersistentData().m_128405_(CHARGE, charge);
        // Charge travels as a 0..255 integer and is sent as a 0..1 fraction: 128 becomes about
        // 0.502.
        ModNetwork.sendBloodShieldRaise(player, charge / 255f);

        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_215762_, SoundSource.PLAYERS, 1.3f, 0.75f);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11917_, SoundSource.PLAYERS, 0.7f, 0.55f);
        }
    }

    /** Whether the shield is currently up for this player (server-side flag). */
    public static boolean isUp(Player player) {
        return player.getPersistentData().m_128471_(ACTIVE);
    }

    /** Drops the shield, clearing the flag and telling nearby clients to tear it down. No-op if it is already down. */
    public static void drop(Player player) {
        // The guard keeps repeated calls from re-sending drop packets and sounds.
        if (!player.getPersistentData().m_128471_(ACTIVE)) return;
        player.getPersistentData().m_128379_(ACTIVE, false);
        player.getPersistentData().m_128473_(CHARGE);
        ModNetwork.sendBloodShieldDrop(player);

        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11917_, SoundSource.PLAYERS, 0.5f, 1.15f);
        }
    }

    /** Signals nearby clients that the shield just absorbed a hit, aiming the ripple where the blow came from. */
    public static void impact(Player player, DamageSource source) {
        Vec3 centre = player.m_20182_().m_82520_(0, player.m_20206_() * CENTRE_HEIGHT, 0);
        Vec3 from = sourcePosition(source);
        Vec3 direction = (from == null) ? null : from.m_82546_(centre);
        // Falls back to the look direction when the source has no position or sits at the centre,
        // which avoids normalising a near-zero vector.
        if (direction == null || direction.m_82556_() < 1.0e-6) direction = player.m_20154_();
        ModNetwork.sendBloodShieldImpact(player, direction.m_82541_());
    }

    /** Samples the ring's charge fraction and packs it to 0..255, or full when no ring is carried. */
    private static int packCharge(Player player, ItemStack ring) {
        if (ring.m_41619_()) return 255;
        double fraction = chargeSource.applyAsDouble(player, ring);
        // The fraction is clamped to 0..1 before scaling: 0.5 packs to 128 and 1.4 packs to 255.
        return Math.round((float) Mth.m_14008_(fraction, 0.0, 1.0) * 255f);
    }

    /** Resolves an attack to a world-space point for the impact ripple; null for sources with no position. */
    private static Vec3 sourcePosition(DamageSource source) {
        // Prefers the source's own position, then the direct entity's mid-height, then the
        // attacker's mid-height.
        Vec3 position = source.m_7270_();
        if (position != null) return position;
        Entity direct = source.m_7640_();
        if (direct != null) return direct.m_20182_().m_82520_(0, direct.m_20206_() * 0.5, 0);
        Entity attacker = source.m_7639_();
        return attacker == null ? null : attacker.m_20182_().m_82520_(0, attacker.m_20206_() * 0.5, 0);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().m_5776_()) return;
        Player player = event.player;
        if (!player.getPersistentData().m_128471_(ACTIVE)) return;

        // The curio lookup is wrapped by the Shadow Void hook, so the ring still counts as
        // equipped under that effect.
        ItemStack ring = ShadowVoidHooks.seeThroughVoid(
                () -> EntityUtils.findEquippedCurio(player, ModItems.BLOOD_SHIELD_RING.get()));
        if (ring.m_41619_()) {
            drop(player);
            return;
        }

        // Sampling every 5 ticks limits packet traffic; ring removal is still checked every tick.
        if (player.f_19797_ % CHARGE_POLL_TICKS != 0) return;

        int charge = packCharge(player, ring);
        int last = player.getPersistentData().m_128451_(CHARGE);
        // Because 40 is a multiple of 5, each heartbeat falls on a poll tick and forces a send
        // even with an unchanged charge.
        boolean heartbeat = player.f_19797_ % REANNOUNCE_TICKS == 0;
        // Small changes are suppressed: moving from 200 to 203 sends nothing until the heartbeat.
        if (!heartbeat && Math.abs(charge - last) < CHARGE_STEP) return;

        player.getPersistentData().m_128405_(CHARGE, charge);
        ModNetwork.sendBloodShieldRaise(player, charge / 255f);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.getEntity() instanceof Player player) {
            drop(player);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(net.minecraftforge.event.entity.player.PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (!(event.getTarget() instanceof Player owner)) return;
        if (!isUp(owner)) return;
        // A player coming into view is told about a shield already up, using the last broadcast
        // charge.
        ModNetwork.sendBloodShieldTo(viewer, owner, owner.getPersistentData().m_128451_(CHARGE) / 255f);
    }
}
