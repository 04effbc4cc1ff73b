/*
 * Drives each server-to-client packet of the mod through ModNetwork's send methods and checks,
 * through the sync helper, that its client state is absent before the send, still absent straight
 * after it, and present once one tick has run, which shows the handling waits for the client tick.
 * A fresh player id and test mob are taken before each test, and most checks look up client state
 * by that UUID, the mob's or player's entity id, or the client clock. Some tests check decoded
 * values after sync, and the last one follows a moving entity over several ticks instead of using
 * sync.
 */
package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.ApostleOfDecayClientState;
import com.taldania.marrelics.client.ArcaneFlashClientState;
import com.taldania.marrelics.client.BloodSentenceClientState;
import com.taldania.marrelics.client.BloodShieldClientState;
import com.taldania.marrelics.client.ClientShadowRegistry;
import com.taldania.marrelics.client.CrimsonGuardClientVisuals;
import com.taldania.marrelics.client.CrimsonZoneClientState;
import com.taldania.marrelics.client.DeadLightLanternClientState;
import com.taldania.marrelics.client.DodgeFlashClientState;
import com.taldania.marrelics.client.DoomClientState;
import com.taldania.marrelics.client.DoomSigilClientState;
import com.taldania.marrelics.client.DuelLockClientState;
import com.taldania.marrelics.client.FrostClientState;
import com.taldania.marrelics.client.IchorClientState;
import com.taldania.marrelics.client.IchorVesselClientState;
import com.taldania.marrelics.client.LastDaySpoolClientState;
import com.taldania.marrelics.client.LastPackTrailClientState;
import com.taldania.marrelics.client.ManaShieldClientState;
import com.taldania.marrelics.client.NotYetDeadClientState;
import com.taldania.marrelics.client.PrismVisualClientState;
import com.taldania.marrelics.client.RimeGiantBracerClientState;
import com.taldania.marrelics.client.ScorchedEarthClientState;
import com.taldania.marrelics.client.SethEyeClientState;
import com.taldania.marrelics.client.ShadowDanceCloudClientState;
import com.taldania.marrelics.client.SilentHurtClientState;
import com.taldania.marrelics.client.particle.RimeParticles;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.network.packet.DeadLightLanternS2CPacket;
import com.taldania.marrelics.network.packet.IchorVesselS2CPacket;
import com.taldania.marrelics.network.packet.ImmuneBarStateS2CPacket;
import com.taldania.marrelics.network.packet.LastDaySpoolS2CPacket;
import com.taldania.marrelics.network.packet.LastPackTrailS2CPacket;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.TimeDilation;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J38: each of the 30 S2C packets, sent from the server as the mod sends it, goes through its
 * encoder and decoder, waits for the client tick, and reaches its client state.
 */
class J38PacketSyncTest extends ModTestBase {
    /**
     * Refreshed before every test; id is this player's UUID, which several client states are keyed
     * by.
     */
    private ServerPlayer player;
    private UUID id;
    /**
     * A test mob at (3.5, 3.5) in the server level, used as target or source of the entity-based
     * packets.
     */
    private TestKit.Foe mob;

    @BeforeEach
    void setUp() {
        player = game.player();
        id = player.m_20148_();
        mob = TestKit.foe(game.level(), 3.5, 3.5);
    }

    /** The state is not there before the send, nor right after it (the work waits for the client tick), then it is. */
    private void sync(Runnable send, BooleanSupplier reached) {
        // This first check also catches client state left over from an earlier test, which would
        // otherwise let the final check pass without the packet.
        assertFalse(reached.getAsBoolean(), "reached before the send");
        send.run();
        // Checked straight after the send to prove the handling is deferred to the client tick
        // rather than done while sending.
        assertFalse(reached.getAsBoolean(), "reached before the client tick");
        // One tick is enough for encoding, decoding and handling to finish.
        tick(1);
        assertTrue(reached.getAsBoolean(), "not reached after the client tick");
    }

    /**
     * The client level's time, given to the client-state queries that take a time argument.
     */
    private long now() {
        return game.client().f_91073_.m_46467_();
    }

    private LocalPlayer local() {
        // The client's own player, whose persistent data and look some packets change.
        return game.client().f_91074_;
    }

    @Test
    void j38_00_manaShieldState() {
        sync(() -> ModNetwork.sendManaShieldState(player, true, 0.5F),
                () -> ManaShieldClientState.activeShields(now()).stream().anyMatch(s -> s.playerId().equals(id)));
    }

    @Test
    void j38_01_crimsonGuardState() {
        // Reached on the client player's persistent data rather than in a client-state class.
        sync(() -> ModNetwork.sendCrimsonGuardStateToTracking(player, true),
                () -> local().getPersistentData().m_128471_("crimson_guard_visual"));
    }

    @Test
    void j38_02_sethEyeState() {
        sync(() -> ModNetwork.sendSethEyeState(player, true), () -> SethEyeClientState.isEnabled(id));
    }

