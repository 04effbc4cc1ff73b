// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

/** A part of a multipart entity (like the ender dragon's), pointing back to the whole. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    // host: for a multipart entity stand-in (the mod only reads getParent).
    public PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
