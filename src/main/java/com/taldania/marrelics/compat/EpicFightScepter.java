/*
 * Registers Epic Fight animations for the scepter and the ring's dash, plus a weapon capability
 * preset, on the mod event bus, then plays those animations on request. The animation registry
 * listener fills the static accessors HOLD, FIRE, ECLIPSE and EpicFightRing.DASH. The preset reads
 * HOLD for its living motions, and playFire and playEclipse read FIRE and ECLIPSE. Until the
 * animation pass has run these fields are null, and the play helpers then return false without
 * playing anything. On the client only, FIRE and ECLIPSE also get particle events attached as they
 * are built.
 */
package com.taldania.marrelics.compat;

import com.taldania.marrelics.MARRelicsMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLEnvironment;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.forgeevent.WeaponCapabilityPresetRegistryEvent;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCapability;

/**
 * Epic Fight poses and weapon preset for the Oblivion Scepter.
 *
 * <p>Registers the hold, fire and eclipse animations (plus the ring's dash), and a two-handed
 * spear-category preset whose living motions all use the hold pose.
 */
public final class EpicFightScepter {
    /** Registry name of the scepter's weapon capability preset. */
    public static final ResourceLocation TYPE = new ResourceLocation("marrelics", "scepter");

    /**
     * Assigned only inside onAnimationRegistry; play treats a null value as not registered.
     */
    public static AnimationManager.AnimationAccessor<StaticAnimation> HOLD;
    public static AnimationManager.AnimationAccessor<StaticAnimation> FIRE;
    public static AnimationManager.AnimationAccessor<StaticAnimation> ECLIPSE;

    private EpicFightScepter() {}

    public static void register(IEventBus modEventBus) {
        // Both listeners are added here, so register has to run before the mod bus posts these
        // events or neither pass happens.
        modEventBus.addListener(EpicFightScepter::onAnimationRegistry);
        modEventBus.addListener(EpicFightScepter::onWeaponPresetRegistry);
        MARRelicsMod.LOGGER.info("Oblivion Scepter Epic Fight poses registered on MOD bus");
    }

    private static void onAnimationRegistry(AnimationManager.AnimationRegistryEvent event) {
        event.newBuilder("marrelics", builder -> {
            // Hold is the only one built with true, the looping flag, so the grip persists while
            // fire, eclipse and dash play once.
            HOLD = builder.nextAccessor("biped/living/scepter_hold", accessor ->
                    new StaticAnimation(0.25F, true, accessor, Armatures.BIPED));

            FIRE = builder.nextAccessor("biped/living/scepter_fire", accessor -> {
                StaticAnimation fire = new StaticAnimation(0.12F, false, accessor, Armatures.BIPED);
                // Particle events are client-side only.
                if (FMLEnvironment.dist.isClient())
                    EpicFightScepterFX.attach(fire);
                return fire;
            });

            ECLIPSE = builder.nextAccessor("biped/living/scepter_eclipse", accessor -> {
                StaticAnimation eclipse = new StaticAnimation(0.15F, false, accessor, Armatures.BIPED);
                // Same guard as for FIRE; eclipse gets the wider, denser gathering instead of the
                // volley's.
                if (FMLEnvironment.dist.isClient())
                    EpicFightScepterFX.attachEclipse(eclipse);
                return eclipse;
            });

            // The ring's dash is built in this same pass, so EpicFightRing.playDash returns false
            // unless this listener has run.
            EpicFightRing.DASH = builder.nextAccessor("biped/living/ring_dash", accessor ->
                    new StaticAnimation(0.08F, false, accessor, Armatures.BIPED));
        });
    }

    private static void onWeaponPresetRegistry(WeaponCapabilityPresetRegistryEvent event) {
        // The factory runs per item mapped to TYPE and reads HOLD at that moment, so the animation
        // pass is expected to have run first. The combo uses the stock two-handed spear swings,
        // the spear dash attack and the air slash.
        event.getTypeEntry().put(TYPE, item -> WeaponCapability.builder()
                .category(CapabilityItem.WeaponCategories.SPEAR)
                .styleProvider(player -> CapabilityItem.Styles.TWO_HAND)
                .canBePlacedOffhand(false)
                .newStyleCombo(CapabilityItem.Styles.TWO_HAND,
                        Animations.SPEAR_TWOHAND_AUTO1, Animations.SPEAR_TWOHAND_AUTO2,
                        Animations.SPEAR_DASH, Animations.SPEAR_TWOHAND_AIR_SLASH)
                // The hold pose answers to every living motion, so the staff keeps the same grip.
                .livingMotionModifier(CapabilityItem.Styles.TWO_HAND, LivingMotions.IDLE, HOLD)
                .livingMotionModifier(CapabilityItem.Styles.TWO_HAND, LivingMotions.WALK, HOLD)
                .livingMotionModifier(CapabilityItem.Styles.TWO_HAND, LivingMotions.RUN, HOLD)
                .livingMotionModifier(CapabilityItem.Styles.TWO_HAND, LivingMotions.CHASE, HOLD)
                .livingMotionModifier(CapabilityItem.Styles.TWO_HAND, LivingMotions.SNEAK, HOLD)
                .livingMotionModifier(CapabilityItem.Styles.TWO_HAND, LivingMotions.KNEEL, HOLD)
                .livingMotionModifier(CapabilityItem.Styles.TWO_HAND, LivingMotions.JUMP, HOLD)
                .livingMotionModifier(CapabilityItem.Styles.TWO_HAND, LivingMotions.FALL, HOLD));
    }

    /** The volley swing. */
    public static boolean playFire(LivingEntity caster) {
        return play(caster, FIRE);
    }

    /** The eclipse swing. */
    public static boolean playEclipse(LivingEntity caster) {
        return play(caster, ECLIPSE);
    }

    /**
     * Returns false when the accessor is still null, when the entity has no Epic Fight patch, or
     * when a player is not in Epic Fight mode; false tells the caller nothing was played.
     */
    private static boolean play(LivingEntity caster,
                                AnimationManager.AnimationAccessor<StaticAnimation> animation) {
        if (animation == null) return false;
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(caster, LivingEntityPatch.class);
        if (patch == null) return false;
        // A player still in vanilla combat mode keeps Minecraft's swing arm instead.
        if (patch instanceof PlayerPatch<?> player && !player.isEpicFightMode()) return false;
        // The synchronized call plays the animation through the patch; true confirms it was
        // started.
        patch.playAnimationSynchronized(animation, 0.0F);
        return true;
    }
}
