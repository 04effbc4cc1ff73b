package com.taldania.marrelics.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Chrono sparks: short, luminous particles recoloured per spark in violet tones with some
 * near-white and deep purple ones.
 */
@OnlyIn(Dist.CLIENT)
public final class ChronoParticles {

    /**
     * Holds only nested types, so it is never instantiated.
     */
    private ChronoParticles() {
    }

    public record SparkProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd) {
            return new Spark(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }

    /** Short luminous spark with no gravity. */
    public static class Spark extends TextureSheetParticle {

        private final SpriteSet sprites;

        Spark(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // Lives 10 to 18 ticks.
            this.f_107225_ = 10 + this.f_107223_.m_188503_(9);
            this.f_107663_ = 0.09f + this.f_107223_.m_188501_() * 0.06f;
            this.f_107226_ = 0f; // no gravity — they hang and fly, not fall
            // Friction of 0.90 makes the spawn velocity die off quickly, so sparks burst and then
            // hang.
            this.f_172258_ = 0.90f;
            this.f_107219_ = false;
            this.f_107215_ = xd;
            this.f_107216_ = yd;
            this.f_107217_ = zd;
            // Per-spark colour: mostly violet, some near-white, some deep purple.
            float tone = this.f_107223_.m_188501_();
            if (tone < 0.25f) {
                this.m_107253_(0.91f, 0.78f, 1.0f); // near-white with a violet cast
            } else if (tone < 0.7f) {
                this.m_107253_(0.69f, 0.30f, 1.0f); // bright violet
            } else {
                this.m_107253_(0.48f, 0.12f, 0.85f); // deep purple
            }
            this.m_108339_(this.sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            this.m_108339_(this.sprites);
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
