// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.HumanoidArm;

/** A model with hands items can be held in. */
public interface ArmedModel {
    /** translateToHand. */
    void m_6002_(HumanoidArm arm, PoseStack poseStack);
}
