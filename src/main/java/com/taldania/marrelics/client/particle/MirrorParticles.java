/*
 * Provides two client-only particle kinds, Shard and Glint, with provider records that pass the
 * spawn position, the velocity and the SpriteSet straight into their constructors. Shard sets
 * f_107219_ true and a positive f_107226_, and adds a random spin to f_107231_ each step. Glint
 * sets f_107219_ false and f_107226_ to 0, and keeps only 0.3 of the given velocity. Both re-apply
 * their SpriteSet through m_108339_ after each superclass step.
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

@OnlyIn(Dist.CLIENT)
public final class MirrorParticles {

    private MirrorParticles() {
    }

    public static class Shard extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float spin;

        Shard(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 14 + this.f_107223_.m_188503_(10);
            this.f_107663_ = 0.13F + this.f_107223_.m_188501_() * 0.09F;
            this.f_107226_ = 0.35F;
            this.f_172258_ = 0.86F;
            this.f_107219_ = true;
            this.f_107215_ = vx;
            this.f_107216_ = vy;
            this.f_107217_ = vz;
            // spin is (draw − 0.5) × 0.42, so it lies between −0.21 and 0.21 per step in either
            // direction.
            this.spin = (this.f_107223_.m_188501_() - 0.5F) * 0.42F;
            this.f_107231_ = this.f_107223_.m_188501_() * (float) (Math.PI * 2);
            // f_107204_ starts equal to f_107231_, so the first step starts from matching values.
            this.f_107204_ = this.f_107231_;
            this.m_107253_(1.0F, 1.0F, 1.0F);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            // Copying before adding spin leaves f_107204_ one step behind f_107231_; reversing
            // these two lines would make them equal.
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

    public record ShardProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z,
                double vx, double vy, double vz) {
            return new Shard(world, x, y, z, vx, vy, vz, this.sprites);
        }
    }

    public static class Glint extends TextureSheetParticle {
        private final SpriteSet sprites;

        Glint(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 12 + this.f_107223_.m_188503_(8);
            this.f_107663_ = 0.22F + this.f_107223_.m_188501_() * 0.16F;
            this.f_107226_ = 0.0F;
            this.f_172258_ = 0.7F;
            this.f_107219_ = false;
            // Scaling by 0.3 means a caller velocity of (1, 0, 0) starts the glint at (0.3, 0, 0).
            this.f_107215_ = vx * 0.3D;
            this.f_107216_ = vy * 0.3D;
            this.f_107217_ = vz * 0.3D;
            this.m_107253_(1.0F, 1.0F, 1.0F);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // Re-applied after super.m_5989_() so the sprite follows the state just advanced.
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

    public record GlintProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z,
                double vx, double vy, double vz) {
            return new Glint(world, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
