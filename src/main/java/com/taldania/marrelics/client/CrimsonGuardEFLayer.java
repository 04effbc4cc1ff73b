/*
 * Adds Epic Fight render layers that draw relic visuals on players and on the mod's illusion and
 * shadow entities. registerAddHandler must receive the mod event bus so that the Add and Modify
 * handlers run. It also puts the relic render and client tick handlers on the Forge bus. The Add
 * handler builds biped humanoid renderers for the illusion and the shadow, and the Modify handler
 * adds layers to the renderer Epic Fight already has for one vanilla entity type. On each frame,
 * CrimsonPatchedLayer reads CrimsonGuardClientVisuals, and the illusion's own flag, then draws a
 * baked chestplate mesh posed by the entity's armature.
 */
package com.taldania.marrelics.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.model.CrimsonChestplateModel;
import com.taldania.marrelics.client.render.ArmletOfPainEpicFight;
import com.taldania.marrelics.client.render.IllusionCapeEpicFight;
import com.taldania.marrelics.client.render.RimeGiantBracerEpicFight;
import com.taldania.marrelics.client.render.SpoolStitchEpicFight;
import com.taldania.marrelics.client.render.SpoolStitchLayer;
import com.taldania.marrelics.client.render.SpoolStitchPatchedLayer;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.registry.ModEntities;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.transformer.HumanoidModelBaker;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.entity.PCustomHumanoidEntityRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class CrimsonGuardEFLayer {

    private CrimsonGuardEFLayer() {
    }

    /**
     * Registers the Epic Fight renderer handlers on the mod bus and the relic
     * tick handlers on the Forge bus.
     */
    public static void registerAddHandler(IEventBus modEventBus) {
        modEventBus.addListener(CrimsonGuardEFLayer::onPatchedRenderersAdd);
        modEventBus.addListener(CrimsonGuardEFLayer::onPatchedRenderersModify);
        MinecraftForge.EVENT_BUS.addListener(SpoolStitchEpicFight::onRenderTick);
        MinecraftForge.EVENT_BUS.addListener(ArmletOfPainEpicFight::onRenderTick);
        MinecraftForge.EVENT_BUS.addListener(RimeGiantBracerEpicFight::onRenderTick);
        MinecraftForge.EVENT_BUS.addListener(IllusionCapeEpicFight::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(IllusionCapeEpicFight::onRenderTick);
        MARRelicsMod.LOGGER.info("CrimsonGuardEFLayer handlers registered on MOD bus");
    }

    /**
     * Each factory lambda builds a new renderer and new layer instances every time it runs, so
     * renderers never share layer state.
     */
    public static void onPatchedRenderersAdd(PatchedRenderersEvent.Add event) {
        // Dedicated humanoid renderers for the illusion and the shadow; the custom
        // layers are attached after initLayerLast.
        event.addPatchedEntityRenderer(ModEntities.ILLUSION.get(),
                (type) -> {
                    PCustomHumanoidEntityRenderer<?> renderer = new PCustomHumanoidEntityRenderer<>(
                            Meshes.BIPED, event.getContext(), type);
                    renderer.initLayerLast(event.getContext(), type);
                    renderer.addCustomLayer(new CrimsonPatchedLayer());
                    // The illusion gets both the chestplate layer and the dodge layer; the shadow
                    // below gets only the dodge layer, so a shadow never draws the chestplate.
                    renderer.addCustomLayer(new StandInDodgePatchedLayer());
                    // identityHashCode tells renderer instances apart in the log, because each
                    // call of the factory creates a separate renderer.
                    MARRelicsMod.LOGGER.info("CREATED illusion renderer WITH layer: identity={}",
                            System.identityHashCode(renderer));
                    return renderer;
                });
        event.addPatchedEntityRenderer(ModEntities.SHADOW.get(),
                (type) -> {
                    PCustomHumanoidEntityRenderer<?> renderer = new PCustomHumanoidEntityRenderer<>(
                            Meshes.BIPED, event.getContext(), type);
                    renderer.initLayerLast(event.getContext(), type);
                    renderer.addCustomLayer(new StandInDodgePatchedLayer());
                    return renderer;
                });
        MARRelicsMod.LOGGER.info("Registered Epic Fight renderers for Illusion and Shadow");
    }

    public static void onPatchedRenderersModify(PatchedRenderersEvent.Modify event) {
        // If the renderer for this entity type is not a PatchedLivingEntityRenderer, the
        // instanceof check fails and none of the layers are attached, with no log line.
        PatchedEntityRenderer<?, ?, ?, ?> playerRenderer = event.get(EntityType.f_20532_);
        if (playerRenderer instanceof PatchedLivingEntityRenderer patched) {
            patched.addCustomLayer(new CrimsonPatchedLayer());
            patched.addCustomLayer(new DodgeAfterimagePatchedLayer());
            patched.addCustomLayer(new StillFallingGhostPatchedLayer());
            // Epic Fight counterpart of the vanilla SpoolStitchLayer.
            patched.addPatchedLayer(SpoolStitchLayer.class, new SpoolStitchPatchedLayer(patched));
            MARRelicsMod.LOGGER.info("Attached Crimson + DodgeAfterimage + StillFalling layers to player patched renderer");
        }
    }

    /**
     * Draws the Crimson chestplate mesh on players and {@link IllusionEntity} instances
     * while their Crimson Guard is active.
     */
    public static class CrimsonPatchedLayer extends PatchedLayer<
            LivingEntity,
            LivingEntityPatch<LivingEntity>,
            HumanoidModel<LivingEntity>,
            RenderLayer<LivingEntity, HumanoidModel<LivingEntity>>> {

        /**
         * Bound through the render type at draw time; the whole mesh uses this single texture.
         */
        private static final ResourceLocation CHESTPLATE_TEXTURE = new ResourceLocation(
                "marrelics", "textures/models/armor/crimson_chestplate.png");

        // Illusion ids already logged, so each illusion is logged only once.
        private static final Set<Integer> DEBUGGED = ConcurrentHashMap.newKeySet();

        /**
         * Baked lazily and cached per layer instance. The player renderer and each illusion
         * renderer hold separate instances, so each one bakes its own copy.
         */
        private SkinnedMesh armorMesh;

        /**
         * The first call builds and bakes the mesh. Later calls reuse the cached mesh but still
         * call initialize() on it.
         */
        private SkinnedMesh getArmorMesh() {
            if (armorMesh == null) {
                // Bake the chestplate model into a skinned mesh once.
                CrimsonChestplateModel<LivingEntity> sourceModel = new CrimsonChestplateModel<>(
                        Minecraft.m_91087_().m_167973_()
                                .m_171103_(CrimsonChestplateModel.LAYER_LOCATION));
                // Only the body and arm parts carry the chestplate.
                sourceModel.m_8009_(false);
                sourceModel.f_102810_.f_104207_ = true;
                sourceModel.f_102811_.f_104207_ = true;
                sourceModel.f_102812_.f_104207_ = true;
                // Converts the prepared part model into the SkinnedMesh that draw() later poses
                // with the armature and poses array.
                armorMesh = HumanoidModelBaker.VANILLA_TRANSFORMER.transformArmorModel(sourceModel);
            }
            // Runs on every call, not only right after the bake.
            armorMesh.initialize();
            return armorMesh;
        }

        @Override
        protected void renderLayer(LivingEntityPatch<LivingEntity> entitypatch,
                                   LivingEntity entitylivingbaseIn,
                                   RenderLayer<LivingEntity, HumanoidModel<LivingEntity>> originLayer,
                                   PoseStack matStack,
                                   MultiBufferSource buf,
                                   int packedLightIn,
                                   OpenMatrix4f[] poses,
                                   float bob, float yRotO, float xRot,
                                   float partialTick) {
            // Only players and illusions wear the chestplate.
            if (!(entitylivingbaseIn instanceof AbstractClientPlayer)
                    && !(entitylivingbaseIn instanceof IllusionEntity)) {
                // Any other entity that this renderer draws gets nothing from this layer, so it
                // costs no further work.
                return;
            }
            // Active from the synced visual state, or from the illusion's own guard flag.
            boolean crimsonEquipped = CrimsonGuardClientVisuals.hasChestplate(entitylivingbaseIn);
            if (entitylivingbaseIn instanceof IllusionEntity) {
                // The OR lets either source turn the chestplate on, and neither can turn the other
                // off. For example, a synced value of 0 with isCrimsonGuardActive() true still
                // draws the chestplate.
                crimsonEquipped |= ((IllusionEntity) entitylivingbaseIn).isCrimsonGuardActive();
            }
            // DEBUGGED.add returns true only the first time an id is added, so each id is logged
            // once. Nothing here ever removes ids, so a later entity that reuses the id is not
            // logged.
            if (entitylivingbaseIn instanceof IllusionEntity && DEBUGGED.add(entitylivingbaseIn.m_19879_())) {
                MARRelicsMod.LOGGER.info(
                        "Crimson layer CALLED: id={}, active={}, patch={}, armature={}",
                        entitylivingbaseIn.m_19879_(), crimsonEquipped,
                        entitypatch.getClass().getName(),
                        entitypatch.getArmature() != null
                                ? entitypatch.getArmature().getClass().getName() : "null");
            }
            // The debug log above runs before this check, so inactive illusions are logged too.
            if (!crimsonEquipped) {
                return;
            }

            Armature armature = entitypatch.getArmature();
            // With no armature the mesh cannot be posed, so the layer draws nothing. The mesh is
            // not baked here either, because getArmorMesh is only reached after this check.
            if (armature == null) {
                return;
            }

            // The first frame that actually draws the chestplate pays the cost of baking the mesh.
            SkinnedMesh mesh = getArmorMesh();
            // Full white color, no damage overlay.
            mesh.draw(matStack, buf,
                    RenderType.m_110431_(CHESTPLATE_TEXTURE),
                    packedLightIn,
                    1.0f, 1.0f, 1.0f, 1.0f,
                    OverlayTexture.f_118083_,
                    armature,
                    poses);
        }
    }

}
