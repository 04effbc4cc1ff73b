// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A particle drawn as one camera-facing quad. */
public abstract class SingleQuadParticle extends Particle {
    /** quadSize. */
    protected float f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    /** getQuadSize. */
    public float m_5902_(float partialTick) {
        return f_107663_;
    }

    @Override
    void render(VertexConsumer consumer, Camera camera, float partialTick) {
        Vec3 cam = camera.m_90583_();
        float x = (float) (xo + (f_107212_ - xo) * partialTick - cam.f_82479_);
        float y = (float) (f_107210_ + (f_107213_ - f_107210_) * partialTick - cam.f_82480_);
        float z = (float) (zo + (f_107214_ - zo) * partialTick - cam.f_82481_);
        Vector3f left = camera.m_252775_(), up = camera.m_253028_();
        float roll = f_107204_ + (f_107231_ - f_107204_) * partialTick;
        Quaternionf spin = new Quaternionf().rotateAxis(roll, camera.m_253058_());
        Vector3f l = new Vector3f(left).rotate(spin), u = new Vector3f(up).rotate(spin);
        float size = m_5902_(partialTick);
        int light = m_6355_(partialTick);
        float[][] corners = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};
        // Each quad spans the whole texture with UVs 0 to 1 here, unlike Minecraft, which takes U
        // and V from the particle's sprite through getU0, getU1, getV0 and getV1.
        float[][] uvs = {{1, 1}, {1, 0}, {0, 0}, {0, 1}};
        for (int i = 0; i < 4; i++) {
            float a = corners[i][0] * size, b = corners[i][1] * size;
            consumer.m_5483_(x + l.x() * a + u.x() * b, y + l.y() * a + u.y() * b, z + l.z() * a + u.z() * b)
                    .m_7421_(uvs[i][0], uvs[i][1])
                    .m_85950_(rCol, gCol, bCol, f_107230_)
                    .m_85969_(light);
            consumer.m_5752_();
        }
    }
}
