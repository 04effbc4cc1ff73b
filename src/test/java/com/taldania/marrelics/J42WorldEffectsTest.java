package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.count;
import static com.taldania.marrelics.TestKit.foe;
import static com.taldania.marrelics.TestKit.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.entity.shadow.ShadowMarker;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.network.packet.LastPackTrailS2CPacket;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;

/**
 * J42: each world effect draws while the client state its packet set is live, and stops once
 * the effect ends (an ending packet, or its time running out). Each case starts from a frame
 * without the effect; a fresh game (and client state) per case.
 */
class J42WorldEffectsTest extends ModTestBase {

    @Test
    void j42_zones() {
        ServerPlayer p = game.player();
        // Both zones draw as ground glow, so the first must be gone after its 40 end ticks or the
        // second case fails its "before" check.
        drawsWhileSet("marrelics_ground_glow", false, () -> ModNetwork.sendCrimsonZone(p, true, 100, 4.0F), 2,
                () -> ModNetwork.sendCrimsonZone(p, false, 0, 4.0F), 40);
        drawsWhileSet("marrelics_ground_glow", false, () -> ModNetwork.sendScorchedEarth(p, true, 100, 4.0F), 2,
                () -> ModNetwork.sendScorchedEarth(p, false, 0, 4.0F), 40);
    }

    @Test
    void j42_doomSigil() {
        LivingEntity doomed = foe(game.level(), 2, 0);
        // The sigil is started by the doom cast but ended by the sigil packet; both name the same
        // foe.
        drawsWhileSet("marrelics_ground_glow", false, () -> ModNetwork.sendDoomCast(doomed, 100), 2,
                () -> ModNetwork.sendDoomSigil(doomed, false, 0), 40);
    }

    @Test
    void j42_grimoireBook() {
        LivingEntity victim = foe(game.level(), 3, 0);
        // State 0 opens the book over the caster's hand; 2 closes it early.
        drawsWhileSet("blood_grimoire_book.png", false, () -> ModNetwork.sendBloodSentence(game.player(), victim, 0, 100), 2,
                () -> ModNetwork.sendBloodSentence(game.player(), victim, 2, 0), 40);
    }

    @Test
    void j42_shields() {
        ServerPlayer p = game.player();
        // Mana and blood shields share the membrane type, so each must be fully gone before the
        // next one starts.
        drawsWhileSet("marrelics_mana_membrane", true, () -> ModNetwork.sendManaShieldState(p, true, 1.0F), 2,
                () -> ModNetwork.sendManaShieldState(p, false, 0.0F), 40);
        drawsWhileSet("marrelics_mana_membrane", true, () -> ModNetwork.sendBloodShieldRaise(p, 1.0F), 2,
                () -> ModNetwork.sendBloodShieldDrop(p), 20);
        LivingEntity guarded = foe(game.level(), 2, 0);
        // Visual 2 is the Crimson Guard's spike shield; 0 clears it.
        drawsWhileSet("crimson_guard_shield.png", false, () -> ModNetwork.sendCrimsonGuardVisual(guarded, (byte) 2), 2,
                () -> ModNetwork.sendCrimsonGuardVisual(guarded, (byte) 0), 2);
    }

    @Test
    void j42_bloodShieldImpactRipplesItsGlow() {
        ServerPlayer p = game.player();
        ModNetwork.sendBloodShieldRaise(p, 1.0F);
        // The baseline is taken after twelve full ticks with the shield up.
        tick(12);
        int calm = count(frame(game.client(), true), "marrelics_ground_glow");
        // A blow from behind (towards the camera); only the client ticks, so the shell's clock stands still.
        ModNetwork.sendBloodShieldImpact(p, new Vec3(0, 0, -1));
        // Two client ticks, because the impact packet reaches the client state on the second.
        game.client().tick();
        game.client().tick();
        assertTrue(count(frame(game.client(), true), "marrelics_ground_glow") > calm, "the impact ring lights more of the shell");
    }

    @Test
    void j42_shadowCloudsAndMarks() {
        ServerPlayer p = game.player();
        drawsWhileSet("marrelics_shadow_smoke", false, () -> ModNetwork.sendShadowDanceCloud(p, true), 10,
                () -> ModNetwork.sendShadowDanceCloud(p, false), 60);
        LivingEntity shadow = foe(game.level(), 4, 0);
        // The foe is marked through ShadowMarker before the mark packet is sent. Only then is the
        // through-walls pass checked on the client.
        ShadowMarker.mark(shadow, p.m_20148_(), 200, 0, 0.0F, 0.0F);
        drawsWhileSet("marrelics_through_walls", false, () -> ModNetwork.sendShadowMark(p, shadow, true, true), 2,
                () -> ModNetwork.sendShadowMark(p, shadow, false, false), 2);
    }

