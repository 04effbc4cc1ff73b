/*
 * Registers IllusionEntity with Epic Fight as a neutral-faction humanoid mob, handing motion
 * updates and animator setup to the library's common mob routines.
 */
package com.taldania.marrelics.entity;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.world.capabilities.entitypatch.Factions;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;

/**
 * Epic Fight patch for illusions.
 */
public class IllusionEntityPatch extends HumanoidMobPatch<IllusionEntity> {

    public IllusionEntityPatch() {
        super(Factions.NEUTRAL);
    }

    @Override
    public void updateMotion(boolean isLogicalClient) {
        this.commonMobUpdateMotion(isLogicalClient);
    }

    @Override
    public void initAnimator(Animator animator) {
        this.commonMobAnimatorInit(animator);
    }
}
