// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client.renderer.patched.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.client.model.MeshProvider;
import yesman.epicfight.client.mesh.HumanoidMesh;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** The patched renderer of a humanoid entity type. */
public class PCustomHumanoidEntityRenderer<AM extends HumanoidMesh> extends PatchedLivingEntityRenderer<LivingEntity,
        LivingEntityPatch<LivingEntity>, HumanoidModel<LivingEntity>,
        LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>>, AM> {
    private final EntityType<?> entityType;

    public PCustomHumanoidEntityRenderer(MeshProvider<AM> mesh, EntityRendererProvider.Context context,
            EntityType<?> entityType) {
        super(mesh);
        this.entityType = entityType;
    }

    /** Adds the stock layers (armor, held items); they are not modelled here, so nothing is added. */
    public void initLayerLast(EntityRendererProvider.Context context, EntityType<?> entityType) {
    }
}
