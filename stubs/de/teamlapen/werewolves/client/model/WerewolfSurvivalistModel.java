// Stand-in for Werewolves (not served here): only the members this mod calls.
package de.teamlapen.werewolves.client.model;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The four-legged survivalist werewolf model. */
public class WerewolfSurvivalistModel {
    /**
     * The model's parts (64x64 texture): body, with hip (legLeft, legRight, tail), neck, joint, head,
     * jaw, armLeft and armRight. Boxes are simple stand-in shapes.
     */
    public static LayerDefinition createBodyLayer() {
        CubeDeformation none = new CubeDeformation(0.0F);
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition body = root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4.0F, -3.0F, -8.0F, 8, 7, 12, none),
                PartPose.m_171423_(0.0F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition hip = body.m_171599_("hip",
                CubeListBuilder.m_171558_().m_171514_(0, 19).m_171488_(-3.5F, -3.0F, 0.0F, 7, 6, 6, none),
                PartPose.m_171423_(0.0F, 0.0F, 4.0F, 0.0F, 0.0F, 0.0F));
        hip.m_171599_("legLeft",
                CubeListBuilder.m_171558_().m_171514_(40, 0).m_171488_(-1.5F, 0.0F, -1.5F, 3, 10, 3, none),
                PartPose.m_171423_(2.5F, 2.0F, 4.0F, 0.0F, 0.0F, 0.0F));
        hip.m_171599_("legRight",
                CubeListBuilder.m_171558_().m_171514_(40, 13).m_171488_(-1.5F, 0.0F, -1.5F, 3, 10, 3, none),
                PartPose.m_171423_(-2.5F, 2.0F, 4.0F, 0.0F, 0.0F, 0.0F));
        hip.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(52, 0).m_171488_(-1.0F, 0.0F, 0.0F, 2, 2, 8, none),
                PartPose.m_171423_(0.0F, -2.0F, 6.0F, 0.5F, 0.0F, 0.0F));
        PartDefinition neck = body.m_171599_("neck",
                CubeListBuilder.m_171558_().m_171514_(26, 19).m_171488_(-2.5F, -2.5F, -4.0F, 5, 5, 4, none),
                PartPose.m_171423_(0.0F, -1.0F, -8.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition joint = neck.m_171599_("joint", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition head = joint.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 31).m_171488_(-3.0F, -3.0F, -6.0F, 6, 6, 6, none),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        head.m_171599_("jaw",
                CubeListBuilder.m_171558_().m_171514_(24, 31).m_171488_(-1.5F, 0.0F, -5.0F, 3, 1, 5, none),
                PartPose.m_171423_(0.0F, 2.0F, -6.0F, 0.0F, 0.0F, 0.0F));
        body.m_171599_("armLeft",
                CubeListBuilder.m_171558_().m_171514_(0, 43).m_171488_(-1.5F, 0.0F, -1.5F, 3, 11, 3, none),
                PartPose.m_171423_(3.0F, 1.0F, -6.0F, 0.0F, 0.0F, 0.0F));
        body.m_171599_("armRight",
                CubeListBuilder.m_171558_().m_171514_(12, 43).m_171488_(-1.5F, 0.0F, -1.5F, 3, 11, 3, none),
                PartPose.m_171423_(-3.0F, 1.0F, -6.0F, 0.0F, 0.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
