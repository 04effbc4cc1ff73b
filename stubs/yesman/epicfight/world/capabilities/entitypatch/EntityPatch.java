// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Entity;

/** Epic Fight's data attached to one entity. */
public abstract class EntityPatch<T extends Entity> {
    private T original;

    // Attaches the patch to its entity (called once by EpicFightCapabilities).
    public void onConstructed(T entity) {
        this.original = entity;
    }

    /** The entity this patch belongs to. */
    public T getOriginal() {
        return original;
    }
}
