// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

import yesman.epicfight.api.animation.types.StaticAnimation;

/** The animation registry: animations by name. */
public class AnimationManager {
    private static final Map<ResourceLocation, AnimationAccessor<?>> ANIMATIONS = new ConcurrentHashMap<>();

    /** Names an animation and gives it once built. */
    public static final class AnimationAccessor<A extends StaticAnimation> implements Supplier<A> {
        private final ResourceLocation registryName;
        private A animation;

        private AnimationAccessor(ResourceLocation registryName) {
            this.registryName = registryName;
        }

        @Override
        public A get() {
            return animation;
        }

        // The animation's name, e.g. marrelics:biped/living/scepter_hold (read by the host and Animator).
        public ResourceLocation registryName() {
            return registryName;
        }
    }

    /** Builds the animations of one mod, each under that mod's namespace. */
    public static final class AnimationBuilder {
        private final String modid;

        // A builder for the animations of a mod (used by the registry event and by Animations).
        public AnimationBuilder(String modid) {
            this.modid = modid;
        }

        /** Registers the animation {@code modid:path}, built by {@code constructor} from its accessor. */
        public <A extends StaticAnimation> AnimationAccessor<A> nextAccessor(String path,
                Function<AnimationAccessor<A>, A> constructor) {
            AnimationAccessor<A> accessor = new AnimationAccessor<>(new ResourceLocation(modid, path));
            accessor.animation = constructor.apply(accessor);
            ANIMATIONS.put(accessor.registryName, accessor);
            return accessor;
        }
    }

    /** Posted on the mod bus so mods can register their animations. */
    public static class AnimationRegistryEvent extends Event {
        // Posted by EpicFightMod.load.
        public AnimationRegistryEvent() {
        }

        /** Runs {@code task} with a builder for {@code modid}'s animations. */
        public void newBuilder(String modid, Consumer<AnimationBuilder> task) {
            task.accept(new AnimationBuilder(modid));
        }
    }
}
