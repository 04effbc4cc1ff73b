// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

/**
 * The values of an entity that the client sees. Each slot is defined once (with its default) in
 * the entity's m_8097_, then read and set; a changed value is reported to the entity's m_7350_.
 */
public class SynchedEntityData {
    private static int nextId = 0;

    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId: a new slot key for entities of {@code clazz}. */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        synchronized (SynchedEntityData.class) {
            // clazz is ignored: one counter serves all classes, unlike Minecraft, which numbers
            // ids per entity class.
            return new EntityDataAccessor<>(nextId++, serializer);
        }
    }

    /** define: adds the slot with its first value. */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key)) {
            throw new IllegalArgumentException("Duplicate id value for " + key);
        }
        values.put(key, value);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("Unknown data id " + key + " for " + entity);
        }
        return (T) values.get(key);
    }

    /** set: stores the value and tells the entity when it changed. */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        Object old = m_135370_(key);
        if (!Objects.equals(old, value)) {
            values.put(key, value);
            entity.m_7350_(key);
        }
    }
}
