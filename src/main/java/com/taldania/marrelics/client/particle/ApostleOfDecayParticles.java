/*
 * Two client particle kinds, each built by its own provider record from a sprite set. Drip keeps
 * the age at which it touched ground in `landed`, which stays -1 while it falls. Before landing,
 * each tick picks the round or falling sprite. On the landing tick it stops all motion and
 * gravity, grows and lifts the quad, ends its life nine ticks later and shows the splash sprite.
 * The ticks after that only fade it out. Spore rises while weaving sideways, is coloured along a
 * three-stop ramp by life fraction, fades in and out, and is drawn at full light.
 */
package com.taldania.marrelics.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Apostle of Decay particles. "Drip" are falling drops: round at first,
 * stretched while falling, and a short-lived splash once they hit the ground.
 * "Spore" are small glowing motes that drift upward, shift from pale to dark
 * green, and fade out.
 */
@OnlyIn(Dist.CLIENT)
public final class ApostleOfDecayParticles {

    private ApostleOfDecayParticles() {
    }

    public static class Drip extends TextureSheetParticle {

        /**
         * These values are passed to SpriteSet.get as the age, with LAST_FRAME as the span, so a
         * three-sprite set yields its first, middle and last sprite.
         */
        private static final int ROUND = 0;
        private static final int FALLING = 1;
        private static final int SPLASH = 2;
        private static final int LAST_FRAME = SPLASH;
        private static final int SPLASH_TICKS = 9;

        private final SpriteSet sprites;
        /**
         * -1 while airborne; after landing this holds the age at touchdown and is the zero point
         * of the splash fade.
         */
        private int landed = -1;

        Drip(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 80;
            // Base size is between 0.05 and 0.065.
            this.f_107663_ = 0.05f + this.f_107223_.m_188501_() * 0.015f;
            this.f_107226_ = 0.85f;
            this.f_172258_ = 0.98f;
            // Collision must be on, or ground contact is never reported and the drip never
            // splashes.
            this.f_107219_ = true;
            this.f_107215_ = dx;
            this.f_107216_ = dy;
            this.f_107217_ = dz;
            this.m_108337_(sprites.m_5819_(ROUND, LAST_FRAME));
        }

        @Override
        public void m_5989_() {
            // The base tick moves the particle, ages it and may remove it, so the removed check
            // must come after it.
            super.m_5989_();
            if (this.f_107220_) {
                return;
            }
            if (this.landed < 0) {
                // First tick on the ground: from here on `landed` is non-negative and this branch
                // is never taken again.
                if (this.f_107218_) {
                    this.landed = this.f_107224_;
                    this.f_107215_ = 0.0;
                    this.f_107216_ = 0.0;
                    this.f_107217_ = 0.0;
                    // With gravity at zero, the base tick no longer moves the splash.
                    this.f_107226_ = 0.0f;
                    this.f_107663_ *= 1.35f;
                    // Lifts the quad by 35% of its enlarged size. Setting the previous height to
                    // the same value stops the renderer from blending in the old height, so the
                    // quad does not slide for one frame.
                    this.m_107264_(this.f_107212_, this.f_107213_ + this.f_107663_ * 0.35f, this.f_107214_);
                    this.f_107210_ = this.f_107213_;
                    // The life ends nine ticks after landing, e.g. touchdown at age 30 ends at age
                    // 39.
                    this.f_107225_ = this.f_107224_ + SPLASH_TICKS;
                    this.m_108337_(this.sprites.m_5819_(SPLASH, LAST_FRAME));
                } else if (this.f_107224_ > LAST_FRAME) {
                    this.m_108337_(this.sprites.m_5819_(FALLING, LAST_FRAME));
                }
                return;
            }
            // Alpha is 1.6 times the remaining splash fraction, clamped. For example, 3 ticks
            // after landing 0.667 gives 1.07, clamped to 1; at 5 ticks 0.444 gives 0.71; at 9
            // ticks it is 0.
            float splash = 1.0f - (this.f_107224_ - this.landed) / (float) SPLASH_TICKS;
            this.f_107230_ = Mth.m_14036_(splash * 1.6f, 0.0f, 1.0f);
        }

