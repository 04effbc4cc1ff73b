/*
 * Empties static client-side visual state when the local player logs out, so effects, caches and
 * per-entity records from one session do not carry into the next. The effect state holders are
 * cleared first. Then, relic by relic, each relic's state holder is cleared along with its render
 * caches. Frost, immune-bar, mana-break, droplet and shadow state follow, and the pass ends with
 * one log line. Each call is an argument-free reset on a static holder, all run in a single pass
 * on the LoggingOut event.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.render.ApostleOfDecayRot;
import com.taldania.marrelics.client.render.ArmletOfPainVisuals;
import com.taldania.marrelics.client.render.ArmletSparks;
import com.taldania.marrelics.client.render.DeadLightLanternLight;
import com.taldania.marrelics.client.render.DemonicCrownFire;
import com.taldania.marrelics.client.render.IchorVesselLiquid;
import com.taldania.marrelics.client.render.IllusionCapeSparks;
import com.taldania.marrelics.client.render.ImmuneDropletRenderer;
import com.taldania.marrelics.client.render.PrismOfRetributionSpectrum;
import com.taldania.marrelics.client.render.RimeGiantBracerFrost;
import com.taldania.marrelics.client.render.RimeGiantBracerVisuals;
import com.taldania.marrelics.client.render.ShadowMimic;
import com.taldania.marrelics.client.render.SpoolStitchTextures;
import com.taldania.marrelics.client.render.frost.FrostMaps;
import com.taldania.marrelics.network.packet.ImmuneBarStateS2CPacket;
import com.taldania.marrelics.network.packet.ManaBreakFlashS2CPacket;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientStateCleanup {
    private ClientStateCleanup() {}

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // These holders expose clearAll(), while several render helpers further down use clear(),
        // so check which name a new holder offers before adding it here.
        DodgeFlashClientState.clearAll();
        DoomClientState.clearAll();
        DoomSigilClientState.clearAll();
        ScorchedEarthClientState.clearAll();
        CrimsonZoneClientState.clearAll();
        BloodSentenceClientState.clearAll();
        ManaShieldClientState.clearAll();
        BloodShieldClientState.clearAll();
        SethEyeClientState.clearAll();
        DuelLockClientState.clearAll();
        PrismVisualClientState.clearAll();
        ShadowDanceCloudClientState.clearAll();
        IchorClientState.clearAll();
        ArcaneFlashClientState.clearAll();
        LastPackTrailClientState.clearAll();
        NotYetDeadClientState.clearAll();
        LastDaySpoolClientState.clearAll();
        // From here, each relic's state holder is followed by its render helpers, e.g.
        // ArmletOfPainVisuals and ArmletSparks after ArmletClientState.
        ArmletClientState.clearAll();
        ArmletOfPainVisuals.clear();
        ArmletSparks.clear();
        IllusionCapeClientState.clearAll();
        IllusionCapeSparks.clear();
        DemonicCrownClientState.clearAll();
        DemonicCrownFire.clear();
        ApostleOfDecayClientState.clearAll();
        ApostleOfDecayRot.clear();
        PrismOfRetributionClientState.clearAll();
        PrismOfRetributionSpectrum.clear();
        IchorVesselClientState.clearAll();
        IchorVesselLiquid.clear();
        DeadLightLanternClientState.clearAll();
        DeadLightLanternLight.clear();
        RimeGiantBracerClientState.clearAll();
        RimeGiantBracerArrows.clearAll();
        RimeGiantBracerVisuals.clear();
        RimeGiantBracerFrost.clear();
        SpoolStitchTextures.clear();
        SilentHurtClientState.clear();
        TimeDilationClient.clearAll();
        FrostClientState.clearAll();
        // FrostMaps is also cleared in ClientEvents.onAddLayers; clearing it here covers a logout
        // with no layer rebuild in between.
        FrostMaps.clear();
        // Two packet classes hold static client state. ImmuneBarStateS2CPacket's per-UUID entries
        // drive the scale and orange tint in ClientRenderHandler, so clearing them stops those
        // effects carrying over to the next session.
        ImmuneBarStateS2CPacket.clearAll();
        ManaBreakFlashS2CPacket.clear();
        ImmuneDropletRenderer.clearAll();
        ShadowMimic.clear();
        // Drops every tracked shadow, owner and rise timer at once, whereas onEntityLeave removes
        // only one entity at a time.
        ClientShadowRegistry.clearAll();

        MARRelicsMod.LOGGER.info("Cleared all client visual states on logout");
    }
}
