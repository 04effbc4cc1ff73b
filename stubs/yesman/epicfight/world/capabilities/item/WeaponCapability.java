// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.capabilities.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** A weapon's capability: category, style, combos and living-motion animations per style. */
public class WeaponCapability extends CapabilityItem {
    public static Builder builder() {
        return new Builder();
    }

    /** Builds a weapon capability; each call records its setting. */
    public static class Builder extends CapabilityItem.Builder {
        private CapabilityItem.WeaponCategories category;
        private Function<LivingEntityPatch<?>, CapabilityItem.Styles> styleProvider;
        private boolean canBePlacedOffhand = true;
        private final Map<CapabilityItem.Styles, List<AnimationManager.AnimationAccessor<? extends StaticAnimation>>> combos = new EnumMap<>(CapabilityItem.Styles.class);
        private final Map<CapabilityItem.Styles, Map<LivingMotions, AnimationManager.AnimationAccessor<? extends StaticAnimation>>> livingMotions = new EnumMap<>(CapabilityItem.Styles.class);

        public Builder category(CapabilityItem.WeaponCategories category) {
            this.category = category;
            return this;
        }

        /** Which style the holder uses. */
        public Builder styleProvider(Function<LivingEntityPatch<?>, CapabilityItem.Styles> styleProvider) {
            this.styleProvider = styleProvider;
            return this;
        }

        public Builder canBePlacedOffhand(boolean canBePlacedOffhand) {
            this.canBePlacedOffhand = canBePlacedOffhand;
            return this;
        }

        /** The combo of attacks for a style, in order. */
        @SafeVarargs
        public final Builder newStyleCombo(CapabilityItem.Styles style,
                AnimationManager.AnimationAccessor<? extends StaticAnimation>... animations) {
            combos.put(style, new ArrayList<>(Arrays.asList(animations)));
            return this;
        }

        /** The animation a living motion plays while holding the weapon in a style. */
        public Builder livingMotionModifier(CapabilityItem.Styles style, LivingMotions motion,
                AnimationManager.AnimationAccessor<? extends StaticAnimation> animation) {
            livingMotions.computeIfAbsent(style, key -> new HashMap<>()).put(motion, animation);
            return this;
        }
    }
}
