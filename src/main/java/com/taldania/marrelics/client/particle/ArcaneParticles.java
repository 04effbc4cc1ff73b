/*
 * Four arcane particle styles, each made by its own provider record. Each tick runs the base
 * movement, then recomputes alpha from the age-to-lifetime fraction clamped to 0..1, and reselects
 * the sprite by age so the set plays as an animation. Shard and Rune copy the roll into the
 * previous roll before adding their spin, so the renderer blends smoothly between ticks. Rift
 * copies the roll without adding spin, so it stays at its random starting angle. Mote, Rune and
 * Rift also override the quad size, using the partial tick for smooth scaling between ticks.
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
 * Arcane particles: motes, shards, runes and rifts.
 * <p>
 * Every style renders with full block and sky light.
 */
@OnlyIn(Dist.CLIENT)
public final class ArcaneParticles {

    private ArcaneParticles() {
    }

    /** Short-lived motes that shrink and fade out. */
    public static class Mote extends TextureSheetParticle {

        private final SpriteSet sprites;

        Mote(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // The lifetime is 7 to 13 ticks.
            this.f_107225_ = 7 + this.f_107223_.m_188503_(7);
            this.f_107663_ = 0.10f + this.f_107223_.m_188501_() * 0.08f;
            this.f_107226_ = 0.0f; // no gravity
            // Motion is multiplied by this each tick, so the spawn velocity dies away quickly.
            this.f_172258_ = 0.86f;
            this.f_107219_ = false;
            this.f_107215_ = dx;
            this.f_107216_ = dy;
            this.f_107217_ = dz;
            this.m_107253_(1.0f, 1.0f, 1.0f);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // Clamped so the alpha formula stays between 0 and 1.
            float life = Mth.m_14036_((float) this.f_107224_ / this.f_107225_, 0.0f, 1.0f);
            // For example, life 0.5 gives 0.75 and life 0.9 gives 0.19.
            this.f_107230_ = 1.0f - life * life; // full until late, then a quick fade
            this.m_108339_(this.sprites);
        }

        @Override
        public float m_5902_(float partialTick) {
            float life = Mth.m_14036_((this.f_107224_ + partialTick) / this.f_107225_, 0.0f, 1.0f);
            // Shrinks linearly to 45% of the base size by the end of its life.
            return this.f_107663_ * (1.0f - 0.55f * life);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            // Self-luminous; it must not dim with the surrounding light.
            return 15728880;
        }
    }

    /** Spinning shards that fall with gravity and collide with blocks. */
    public static class Shard extends TextureSheetParticle {

        private final SpriteSet sprites;
        private final float spin;

        Shard(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // The lifetime is 12 to 21 ticks.
            this.f_107225_ = 12 + this.f_107223_.m_188503_(10);
            this.f_107663_ = 0.13f + this.f_107223_.m_188501_() * 0.10f;
            // Positive gravity pulls the shard down; with collision on it comes to rest on blocks.
            this.f_107226_ = 0.14f;
            this.f_172258_ = 0.82f;
            this.f_107219_ = true;
            this.f_107215_ = dx;
            this.f_107216_ = dy;
            this.f_107217_ = dz;
            // The spin is a random roll step between -0.275 and 0.275 radians per tick.
            this.spin = (this.f_107223_.m_188501_() - 0.5f) * 0.55f;
            this.f_107231_ = this.f_107223_.m_188501_() * (float) (Math.PI * 2.0);
            this.m_107253_(1.0f, 1.0f, 1.0f);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            // The previous roll must be saved before spin is added; the other order would make
            // both values equal, and the spin would jump once per tick instead of blending.
            this.f_107204_ = this.f_107231_;
            this.f_107231_ += this.spin;
            super.m_5989_();
            float life = Mth.m_14036_((float) this.f_107224_ / this.f_107225_, 0.0f, 1.0f);
            // At the end of its life alpha is 0.1.
            this.f_107230_ = 1.0f - life * 0.9f; // fades to dim, never to nothing
            this.m_108339_(this.sprites);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            return 15728880; // see {@link Mote}
        }
    }

    /** Slowly spinning runes that grow as they fade. */
    public static class Rune extends TextureSheetParticle {

        private final SpriteSet sprites;
        private final float spin;
        private final float grow;