        @Override
        public ParticleRenderType m_7556_() {
            // A translucent sheet, so the alpha fade is visible.
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            // Sky light is kept and block light is raised to at least 6, so drips stay faintly lit
            // in the dark.
            int light = super.m_6355_(partialTick);
            return LightTexture.m_109885_(Math.max(LightTexture.m_109883_(light), 6),
                    LightTexture.m_109894_(light));
        }
    }

    public static class Spore extends TextureSheetParticle {

        /**
         * Ramp stop positions by life fraction and their RGB colours, pale to dark green; `colour`
         * reads RAMP_AT and RAMP by the same index.
         */
        private static final float[] RAMP_AT = {0.0f, 0.45f, 1.0f};
        private static final float[][] RAMP = {
                {0.86f, 1.0f, 0.58f},
                {0.60f, 0.88f, 0.26f},
                {0.34f, 0.52f, 0.13f}
        };

        private final float startSize;
        private final float weave;

        Spore(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                SpriteSet sprites) {
            super(level, x, y, z);
            // The lifetime is 28 to 61 ticks.
            this.f_107225_ = 28 + this.f_107223_.m_188503_(34);
            // Kept apart from the current size so the size override always scales from the birth
            // size.
            this.startSize = 0.018f + this.f_107223_.m_188501_() * 0.030f;
            this.f_107663_ = this.startSize;
            // Negative gravity makes the spore rise.
            this.f_107226_ = -0.012f;
            this.f_172258_ = 0.95f;
            this.f_107219_ = false;
            this.f_107215_ = dx;
            this.f_107216_ = dy;
            this.f_107217_ = dz;
            // A random phase, so nearby spores do not weave in step.
            this.weave = this.f_107223_.m_188501_() * (float) (Math.PI * 2.0);
            // Starts invisible; the tick fades it in over the first four ticks.
            this.f_107230_ = 0.0f;
            this.colour(0.0f);
            // Picks one of four random sprite positions, spread over the set.
            this.m_108337_(sprites.m_5819_(this.f_107223_.m_188503_(4), 3));
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            if (this.f_107220_) {
                return;
            }
            // The small per-tick pushes use different frequencies on x and z, so the path wanders
            // in loops instead of a line.
            this.f_107215_ += Mth.m_14031_(this.f_107224_ * 0.31f + this.weave) * 0.0011f;
            this.f_107217_ += Mth.m_14089_(this.f_107224_ * 0.27f + this.weave) * 0.0011f;
            float life = (float) this.f_107224_ / this.f_107225_;
            this.colour(life);
            // Fade-in times fade-out, e.g. at age 10 with life 0.5 alpha is 1 × 0.75.
            this.f_107230_ = Math.min(1.0f, this.f_107224_ / 4.0f) * (1.0f - life * life);
        }

        private void colour(float life) {
            // Segment 0 covers life 0 to 0.45 and segment 1 covers 0.45 to 1. For example, life
            // 0.7 gives segment 1 and t = 0.25 / 0.55 ≈ 0.45.
            int seg = life > RAMP_AT[1] ? 1 : 0;
            float t = Mth.m_14036_((life - RAMP_AT[seg]) / (RAMP_AT[seg + 1] - RAMP_AT[seg]), 0.0f, 1.0f);
            this.m_107253_(
                    Mth.m_14179_(t, RAMP[seg][0], RAMP[seg + 1][0]),
                    Mth.m_14179_(t, RAMP[seg][1], RAMP[seg + 1][1]),
                    Mth.m_14179_(t, RAMP[seg][2], RAMP[seg + 1][2]));
        }

        @Override
        public float m_5902_(float partialTick) {
            float life = Mth.m_14036_((this.f_107224_ + partialTick) / this.f_107225_, 0.0f, 1.0f);
            // The size grows from 0.7 to 1.2 times the birth size over the life.
            return this.startSize * (0.7f + 0.5f * life);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            // Full light, so spores glow whatever the surrounding light.
            return 15728880;
        }
    }

    /**
     * Builds a Drip with the provider's sprite set; the particle type argument is not used.
     */
    public record DripProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz) {
            return new Drip(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }

    /**
     * Builds a Spore the same way; its sprite set picks the sprite.
     */
    public record SporeProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz) {
            return new Spore(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
