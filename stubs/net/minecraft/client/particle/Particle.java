// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** A client-side particle: position, motion, colour, age and lifetime. */
public abstract class Particle {
    private final ClientLevel level;
    double xo;
    /** yo. */
    protected double f_107210_;
    double zo;
    /** x. */
    protected double f_107212_;
    /** y. */
    protected double f_107213_;
    /** z. */
    protected double f_107214_;
    /** xd. */
    protected double f_107215_;
    /** yd. */
    protected double f_107216_;
    /** zd. */
    protected double f_107217_;
    /** onGround. */
    protected boolean f_107218_;
    /** hasPhysics. */
    protected boolean f_107219_ = true;
    /** removed. */
    protected boolean f_107220_;
    /** random. */
    protected final RandomSource f_107223_ = RandomSource.m_216335_(System.nanoTime());
    /** age. */
    protected int f_107224_;
    /** lifetime. */
    protected int f_107225_;
    /** gravity. */
    protected float f_107226_;
    float rCol = 1.0F;
    float gCol = 1.0F;
    float bCol = 1.0F;
    /** alpha. */
    protected float f_107230_ = 1.0F;
    /** roll. */
    protected float f_107231_;
    /** oRoll. */
    protected float f_107204_;
    /** friction. */
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        m_107264_(x, y, z);
        this.xo = x;
        this.f_107210_ = y;
        this.zo = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    /** setPos. */
    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
    }

    /** setColor. */
    public void m_107253_(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    /** remove. */
    public void m_107274_() {
        this.f_107220_ = true;
    }

    /** tick: ages, falls with gravity, moves, slows with friction. */
    public void m_5989_() {
        xo = f_107212_;
        f_107210_ = f_107213_;
        zo = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04 * f_107226_;
        move(f_107215_, f_107216_, f_107217_);
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
        if (f_107218_) {
            f_107215_ *= 0.7F;
            f_107217_ *= 0.7F;
        }
    }

    /** Moves by the motion; with physics, a solid block below stops the fall and sets onGround. */
    private void move(double dx, double dy, double dz) {
        // Real particles collide with block shapes on all axes; here only falling into a non-air
        // block stops, landing on its top as if full.
        double nx = f_107212_ + dx, ny = f_107213_ + dy, nz = f_107214_ + dz;
        f_107218_ = false;
        if (f_107219_ && dy < 0 && level != null
                && !level.m_8055_(BlockPos.m_274446_(new Vec3(nx, ny, nz))).m_60795_()) {
            ny = Math.floor(ny) + 1.0;
            f_107218_ = true;
            f_107216_ = 0;
        }
        m_107264_(nx, ny, nz);
    }

    /** getLightColor: full bright here (no light map). */
    protected int m_6355_(float partialTick) {
        return 0xF000F0;
    }

    /** Writes the particle into the consumer. */
    abstract void render(VertexConsumer consumer, Camera camera, float partialTick);

    /** getRenderType. */
    public abstract ParticleRenderType m_7556_();
}
