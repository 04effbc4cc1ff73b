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
 * A droplet that turns from blood into mana. Its horizontal velocity is rotated about the Y axis
 * every tick, so the cloud curls as it flies.
 *
 * Colour travels blood → hot violet → mana blue over the short life, while the droplet
 * shrinks and fades out at the end.
 */
@OnlyIn(Dist.CLIENT)
public class BloodTransmuteParticle extends TextureSheetParticle {

    // Blood, hot violet, then mana blue.
    private static final float[] BLOOD = {0.78f, 0.04f, 0.10f};
    /**
     * TURN splits the life into two lerp segments. The first runs blood to violet over 0 to 0.55,
     * the second violet to mana over 0.55 to 1.
     */
    private static final float[] TURNING = {0.62f, 0.16f, 0.78f};
    private static final float[] MANA = {0.22f, 0.62f, 1.00f};
    private static final float TURN = 0.55f; // life fraction blood→turning

    /** Curl strength, radians per tick. */
    private static final double CURL = 0.3;

    private final SpriteSet sprites;
    private final float startSize;

    BloodTransmuteParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.f_107225_ = 26 + this.f_107223_.m_188503_(12);
        this.startSize = 0.13f + this.f_107223_.m_188501_() * 0.06f;
        this.f_107663_ = this.startSize;
        // No gravity.
        this.f_107226_ = 0f;
        // A friction of 1 keeps the speed undamped, so only the curl changes the velocity.
        this.f_172258_ = 1f;
        this.f_107219_ = false;
        // A random horizontal kick so the cloud flies as a cloud, plus a soft shot up.
        double angle = this.f_107223_.m_188500_() * Math.PI * 2d;
        double kick = 0.03 + this.f_107223_.m_188500_() * 0.022;
        // Only 20% of the spawn velocity is inherited. The random kick of 0.03 to 0.052 dominates,
        // which lets one spawn point scatter into a cloud.
        this.f_107215_ = Math.cos(angle) * kick + xd * 0.2;
        this.f_107217_ = Math.sin(angle) * kick + zd * 0.2;
        this.f_107216_ = 0.032 + this.f_107223_.m_188500_() * 0.018 + yd * 0.2;
        this.m_107253_(BLOOD[0], BLOOD[1], BLOOD[2]);
        this.m_108339_(this.sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Once the base tick has removed the particle, no colour or size update is done.
        if (this.f_107220_) {
            return;
        }
        // Rotate the velocity about Y: x' = dx·cos − dz·sin, z' = dx·sin + dz·cos.
        double cos = Math.cos(CURL);
        double sin = Math.sin(CURL);
        // dx is cached before X is overwritten, so Z is rotated from the old X, not the new one.
        double dx = this.f_107215_;
        // The rotation keeps the horizontal speed unchanged. At 0.3 rad per tick, a full circle
        // takes about 21 ticks.
        this.f_107215_ = dx * cos - this.f_107217_ * sin;
        this.f_107217_ = dx * sin + this.f_107217_ * cos;

        float t = Mth.m_14036_((float) this.f_107224_ / this.f_107225_, 0f, 1f);
        float[] from = t < TURN ? BLOOD : TURNING;
        float[] to = t < TURN ? TURNING : MANA;
        // Blend is rescaled to 0..1 within each segment. For example, t = 0.775 gives (0.775 −
        // 0.55) / 0.45 = 0.5, halfway from violet to mana.
        float blend = t < TURN ? t / TURN : (t - TURN) / (1f - TURN);
        this.m_107253_(
                Mth.m_14179_(blend, from[0], to[0]),
                Mth.m_14179_(blend, from[1], to[1]),
                Mth.m_14179_(blend, from[2], to[2]));
        // Shrinks over its life and fades out in the last fifth.
        this.f_107663_ = this.startSize * (1f - 0.45f * t);
        // Alpha is 1 until t = 0.8, then drops linearly to 0 at t = 1. For example, t = 0.9 gives
        // 0.5.
        this.f_107230_ = t < 0.8f ? 1f : 1f - (t - 0.8f) / 0.2f;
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

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd) {
            return new BloodTransmuteParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
