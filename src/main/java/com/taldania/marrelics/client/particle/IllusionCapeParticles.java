/*
 * Holds two client-only particle kinds, Spark and Ember, each with a provider record that passes
 * the spawn position, the velocity and its SpriteSet into the constructor. Both keep a startSize
 * and override m_5902_ to shrink from it by interpolated age. Both also fade f_107230_ by the
 * square of their age fraction in m_5989_. Spark takes one of three fixed tints at birth, while
 * Ember recolours every step by walking the shared EMBER_AT/EMBER gradient and adds a sideways
 * weave and a flicker to its fade.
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

@OnlyIn(Dist.CLIENT)
public final class IllusionCapeParticles {

    private IllusionCapeParticles() {
    }

    public static class Spark extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float startSize;

        Spark(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 16 + this.f_107223_.m_188503_(14);
            this.startSize = 0.045F + this.f_107223_.m_188501_() * 0.05F;
            this.f_107663_ = this.startSize;
            this.f_107226_ = -0.006F;
            this.f_172258_ = 0.9F;
            this.f_107219_ = false;
            this.f_107215_ = vx;
            this.f_107216_ = vy;
            this.f_107217_ = vz;
            float colour = this.f_107223_.m_188501_();
            // Draws below 0.22 give the palest tint, draws from 0.22 up to 0.7 give the middle
            // one, and the rest give the deepest.
            if (colour < 0.22F) {
                this.m_107253_(1.0F, 0.96F, 0.82F);
            } else if (colour < 0.7F) {
                this.m_107253_(1.0F, 0.78F, 0.3F);
            } else {
                this.m_107253_(0.9F, 0.52F, 0.1F);
            }
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // Once super.m_5989_() has set f_107220_, the fade and sprite updates are skipped for
            // this step.
            if (this.f_107220_) {
                return;
            }
            float ageFraction = (float) this.f_107224_ / this.f_107225_;
            // Squaring keeps f_107230_ near 1 early and drops it faster late: 0.75 at half age and
            // 0.19 at an age fraction of 0.9.
            this.f_107230_ = 1.0F - ageFraction * ageFraction;
            this.m_108339_(this.sprites);
        }

        @Override
        public float m_5902_(float partialTick) {
            // Adding partialTick interpolates between steps, and the clamp stops the size going
            // below half of startSize. For example, f_107224_ 8, partialTick 0.5 and f_107225_ 17
            // give a fraction of 0.5, and so 0.75 × startSize.
            float ageFraction = Mth.m_14036_((this.f_107224_ + partialTick) / this.f_107225_, 0.0F, 1.0F);
            return this.startSize * (1.0F - 0.5F * ageFraction);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            return 0xF000F0;
        }
    }

    public record SparkProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z,
                double vx, double vy, double vz) {
            return new Spark(world, x, y, z, vx, vy, vz, this.sprites);
        }
    }

    /**
     * Gradient stops for colour(). They must ascend from 0 to 1 and have one entry per row of
     * EMBER, since colour() indexes both arrays with the same j and j + 1.
     */
    private static final float[] EMBER_AT = {0.0F, 0.25F, 0.6F, 1.0F};

    private static final float[][] EMBER = {
            {1.0F, 0.95F, 0.76F},
            {1.0F, 0.78F, 0.28F},
            {0.95F, 0.48F, 0.09F},
            {0.44F, 0.15F, 0.04F},
    };

    public static class Ember extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float startSize;
        private final float weave;
        private final float flicker;
        private final float cooled;

        Ember(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 22 + this.f_107223_.m_188503_(20);
            this.startSize = 0.03F + this.f_107223_.m_188501_() * 0.035F;
            this.f_107663_ = this.startSize;
            this.f_107226_ = -0.020F;
            this.f_172258_ = 0.93F;
            this.f_107219_ = false;
            this.f_107215_ = vx;
            this.f_107216_ = vy;
            this.f_107217_ = vz;
            this.weave = this.f_107223_.m_188501_() * (float) (Math.PI * 2);
            this.flicker = this.f_107223_.m_188501_() * (float) (Math.PI * 2);
            // cooled gives each ember a head start of up to 0.3 along the gradient, so some begin
            // already past the palest stop.
            this.cooled = this.f_107223_.m_188501_() * 0.3F;
            // Sets the starting colour before the first step, using an ageFraction of 0.
            this.colour(0.0F);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            if (this.f_107220_) {
                return;
            }
            // The two axes use different rates, 0.37 and 0.31, each offset by the per-ember weave,
            // so embers spawned together do not drift in step.
            this.f_107215_ += Mth.m_14031_(this.f_107224_ * 0.37F + this.weave) * 0.0016F;
            this.f_107217_ += Mth.m_14089_(this.f_107224_ * 0.31F + this.weave) * 0.0016F;
            float ageFraction = (float) this.f_107224_ / this.f_107225_;
            this.colour(ageFraction);
            // flare mixes two terms driven by f_107224_ at rates 1.7 and 4.3, offset by flicker.
            // It is clamped to 0..1 before scaling the squared-age fade.
            float flare = 0.78F + 0.14F * Mth.m_14031_(this.f_107224_ * 1.7F + this.flicker)
                    + 0.08F * Mth.m_14031_(this.f_107224_ * 4.3F + 2.0F * this.flicker);
            this.f_107230_ = (1.0F - ageFraction * ageFraction) * Mth.m_14036_(flare, 0.0F, 1.0F);
            this.m_108339_(this.sprites);
        }

        private void colour(float ageFraction) {
            // t maps ageFraction 0..1 onto the range cooled..1. For example, cooled 0.2 and
            // ageFraction 0.25 give 0.2 + 0.25 × 0.8 = 0.4.
            float t = Mth.m_14036_(this.cooled + ageFraction * (1.0F - this.cooled), 0.0F, 1.0F);
            int j = 0;
            // j stops at EMBER_AT.length − 2, so j + 1 always indexes a stop. For t 0.4, j moves
            // past 0.25 to 1 and then stops, because 0.4 is not above 0.6.
            while (j < EMBER_AT.length - 2 && t > EMBER_AT[j + 1]) {
                j++;
            }
            // blend is t's position within the segment, here (0.4 − 0.25) / 0.35 ≈ 0.43. Each
            // channel passes blend and the values from rows j and j + 1 to Mth.m_14179_.
            float blend = (t - EMBER_AT[j]) / (EMBER_AT[j + 1] - EMBER_AT[j]);
            this.m_107253_(Mth.m_14179_(blend, EMBER[j][0], EMBER[j + 1][0]),
                    Mth.m_14179_(blend, EMBER[j][1], EMBER[j + 1][1]),
                    Mth.m_14179_(blend, EMBER[j][2], EMBER[j + 1][2]));
        }

        @Override
        public float m_5902_(float partialTick) {
            float ageFraction = Mth.m_14036_((this.f_107224_ + partialTick) / this.f_107225_, 0.0F, 1.0F);
            // Uses the same scheme as Spark, but this clamp keeps the size at or above 0.4 ×
            // startSize.
            return this.startSize * (1.0F - 0.6F * ageFraction);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            return 0xF000F0;
        }
    }

    public record EmberProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z,
                double vx, double vy, double vz) {
            return new Ember(world, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
