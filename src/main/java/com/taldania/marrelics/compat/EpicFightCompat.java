package com.taldania.marrelics.compat;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.entity.IllusionEntityPatch;
import com.taldania.marrelics.entity.ShadowEntityPatch;
import com.taldania.marrelics.registry.ModEntities;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.IEventBus;

import yesman.epicfight.api.forgeevent.EntityPatchRegistryEvent;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.network.common.AnimatorControlPacket;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.StunType;

/**
 * Epic Fight bridges for the relics: entity patch registration for the summons and a few runtime
 * helpers that act on Epic Fight's entity patches.
 */
public class EpicFightCompat {

    /**
     * Hooks the patch registry listener onto the mod bus; the patch and armature registrations
     * below only happen if this is called before Epic Fight fires its registry event.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(EpicFightCompat::onEntityPatchRegistry);
        MARRelicsMod.LOGGER.info("Epic Fight compat registered on MOD bus");
    }

    // ---- runtime helpers ----

    /**
     * Clears the entity Epic Fight remembers as {@code attacker}'s last attack target.
     * Does nothing for an entity Epic Fight has no patch for.
     */
    public static void forgetLastHit(LivingEntity attacker) {
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(attacker, LivingEntityPatch.class);
        if (patch != null) patch.setLastAttackEntity(null);
    }

    /**
     * Hard-pauses {@code victim}'s Epic Fight animator, or resumes it when {@code hold} is false.
     * Does nothing for a mob Epic Fight has no patch for.
     */
    public static void holdAnimator(LivingEntity victim, boolean hold) {
        // Entities without an Epic Fight patch come back as null here, so the method stays a no-op
        // for them.
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(victim, LivingEntityPatch.class);
        if (patch == null) return;
        // Failures from Epic Fight are only logged at debug level, so a pause or resume that
        // doesn't take effect never reaches the caller.
        try {
            patch.pauseAnimator(AnimatorControlPacket.Action.HARD_PAUSE, hold);
        } catch (Throwable t) {
            // Passing the throwable as the last argument makes the logger print its stack trace.
            MARRelicsMod.LOGGER.debug("Epic Fight refused to {} the animator of {}",
                    hold ? "pause" : "resume", victim, t);
        }
    }

    /**
     * Applies a short Epic Fight stun to {@code victim} for {@code seconds}, breaking his current
     * swing. For a victim no patch covers it simply does nothing.
     */
    public static void breakSwing(LivingEntity victim, float seconds) {
        // Without a patch there is no stun to apply, so vanilla-only mobs are left untouched.
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(victim, LivingEntityPatch.class);
        if (patch == null) return;
        try {
            // Stun length is given in seconds, not ticks.
            patch.applyStun(StunType.SHORT, seconds);
        } catch (Throwable t) {
            MARRelicsMod.LOGGER.debug("Epic Fight refused a short stun on {}", victim, t);
        }
    }

    // ---- entity patches ----

    private static void onEntityPatchRegistry(EntityPatchRegistryEvent event) {
        // Each summon type gets a factory that builds a fresh patch per entity; the entity
        // argument is unused.
        event.getTypeEntry().put(ModEntities.ILLUSION.get(), entity -> () -> new IllusionEntityPatch());
        // The biped armature has to be registered for the type, otherwise the summon's patch has
        // no skeleton to animate.
        Armatures.registerEntityTypeArmature(ModEntities.ILLUSION.get(), Armatures.BIPED);

        event.getTypeEntry().put(ModEntities.SHADOW.get(), entity -> () -> new ShadowEntityPatch());
        // Shadow is registered the same way as Illusion, with its own patch class and the biped
        // armature.
        Armatures.registerEntityTypeArmature(ModEntities.SHADOW.get(), Armatures.BIPED);
        MARRelicsMod.LOGGER.info("Registered Illusion and Shadow patches for Epic Fight");
    }
}
