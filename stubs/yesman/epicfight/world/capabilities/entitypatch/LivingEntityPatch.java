// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.network.common.AnimatorControlPacket;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.damagesource.StunType;

/** Epic Fight's data of a living entity: its armature, animator, last target, stun and decorations. */
public abstract class LivingEntityPatch<T extends LivingEntity> extends EntityPatch<T> {
    private final Animator animator = new Animator();
    private final EntityDecorations decorations = new EntityDecorations();
    private Armature armature;
    private Entity lastAttackEntity;
    private Stun lastStun;

    // host: a stun that was applied, with its length in seconds.
    public record Stun(StunType type, float seconds) {}

    @Override
    public void onConstructed(T entity) {
        super.onConstructed(entity);
        Armatures.ArmatureAccessor<?> accessor = Armatures.armatureFor(entity.m_6095_());
        this.armature = (accessor != null ? accessor : Armatures.BIPED).create();
        initAnimator(animator);
    }

    /** Sets up the animator when the patch is made. */
    public void initAnimator(Animator animator) {
    }

    /** Works out the entity's current living motion. */
    public void updateMotion(boolean isLogicalClient) {
    }

    public Armature getArmature() {
        return armature;
    }

    public Animator getClientAnimator() {
        return animator;
    }

    public EntityDecorations getEntityDecorations() {
        return decorations;
    }

    /** The entity's model matrix: its body yaw, interpolated between the last two ticks. */
    public OpenMatrix4f getModelMatrix(float partialTicks) {
        T entity = getOriginal();
        return MathUtils.getModelMatrixIntegral(0, 0, 0, 0, 0, 0, 0, 0, entity.f_20884_, entity.f_20883_,
                partialTicks, 1.0F, 1.0F, 1.0F);
    }

    /** Whether Epic Fight draws this entity instead of its vanilla renderer. */
    public boolean overrideRender() {
        return true;
    }

    /**
     * Plays an animation on this entity and, from the server, on the client's copy of it (found by id in
     * the client level).
     */
    public void playAnimationSynchronized(AnimationManager.AnimationAccessor<? extends StaticAnimation> animation,
            float transitionTimeModifier) {
        animator.playAnimation(animation, transitionTimeModifier);
        T entity = getOriginal();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        // Epic Fight sends a packet to the players tracking the entity. This stub looks up the
        // copy in the client level instead, so it finds one only when the client runs in the same
        // process.
        ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
        Entity copy = clientLevel == null ? null : clientLevel.m_6815_(entity.m_19879_());
        if (copy != null && copy != entity) {
            LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(copy, LivingEntityPatch.class);
            if (patch != null) {
                patch.getClientAnimator().playAnimation(animation, transitionTimeModifier);
            }
        }
    }

    /** The entity last attacked (null: none). */
    public void setLastAttackEntity(Entity entity) {
        this.lastAttackEntity = entity;
    }

    // host: the entity last attacked, or null.
    public Entity getLastAttackEntity() {
        return lastAttackEntity;
    }

    /** Pauses or resumes the animator. */
    public void pauseAnimator(AnimatorControlPacket.Action action, boolean pause) {
        if (action == AnimatorControlPacket.Action.HARD_PAUSE) {
            animator.setHardPaused(pause);
        }
    }

    /** Stuns the entity for {@code seconds}. */
    public void applyStun(StunType stunType, float seconds) {
        // This stub only records the stun, while Epic Fight's plays the matching hit animation.
        this.lastStun = new Stun(stunType, seconds);
    }

    // host: the last stun applied, or null.
    public Stun lastStun() {
        return lastStun;
    }
}
