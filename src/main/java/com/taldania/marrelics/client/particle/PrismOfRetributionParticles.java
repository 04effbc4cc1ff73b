/*
 * Defines the client-only Sparkle particle and its provider record. Each sparkle takes one of
 * eight fixed colours at birth. On every step after the superclass update, it picks a sprite index
 * from 0 to LAST_FRAME that rises and falls with its age fraction. It holds f_107230_ at 1 until
 * three quarters of its age and then fades it out.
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
public final class PrismOfRetributionParticles {

    private PrismOfRetributionParticles() {
    }

    public static class Sparkle extends TextureSheetParticle {
        private static final float[][] COLOURS = {
                {1.00F, 0.40F, 0.00F},
                {1.00F, 1.00F, 0.39F},
                {0.73F, 0.97F, 0.09F},
                {0.00F, 1.00F, 1.00F},
                {0.25F, 0.45F, 1.00F},
                {0.60F, 0.08F, 0.85F},
                {1.00F, 0.00F, 1.00F},
                {1.00F, 0.55F, 0.80F},
        };
        /**
         * Highest sprite index used with SpriteSet.m_5819_, both as the ceiling for the chosen
         * frame and as the second argument.
         */
        private static final int LAST_FRAME = 3;

        private final SpriteSet sprites;

        Sparkle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 10 + this.f_107223_.m_188503_(9);
            this.f_107663_ = 0.035F + this.f_107223_.m_188501_() * 0.03F;
            this.f_107226_ = 0.0F;
            this.f_172258_ = 0.86F;
            this.f_107219_ = false;
            this.f_107215_ = vx;
            this.f_107216_ = vy;
            this.f_107217_ = vz;
            // Each row of COLOURS is a three-value row passed to m_107253_. The index is drawn
            // over COLOURS.length, so rows can be added or removed without changing this line.
            float[] colour = COLOURS[this.f_107223_.m_188503_(COLOURS.length)];
            this.m_107253_(colour[0], colour[1], colour[2]);
            this.m_108337_(sprites.m_5819_(0, LAST_FRAME));
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // Once super.m_5989_() has set f_107220_, the frame and fade updates are skipped.
            if (this.f_107220_) {
                return;
            }
            float ageFraction = (float) this.f_107224_ / this.f_107225_;
            // Mth.m_14031_ is fed ageFraction × π and scaled by LAST_FRAME before rounding. The
            // clamp on the next line keeps the index within 0..LAST_FRAME even if rounding or an
            // ageFraction past 1 pushes it outside.
            int frame = Math.round(Mth.m_14031_(ageFraction * (float) Math.PI) * LAST_FRAME);
            this.m_108337_(this.sprites.m_5819_(Mth.m_14045_(frame, 0, LAST_FRAME), LAST_FRAME));
            // f_107230_ stays at 1 below an age fraction of 0.75, then ramps linearly to 0. For
            // example, an ageFraction of 0.875 gives (1 − 0.875) / 0.25 = 0.5.
            this.f_107230_ = ageFraction < 0.75F ? 1.0F : (1.0F - ageFraction) / 0.25F;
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

    public record SparkleProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z,
                double vx, double vy, double vz) {
            return new Sparkle(world, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
