// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

/** The limb swing of a walking entity: how fast the legs move and how far they have swung. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    void setSpeed(float speed) {
        this.speed = speed;
    }

    /** From the distance moved in the last tick. */
    void update(net.minecraft.world.phys.Vec3 motion) {
        float moved = (float) Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        m_267566_(Math.min(moved * 4.0F, 1.0F), 0.4F);
    }

    /** update: eases the speed toward the movement and advances the swing. */
    public void m_267566_(float movement, float factor) {
        speedOld = speed;
        speed += (movement - speed) * factor;
        position += speed;
    }

    /** speed */
    public float m_267731_() {
        return speed;
    }

    /** speed between ticks */
    public float m_267711_(float partialTick) {
        return Mth.m_14179_(partialTick, speedOld, speed);
    }

    /** position */
    public float m_267756_() {
        return position;
    }

    /** position between ticks */
    public float m_267590_(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
