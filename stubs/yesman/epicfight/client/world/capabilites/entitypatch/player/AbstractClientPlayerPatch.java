// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** Epic Fight's data of a player seen by the client: where and how it moves, for the renderers. */
public class AbstractClientPlayerPatch<T extends AbstractClientPlayer> extends PlayerPatch<T> {
    /** Body yaw this tick. */
    public float getYRot() {
        return getOriginal().f_20883_;
    }

    /** Body yaw last tick. */
    public float getYRotO() {
        return getOriginal().f_20884_;
    }

    /** Model scale. */
    public float getScale() {
        return 1.0F;
    }

    /** Downward acceleration per tick (blocks per tick squared). */
    public float getGravity() {
        return 0.08F;
    }

    /** The position between the last two ticks. */
    public Vec3 getAccuratePartialLocation(float partialTicks) {
        return getOriginal().m_20318_(partialTicks);
    }

    /** The body yaw between the last two ticks. */
    public float getAccurateYRot(float partialTicks) {
        return getYRotO() + (getYRot() - getYRotO()) * partialTicks;
    }

    /** Movement over the last tick. */
    public Vec3 getObjectVelocity() {
        T player = getOriginal();
        return new Vec3(player.m_20185_() - player.f_19854_, player.m_20186_() - player.f_19855_,
                player.m_20189_() - player.f_19856_);
    }
}
