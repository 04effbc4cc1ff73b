package com.taldania.marrelics.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.teamlapen.werewolves.client.model.WerewolfSurvivalistModel;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Spectral werewolf figure built from WEREWOLVES'
 * {@link WerewolfSurvivalistModel} body layer, posed procedurally and rendered
 * fullbright with a fixed blue tint.
 */
public final class WerewolvesSpectralModel {

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart armLeft;
    private final ModelPart armRight;
    private final ModelPart legLeft;
    private final ModelPart legRight;
    private final ModelPart tail;

    /**
     * Builds a fresh part tree from the body layer, so each instance owns its parts and posing one
     * does not move another.
     */
    public WerewolvesSpectralModel() {
        this.body = WerewolfSurvivalistModel.createBodyLayer().m_171564_().m_171324_("body");
        ModelPart hip = this.body.m_171324_("hip");
        this.head = this.body.m_171324_("neck").m_171324_("joint").m_171324_("head");
        this.jaw = this.head.m_171324_("jaw");
        this.armLeft = this.body.m_171324_("armLeft");
        this.armRight = this.body.m_171324_("armRight");
        this.legLeft = hip.m_171324_("legLeft");
        this.legRight = hip.m_171324_("legRight");
        this.tail = hip.m_171324_("tail");
    }

    /**
     * Resets all parts and poses the model from the stride phase, the run
     * weight, and the mouth-open and recoil amounts.
     */
    public void animate(float strideAngle, float runWeight, float jawOpen, float recoil) {
        // Every part is first returned to its initial pose, since the tail line below adds to the
        // current value.
        this.body.m_171331_().forEach(ModelPart::m_233569_);

        // A run weight of 0 leaves arms and legs at their rest angles; 1 swings them by up to 0.8
        // rad either way.
        float swing = 0.8f * runWeight;
        this.armRight.f_104203_ = -1.2217305f + Mth.m_14089_(strideAngle) * swing;
        // Arms swing half a cycle apart; each leg is a quarter cycle off the arm on its side
        // (offsets 3π/2 and π/2).
        this.armLeft.f_104203_ = -1.2217305f + Mth.m_14089_(strideAngle + (float) Math.PI) * swing;
        this.legRight.f_104203_ = -1.5707964f + Mth.m_14089_(strideAngle + 4.712389f) * swing;
        this.legLeft.f_104203_ = -1.5707964f + Mth.m_14089_(strideAngle + 1.5707964f) * swing;
        this.tail.f_104204_ += Mth.m_14031_(strideAngle) * 0.1f * runWeight;

        // open the jaw with the mouth amount; tilt the head up as the mouth
        // opens and back with recoil
        this.jaw.f_104203_ = 0.08f + jawOpen * 0.8f;
        // A full mouth (1) gives a jaw angle of 0.88 rad and tilts the head by -0.12 rad; a full
        // recoil adds 0.18 rad.
        this.head.f_104203_ = -jawOpen * 0.12f + recoil * 0.18f;
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, float alpha) {
        // A packed light of 15728880 is full block and sky light, so the figure ignores world
        // lighting; the RGB values give the blue tint.
        this.body.m_104306_(poseStack, consumer, 15728880, OverlayTexture.f_118083_,
                0.32f, 0.72f, 1.0f, alpha);
    }
}
