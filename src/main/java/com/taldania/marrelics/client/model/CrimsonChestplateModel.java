package com.taldania.marrelics.client.model;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The chestplate of the Crimson Guard visual (synced visual type 1, see CrimsonGuardClientVisuals;
 * also worn by illusions with the guard active): a plain armour-shaped humanoid model, so it takes
 * the wearer's pose through {@code copyPropertiesTo} and bakes into an Epic Fight armour mesh like
 * any chestplate.
 * Its texture is laid out as a vanilla armour sheet (textures/models/armor/crimson_chestplate.png,
 * 64 by 32); the callers show only the body and the arms.
 */
public class CrimsonChestplateModel<T extends LivingEntity> extends HumanoidModel<T> {

    /**
     * Identifies this layer by the namespace "marrelics", the path "crimson_chestplate" and the
     * layer name "main"; ClientEvents registers createBodyLayer under it.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            new ResourceLocation("marrelics", "crimson_chestplate"), "main");

    /** Expects the root of a mesh baked from createBodyLayer. */
    public CrimsonChestplateModel(ModelPart root) {
        super(root);
    }

    /**
     * The humanoid mesh grown by 1 on every side, as the outer armour layer is, so the plate sits
     * over the skin and its outer layer.
     */
    public static LayerDefinition createBodyLayer() {
        // The humanoid mesh grown by 1.0, with no y offset, lines up with a vanilla outer armour
        // layer.
        MeshDefinition mesh = HumanoidModel.m_170681_(new CubeDeformation(1.0F), 0.0F);
        // 64 by 32 matches the armour sheet's layout; a different size would misplace every UV.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
}
