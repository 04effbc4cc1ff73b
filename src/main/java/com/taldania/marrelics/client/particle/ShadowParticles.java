/*
 * Two particle types, each with a provider record that builds it from a SpriteSet. Each particle
 * keeps the SpriteSet it was built with and calls m_108339_ with it in the constructor and again
 * after every inherited tick. Wisp also turns f_107231_ by a fixed 0.03 per tick. Ember returns a
 * constant light value instead of the inherited one.
 */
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
 * Shadow wisps and embers, both animated through their sprite sets by age.
 */
@OnlyIn(Dist.CLIENT)
public final class ShadowParticles {

    private ShadowParticles() {
    }

    /** A slowly turning wisp of shadow drifting upward. */
    public static class Wisp extends TextureSheetParticle {

        /**
         * Kept so m_108339_ can be called again on every tick.
         */
        private final SpriteSet sprites;

        Wisp(ClientLevel level, double x, double y, double z,
             double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;

            this.f_107225_ = 22 + this.f_107223_.m_188503_(14);
            this.f_107663_ = 0.2F + this.f_107223_.m_188501_() * 0.14F;
            this.f_107226_ = -0.012F;
            this.f_172258_ = 0.92F;
            this.f_107219_ = false;

            // The given speeds are damped to 40%; x and z get up to ±0.01 of random jitter, while
            // y only gets a non-negative extra of up to 0.015.
            this.f_107215_ = xSpeed * 0.4 + (this.f_107223_.m_188500_() - 0.5) * 0.02;
            this.f_107216_ = ySpeed * 0.4 + this.f_107223_.m_188500_() * 0.015;
            this.f_107217_ = zSpeed * 0.4 + (this.f_107223_.m_188500_() - 0.5) * 0.02;

            // Random starting roll.
            this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
            this.f_107204_ = this.f_107231_;

            this.m_107253_(1.0F, 1.0F, 1.0F);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            // Unlike the frost particles, this copy and the fixed 0.03 turn happen before the
            // inherited tick, with no check of f_107220_.
            this.f_107204_ = this.f_107231_;
            this.f_107231_ += 0.03F;
            super.m_5989_();
            // Advance the animation frame with age.
            this.m_108339_(this.sprites);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }
    }

    /** A glowing ember drawn at full brightness. */
    public static class Ember extends TextureSheetParticle {

        private final SpriteSet sprites;

        Ember(ClientLevel level, double x, double y, double z,
              double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;

            this.f_107225_ = 16 + this.f_107223_.m_188503_(12);
            this.f_107663_ = 0.11F + this.f_107223_.m_188501_() * 0.07F;
            this.f_107226_ = 0.006F;
            this.f_172258_ = 0.88F;
            this.f_107219_ = false;

            this.f_107215_ = xSpeed;
            this.f_107216_ = ySpeed;
            this.f_107217_ = zSpeed;

            this.m_107253_(1.0F, 1.0F, 1.0F);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // Runs after the inherited tick, so the frame follows the value of f_107224_ that the
            // tick has just updated.
            this.m_108339_(this.sprites);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            // Same constant as a frost Glint: 0xF0 in each 16-bit half, ignoring the inherited
            // value.
            return 0xF000F0;
        }
    }

    /**
     * Ignores the type argument and forwards everything else, plus the stored SpriteSet, to the
     * Wisp constructor.
     */
    public record WispProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new Wisp(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }

    public record EmberProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new Ember(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
