// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client.renderer.patched.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Draws an entity through its patch's armature instead of its vanilla renderer. */
public abstract class PatchedEntityRenderer<E extends LivingEntity, T extends LivingEntityPatch<E>, R, AM extends Mesh> {
    /** Multiplies the pose stack by the patch's model matrix (where the model is placed and turned). */
    public void mulPoseStack(PoseStack poseStack, Armature armature, E entity, T entitypatch, float partialTicks) {
        MathUtils.mulStack(poseStack, entitypatch.getModelMatrix(partialTicks));
    }
}
