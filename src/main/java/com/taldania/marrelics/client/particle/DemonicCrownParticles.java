/*
 * Drives ember particles whose colour follows a four-stop ramp keyed on a heat value. Heat starts
 * at a random per-ember offset and climbs to 1 as the ember ages. The provider hands the spawn
 * data to Ember, whose constructor picks size, offset and flutter phase and paints the first
 * colour. Each later tick runs the base step, adds a small sideways flutter, recolours from the
 * life fraction and lowers alpha, while size is computed at draw time.
 */
package com.taldania.marrelics.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Demonic Crown's embers: buoyant sparks that cool along a colour ramp from a near-white core
 * through orange and red to dark, fading out as they go.
 */
@OnlyIn(Dist.CLIENT)
public final class DemonicCrownParticles {

    private DemonicCrownParticles() {
    }

    /** Colour ramp stops over heat. */
    private static final float[] RAMP_AT = {0f, 0.22f, 0.55f, 1f};
    /**
     * Each row is the colour at the matching RAMP_AT stop. Both arrays must stay the same length
     * with strictly rising stops, or colour() indexes out of range or divides by zero.
     */
    private static final float[][] RAMP = {
            {1f, 0.93f, 0.70f}, // hot core
            {1f, 0.60f, 0.16f}, // orange
            {0.92f, 0.22f, 0.04f}, // red
            {0.42f, 0.05f, 0.02f}, // cooled dark
    };

    public record EmberProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd) {
            return new Ember(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }

    /** Rises like heat with a little lateral flutter, then darkens and fades. */
    public static class Ember extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float startSize;
        private final float weave;
        private final float cooled;

        Ember(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 18 + this.f_107223_.m_188503_(16);
            this.startSize = 0.035f + this.f_107223_.m_188501_() * 0.045f;
            this.f_107663_ = this.startSize;
            this.f_107226_ = -0.05f; // buoyant
            this.f_172258_ = 0.92f;
            this.f_107219_ = false;
            this.f_107215_ = xd;
            this.f_107216_ = yd;
            this.f_107217_ = zd;
            this.weave = this.f_107223_.m_188501_() * (float) Math.PI * 2f;
            // Spawn-time heat draw — some embers are born already cooling.
            this.cooled = this.f_107223_.m_188501_() * 0.25f;
            // At life 0 the heat equals cooled, so an ember born cooling already starts partway
            // down the ramp.
            this.colour(0f);
            this.m_108339_(this.sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            if (this.f_107220_) {
                return;
            }
            // This flutter is added after the base step, so it moves the ember from the next step
            // on. The 0.45 and 0.39 rates differ, so the x and z sway drift out of step.
            this.f_107215_ += Mth.m_14031_(this.f_107224_ * 0.45f + this.weave) * 0.0022f;
            this.f_107217_ += Mth.m_14089_(this.f_107224_ * 0.39f + this.weave) * 0.0022f;
            float life = (float) this.f_107224_ / this.f_107225_;
            this.colour(life);
            // Alpha falls slowly and then faster: it is 0.75 at half life and 0 at the end.
            this.f_107230_ = 1f - life * life;
            this.m_108339_(this.sprites);
        }

        private void colour(float life) {
            // Maps life 0..1 onto cooled..1; for cooled 0.2 and life 0.5, heat is 0.2 + 0.5 × 0.8
            // = 0.6.
            float heat = Mth.m_14036_(this.cooled + life * (1f - this.cooled), 0f, 1f);
            int k = 0;
            // Finds the segment that holds heat, capped at k = 2 so k + 1 stays in range. For
            // example, heat 0.6 passes 0.22 and 0.55, landing in the red-to-dark segment with t =
            // (0.6 − 0.55) / 0.45 ≈ 0.11.
            while (k < RAMP_AT.length - 2 && heat > RAMP_AT[k + 1]) {
                k++;
            }
            float t = (heat - RAMP_AT[k]) / (RAMP_AT[k + 1] - RAMP_AT[k]);
            this.m_107253_(
                    Mth.m_14179_(t, RAMP[k][0], RAMP[k + 1][0]),
                    Mth.m_14179_(t, RAMP[k][1], RAMP[k + 1][1]),
                    Mth.m_14179_(t, RAMP[k][2], RAMP[k + 1][2]));
        }

        @Override
        public float m_5902_(float partialTicks) {
            // partialTicks makes size shrink smoothly between steps. The result depends only on
            // startSize and life, reaching 0.45 of startSize at the end; a startSize of 0.06 gives
            // 0.0435 at half life.
            float life = Mth.m_14036_((this.f_107224_ + partialTicks) / this.f_107225_, 0f, 1f);
            return this.startSize * (1f - 0.55f * life);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTicks) {
            return 15728880; // full brightness
        }
    }
}
