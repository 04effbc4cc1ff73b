// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The level's drawing: here only the per-entity draw a mixin of the mod wraps. */
public class LevelRenderer {
    /** renderEntity: the entity at its interpolated position, relative to the camera. */
    private void m_109517_(Entity entity, double camX, double camY, double camZ, float partialTick,
                           PoseStack poseStack, MultiBufferSource buffers) {
        EntityRenderDispatcher entityRenderDispatcher = Minecraft.m_91087_().m_91290_();
        Vec3 at = entity.m_20318_(partialTick);
        // The yaw is passed without interpolation here. The game interpolates it from the previous
        // tick's yaw.
        entityRenderDispatcher.m_114384_(entity, at.f_82479_ - camX, at.f_82480_ - camY, at.f_82481_ - camZ,
                entity.m_146908_(), partialTick, poseStack, buffers,
                entityRenderDispatcher.m_114394_(entity, partialTick));
    }
}