    @Test
    void j42_lastPackTrail() {
        LivingEntity quarry = foe(game.level(), 6, 0);
        // Two trace points, a step of 1 in x and 0.5 in z apart.
        List<LastPackTrailS2CPacket.TracePoint> traces = List.of(
                new LastPackTrailS2CPacket.TracePoint(new Vec3(1, 0, 0), false),
                new LastPackTrailS2CPacket.TracePoint(new Vec3(2, 0, 0.5), false));
        // The trail is only tested with werewolves marked loaded. The finally marks it unloaded
        // again because the JVM is shared across tests.
        ModList.get().setLoaded("werewolves", true);
        try {
            // The clear packet repeats the tracking packet's ids and last value, with no trace
            // points and 0 in place of 40.
            drawsWhileSet("last_pack_track", false, () -> ModNetwork.sendLastPackTrail(game.player(),
                    new LastPackTrailS2CPacket(LastPackTrailS2CPacket.TYPE_TRACKING, game.player().m_19879_(), quarry.m_19879_(), traces, 40, 7)), 2,
                    () -> ModNetwork.sendLastPackTrail(game.player(),
                    new LastPackTrailS2CPacket(LastPackTrailS2CPacket.TYPE_CLEAR, game.player().m_19879_(), quarry.m_19879_(), List.of(), 0, 7)), 2);
        } finally {
            ModList.get().setLoaded("werewolves", false);
        }
    }

    @Test
    void j42_notYetDeadGhost() {
        // With no end packet, the ghost must fade on its own within 100 ticks.
        LivingEntity target = foe(game.level(), 2, 0);
        // Kind 1: the owner's ghost strikes beside the target; it fades on its own.
        drawsWhileSet("entity_translucent", false, () -> ModNetwork.sendNotYetDeadVisual(game.player(), (byte) 1,
                game.player().m_20148_(), target.m_19879_(), target.m_20182_(), new Vec3(1, 0, 0)), 2, null, 100);
    }

    @Test
    void j42_arcaneFlashAndPrismBolts() {
        ServerPlayer p = game.player();
        // With a null end, the flash must run out within 200 ticks and the ribbons within 40.
        drawsWhileSet("marrelics_arcane_glow", false, () -> ModNetwork.sendArcaneFlash(p, 4.0F, 20), 2, null, 200);
        drawsWhileSet("lightning", false, () -> ModNetwork.sendPrismRibbons(p, p.m_20182_(), List.of(new Vec3(3, 1, 0)), 1), 2,
                null, 40);
    }

    @Test
    void j42_immuneDropletAndSethEyes() {
        ServerPlayer p = game.player();
        drawsWhileSet("marrelics_immune_droplet", false, () -> ModNetwork.sendImmuneBarState(p, p.m_20148_(), true), 2,
                () -> ModNetwork.sendImmuneBarState(p, p.m_20148_(), false), 2);
        // The eyes are checked in a third-person frame, the droplet in first person.
        drawsWhileSet("marrelics_dark_glow", true, () -> ModNetwork.sendSethEyeState(p, true), 2,
                () -> ModNetwork.sendSethEyeState(p, false), 2);
    }

    /**
     * Nothing of the type before; start, then after {@code wait} ticks (the packet arrives on the
     * second client tick) it is drawn; end (or nothing, to let it run out), then after
     * {@code endTicks} it is gone.
     */
    private void drawsWhileSet(String type, boolean thirdPerson, Runnable start, int wait, Runnable end, int endTicks) {
        // Each case starts with none of the type drawn, so cases that share a type must end fully
        // before the next one starts.
        assertEquals(0, count(frame(game.client(), thirdPerson), type), type + " before");
        start.run();
        tick(wait);
        // The map is kept whole so a failed check prints everything the frame drew.
        Map<String, Integer> on = frame(game.client(), thirdPerson);
        assertTrue(count(on, type) > 0, type + " while set: " + on);
        // With end null, the effect is left to run out within endTicks.
        if (end != null) end.run();
        tick(endTicks);
        assertEquals(0, count(frame(game.client(), thirdPerson), type), type + " after the end");
    }
}
