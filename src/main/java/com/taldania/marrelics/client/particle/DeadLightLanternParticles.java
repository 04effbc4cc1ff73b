package com.taldania.marrelics.client.particle;

import com.taldania.marrelics.client.DeadLightLanternClientState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Glowing motes of the Dead Light lantern. Each mote is drawn toward its bearer's core, found in
 * {@code DeadLightLanternClientState} by the bearer's entity id, and dissolves once it arrives.
 *
 * <p>Three kinds share one sprite strip and differ in size, colour and alpha:
 * {@code PALE} cool-white, {@code BRIGHT} near-white and larger, {@code SHADOW} dark, largest
 * and held dimmer.
 */
@OnlyIn(Dist.CLIENT)
public final class DeadLightLanternParticles {

    /**
     * Holds only nested types and kind constants, so it is never instantiated.
     */
    private DeadLightLanternParticles() {
    }

    /** A single glowing mote gliding toward its bearer's core. */
    public static class Mote extends TextureSheetParticle {

        /** Highest frame of the sprite strip. */
        private static final int LAST_FRAME = 3;

        /** Speed ceiling for a mote. */
        private static final double TOP_SPEED = 0.16;
        /** Distance at which a mote reads as arrived and dismisses itself. */
        private static final double GONE = 0.035;

        private final SpriteSet sprites;
        /** Entity id of the bearer this mote's core will be found by. */
        private final int bearer;
        /** Kind ordinal (see {@link DeadLightLanternParticles}). */
        private final int kind;
        /** Pull multiplier; non-positive values fall back to 1. */
        private final double pull;
        /** Slow spiral so a converging mote sweeps round its core instead of pinging at it. */
        private final float swirl;
        /** Phase of the twinkle through the sprite strip. */
        private final float twinkle;

        Mote(ClientLevel level, double x, double y, double z, int bearer, int kind,
                double pull, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.bearer = bearer;
            this.kind = kind;
            // A zero or negative pull would stall or reverse the attraction, so it falls back to
            // 1.
            this.pull = pull > 0.0 ? pull : 1.0;

            // Lives 50 to 79 ticks.
            this.f_107225_ = 50 + this.f_107223_.m_188503_(30);
            // An unknown kind is treated like PALE for both size and colour.
            switch (kind) {
                case DeadLightLanternParticles.BRIGHT ->
                    this.f_107663_ = 0.03f + this.f_107223_.m_188501_() * 0.025f;
                case DeadLightLanternParticles.SHADOW ->
                    this.f_107663_ = 0.045f + this.f_107223_.m_188501_() * 0.035f;
                default -> this.f_107663_ = 0.018f + this.f_107223_.m_188501_() * 0.02f;
            }
            this.f_107226_ = 0f; // no gravity — they float along the path
            this.f_172258_ = 0.92f;
            this.f_107219_ = false;

            // Gentle random starting velocity; the pull added per tick takes over.
            this.f_107215_ = (this.f_107223_.m_188500_() - 0.5) * 0.012;
            this.f_107216_ = (this.f_107223_.m_188500_() - 0.5) * 0.012;
            this.f_107217_ = (this.f_107223_.m_188500_() - 0.5) * 0.012;
            // The swirl direction is random, and its magnitude is 0.002 to 0.005 per tick.
            this.swirl = (this.f_107223_.m_188499_() ? 1f : -1f)
                    * (0.002f + this.f_107223_.m_188501_() * 0.003f);
            this.twinkle = this.f_107223_.m_188501_() * (float) Math.PI * 2f;

            // Colour per kind: pale motes cool-white, bright motes near-white, shadow motes
            // near-black with a violet tint.
            switch (kind) {
                case DeadLightLanternParticles.BRIGHT -> this.m_107253_(0.93f, 0.97f, 1.0f);
                case DeadLightLanternParticles.SHADOW -> this.m_107253_(0.07f, 0.04f, 0.11f);
                default -> this.m_107253_(0.72f + this.f_107223_.m_188501_() * 0.12f,
                        0.84f + this.f_107223_.m_188501_() * 0.08f, 1.0f);
            }
            // Alpha starts at 0 and is raised by the envelope in the tick.
            this.f_107230_ = 0f;
            this.m_108337_(sprites.m_5819_(1, LAST_FRAME));
        }

