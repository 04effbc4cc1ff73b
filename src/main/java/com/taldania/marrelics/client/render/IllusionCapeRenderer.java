package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.IllusionCapeClientState;
import com.taldania.marrelics.config.ClientConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** Draws the cloak and its clasp on a player wearing the Illusion Cape. */
public class IllusionCapeRenderer implements ICurioRenderer {

    /**
     * Skips invisible players and parents whose model is not humanoid. The cloth pass runs only
     * when the cloth fits, and its glow, spark and ghost passes stay out of shadow passes. The
     * clasp comes last, and its world position is recorded only when it was drawn and could be
     * placed.
     */
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack,
                                                                          SlotContext slotContext,
                                                                          PoseStack pose,
                                                                          RenderLayerParent<T, M> renderLayerParent,
                                                                          MultiBufferSource buffers,
                                                                          int light,
                                                                          float limbSwing,
                                                                          float limbSwingAmount,
                                                                          float partialTicks,
                                                                          float ageInTicks,
                                                                          float netHeadYaw,
                                                                          float headPitch) {
        LivingEntity entity = slotContext.entity();
        if (!(entity instanceof AbstractClientPlayer player) || player.m_20145_()) return;
        if (!(renderLayerParent.m_7200_() instanceof HumanoidModel<?> humanoid)) return;

        boolean left = IllusionCapeVisuals.onLeftShoulder(player);
        float tear = IllusionCapeClientState.tear(player, partialTicks);
        float glow = IllusionCapeVisuals.light(player, partialTicks);
        boolean shadow = ShaderPass.shadow();

        // Every early return after this push must come after the matching pop below, or the pose
        // stack is left unbalanced for later layers.
        pose.m_85836_();
        // Follow the body part so the cloak and clasp move with the torso.
        humanoid.f_102810_.m_104299_(pose);

        // The cloth uses its bare shape when the player wears no armour, or when it is seen
        // from inside the player's own view.
        boolean bare = !(IllusionCapeVisuals.armoured(player)
                && !IllusionCapeVisuals.seenFromInside(player, pose));
        // No fitting cloth means no fabric passes at all; the clasp is still drawn.
        IllusionCapeCloth.Shape shape =
                IllusionCapeVisuals.clothFits(player) ? IllusionCapeCloth.shape(left, bare) : null;

        if (shape != null) {
            float swing = IllusionCapeCloth.vanillaSwing(player, partialTicks);
            boolean inView = IllusionCapeCloth.inView(pose, shape, swing, shadow);
            if (inView) {
                IllusionCapeCloth.draw(pose, buffers.m_6299_(IllusionCapeVisuals.clothType()),
                        shape, null, swing, 0.0f, light, 1.0f, 1.0f, 1.0f, 1.0f);
            }

            // The glow, sparks and ghosts are left out of shadow passes.
            if (!shadow) {
                drawClothLight(player, pose, buffers, shape, swing,
                        glow, tear, partialTicks, inView);
            }
        }

        // In a shadow pass the clasp is only drawn when relic shadows are enabled.
        Vector3f clasp = shadow && !ClientConfig.relicShadows()
                ? null
                : IllusionCapeVisuals.drawClasp(player, left, pose, buffers, light, glow, tear, partialTicks);
        // The pop happens before the clasp check, so the stack stays balanced whether or not a
        // clasp was drawn.
        pose.m_85849_();
        if (clasp == null) return;

        // Record where the clasp stands in the world, then draw its shine.
        Vec3 world = IllusionCapeVisuals.toWorld(player, clasp);
        // A clasp that cannot be placed in the world records nothing and gets no shine.
        if (world == null) return;
        IllusionCapeClientState.note(player, world, null);
        IllusionCapeVisuals.shine(buffers, clasp, tear);
    }

    /** Draws the glow, spark and ghost passes over the cloth and records the hem in world space. */
    private static void drawClothLight(AbstractClientPlayer player, PoseStack pose,
                                       MultiBufferSource buffers, IllusionCapeCloth.Shape shape,
                                       float swing, float glow, float tear, float partialTicks,
                                       boolean inView) {
        // Full-bright glow over the glowing triangles, tinted by the current light level.
        if (inView && glow > 0.01f) {
            // 15728880 packs full block and sky light, so the glow ignores the world's lighting
            // and only the glow value tints it.
            IllusionCapeCloth.draw(pose, buffers.m_6299_(IllusionCapeVisuals.clothGlowType()),
                    shape, shape.glowTriangles(), swing,
                    0.0f, 15728880, glow, glow, glow, 1.0f);
        }

        // Sparks are only drawn while a discharge is running for this player.
        RenderType spark = inView ? IllusionCapeSparks.renderType(player) : null;
        if (spark != null) {
            IllusionCapeCloth.draw(pose, buffers.m_6299_(spark),
                    shape, shape.sparkTriangles(), swing,
                    0.0f, 15728880, 1.0f, 1.0f, 1.0f, 1.0f);
        }

        // While tearing, two shifted, coloured ghost copies of the cloth are drawn.
        if (tear > 0.01f) {
            float alpha = IllusionCapeVisuals.ghostAlpha(tear);
            // One ghost copy per colour slot, slots 0 and 1, each offset by its own shift.
            for (int slot = 0; slot < 2; slot++) {
                float[] colour = IllusionCapeVisuals.ghostColour(slot);
                IllusionCapeCloth.draw(pose, buffers.m_6299_(IllusionCapeVisuals.clothGhostType()),
                        shape, null, swing, IllusionCapeVisuals.ghostShift(player, tear, slot, partialTicks),
                        15728880, colour[0], colour[1], colour[2], alpha);
            }
        }

        // Record the hem of the cloth just drawn in world space; give up if any point can't be placed.
        List<Vec3> hem = new ArrayList<>();
        // Returns before noting anything if any hem point fails to place, so a partial hem is
        // never recorded.
        for (Vector3f point : IllusionCapeCloth.hemInView(pose, shape, swing)) {
            Vec3 world = IllusionCapeVisuals.toWorld(player, point);
            if (world == null) return;
            hem.add(world);
        }
        IllusionCapeClientState.note(player, null, hem);
    }

}
