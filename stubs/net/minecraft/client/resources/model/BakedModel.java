// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.item.ItemDisplayContext;

/** A baked item or block model. */
public interface BakedModel {
    /** isGui3d. */
    boolean m_7521_();

    /** applyTransform (Forge): the display transform for the context; none is known here. */
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean applyLeftHandTransform) {
        // Forge applies the context's transform here.
        return this;
    }
}
