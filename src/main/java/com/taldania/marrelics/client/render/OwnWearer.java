package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Checks for effects worn by the entity the camera is looking out of.
 */
final class OwnWearer {

    private OwnWearer() {}

    /** This entity is the camera entity and the camera is not detached (first person). */
    @SuppressWarnings("resource")
    static boolean behindCamera(LivingEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // True only in first person; any detached camera (third person front or back) counts as
        // not behind the camera.
        return entity == mc.m_91288_() && !mc.f_91063_.m_109153_().m_90594_();
    }

    /** A view-space point lies within two blocks of the first-person wearer's body centre. */
    @SuppressWarnings("resource")
    static boolean seenFromWithin(LivingEntity entity, Vector3f viewPoint) {
        Minecraft mc = Minecraft.m_91087_();
        if (!behindCamera(entity) || mc.f_91073_ == null) {
            return false;
        }

        // Rotates a camera-relative point into world orientation; adding the camera position turns
        // it into a world position.
        Vector3f offset = new Vector3f(viewPoint).mul(RenderSystem.getInverseViewRotationMatrix());
        Vec3 world = mc.f_91063_.m_109153_().m_90583_().m_82520_(offset.x(), offset.y(), offset.z());
        // Compares squared distance against 4.0, which is two blocks, measured from the point half
        // the entity's height up.
        return world.m_82531_(entity.m_20185_(), entity.m_20227_(0.5D), entity.m_20189_()) <= 4.0D;
    }
}
