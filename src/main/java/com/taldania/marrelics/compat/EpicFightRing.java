package com.taldania.marrelics.compat;

import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Epic Fight backing for the ring's dash animation.
 */
public final class EpicFightRing {
    /** Built by EpicFightScepter's animation registry pass. */
    public static AnimationManager.AnimationAccessor<StaticAnimation> DASH;

    /**
     * Only holds static state, so it is never instantiated.
     */
    private EpicFightRing() {}

    /** Plays the dash synchronized; returns false when it is not registered or the bearer has no patch. */
    public static boolean playDash(LivingEntity bearer) {
        // DASH is still null until the animation registry pass has run, so the dash reports false
        // instead of throwing.
        if (DASH == null) return false;
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(bearer, LivingEntityPatch.class);
        if (patch == null) return false;
        // The synchronized play also reaches other clients; 0.0F starts it with no transition
        // offset.
        patch.playAnimationSynchronized(DASH, 0.0F);
        return true;
    }
}
