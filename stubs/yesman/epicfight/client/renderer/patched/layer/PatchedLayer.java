// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client.renderer.patched.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** A render layer drawn on Epic Fight's animated armature, optionally replacing a vanilla layer. */
public abstract class PatchedLayer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>,
        R extends RenderLayer<E, M>> {
    /** Draws the layer; {@code poses} are the joints' model-space transforms, by joint id. */
    protected abstract void renderLayer(T entitypatch, E entity, R vanillaLayer, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float xRot,
            float partialTicks);

    // host: draws the layer as the patched renderer does (used by PatchedLivingEntityRenderer.render).
    public final void render(T entitypatch, E entity, R vanillaLayer, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float xRot, float partialTicks) {
        renderLayer(entitypatch, entity, vanillaLayer, poseStack, buffer, packedLight, poses, bob, yRot, xRot,
                partialTicks);
    }
}