    @Test
    void j38_03_doomState() {
        sync(() -> ModNetwork.sendDoomState(player, true), DoomClientState::isLocalPlayerDoomed);
    }

    @Test
    void j38_04_dodgeFlash() {
        sync(() -> ModNetwork.sendDodgeFlash(player), () -> DodgeFlashClientState.isActive(id));
    }

    @Test
    void j38_05_notYetDeadVisual() {
        // Kind 3 freezes the target for x ticks.
        sync(() -> ModNetwork.sendNotYetDeadVisual(player, (byte) 3, id, mob.m_19879_(), new Vec3(40, 0, 0), Vec3.f_82478_),
                () -> NotYetDeadClientState.isFrozen(mob.m_19879_()));
    }

    @Test
    void j38_06_resetHurtAnimation() {
        // Starts the mob's f_20916_ at 10 so that its drop to 0 can only come from the reset
        // packet.
        mob.f_20916_ = 10;
        sync(() -> ModNetwork.sendResetHurtAnimation(mob), () -> mob.f_20916_ == 0);
    }

    /**
     * The engine has no particles before the send, as sync checks, so any particle after the tick
     * comes from this packet.
     */
    @Test
    void j38_07_manaBreakFlash() {
        // A vanilla particle type: the client shows it without a provider from the mod.
        sync(() -> ModNetwork.sendManaBreakFlash(mob), () -> !game.client().particleEngine().particles().isEmpty());
    }

    @Test
    void j38_08_immuneBarState() {
        sync(() -> ModNetwork.sendImmuneBarState(player, id, true), () -> ImmuneBarStateS2CPacket.isActive(id));
        // The growth decoded for this id is read back once the active flag is seen; the tolerance
        // absorbs float rounding.
        assertEquals(0.05F, ImmuneBarStateS2CPacket.getGrowth(id), 1e-6F);
    }

    @Test
    void j38_09_crimsonGuardVisual() {
        sync(() -> ModNetwork.sendCrimsonGuardVisual(player, (byte) 1), () -> CrimsonGuardClientVisuals.hasChestplate(local()));
    }

    @Test
    void j38_10_duelLockState() {
        sync(() -> ModNetwork.sendDuelLockState(player, true), () -> DuelLockClientState.isEnabled(id));
    }

    @Test
    void j38_11_prismVisual() {
        // Twelve meeting points: the encoder keeps the first ten, one effect each.
        List<Vec3> points = java.util.stream.IntStream.range(0, 12).mapToObj(i -> new Vec3(i, 1, 2)).toList();
        // Twelve points in, ten effects out: sync needs the count to be exactly 10, so both too
        // few and too many decoded points fail.
        sync(() -> ModNetwork.sendPrismRibbons(player, Vec3.f_82478_, points, 7),
                () -> PrismVisualClientState.activeEffects(now()).size() == 10);
    }

    @Test
    void j38_12_shadowDanceCloud() {
        sync(() -> ModNetwork.sendShadowDanceCloud(player, true),
                () -> ShadowDanceCloudClientState.activeClouds(now()).stream().anyMatch(c -> c.owner().equals(id)));
    }

    @Test
    void j38_13_shadowMark() {
        sync(() -> ModNetwork.sendShadowMark(player, mob, true, true), () -> ClientShadowRegistry.isShadow(mob));
    }

    @Test
    void j38_14_doomSigil() {
        sync(() -> ModNetwork.sendDoomCast(mob, 100),
                () -> DoomSigilClientState.activeSigils(now()).stream().anyMatch(s -> s.entityId() == mob.m_19879_()));
    }

    @Test
    void j38_15_arcaneFlash() {
        sync(() -> ModNetwork.sendArcaneFlash(player, 3.0F, 20),
                () -> ArcaneFlashClientState.activeFlashes(now()).stream().anyMatch(f -> f.radius() == 3.0F));
    }

    @Test
    void j38_16_scorchedEarth() {
        sync(() -> ModNetwork.sendScorchedEarth(player, true, 100, 4.0F),
                () -> ScorchedEarthClientState.field(player.m_19879_()) != null);
        // The decoded radius of 4.0 is checked once the field exists.
        assertEquals(4.0F, ScorchedEarthClientState.field(player.m_19879_()).radius());
    }

    @Test
    void j38_17_crimsonZone() {
        sync(() -> ModNetwork.sendCrimsonZone(player, true, 100, 5.0F),
                () -> CrimsonZoneClientState.activeZones(now()).stream().anyMatch(z -> z.radius() == 5.0F));
    }

    @Test
    void j38_18_bloodShield() {
        sync(() -> ModNetwork.sendBloodShieldRaise(player, 0.8F),
                () -> BloodShieldClientState.activeBubbles(now()).stream().anyMatch(b -> b.entityId() == player.m_19879_()));
    }

