/*
 * Builds two client-side particle kinds from a shared sprite set: a droplet (Drop) that starts
 * from the spawn velocity, and a swaying mist sheet (Mist) whose alpha drops as it ages. Each
 * provider record passes the spawn position, velocity and its SpriteSet straight into the matching
 * constructor. That constructor draws per-particle values such as f_107225_ and f_107663_ from
 * f_107223_. On each tick the subclass runs the base step and then picks its sprite again from the
 * stored set.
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
 * Blood particles: a falling droplet with gravity that collides with blocks, and a light mist
 * that rises and sways.
 */
@OnlyIn(Dist.CLIENT)
public final class BloodParticles {

    /**
     * Holder for the nested types only; it is never instantiated.
     */
    private BloodParticles() {
    }

    /** Provider for the falling droplet. */
    public record DropProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd) {
            // The constructors are package-private, so code outside this package builds a Drop
            // through this provider.
            return new Drop(level, x, y, z, xd, yd, zd, sprites);
        }
    }

    public static class Drop extends TextureSheetParticle {
        private final SpriteSet sprites;

        Drop(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // These values are drawn once here, so each droplet keeps its own f_107225_ and
            // f_107663_ for its whole life.
            this.f_107225_ = 16 + this.f_107223_.m_188503_(12);
            this.f_107663_ = 0.11f + this.f_107223_.m_188501_() * 0.07f;
            this.f_107226_ = 0.48f;
            this.f_172258_ = 0.93f;
            // Collides with blocks.
            this.f_107219_ = true;
            this.f_107215_ = xd;
            this.f_107216_ = yd;
            this.f_107217_ = zd;
            this.m_107253_(1f, 1f, 1f); // colour comes from the sprite
            this.m_108339_(this.sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // This runs after the base step so the sprite picked from sprites matches the state
            // that step just updated.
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

    /** Provider for the rising mist. */
    public record MistProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd) {
            return new Mist(level, x, y, z, xd, yd, zd, sprites);
        }
    }

    public static class Mist extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float wobble;
        private final float phase;

        Mist(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 22 + this.f_107223_.m_188503_(16);
            this.f_107663_ = 0.11f + this.f_107223_.m_188501_() * 0.09f;
            this.f_107226_ = -0.01f; // rises on its own
            this.f_172258_ = 0.92f;
            this.f_107219_ = false;
            this.f_107215_ = xd;
            this.f_107216_ = yd + 0.008; // plus a small extra lift
            this.f_107217_ = zd;
            // Each sheet sways on its own phase so a field of them breathes, not marches.
            this.wobble = 0.003f + this.f_107223_.m_188501_() * 0.0035f;
            this.phase = this.f_107223_.m_188501_() * (float) Math.PI * 2f;
            this.m_107253_(1f, 1f, 1f);
            this.m_108339_(this.sprites);
        }

        @Override
        public void m_5989_() {
            // The sway direction turns 0.24 rad per unit of f_107224_, starting from this sheet's
            // phase, so it completes a full circle in about 26 steps.
            float a = this.phase + this.f_107224_ * 0.24f;
            this.f_107215_ += Mth.m_14089_(a) * this.wobble;
            this.f_107217_ += Mth.m_14031_(a) * this.wobble;
            // Sway is added before the base step so that step already moves the sheet with the new
            // f_107215_ and f_107217_.
            super.m_5989_();
            float t = Mth.m_14036_((float) this.f_107224_ / this.f_107225_, 0f, 1f);
            // Because t is clamped, alpha runs from 1 down to no less than 0.2; at t = 0.5 it is
            // 0.6.
            this.f_107230_ = 1f - t * 0.8f;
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
