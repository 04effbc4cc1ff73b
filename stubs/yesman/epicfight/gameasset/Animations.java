// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.gameasset;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;

/** Epic Fight's own animations (named objects; no keyframes here). */
public class Animations {
    private static final AnimationManager.AnimationBuilder BUILDER = new AnimationManager.AnimationBuilder("epicfight");

    public static final AnimationManager.AnimationAccessor<StaticAnimation> SPEAR_TWOHAND_AUTO1 = biped("biped/combat/spear_twohand_auto1");
    public static final AnimationManager.AnimationAccessor<StaticAnimation> SPEAR_TWOHAND_AUTO2 = biped("biped/combat/spear_twohand_auto2");
    public static final AnimationManager.AnimationAccessor<StaticAnimation> SPEAR_DASH = biped("biped/combat/spear_dash");
    public static final AnimationManager.AnimationAccessor<StaticAnimation> SPEAR_TWOHAND_AIR_SLASH = biped("biped/combat/spear_twohand_air_slash");

    private static AnimationManager.AnimationAccessor<StaticAnimation> biped(String path) {
        return BUILDER.nextAccessor(path, accessor -> new StaticAnimation(0.1F, false, accessor, Armatures.BIPED));
    }
}
