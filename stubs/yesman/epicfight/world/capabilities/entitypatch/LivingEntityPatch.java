// SKELETON: stand-in not written yet.
package yesman.epicfight.world.capabilities.entitypatch;

public class LivingEntityPatch<T> {
}
