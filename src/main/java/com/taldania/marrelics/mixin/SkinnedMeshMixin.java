package com.taldania.marrelics.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.render.frost.FrostEpicFight;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.config.ClientConfig;

/**
 * Frost on bodies Epic Fight draws with its skinned meshes: the body's render type and light can be
 * swapped before the mesh draws, and the frost is added over it after. Epic Fight is optional, so
 * the target is named by string and nothing is required.
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.api.client.model.SkinnedMesh", remap = false)
public abstract class SkinnedMeshMixin {

    /**
     * This one descriptor serves all three injections. If Epic Fight changes the signature, every
     * require = 0 handler silently matches nothing.
     */
    private static final String DRAW = "draw(Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/renderer/RenderType;"
            + "Lyesman/epicfight/api/client/model/Mesh$DrawingFunction;IFFFFI"
            + "Lyesman/epicfight/api/model/Armature;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V";

    /**
     * With the compute shader on, the mesh is drawn at once rather than through the buffers the
     * frost may have wrapped.
     */
    private static boolean marrelics$immediate() {
        // The flag is read on every draw, so a config change takes effect from the next mesh.
        return ClientConfig.activateComputeShader;
    }

    /** Declared first, so it runs before the light below and decides the swap that light asks about. */
    @ModifyVariable(method = DRAW, at = @At("HEAD"), argsOnly = true, index = 3, remap = false, require = 0)
    private RenderType marrelics$frostBodyType(RenderType renderType, PoseStack poseStack,
                                               MultiBufferSource buffers, RenderType type,
                                               Mesh.DrawingFunction drawingFunction, int packedLight,
                                               float r, float g, float b, float a, int overlay,
                                               Armature armature, OpenMatrix4f[] poses) {
        // Slot 3 is renderType: 0 is this, 1 poseStack, 2 buffers.
        return FrostEpicFight.bodyType(renderType, marrelics$immediate(), r, g, b);
    }

    /**
     * Slot 5 is packedLight. The renderType argument is read from slot 3 after
     * marrelics$frostBodyType has stored into it, so bodyLight sees the type after the swap.
     */
    @ModifyVariable(method = DRAW, at = @At("HEAD"), argsOnly = true, index = 5, remap = false, require = 0)
    private int marrelics$frostBodyLight(int light, PoseStack poseStack, MultiBufferSource buffers,
                                         RenderType renderType, Mesh.DrawingFunction drawingFunction,
                                         int packedLight, float r, float g, float b, float a, int overlay,
                                         Armature armature, OpenMatrix4f[] poses) {
        // The light comes back unchanged unless bodyLight picks another for the swapped type.
        return FrostEpicFight.bodyLight(light, renderType);
    }

    /**
     * afterDraw is handed the same possibly swapped renderType and light, so the frost pass
     * matches the body just drawn.
     */
    @Inject(method = DRAW, at = @At("RETURN"), remap = false, require = 0)
    private void marrelics$frostAfterDraw(PoseStack poseStack, MultiBufferSource buffers,
                                          RenderType renderType, Mesh.DrawingFunction drawingFunction,
                                          int packedLight, float r, float g, float b, float a, int overlay,
                                          Armature armature, OpenMatrix4f[] poses, CallbackInfo ci) {
        // The immediate flag is read again here. Reading it once in the HEAD handler and again
        // here keeps both sides of the draw on the same path only while the config stays put
        // between them.
        FrostEpicFight.afterDraw((SkinnedMesh) (Object) this, marrelics$immediate(), poseStack, buffers,
                renderType, drawingFunction, packedLight, r, g, b, overlay, armature, poses);
    }
}
