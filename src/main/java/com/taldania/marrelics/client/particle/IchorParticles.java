/*
 * Defines three client-only particle kinds, Drop, Splinter and Mote. Each has a provider record
 * whose m_6966_ ignores the SimpleParticleType and builds the particle from the spawn position,
 * the velocity and the record's SpriteSet. Each constructor seeds its fields from f_107223_ draws.
 * Each m_5989_ step then runs the superclass update and re-applies the stored SpriteSet through
 * m_108339_. Drop and Splinter set f_107219_ true with a positive f_107226_, while Mote sets
 * f_107219_ false with a negative f_107226_ and adds its own sideways push and fade.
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
public final class IchorParticles {

    /**
     * Private, so the class only serves as a holder for the nested types.
     */
    private IchorParticles() {
    }

    public static class Drop extends TextureSheetParticle {
        private final SpriteSet sprites;

        /**
         * The caller's velocity is copied unchanged into f_107215_ through f_107217_; only
         * f_107225_ and f_107663_ vary per particle.
         */
        Drop(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 20 + this.f_107223_.m_188503_(14);
            this.f_107663_ = 0.10F + this.f_107223_.m_188501_() * 0.07F;
            this.f_107226_ = 0.62F;
            this.f_172258_ = 0.94F;
            this.f_107219_ = true;
            this.f_107215_ = vx;
            this.f_107216_ = vy;
            this.f_107217_ = vz;
            this.m_107253_(1.0F, 1.0F, 1.0F);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // Runs after super.m_5989_() so the sprite is chosen from the state the superclass has
            // just advanced.
            this.m_108339_(this.sprites);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            // The same constant is returned whatever partialTick is, and every particle class here
            // returns it too.
            return 0xF000F0;
        }
    }

    public record DropProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z,
                double vx, double vy, double vz) {
            return new Drop(world, x, y, z, vx, vy, vz, this.sprites);
        }
    }

    public static class Splinter extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float spin;

        Splinter(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 14 + this.f_107223_.m_188503_(11);
            this.f_107663_ = 0.13F + this.f_107223_.m_188501_() * 0.10F;
            this.f_107226_ = 0.28F;
            this.f_172258_ = 0.88F;
            this.f_107219_ = true;
            this.f_107215_ = vx;
            this.f_107216_ = vy;
            this.f_107217_ = vz;
            // spin is a fixed per-particle step of (draw − 0.5) × 0.5, so it lies between −0.25
            // and 0.25 and can turn either way.
            this.spin = (this.f_107223_.m_188501_() - 0.5F) * 0.5F;
            this.f_107231_ = this.f_107223_.m_188501_() * (float) (Math.PI * 2);
            // f_107204_ starts equal to f_107231_, so the first step begins with no difference
            // between them.
            this.f_107204_ = this.f_107231_;
            this.m_107253_(1.0F, 1.0F, 1.0F);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            // The old f_107231_ must be copied into f_107204_ before spin is added; swapping these
            // two lines would leave both equal after every step.
            this.f_107204_ = this.f_107231_;
            this.f_107231_ += this.spin;
            super.m_5989_();
            this.m_108339_(this.sprites);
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

    public record SplinterProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z,
                double vx, double vy, double vz) {
            return new Splinter(world, x, y, z, vx, vy, vz, this.sprites);
        }
    }

    public static class Mote extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float wobble;
        private final float phase;

        Mote(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 18 + this.f_107223_.m_188503_(14);
            this.f_107663_ = 0.07F + this.f_107223_.m_188501_() * 0.06F;
            this.f_107226_ = -0.018F;
            this.f_172258_ = 0.93F;
            this.f_107219_ = false;
            this.f_107215_ = vx;
            // The extra 0.01 is added on top of the caller's vy, so even a zero spawn velocity
            // starts at 0.01.
            this.f_107216_ = vy + 0.01D;
            this.f_107217_ = vz;
            // wobble is 0.0035 plus 0.004 times a draw, so each mote pushes sideways by its own
            // amount.
            this.wobble = 0.0035F + this.f_107223_.m_188501_() * 0.004F;
            this.phase = this.f_107223_.m_188501_() * (float) (Math.PI * 2);
            this.m_107253_(1.0F, 1.0F, 1.0F);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            // t advances 0.28 per unit of f_107224_ from the per-mote phase, and the same t feeds
            // both Mth calls below, so the push on f_107215_ and f_107217_ comes back to the same
            // angle about every 2π / 0.28 ≈ 22.4 steps.
            float t = this.phase + this.f_107224_ * 0.28F;
            this.f_107215_ += Mth.m_14089_(t) * this.wobble;
            this.f_107217_ += Mth.m_14031_(t) * this.wobble;
            super.m_5989_();
            // This runs after super.m_5989_() so it uses the updated f_107224_. The clamp keeps
            // the fraction in 0..1, so f_107230_ runs from 1 down to 0.15. For example, f_107224_
            // 15 of f_107225_ 30 gives 1 − 0.5 × 0.85 = 0.575.
            this.f_107230_ = 1.0F - Mth.m_14036_((float) this.f_107224_ / this.f_107225_, 0.0F, 1.0F) * 0.85F;
            this.m_108339_(this.sprites);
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

    public record MoteProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z,
                double vx, double vy, double vz) {
            return new Mote(world, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
