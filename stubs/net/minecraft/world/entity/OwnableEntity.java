// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.level.Level;

/** An entity that may have an owner, known by UUID. */
public interface OwnableEntity {
    /** getOwnerUUID */
    @Nullable
    UUID m_21805_();

    /** level (every ownable entity is an entity) */
    Level m_9236_();

    /** getOwner: the owner if it is a player in this level. */
    @Nullable
    default LivingEntity m_269323_() {
        UUID uuid = m_21805_();
        return uuid == null ? null : m_9236_().m_46003_(uuid);
    }
}
