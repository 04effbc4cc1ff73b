/*
 * Gives ShadowEntity an Epic Fight humanoid mob capability in the neutral faction; the entity's
 * own vanilla goals keep driving it, while motion and animation come from the library's shared
 * aggressive-mob helpers.
 */
package com.taldania.marrelics.entity;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.world.capabilities.entitypatch.Factions;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;

public class ShadowEntityPatch extends HumanoidMobPatch<ShadowEntity> {

    public ShadowEntityPatch() {
        // Every shadow gets the neutral faction here, whoever its owner is.
        super(Factions.NEUTRAL);
    }

    @Override
    protected void initAI() {
        // The shadow's own vanilla goals drive it; no Epic Fight AI goals.
    }

    @Override
    public void updateMotion(boolean isLogicalClient) {
        commonAggressiveMobUpdateMotion(isLogicalClient);
    }

    @Override
    public void initAnimator(Animator animator) {
        commonAggresiveMobAnimatorInit(animator);
    }
}
