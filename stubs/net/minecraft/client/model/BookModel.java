// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The enchanting-table book: two lids, a seam, two page blocks and two flipping pages. */
public class BookModel {
    /**
     * No instance can be made here, and no part is posed or drawn; Minecraft's BookModel is built
     * from a baked ModelPart and renders its parts.
     */
    private BookModel() {
    }

    /** createBodyLayer. */
    public static LayerDefinition m_170476_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        CubeDeformation none = new CubeDeformation(0.0F);
        root.m_171599_("left_lid", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171488_(-6.0F, -5.0F, -0.005F, 6.0F, 10.0F, 0.005F, none), PartPose.m_171423_(0.0F, 0.0F, -1.0F, 0, 0, 0));
        root.m_171599_("right_lid", CubeListBuilder.m_171558_().m_171514_(16, 0)
                .m_171488_(0.0F, -5.0F, -0.005F, 6.0F, 10.0F, 0.005F, none), PartPose.m_171423_(0.0F, 0.0F, 1.0F, 0, 0, 0));
        root.m_171599_("seam", CubeListBuilder.m_171558_().m_171514_(12, 0)
                .m_171488_(-1.0F, -5.0F, 0.0F, 2.0F, 10.0F, 0.005F, none),
                PartPose.m_171423_(0, 0, 0, 0.0F, (float) Math.PI / 2.0F, 0.0F));
        root.m_171599_("left_pages", CubeListBuilder.m_171558_().m_171514_(0, 10)
                .m_171488_(0.0F, -4.0F, -0.99F, 5.0F, 8.0F, 1.0F, none), PartPose.f_171404_);
        root.m_171599_("right_pages", CubeListBuilder.m_171558_().m_171514_(12, 10)
                .m_171488_(0.0F, -4.0F, -0.01F, 5.0F, 8.0F, 1.0F, none), PartPose.f_171404_);
        CubeListBuilder page = CubeListBuilder.m_171558_().m_171514_(24, 10)
                .m_171488_(0.0F, -4.0F, 0.0F, 5.0F, 8.0F, 0.005F, none);
        root.m_171599_("flip_page1", page, PartPose.f_171404_);
        root.m_171599_("flip_page2", page, PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
}
