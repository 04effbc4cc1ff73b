package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.DeadLightLanternClientState;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The lantern glow: a soft cold aura whenever the light is on, and a wider
 * flare with a pale centre while the light is driven past its rest level.
 */
public final class DeadLightLanternFlares {
    private static final float[] COLD = {0.55F, 0.74F, 1.00F};
    private static final float[] PALE = {0.86F, 0.94F, 1.00F};
    private static final double LIFT = 0.11;
    private static final float REST = 0.9F;

    private DeadLightLanternFlares() {
    }

    /** Draws the glow around the given camera-relative centre, scaled by the lantern's current core light. */
    static void draw(MultiBufferSource buffer, Vector3f centre, DeadLightLanternClientState.Look look) {
        float core = DeadLightLanternLight.core(look);
        // Below 0.02 the glow would be invisible, so no quads are queued.
        if (core <= 0.02F) {
            return;
        }
        // Only light above the rest level of 0.9 drives the flare; e.g. core 1.3 gives over 0.4.
        float over = Math.max(0.0F, core - REST);
        VertexConsumer orb = buffer.m_6299_(ArcaneGlowRenderType.ORB);
        // A fresh identity pose, because the centre is already camera-relative.
        PoseStack.Pose pose = new PoseStack().m_85850_();
        // Pull the glow a little toward the camera so it sits in front of the
        // lantern rather than inside it.
        Vec3 gather = new Vec3(centre.x(), centre.y(), centre.z());
        double reach = gather.m_82553_();
        // Within 0.22 of the camera the pull is skipped, since scaling by 1 - 0.11 / reach would
        // shrink the offset sharply or flip it.
        if (reach > 0.22) {
            // Moves the centre 0.11 closer to the camera along its own direction; e.g. reach 1.1
            // scales it by 0.9.
            gather = gather.m_82490_(1.0 - LIFT / reach);
        }
        // The aura is capped at rest level, so it stays the same size once the flare takes over.
        float rest = Math.min(core, REST);
        ArcaneBillboard.draw(orb, pose, gather, 0.05 + 0.012 * rest, Vec3.f_82478_,
                COLD[0], COLD[1], COLD[2], 0.16F * rest);
        if (over > 0.02F) {
            // Flare size and alpha saturate at over = 1, e.g. radius 0.22 and alpha 0.35.
            ArcaneBillboard.draw(orb, pose, gather, 0.08 + 0.14 * Math.min(1.0F, over), Vec3.f_82478_,
                    COLD[0], COLD[1], COLD[2], 0.35F * Math.min(1.0F, over));
            ArcaneBillboard.draw(orb, pose, gather, 0.03, Vec3.f_82478_,
                    PALE[0], PALE[1], PALE[2], 0.7F * Math.min(1.0F, over));
        }
    }

}
