// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client.renderer.patched.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.client.model.MeshProvider;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** A patched renderer of a living entity: its mesh, its custom layers and the layers replacing vanilla ones. */
public abstract class PatchedLivingEntityRenderer<E extends LivingEntity, T extends LivingEntityPatch<E>,
        M extends EntityModel<E>, R extends LivingEntityRenderer<E, M>, AM extends SkinnedMesh>
        extends PatchedEntityRenderer<E, T, R, AM> {
    private final MeshProvider<AM> mesh;
    private final List<PatchedLayer<?, ?, ?, ?>> customLayers = new ArrayList<>();
    private final Map<Class<?>, PatchedLayer<?, ?, ?, ?>> patchedLayers = new LinkedHashMap<>();

    protected PatchedLivingEntityRenderer(MeshProvider<AM> mesh) {
        this.mesh = mesh;
    }

    /** Adds a layer drawn after the others. */
    public void addCustomLayer(PatchedLayer<?, ?, ?, ?> layer) {
        customLayers.add(layer);
    }

    /** Draws {@code layer} in place of the vanilla layer of class {@code originalLayerClass}. */
    public void addPatchedLayer(Class<?> originalLayerClass, PatchedLayer<?, ?, ?, ?> layer) {
        patchedLayers.put(originalLayerClass, layer);
    }

    /** The mesh this renderer draws the patch with. */
    public MeshProvider<AM> getMeshProvider(T entitypatch) {
        return mesh;
    }

    /**
     * host: draws the custom layers of an entity as Epic Fight would: in the patch's current pose, after the
     * patch's model matrix (the body mesh itself is not drawn here: its texture belongs to the vanilla renderer).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void render(E entity, T entitypatch, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            float partialTicks) {
        Armature armature = entitypatch.getArmature();
        armature.setPose(entitypatch.getClientAnimator().getPose(partialTicks));
        OpenMatrix4f[] poses = armature.getPoseMatrices();
        poseStack.m_85836_();
        mulPoseStack(poseStack, armature, entity, entitypatch, partialTicks);
        float bob = entity.f_19797_ + partialTicks;
        float yRot = entity.f_20884_ + (entity.f_20883_ - entity.f_20884_) * partialTicks;
        float xRot = entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTicks;
        for (PatchedLayer layer : customLayers) {
            layer.render(entitypatch, entity, null, poseStack, buffers, packedLight, poses, bob, yRot, xRot, partialTicks);
        }
        poseStack.m_85849_();
    }

    // host: the custom layers, in the order added.
    public List<PatchedLayer<?, ?, ?, ?>> customLayers() {
        return customLayers;
    }

    // host: the layers replacing vanilla layers, by the vanilla layer's class.
    public Map<Class<?>, PatchedLayer<?, ?, ?, ?>> patchedLayers() {
        return patchedLayers;
    }
}
