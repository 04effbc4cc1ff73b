// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.gameasset;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.model.armature.HumanoidArmature;

/** The armatures, and which one each entity type uses. */
public class Armatures {
    public static final ArmatureAccessor<HumanoidArmature> BIPED = new ArmatureAccessor<>(HumanoidArmature::new);

    private static final Map<EntityType<?>, ArmatureAccessor<?>> BY_TYPE = new ConcurrentHashMap<>();

    /** Gives entities of this type the armature. */
    public static void registerEntityTypeArmature(EntityType<?> type, ArmatureAccessor<?> armature) {
        BY_TYPE.put(type, armature);
    }

    // The armature registered for an entity type, or null (read by the entity patches).
    public static ArmatureAccessor<?> armatureFor(EntityType<?> type) {
        return BY_TYPE.get(type);
    }

    /** Names an armature: {@link #get()} is the shared one; each entity patch gets its own copy. */
    public static final class ArmatureAccessor<A extends Armature> implements Supplier<A> {
        private final Supplier<A> factory;
        private A shared;

        private ArmatureAccessor(Supplier<A> factory) {
            this.factory = factory;
        }

        @Override
        public synchronized A get() {
            if (shared == null) {
                shared = factory.get();
            }
            return shared;
        }

        // A new armature of this kind, for one entity (used by the entity patches).
        public A create() {
            return factory.get();
        }
    }
}
