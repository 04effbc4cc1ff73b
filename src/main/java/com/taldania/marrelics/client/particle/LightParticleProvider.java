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
 * Provider of {@code marrelics:light}, the puff of light the Prism of Retribution's verdict
 * leaves at the centre of the target it pierces (sent by the server in a small cluster).
 */
@OnlyIn(Dist.CLIENT)
public record LightParticleProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

    @Override
    public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z,
            double vx, double vy, double vz) {
        // The velocity the server sends is passed on as the particle's starting motion.
        return new Light(world, x, y, z, vx, vy, vz, this.sprites);
    }

    /**
     * A short, full-bright flash: it swells to its full size in the first quarter of its life,
     * then shrinks and fades out, stepping through the sprite set as it ages.
     */
    private static final class Light extends TextureSheetParticle {
        private final SpriteSet sprites;
        /** The size the flash swells to. */
        private final float fullSize;

        Light(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 8 + this.f_107223_.m_188503_(5);
            this.fullSize = 0.16F + this.f_107223_.m_188501_() * 0.08F;
            // The flash starts at 40% of its full size, the same value the swell formula gives at
            // life 0.
            this.f_107663_ = this.fullSize * 0.4F;
            this.f_107226_ = 0.0F;
            this.f_172258_ = 0.80F;
            this.f_107219_ = false;
            this.f_107215_ = vx;
            this.f_107216_ = vy;
            this.f_107217_ = vz;
            // A warm white, close to the prism's verdict glow.
            this.m_107253_(1.0F, 0.96F, 0.82F);
            // A sprite is picked now so the first frame draws before the first tick.
            this.m_108337_(sprites.m_5819_(0, this.f_107225_));
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            if (this.f_107220_) {
                return;
            }
            // Life runs from 0 at spawn to 1 at the end of the lifetime. For a lifetime of 10 at
            // age 8, life is 0.8. That gives swell 1 - 0.6 × 0.55 / 0.75 = 0.56 and alpha 0.4.
            float life = (float) this.f_107224_ / this.f_107225_;
            // Swells over the first quarter, then shrinks back to 40 % by the end.
            float swell = life < 0.25F ? 0.4F + 0.6F * (life / 0.25F) : 1.0F - 0.6F * ((life - 0.25F) / 0.75F);
            this.f_107663_ = this.fullSize * swell;
            // Fades linearly over the second half of its life.
            this.f_107230_ = life < 0.5F ? 1.0F : Math.max(0.0F, (1.0F - life) / 0.5F);
            this.m_108337_(this.sprites.m_5819_(this.f_107224_, this.f_107225_));
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            // Full bright: the flash is light itself.
            return 0xF000F0;
        }
    }
}
