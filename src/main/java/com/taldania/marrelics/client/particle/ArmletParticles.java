/*
 * A pink spark particle and the provider that builds it. At birth a spark takes a random size and
 * one of three fixed tints. After each base tick it sets alpha to 1 minus the squared life
 * fraction and reselects its sprite by age. The size override halves the birth size over the life.
 * It draws translucent at full light.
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
 * Pink spark particles for the armlet.
 */
@OnlyIn(Dist.CLIENT)
public final class ArmletParticles {

    private ArmletParticles() {
    }

    /** Sparks: small fullbright dots that shrink and fade, without gravity. */
    public static class Spark extends TextureSheetParticle {

        private final SpriteSet sprites;
        private final float startSize;

        Spark(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // The lifetime is 12 to 21 ticks.
            this.f_107225_ = 12 + this.f_107223_.m_188503_(10);
            // Kept so the size override scales from the birth size.
            this.startSize = 0.08f + this.f_107223_.m_188501_() * 0.06f;
            this.f_107663_ = this.startSize;
            this.f_107226_ = 0.0f;
            this.f_172258_ = 0.88f;
            this.f_107219_ = false;
            this.f_107215_ = dx;
            this.f_107216_ = dy;
            this.f_107217_ = dz;
            float tone = this.f_107223_.m_188501_();
            // One random draw picks the tint: pale about 25% of the time, pink about 47%, deep
            // magenta about 28%.
            if (tone < 0.25f) {
                this.m_107253_(1.0f, 0.84f, 0.94f); // pale core
            } else if (tone < 0.72f) {
                this.m_107253_(1.0f, 0.38f, 0.74f); // pink
            } else {
                this.m_107253_(0.86f, 0.12f, 0.55f); // deep magenta
            }
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // Nothing more is updated once the base tick has removed the spark.
            if (this.f_107220_) {
                return;
            }
            // For example, life 0.5 gives alpha 0.75 and life 0.9 gives 0.19.
            float life = (float) this.f_107224_ / this.f_107225_;
            this.f_107230_ = 1.0f - life * life; // stay bright, then fade out late
            this.m_108339_(this.sprites);
        }

        @Override
        public float m_5902_(float partialTick) {
            float life = Mth.m_14036_((this.f_107224_ + partialTick) / this.f_107225_, 0.0f, 1.0f);
            // For example, a birth size of 0.1 ends at 0.05.
            return this.startSize * (1.0f - 0.5f * life);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            return 15728880; // sparks stay fullbright
        }
    }

    /**
     * Builds a Spark from the spawn position, velocity and the provider's sprite set; the particle
     * type argument is not used.
     */
    public record SparkProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz) {
            return new Spark(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
