/*
 * Hooks the mod's client rendering into Forge's mod-bus loading events. When player layers are
 * added, it attaches eight extra layers to each player skin renderer and then resets the caches of
 * the relic visual helpers, with the cape's epicfight helper reset only when that mod id is
 * loaded. Other handlers register a HUD overlay above the vanilla frostbite overlay, six entity
 * renderers, nine model layer definitions, eight relic renderers queued for the main thread during
 * client setup, and the particle providers. The handlers share no state with each other, and each
 * one runs when Forge fires its event.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.client.render.ApostleOfDecayRot;
import com.taldania.marrelics.client.render.ApostleOfDecayVisuals;
import com.taldania.marrelics.client.render.ArcaneOrbRenderer;
import com.taldania.marrelics.client.render.ArmSleeves;
import com.taldania.marrelics.client.render.ArmletMarkerLayer;
import com.taldania.marrelics.client.render.ArmletOfPainVisuals;
import com.taldania.marrelics.client.render.ArmletSparks;
import com.taldania.marrelics.client.render.CrimsonGuardChestplateRenderer;
import com.taldania.marrelics.client.render.DeadLightLanternLight;
import com.taldania.marrelics.client.render.DeadLightLanternVisuals;
import com.taldania.marrelics.client.render.DemonicCrownFire;
import com.taldania.marrelics.client.render.DemonicCrownVisuals;
import com.taldania.marrelics.client.render.DuelBarrierRenderer;
import com.taldania.marrelics.client.render.IchorVesselLiquid;
import com.taldania.marrelics.client.render.IchorVesselVisuals;
import com.taldania.marrelics.client.render.IllusionCapeCloth;
import com.taldania.marrelics.client.render.IllusionCapeEpicFight;
import com.taldania.marrelics.client.render.IllusionCapeSparks;
import com.taldania.marrelics.client.render.IllusionCapeVisuals;
import com.taldania.marrelics.client.render.ImmuneBarLayer;
import com.taldania.marrelics.client.render.PrismOfRetributionSpectrum;
import com.taldania.marrelics.client.render.PrismOfRetributionVisuals;
import com.taldania.marrelics.client.render.RimeGiantBracerFrost;
import com.taldania.marrelics.client.render.RimeGiantBracerMarkerLayer;
import com.taldania.marrelics.client.render.RimeGiantBracerVisuals;
import com.taldania.marrelics.client.render.SethBladeStuckRenderer;
import com.taldania.marrelics.client.render.SethEyeLayer;
import com.taldania.marrelics.client.render.SpoolStitchLayer;
import com.taldania.marrelics.client.render.SunpiercerStuckRenderer;
import com.taldania.marrelics.client.render.frost.FrostMaps;
import com.taldania.marrelics.entity.IllusionEntityRenderer;
import com.taldania.marrelics.entity.ShadowEntityRenderer;
import com.taldania.marrelics.registry.ModEntities;
import com.taldania.marrelics.registry.ModParticles;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the MOD bus for the client dist only, so Forge finds these static handlers through
 * the annotation and does not register them on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientEvents {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private ClientEvents() {}

    /**
     * The layer loop gives each PlayerRenderer its own layer instances. The reload calls after the
     * loop run once per event, whatever the loop found.
     */
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // getSkins() yields skin names, and each name is turned back into its renderer with
        // getSkin, whose declared type is only a LivingEntityRenderer.
        for (String skinType : event.getSkins()) {
            LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>> renderer =
                    event.getSkin(skinType);
            // The pattern match narrows to PlayerRenderer, which the layer constructors take; a
            // null renderer or any other subclass fails the instanceof test and gets no layers.
            if (renderer instanceof PlayerRenderer playerRenderer) {
                // A fresh instance is built per skin renderer, so no layer object is shared
                // between skins; each constructor receives the renderer it belongs to, and the
                // eight are passed to m_115326_ in the order written.
                playerRenderer.m_115326_(new CrimsonGuardChestplateRenderer<>(playerRenderer));
                playerRenderer.m_115326_(new SethEyeLayer(playerRenderer));
                playerRenderer.m_115326_(new ImmuneBarLayer(playerRenderer));
                playerRenderer.m_115326_(new DodgeAfterimageLayer<>(playerRenderer));
                playerRenderer.m_115326_(new StillFallingGhostLayer<>(playerRenderer));
                playerRenderer.m_115326_(new SpoolStitchLayer(playerRenderer));
                playerRenderer.m_115326_(new ArmletMarkerLayer(playerRenderer));
                playerRenderer.m_115326_(new RimeGiantBracerMarkerLayer(playerRenderer));
            }
        }

        // These calls sit after the loop so they run once per AddLayers event rather than once per
        // skin; they are grouped relic by relic, an effect helper next to its Visuals class.
        ArmletSparks.reload();
        IllusionCapeSparks.reload();
        IllusionCapeCloth.reload();
        IllusionCapeVisuals.reload();
        DemonicCrownFire.reload();
        DemonicCrownVisuals.reload();
        ApostleOfDecayRot.reload();
        ApostleOfDecayVisuals.reload();
        PrismOfRetributionSpectrum.reload();
        PrismOfRetributionVisuals.reload();
        IchorVesselLiquid.reload();
        IchorVesselVisuals.reload();
        DeadLightLanternLight.reload();
        DeadLightLanternVisuals.reload();
        ArmletOfPainVisuals.reload();
        ArmSleeves.reload();
        RimeGiantBracerFrost.reload();
        RimeGiantBracerVisuals.reload();
        // FrostMaps is emptied with clear() rather than reloaded, the same call ClientStateCleanup
        // makes on logout.
        FrostMaps.clear();

        // IllusionCapeEpicFight.reload() is reached only when the epicfight mod id is in the mod
        // list; otherwise it is skipped and the rest of this handler behaves the same.
        if (ModList.get().isLoaded("epicfight")) {
            IllusionCapeEpicFight.reload();
        }
    }

    /**
     * Places FrostVignette.render directly above the vanilla frostbite overlay, under the id
     * primordial_cold, so it follows that overlay in the HUD order.
     */
    @SubscribeEvent
    public static void onRegisterGuiOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAbove(
                VanillaGuiOverlay.FROSTBITE.id(),
                "primordial_cold",
                FrostVignette::render);
    }

    /**
     * Maps each of the six mod entity types to a renderer factory; the constructor references
     * receive the renderer context that Forge passes in.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.ILLUSION.get(), IllusionEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.SUNPIERCER_STUCK.get(), SunpiercerStuckRenderer::new);
        event.registerEntityRenderer(ModEntities.DUEL_BARRIER.get(), DuelBarrierRenderer::new);
        event.registerEntityRenderer(ModEntities.SETH_BLADE_STUCK.get(), SethBladeStuckRenderer::new);
        event.registerEntityRenderer(ModEntities.SHADOW.get(), ShadowEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.ARCANE_ORB.get(), ArcaneOrbRenderer::new);
    }

    /**
     * Pairs each of the nine model layer locations with the static method that builds its layer;
     * the crown, decay, prism, ichor and lantern models use createLayer, and the rest use
     * createBodyLayer.
     */
    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(com.taldania.marrelics.client.model.CrimsonChestplateModel.LAYER_LOCATION,
                                      com.taldania.marrelics.client.model.CrimsonChestplateModel::createBodyLayer);
        event.registerLayerDefinition(com.taldania.marrelics.client.model.ArmletOfPainModel.LAYER,
                                      com.taldania.marrelics.client.model.ArmletOfPainModel::createBodyLayer);
        event.registerLayerDefinition(com.taldania.marrelics.client.model.IllusionCapeClaspModel.LAYER,
                                      com.taldania.marrelics.client.model.IllusionCapeClaspModel::createBodyLayer);
        event.registerLayerDefinition(com.taldania.marrelics.client.model.DemonicCrownModel.LAYER,
                                      com.taldania.marrelics.client.model.DemonicCrownModel::createLayer);
        event.registerLayerDefinition(com.taldania.marrelics.client.model.ApostleOfDecayModel.LAYER,
                                      com.taldania.marrelics.client.model.ApostleOfDecayModel::createLayer);
        event.registerLayerDefinition(com.taldania.marrelics.client.model.PrismOfRetributionModel.LAYER,
                                      com.taldania.marrelics.client.model.PrismOfRetributionModel::createLayer);
        event.registerLayerDefinition(com.taldania.marrelics.client.model.IchorVesselModel.LAYER,
                                      com.taldania.marrelics.client.model.IchorVesselModel::createLayer);
        event.registerLayerDefinition(com.taldania.marrelics.client.model.DeadLightLanternModel.LAYER,
                                      com.taldania.marrelics.client.model.DeadLightLanternModel::createLayer);
        event.registerLayerDefinition(com.taldania.marrelics.client.model.RimeGiantBracerModel.LAYER,
                                      com.taldania.marrelics.client.model.RimeGiantBracerModel::createBodyLayer);
    }

    /**
     * Setup handlers may run off the main thread, so each relic renderer registration is wrapped
     * in enqueueWork. That runs it on the main thread after the parallel phase, and the eight
     * calls are queued in the order written.
     */
    @SubscribeEvent
    public static void onClientSetup(net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent event) {
        event.enqueueWork(ArmletOfPainVisuals::registerRenderer);
        event.enqueueWork(IllusionCapeVisuals::registerRenderer);
        event.enqueueWork(DemonicCrownVisuals::registerRenderer);
        event.enqueueWork(ApostleOfDecayVisuals::registerRenderer);
        event.enqueueWork(PrismOfRetributionVisuals::registerRenderer);
        event.enqueueWork(IchorVesselVisuals::registerRenderer);
        event.enqueueWork(DeadLightLanternVisuals::registerRenderer);
        event.enqueueWork(RimeGiantBracerVisuals::registerRenderer);
    }

    /**
     * Binds each particle type to a provider constructor that takes the sprite set Forge loads for
     * that type; related types share one holder class, such as ShadowParticles for both wisp and
     * ember.
     */
    @SubscribeEvent
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.LIGHT.get(),
                com.taldania.marrelics.client.particle.LightParticleProvider::new);
        event.registerSpriteSet(ModParticles.SHADOW_WISP.get(),
                com.taldania.marrelics.client.particle.ShadowParticles.WispProvider::new);
        event.registerSpriteSet(ModParticles.SHADOW_EMBER.get(),
                com.taldania.marrelics.client.particle.ShadowParticles.EmberProvider::new);
        event.registerSpriteSet(ModParticles.MIRROR_SHARD.get(),
                com.taldania.marrelics.client.particle.MirrorParticles.ShardProvider::new);
        event.registerSpriteSet(ModParticles.MIRROR_GLINT.get(),
                com.taldania.marrelics.client.particle.MirrorParticles.GlintProvider::new);
        event.registerSpriteSet(ModParticles.BLOOD_TRANSMUTE.get(),
                com.taldania.marrelics.client.particle.BloodTransmuteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ICHOR_DROP.get(),
                com.taldania.marrelics.client.particle.IchorParticles.DropProvider::new);
        event.registerSpriteSet(ModParticles.ICHOR_MOTE.get(),
                com.taldania.marrelics.client.particle.IchorParticles.MoteProvider::new);
        event.registerSpriteSet(ModParticles.ICHOR_BURST.get(),
                com.taldania.marrelics.client.particle.IchorParticles.SplinterProvider::new);
        event.registerSpriteSet(ModParticles.BLOOD_DROP.get(),
                com.taldania.marrelics.client.particle.BloodParticles.DropProvider::new);
        event.registerSpriteSet(ModParticles.BLOOD_MIST.get(),
                com.taldania.marrelics.client.particle.BloodParticles.MistProvider::new);
        event.registerSpriteSet(ModParticles.ARCANE_MOTE.get(),
                com.taldania.marrelics.client.particle.ArcaneParticles.MoteProvider::new);
        event.registerSpriteSet(ModParticles.ARCANE_SHARD.get(),
                com.taldania.marrelics.client.particle.ArcaneParticles.ShardProvider::new);
        event.registerSpriteSet(ModParticles.ECLIPSE_RUNE.get(),
                com.taldania.marrelics.client.particle.ArcaneParticles.RuneProvider::new);
        event.registerSpriteSet(ModParticles.ARCANE_RIFT.get(),
                com.taldania.marrelics.client.particle.ArcaneParticles.RiftProvider::new);
        event.registerSpriteSet(ModParticles.CHRONO_SPARK.get(),
                com.taldania.marrelics.client.particle.ChronoParticles.SparkProvider::new);
        // ARMLET_SPARK is the only type checked with isPresent before get(); when its registry
        // entry is absent, the provider is skipped instead of calling get() on an empty entry.
        if (ModParticles.ARMLET_SPARK.isPresent()) {
            event.registerSpriteSet(ModParticles.ARMLET_SPARK.get(),
                    com.taldania.marrelics.client.particle.ArmletParticles.SparkProvider::new);
        }
        event.registerSpriteSet(ModParticles.ILLUSION_CAPE_SPARK.get(),
                com.taldania.marrelics.client.particle.IllusionCapeParticles.SparkProvider::new);
        event.registerSpriteSet(ModParticles.ILLUSION_CAPE_EMBER.get(),
                com.taldania.marrelics.client.particle.IllusionCapeParticles.EmberProvider::new);
        event.registerSpriteSet(ModParticles.DEMONIC_CROWN_EMBER.get(),
                com.taldania.marrelics.client.particle.DemonicCrownParticles.EmberProvider::new);
        event.registerSpriteSet(ModParticles.APOSTLE_DRIP.get(),
                com.taldania.marrelics.client.particle.ApostleOfDecayParticles.DripProvider::new);
        event.registerSpriteSet(ModParticles.APOSTLE_SPORE.get(),
                com.taldania.marrelics.client.particle.ApostleOfDecayParticles.SporeProvider::new);
        event.registerSpriteSet(ModParticles.PRISM_SPARKLE.get(),
                com.taldania.marrelics.client.particle.PrismOfRetributionParticles.SparkleProvider::new);
        event.registerSpriteSet(ModParticles.DEAD_LIGHT_MOTE.get(),
                com.taldania.marrelics.client.particle.DeadLightLanternParticles.MoteProvider::new);
        event.registerSpriteSet(ModParticles.RIME_FLAKE.get(),
                com.taldania.marrelics.client.particle.RimeParticles.FlakeProvider::new);
        event.registerSpriteSet(ModParticles.RIME_SHARD.get(),
                com.taldania.marrelics.client.particle.RimeParticles.ShardProvider::new);
        event.registerSpriteSet(ModParticles.RIME_GLINT.get(),
                com.taldania.marrelics.client.particle.RimeParticles.GlintProvider::new);
        event.registerSpriteSet(ModParticles.RIME_TRAIL.get(),
                com.taldania.marrelics.client.particle.RimeParticles.TrailProvider::new);
    }

}
