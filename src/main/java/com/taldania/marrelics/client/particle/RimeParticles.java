/*
 * Four frost particle types, each with a provider record that builds it from the given SpriteSet
 * and spawn arguments. Each constructor randomises the particle's fields once. Each tick runs the
 * inherited m_5989_ first and then sets f_107230_ from the life fraction f_107224_ / f_107225_
 * through a piecewise fade. Flake, Shard and Trail also copy f_107231_ into f_107204_ before
 * adding their own spin. Glint instead reselects its sprite frame every tick. Flake, Shard and
 * Trail pass their inherited light through frostLight, while Glint returns a constant.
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
 * Frost particles: snow flakes, shards, tiny blue glints and trail wisps.
 *
 * <p>Glints render at full brightness; the others never drop below a minimum
 * block light, so they stay visible in the dark.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class RimeParticles {

    /** Lowest block-light value frost particles are drawn with. */
    private static final int MIN_BLOCK_LIGHT = 176;

    private RimeParticles() {
    }

    /**
     * Keeps the upper 16 bits of the packed value and replaces the lower 16 with at least
     * MIN_BLOCK_LIGHT; & binds tighter than |, so the masked upper half is combined with the
     * clamped lower half, e.g. 0x00F00020 gives lower 0x20 = 32, raised to 176 = 0xB0, returning
     * 0x00F000B0.
     */
    private static int frostLight(int packed) {
        int block = packed & 0xFFFF;
        return packed & ~0xFFFF | Math.max(block, MIN_BLOCK_LIGHT);
    }

    /** A soft snow flake drifting down and swaying. */
    public static class Flake extends TextureSheetParticle {

        /**
         * Added to f_107231_ each tick while f_107218_ is false; fixed at construction between
         * -0.06 and 0.06.
         */
        private final float spin;
        /**
         * Random phase in [0, 2π) added inside the sine and cosine terms, so flakes spawned
         * together do not sway in step.
         */
        private final float sway;

        Flake(ClientLevel level, double x, double y, double z,
              double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
            super(level, x, y, z);

            this.f_107225_ = 38 + this.f_107223_.m_188503_(34);
            this.f_107663_ = 0.045F + this.f_107223_.m_188501_() * 0.04F;
            this.f_107226_ = 0.016F;
            this.f_172258_ = 0.965F;
            this.f_107219_ = true;

            // The x and z speeds get up to ±0.005 of random jitter; the y speed is kept exactly as
            // given.
            this.f_107215_ = xSpeed + (this.f_107223_.m_188500_() - 0.5) * 0.01;
            this.f_107216_ = ySpeed;
            this.f_107217_ = zSpeed + (this.f_107223_.m_188500_() - 0.5) * 0.01;

            this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
            this.f_107204_ = this.f_107231_;
            this.spin = (this.f_107223_.m_188501_() - 0.5F) * 0.12F;
            this.sway = this.f_107223_.m_188501_() * 6.2831855F;

            this.m_108335_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // If f_107220_ is true after the inherited tick, nothing further is updated this tick.
            if (this.f_107220_) {
                return;
            }

            // Copied before f_107231_ changes, so f_107204_ holds the previous tick's value.
            this.f_107204_ = this.f_107231_;
            // Resting flakes stay still instead of turning against the floor.
            if (!this.f_107218_) {
                this.f_107231_ += this.spin;
                // Sine for x and cosine for z at different rates (0.17 and 0.13) keep the two axes
                // out of phase; each nudge changes f_107215_ or f_107217_ by at most 0.0012 per
                // tick.
                this.f_107215_ += Mth.m_14031_(this.f_107224_ * 0.17F + this.sway) * 0.0012F;
                this.f_107217_ += Mth.m_14089_(this.f_107224_ * 0.13F + this.sway) * 0.0012F;
            }

            float life = (float) this.f_107224_ / this.f_107225_;
            // Fades in over the first 8% of life, holds at 1 until 65%, then falls linearly to 0,
            // e.g. life 0.04 gives 0.5 and life 0.825 gives (1 - 0.825) / 0.35 = 0.5.
            this.f_107230_ = life < 0.08F
                    ? life / 0.08F
                    : (life < 0.65F ? 1.0F : (1.0F - life) / 0.35F);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            return frostLight(super.m_6355_(partialTick));
        }
    }

    /** A hard shard that tumbles as it falls. */
    public static class Shard extends TextureSheetParticle {

        /**
         * Not final because it is halved on every tick that f_107218_ is true.
         */
        private float spin;

        Shard(ClientLevel level, double x, double y, double z,
              double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
            super(level, x, y, z);

            this.f_107225_ = 18 + this.f_107223_.m_188503_(16);
            this.f_107663_ = 0.03F + this.f_107223_.m_188501_() * 0.03F;
            this.f_107226_ = 0.75F;
            this.f_172258_ = 0.98F;
            this.f_107219_ = true;

            this.f_107215_ = xSpeed;
            this.f_107216_ = ySpeed;
            this.f_107217_ = zSpeed;

            this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
            this.f_107204_ = this.f_107231_;
            // Spin lies between -0.35 and 0.35, much faster than a Flake's.
            this.spin = (this.f_107223_.m_188501_() - 0.5F) * 0.7F;

            this.m_108335_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            if (this.f_107220_) {
                return;
            }

            this.f_107204_ = this.f_107231_;
            this.f_107231_ += this.spin;
            // Each tick this holds, spin halves and the horizontal speeds shrink to 60%, so after
            // three such ticks spin is one eighth of its start and the x and z speeds are about
            // 22%.
            if (this.f_107218_) {
                this.spin *= 0.5F;
                this.f_107215_ *= 0.6;
                this.f_107217_ *= 0.6;
            }

            float life = (float) this.f_107224_ / this.f_107225_;
            // Full until 70% of life, then linear to 0, e.g. life 0.85 gives 0.15 / 0.3 = 0.5.
            this.f_107230_ = life < 0.7F ? 1.0F : (1.0F - life) / 0.3F;
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            return frostLight(super.m_6355_(partialTick));
        }
    }

    /** A full-bright blue glint whose sprite frames rise and fall over its life. */
    public static class Glint extends TextureSheetParticle {

        /**
         * Used both as the upper clamp bound for the frame index and as the second argument to
         * m_5819_.
         */
        private static final int LAST_FRAME = 3;

        /**
         * Kept because the frame is reselected from it on every tick.
         */
        private final SpriteSet sprites;

        Glint(ClientLevel level, double x, double y, double z,
              double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;

            this.f_107225_ = 8 + this.f_107223_.m_188503_(7);
            this.f_107663_ = 0.04F + this.f_107223_.m_188501_() * 0.035F;
            this.f_107226_ = 0.0F;
            this.f_172258_ = 0.85F;
            this.f_107219_ = false;

            this.f_107215_ = xSpeed;
            this.f_107216_ = ySpeed;
            this.f_107217_ = zSpeed;

            this.m_107253_(0.78F, 0.93F, 1.0F);
            // Starts at frame 0, matching what the tick formula gives at life 0.
            this.m_108337_(sprites.m_5819_(0, LAST_FRAME));
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            if (this.f_107220_) {
                return;
            }

            float life = (float) this.f_107224_ / this.f_107225_;
            // sin(life·π) goes from 0 up to 1 at mid-life and back to 0, so frames go 0 to 3 and
            // back, e.g. life 0.1 gives round(0.309 × 3) = 1 and life 0.5 gives 3.
            int frame = Math.round(Mth.m_14031_(life * 3.1415927F) * LAST_FRAME);
            // If f_107224_ passes f_107225_, the sine goes negative; the clamp then keeps the
            // frame at 0 instead of a negative index.
            this.m_108337_(this.sprites.m_5819_(Mth.m_14045_(frame, 0, LAST_FRAME), LAST_FRAME));

            // Full until 75% of life, then linear to 0 over the last quarter.
            this.f_107230_ = life < 0.75F ? 1.0F : (1.0F - life) / 0.25F;
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            // A constant with 0xF0 in each 16-bit half, ignoring the inherited light entirely.
            return 0xF000F0;
        }
    }

    /** A short-lived spinning snow wisp that shrinks as it fades. */
    public static class Trail extends TextureSheetParticle {

        private final float spin;
        /**
         * The unshrunk base size; m_5902_ scales this value rather than its own earlier result, so
         * shrinking never compounds across frames.
         */
        private final float size;

        Trail(ClientLevel level, double x, double y, double z,
              double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
            super(level, x, y, z);

            this.f_107225_ = 12 + this.f_107223_.m_188503_(13);
            // f_107663_ starts equal to this base, between 0.035 and 0.075.
            this.size = 0.035F + this.f_107223_.m_188501_() * 0.04F;
            this.f_107663_ = this.size;
            this.f_107226_ = 0.02F;
            this.f_172258_ = 0.9F;
            this.f_107219_ = false;

            this.f_107215_ = xSpeed;
            this.f_107216_ = ySpeed;
            this.f_107217_ = zSpeed;

            this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
            this.f_107204_ = this.f_107231_;
            this.spin = (this.f_107223_.m_188501_() - 0.5F) * 0.22F;

            this.m_108335_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            if (this.f_107220_) {
                return;
            }

            this.f_107204_ = this.f_107231_;
            this.f_107231_ += this.spin;
            float life = (float) this.f_107224_ / this.f_107225_;
            // Full until 60% of life, then linear to 0 over the last 40%.
            this.f_107230_ = life < 0.6F ? 1.0F : (1.0F - life) / 0.4F;
        }

        /** Shrinks as it ages. */
        @Override
        public float m_5902_(float partialTick) {
            // Adding partialTick makes the shrink change smoothly between ticks; the clamp keeps
            // the factor between 1 and 0.2, e.g. life 0.5 gives size × (1 - 0.25 × 0.8) = 0.8 ×
            // size.
            float life = Mth.m_14036_((this.f_107224_ + partialTick) / this.f_107225_, 0.0F, 1.0F);
            return this.size * (1.0F - life * life * 0.8F);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            return frostLight(super.m_6355_(partialTick));
        }
    }

    /**
     * Each provider ignores the particle type argument and passes the position, speeds and stored
     * SpriteSet straight to its particle's constructor.
     */
    public record FlakeProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new Flake(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }

    public record ShardProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new Shard(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }

    public record GlintProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new Glint(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }

    public record TrailProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new Trail(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
