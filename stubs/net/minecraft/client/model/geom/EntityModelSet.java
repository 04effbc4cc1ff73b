// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The known layer definitions, baked into fresh ModelParts on request. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> layers = new HashMap<>();

    /** host: made by the integrated client, holding the vanilla player layers. */
    public EntityModelSet() {
        // Only these three layers exist here, so baking any other vanilla layer throws;
        // Minecraft's set holds every vanilla layer and reloads them with resources.
        layers.put(ModelLayers.f_171162_, LayerDefinition.m_171565_(humanoid(new CubeDeformation(0.0F), true), 64, 64));
        layers.put(ModelLayers.f_171164_, LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(0.5F), 0.0F), 64, 32));
        layers.put(ModelLayers.f_171165_, LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(1.0F), 0.0F), 64, 32));
    }

    /** host: adds a layer definition (the client registration hook feeds the mod's layers here). */
    public void register(ModelLayerLocation location, LayerDefinition definition) {
        layers.put(location, definition);
    }

    /** bakeLayer. */
    public ModelPart m_171103_(ModelLayerLocation location) {
        LayerDefinition definition = layers.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.m_171564_();
    }

    private static MeshDefinition humanoid(CubeDeformation grow, boolean player) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        CubeDeformation outer = new CubeDeformation(player ? 0.25F : 0.5F);
        box(root, "head", 0, 0, -4, -8, -4, 8, 8, 8, grow, 0, 0, 0);
        box(root, "hat", 32, 0, -4, -8, -4, 8, 8, 8, new CubeDeformation(player ? 0.5F : 1.0F), 0, 0, 0);
        box(root, "body", 16, 16, -4, 0, -2, 8, 12, 4, grow, 0, 0, 0);
        box(root, "right_arm", 40, 16, -3, -2, -2, 4, 12, 4, grow, -5, 2, 0);
        box(root, "left_arm", player ? 32 : 40, player ? 48 : 16, -1, -2, -2, 4, 12, 4, grow, 5, 2, 0);
        box(root, "right_leg", 0, 16, -2, 0, -2, 4, 12, 4, grow, -1.9F, 12, 0);
        box(root, "left_leg", player ? 16 : 0, player ? 48 : 16, -2, 0, -2, 4, 12, 4, grow, 1.9F, 12, 0);
        // The player mesh lacks the ear and cloak parts that Minecraft's player layer includes.
        if (player) {
            box(root, "left_sleeve", 48, 48, -1, -2, -2, 4, 12, 4, outer, 5, 2, 0);
            box(root, "right_sleeve", 40, 32, -3, -2, -2, 4, 12, 4, outer, -5, 2, 0);
            box(root, "left_pants", 0, 48, -2, 0, -2, 4, 12, 4, outer, 1.9F, 12, 0);
            box(root, "right_pants", 0, 32, -2, 0, -2, 4, 12, 4, outer, -1.9F, 12, 0);
            box(root, "jacket", 16, 32, -4, 0, -2, 8, 12, 4, outer, 0, 0, 0);
        }
        return mesh;
    }

    private static void box(PartDefinition root, String name, int u, int v, float x, float y, float z,
                            float w, float h, float d, CubeDeformation grow, float px, float py, float pz) {
        root.m_171599_(name, CubeListBuilder.m_171558_().m_171514_(u, v).m_171488_(x, y, z, w, h, d, grow),
                PartPose.m_171423_(px, py, pz, 0, 0, 0));
    }
}