        Rune(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // The lifetime is 16 to 23 ticks.
            this.f_107225_ = 16 + this.f_107223_.m_188503_(8);
            this.f_107663_ = 0.16f + this.f_107223_.m_188501_() * 0.10f;
            this.f_107226_ = -0.006f; // slight upward drift
            this.f_172258_ = 0.86f;
            this.f_107219_ = false;
            this.f_107215_ = dx;
            this.f_107216_ = dy;
            this.f_107217_ = dz;
            // The spin is slower than a shard's, at most 0.08 radians per tick either way.
            this.spin = (this.f_107223_.m_188501_() - 0.5f) * 0.16f;
            this.f_107231_ = this.f_107223_.m_188501_() * (float) (Math.PI * 2.0);
            // The final size factor is between 1.0 and 1.6.
            this.grow = 1.0f + this.f_107223_.m_188501_() * 0.6f;
            this.m_107253_(1.0f, 1.0f, 1.0f);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            this.f_107204_ = this.f_107231_;
            this.f_107231_ += this.spin;
            super.m_5989_();
            float life = Mth.m_14036_((float) this.f_107224_ / this.f_107225_, 0.0f, 1.0f);
            // A power curve makes the fade steeper early on, e.g. life 0.5 gives 0.5^1.7 ≈ 0.31.
            this.f_107230_ = (float) Math.pow(1.0 - life, 1.7);
            this.m_108339_(this.sprites);
        }

        @Override
        public float m_5902_(float partialTick) {
            float life = Mth.m_14036_((this.f_107224_ + partialTick) / this.f_107225_, 0.0f, 1.0f);
            // Grows linearly to `grow` times the base size, e.g. grow 1.4 at life 0.5 gives 1.2
            // times.
            return this.f_107663_ * (1.0f + (this.grow - 1.0f) * life);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            return 15728880; // see {@link Mote}
        }
    }

    /** Rifts that swell open and close again at a fixed angle. */
    public static class Rift extends TextureSheetParticle {

        private final SpriteSet sprites;
        private final float swell;

        Rift(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // The lifetime is 9 to 14 ticks.
            this.f_107225_ = 9 + this.f_107223_.m_188503_(6);
            this.f_107663_ = 0.30f + this.f_107223_.m_188501_() * 0.28f;
            this.f_107226_ = 0.0f;
            this.f_172258_ = 0.9f;
            this.f_107219_ = false;
            this.f_107215_ = dx;
            this.f_107216_ = dy;
            this.f_107217_ = dz;
            this.f_107231_ = this.f_107223_.m_188501_() * (float) (Math.PI * 2.0);
            // Setting the previous roll here too means the first frame does not blend from a zero
            // angle.
            this.f_107204_ = this.f_107231_;
            this.swell = 1.0f + this.f_107223_.m_188501_() * 0.5f;
            this.m_107253_(1.0f, 1.0f, 1.0f);
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            // No spin is added, so this copy only keeps the blended roll equal to the fixed angle.
            this.f_107204_ = this.f_107231_; // the roll stays fixed
            super.m_5989_();
            // For example, life 0.075 gives alpha 0.5. Life 0.575 is halfway through the closing
            // part, giving 0.5^1.4 ≈ 0.38.
            float life = Mth.m_14036_((float) this.f_107224_ / this.f_107225_, 0.0f, 1.0f);
            // Opens quickly and closes slowly.
            this.f_107230_ = life < 0.15f ? life / 0.15f : (float) Math.pow(1.0 - (life - 0.15f) / 0.85f, 1.4);
            this.m_108339_(this.sprites);
        }

        @Override
        public float m_5902_(float partialTick) {
            float life = Mth.m_14036_((this.f_107224_ + partialTick) / this.f_107225_, 0.0f, 1.0f);
            // The sine peaks at mid-life and is 0 at both ends, e.g. swell 1.3 gives 1.3 times the
            // base size at life 0.5 and the base size again at the end.
            return this.f_107663_ * (1.0f + (this.swell - 1.0f) * Mth.m_14031_(life * (float) Math.PI));
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            return 15728880; // see {@link Mote}
        }
    }

    /**
     * Each provider passes its spawn arguments and sprite set straight to a new particle of its
     * style; the particle type argument is not used.
     */
    public record MoteProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz) {
            return new Mote(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }

    public record ShardProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz) {
            return new Shard(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }

    public record RuneProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz) {
            return new Rune(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }

    public record RiftProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz) {
            return new Rift(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