        @Override
        public void m_5989_() {
            // The core is looked up every tick, so the mote follows a moving bearer.
            Vec3 core = DeadLightLanternClientState.core(this.bearer);
            // MAX_VALUE keeps the near-core dissolve below from firing when there is no core.
            double d = Double.MAX_VALUE;
            if (core == null) {
                // Their bearer left mid-journey: end fading, never converge on a position that
                // no longer exists.
                this.f_107224_ = Math.max(this.f_107224_, this.f_107225_ - 6);
            } else {
                double dx = core.f_82479_ - this.f_107212_;
                double dy = core.f_82480_ - this.f_107213_;
                double dz = core.f_82481_ - this.f_107214_;
                d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // The arrival test runs before any velocity change, so a mote inside GONE is
                // removed this tick without moving.
                if (d < GONE) {
                    this.m_107274_(); // arrived: the mote has reached the core
                    return;
                }
                // Pull toward the core, stronger as the mote gets closer, plus a sideways swirl.
                double accel = (0.0022 + 0.0035 / (d + 0.12)) * this.pull;
                // The swirl term (−dz, dx)/d is horizontal and perpendicular to the pull, which
                // makes the mote circle the core.
                this.f_107215_ += dx / d * accel - dz / d * this.swirl;
                this.f_107216_ += dy / d * accel;
                this.f_107217_ += dz / d * accel + dx / d * this.swirl;
                // Cap the speed, lower near the core so the mote does not overshoot it.
                double speed = Math.sqrt(this.f_107215_ * this.f_107215_
                        + this.f_107216_ * this.f_107216_ + this.f_107217_ * this.f_107217_);
                // The cap falls with distance. At d = 0.1 the speed is held to 0.07, so the mote
                // cannot jump past the core in one tick.
                double cap = Math.min(TOP_SPEED, d * 0.7);
                if (speed > cap) {
                    double clamp = cap / speed;
                    this.f_107215_ *= clamp;
                    this.f_107216_ *= clamp;
                    this.f_107217_ *= clamp;
                }
            }

            super.m_5989_();
            // The base tick may remove the mote by age, so nothing further is done.
            if (this.f_107220_) {
                return;
            }

            float t = (float) this.f_107224_ / this.f_107225_;
            // Fade in on birth, out near death, and dissolve as the mote closes in on its core —
            // the arrival reads as the light sinking into the bearer, not hitting them.
            float env = Math.min(1f, this.f_107224_ / 6f) * Math.min(1f, (1f - t) / 0.15f);
            if (d < 0.12) {
                // Within 0.12 of the core, alpha scales linearly down to 0 at GONE.
                env *= (float) Math.max(0.0, (d - GONE) / (0.12 - GONE));
            }
            float peak = this.kind == DeadLightLanternParticles.SHADOW ? 0.8f : 0.9f;
            this.f_107230_ = Mth.m_14036_(peak * env, 0f, 1f);

            // Twinkle back and forth through the sprite strip on the mote's own phase.
            int frame = Math.round((0.5f + 0.5f * Mth.m_14031_(this.twinkle + this.f_107224_ * 0.45f)) * LAST_FRAME);
            this.m_108337_(this.sprites.m_5819_(Mth.m_14045_(frame, 0, LAST_FRAME), LAST_FRAME));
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

    // -------------------------------------------------------------------------------------------
    // Particle providers — xSpeed carries the bearer's entity id, ySpeed the kind and zSpeed the
    // pull multiplier.
    // -------------------------------------------------------------------------------------------

    public static final int PALE = 0;
    public static final int BRIGHT = 1;
    public static final int SHADOW = 2;

    /** A glowing mote converging on its bearer. */
    public record MoteProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            // The velocity arguments carry data, not speed. The id and kind are rounded from
            // doubles, and zSpeed is passed through as the pull.
            return new DeadLightLanternParticles.Mote(level, x, y, z,
                    (int) Math.round(xSpeed), (int) Math.round(ySpeed), zSpeed, this.sprites);
        }
    }
}