    @Test
    void j38_19_bloodSentence() {
        // The victim player gets it twice (as a tracker of the caster and directly): one book.
        sync(() -> ModNetwork.sendBloodSentence(mob, player, 0, 100),
                () -> BloodSentenceClientState.activeBooks(now()).size() == 1);
        // The single book targets the sentenced player, not the mob that cast it.
        assertEquals(player.m_19879_(), BloodSentenceClientState.activeBooks(now()).iterator().next().targetId());
    }

    @Test
    void j38_20_ichorState() {
        // The last argument 1 marks the vessel as worn (0 takes it off); after sync the decoded
        // capacity of 10.0 is checked.
        sync(() -> ModNetwork.sendIchorState(player, 3.0F, 10.0F, 1), IchorClientState::isEquipped);
        assertEquals(10.0F, IchorClientState.capacity());
    }

    @Test
    void j38_21_lastPackTrail() {
        var trace = new LastPackTrailS2CPacket.TracePoint(new Vec3(2, 0, 2), false);
        // Built by hand: a tracking trail from the player to the mob with one trace point, and the
        // hunt count must be exactly 1.
        sync(() -> ModNetwork.sendLastPackTrail(player, new LastPackTrailS2CPacket(
                        LastPackTrailS2CPacket.TYPE_TRACKING, player.m_19879_(), mob.m_19879_(), List.of(trace), 40, 1)),
                () -> LastPackTrailClientState.activeHunts(now()).size() == 1);
    }

    @Test
    void j38_22_silentHurt() {
        // consume reports the flag and clears it: sync reads false twice before the tick and true
        // once after it, and the next read is false again.
        sync(() -> ModNetwork.sendSilentHurt(player), SilentHurtClientState::consume);
        assertFalse(SilentHurtClientState.consume());
    }

    @Test
    void j38_23_lastDaySpool() {
        // Sent straight through the channel to this player rather than through a ModNetwork
        // helper; the single wound becomes the single thread checked after sync.
        var packet = new LastDaySpoolS2CPacket(game.level().m_46472_().m_135782_(), player.m_19879_(), id, 4.0F,
                List.of(new LastDaySpoolS2CPacket.Wound(1, 60, 4.0F)));
        sync(() -> ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet),
                () -> LastDaySpoolClientState.visual(id, now()) != null);
        assertEquals(1, LastDaySpoolClientState.visual(id, now()).threads().size());
    }

    @Test
    void j38_24_apostleOfDecay() {
        // Both running and radius are read per player; the radius 6.0 comes back decoded.
        sync(() -> ModNetwork.sendApostleState(player, true, 6.0F), () -> ApostleOfDecayClientState.running(player));
        assertEquals(6.0F, ApostleOfDecayClientState.radius(player));
    }

    @Test
    void j38_25_ichorVessel() {
        // The grace of 40 given to save comes back as 40.0 from look on the client player.
        sync(() -> ModNetwork.sendIchorVessel(player, IchorVesselS2CPacket.save(player, 40)),
                () -> IchorVesselClientState.look(local(), 0.0F, 0.0F).grace() == 40.0);
    }

    @Test
    void j38_26_deadLightLantern() {
        // The lantern reacts only while it is worn in a visible slot.
        TestKit.equip(player, "belt", new ItemStack(ModItems.DEAD_LIGHT_LANTERN.get()));
        // With the lantern worn, sinceHaunt reads 0.0 only once the haunt has been handled.
        sync(() -> ModNetwork.sendDeadLightLantern(player, DeadLightLanternS2CPacket.haunt(player, 2)),
                () -> DeadLightLanternClientState.look(local(), 0.0F).sinceHaunt() == 0.0);
    }

    @Test
    void j38_27_timeDilation() {
        // Reaching the frost state is the sync check; the slow entry in TimeDilation's client map
        // is checked afterwards for the same entity id.
        sync(() -> ModNetwork.sendTimeDilation(mob, 0.5F, 60, true), () -> FrostClientState.get(mob.m_19879_()) != null);
        assertTrue(TimeDilation.clientSlows().containsKey(mob.m_19879_()));
    }

    @Test
    void j38_28_rimeGiantBracer() {
        // The first strike entry must equal the client time, so it was stamped in the same tick
        // that handled the packet.
        sync(() -> ModNetwork.sendRimeGiantBracerStrike(player), () -> RimeGiantBracerClientState.strikes(id)[0] == now());
    }

    @Test
    void j38_29_rimeArrow() {
        // The wake follows any marked entity; here the local player itself (the server's other
        // entities keep the server level, which the trail refuses). It flies 3 blocks a tick.
        player.m_6034_(10, 0, 10);
        // The first tick lets the client see the player's start position before the mark is sent.
        tick(1);
        ModNetwork.sendRimeArrowTo(player, player);
        // Two ticks deliver and handle the mark.
        tick(2);
        // The 3-block move along x gives the wake a path to follow, and two more ticks let it
        // spawn.
        player.m_6034_(13, 0, 10);
        tick(2);
        // Only a RimeParticles.Trail counts, not just any particle.
        assertTrue(game.client().particleEngine().particles().stream().anyMatch(p -> p instanceof RimeParticles.Trail));
    }
}
