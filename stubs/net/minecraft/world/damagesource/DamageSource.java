// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * One instance of damage: its type (a registry holder), the entity that dealt it directly (an
 * arrow, or the attacker itself) and the entity responsible for it (the shooter).
 */
public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity directEntity;
    @Nullable private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** An entity that is both the direct and the responsible one. */
    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    /** getMsgId */
    public String m_19385_() {
        return type.m_203334_().msgId();
    }

    /** is: whether the damage type is in the tag. */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.m_203656_(tag);
    }

    /** is: whether the damage type is this one. */
    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203565_(key);
    }

    /** getSourcePosition: where the direct entity is, or null. */
    @Nullable
    public Vec3 m_7270_() {
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    /** getEntity: the responsible entity. */
    @Nullable
    public Entity m_7639_() {
        return causingEntity;
    }

    /** getDirectEntity */
    @Nullable
    public Entity m_7640_() {
        return directEntity;
    }

    @Override
    public String toString() {
        // Prints the holder; the game prints the type's message id.
        return "DamageSource (" + type + ")";
    }
}
