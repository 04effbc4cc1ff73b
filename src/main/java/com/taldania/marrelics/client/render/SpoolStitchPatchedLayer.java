/*
 * Draws the stitch overlay onto an Epic Fight patched player as one extra pass over the skinned
 * mesh. SpoolStitchTextures supplies the render type, and the mesh from this renderer is drawn
 * again with the armature and pose matrices passed in, so the overlay follows the animated
 * skeleton. In first person the hidden flag of each humanoid part is changed for this pass only:
 * the prior flags are stored in a map and put back in a finally block.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.client.animation.AnimationSubFileReader;
import yesman.epicfight.api.client.model.MeshPart;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.mesh.HumanoidMesh;
import yesman.epicfight.client.renderer.FirstPersonRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class SpoolStitchPatchedLayer extends PatchedLayer<LivingEntity, LivingEntityPatch<LivingEntity>, HumanoidModel<LivingEntity>, RenderLayer<LivingEntity, HumanoidModel<LivingEntity>>> {
    /**
     * The patched renderer this layer belongs to; it provides the mesh and decides whether the
     * first-person rules below apply.
     */
    private final PatchedLivingEntityRenderer renderer;

    public SpoolStitchPatchedLayer(PatchedLivingEntityRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void renderLayer(LivingEntityPatch<LivingEntity> patch, LivingEntity entity,
                               RenderLayer<LivingEntity, HumanoidModel<LivingEntity>> vanillaLayer,
                               PoseStack pose, MultiBufferSource buffers, int light, OpenMatrix4f[] matrices,
                               float limbSwing, float limbSwingAmount, float ageInTicks, float partialTicks) {
        // Only players with an armature get stitches.
        if (!(entity instanceof AbstractClientPlayer player) || patch.getArmature() == null) {
            return;
        }
        RenderType type = SpoolStitchTextures.get(player, partialTicks);
        // A null type means there is nothing to draw for this player at this partial tick, so the
        // mesh is not drawn a second time.
        if (type == null) {
            return;
        }

        SkinnedMesh mesh = (SkinnedMesh) this.renderer.getMeshProvider(patch).get();
        // Keyed by part identity; it stays empty outside first person, so the restore in finally
        // then does nothing.
        Map<MeshPart, Boolean> restoreHidden = new IdentityHashMap<>();

        try {
            // In first person, follow the POV part visibility (arms and
            // sleeves only when there are no POV settings).
            if (this.renderer instanceof FirstPersonRenderer && mesh instanceof HumanoidMesh humanoidMesh
                    && (Object) patch instanceof LocalPlayerPatch localPatch) {
                AnimationSubFileReader.PovSettings pov = localPatch.getPovSettings();

                for (Map.Entry<String, SkinnedMesh.SkinnedMeshPart> part : humanoidMesh.getPartEntry()) {
                    SkinnedMesh.SkinnedMeshPart meshPart = part.getValue();
                    restoreHidden.put(meshPart, meshPart.isHidden());

                    // Without POV settings only the two arms and two sleeves show; with them, a
                    // part's name is looked up and unnamed parts take visibilityOthers, so a map
                    // with one part set true and visibilityOthers false shows only that part.
                    boolean shown = pov == null
                            ? (meshPart == humanoidMesh.leftArm || meshPart == humanoidMesh.rightArm
                                    || meshPart == humanoidMesh.leftSleeve || meshPart == humanoidMesh.rightSleeve)
                            : pov.visibilities().getOrDefault(part.getKey(), pov.visibilityOthers());

                    // Head and hat are never drawn in first person.
                    meshPart.setHidden(!shown || meshPart == humanoidMesh.head || meshPart == humanoidMesh.hat);
                }
            }

            // All four colour factors are 1.0, leaving the texture's own colours and alpha.
            mesh.draw(pose, buffers, type, light, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.f_118083_, patch.getArmature(), matrices);
        } finally {
            // Restores every recorded flag even when drawing throws, so the renderer's normal pass
            // sees the parts as before.
            restoreHidden.forEach(MeshPart::setHidden);
        }
    }
}
