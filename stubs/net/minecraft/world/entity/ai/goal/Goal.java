// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/**
 * One behaviour of a mob. Its selector starts it when m_8036_ allows and no more urgent goal
 * holds one of its flags, ticks it while m_8045_ allows, and stops it.
 */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    /** canUse */
    public abstract boolean m_8036_();

    /** canContinueToUse */
    public boolean m_8045_() {
        return m_8036_();
    }

    /** start */
    public void m_8056_() {
    }

    /** stop */
    public void m_8041_() {
    }

    /** requiresUpdateEveryTick */
    public boolean m_183429_() {
        return false;
    }

    /** tick */
    public void m_8037_() {
    }

    /** setFlags: what the goal controls (movement, looking, jumping, targeting). */
    public void m_7021_(EnumSet<Flag> newFlags) {
        flags.clear();
        flags.addAll(newFlags);
    }

    EnumSet<Flag> flags() {
        return flags;
    }

    /** The controls a goal can hold. */
    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }
}
