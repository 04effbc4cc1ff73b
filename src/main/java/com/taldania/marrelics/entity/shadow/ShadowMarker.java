/*
 * Keeps a shadow's state as namespaced keys in the entity's persistent NBT data, so the state
 * travels with the entity instead of living in fields. mark stamps owner, lifespan, chains, steal
 * and inherit on a new spawn, while the quarry, the sever flag and the ring angle each have their
 * own setters. The readers turn stored UUIDs back into a live player or entity through the server
 * level. They return null on a client level or when that player or entity is gone.
 */
package com.taldania.marrelics.entity.shadow;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class ShadowMarker {

    /**
     * The owner key doubles as the shadow flag: isShadow and every owner lookup test for it, so an
     * entity counts as a shadow only after mark has run.
     */
    private static final String OWNER = "marrelics:shadow_owner";
    private static final String QUARRY = "marrelics:shadow_quarry";
    private static final String LIFESPAN = "marrelics:shadow_lifespan";
    private static final String CHAINS = "marrelics:shadow_chains";
    private static final String STEAL = "marrelics:shadow_steal";
    private static final String INHERIT = "marrelics:shadow_inherit";
    private static final String FROM_SEVER = "marrelics:shadow_from_sever";
    private static final String RING_ANGLE = "marrelics:shadow_ring_angle";

    private ShadowMarker() {
    }

    public static boolean isShadow(Entity entity) {
        return entity.getPersistentData().m_128403_(OWNER);
    }

    /** Stamps a fresh spawn. */
    public static void mark(Entity entity, UUID owner, int lifespanTicks, int chainsLeft,
            float stealPercent, float inheritBonus) {
        // Values are written as given, with no range checks; the int and float getters below read
        // 0 when a key is absent, so an unmarked entity reports zero lifespan, chains, steal and
        // inherit.
        CompoundTag tag = entity.getPersistentData();
        tag.m_128362_(OWNER, owner);
        tag.m_128405_(LIFESPAN, lifespanTicks);
        tag.m_128405_(CHAINS, chainsLeft);
        tag.m_128350_(STEAL, stealPercent);
        tag.m_128350_(INHERIT, inheritBonus);
    }

    public static void setFromSever(Entity entity) {
        entity.getPersistentData().m_128379_(FROM_SEVER, true);
    }

    public static boolean isFromSever(Entity entity) {
        return entity.getPersistentData().m_128471_(FROM_SEVER);
    }

    public static void setRingAngle(Entity entity, float radians) {
        entity.getPersistentData().m_128350_(RING_ANGLE, radians);
    }

    /**
     * Seat angle on the ring around the quarry. Without a stored angle it falls back to one
     * derived from the UUID, so it stays stable rather than random.
     */
    public static float getRingAngle(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        if (tag.m_128441_(RING_ANGLE)) {
            return tag.m_128457_(RING_ANGLE);
        }
        // Keeps the low 16 bits of the UUID hash (0 to 65535), scales them into [0, 1) and then
        // into [0, 2π); low bits of 16384 give 0.25 × 2π = π/2.
        return (float) (((entity.m_20148_().hashCode() & 0xFFFFL) / 65536.0) * Math.PI * 2.0);
    }

    @Nullable
    public static UUID getOwnerUUID(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        // Checks the key first, so an entity with no owner yields null.
        return tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    @Nullable
    public static Player getOwner(Entity entity) {
        UUID id = getOwnerUUID(entity);
        // Null on a client-side level, or when no player with that UUID is in this entity's level.
        return id != null && entity.m_9236_() instanceof ServerLevel sl ? sl.m_46003_(id) : null;
    }

    public static boolean isOwnedBy(Entity entity, Player player) {
        // An entity with no stored owner compares the player's UUID against null, so it is never
        // owned by anyone.
        return player.m_20148_().equals(getOwnerUUID(entity));
    }

    /** Two shadows are allies if they answer to the same player - never hunt each other. */
    public static boolean sameOwner(Entity a, Entity b) {
        UUID mine = getOwnerUUID(a);
        // Two unowned entities are not allies, because a null owner on the first side returns
        // false before any comparison.
        return mine != null && mine.equals(getOwnerUUID(b));
    }

    /** Stores the quarry in the entity's persistent data. */
    public static void setQuarry(Entity entity, UUID quarry) {
        entity.getPersistentData().m_128362_(QUARRY, quarry);
    }

    @Nullable
    public static UUID getQuarryUUID(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return tag.m_128403_(QUARRY) ? tag.m_128342_(QUARRY) : null;
    }

    /** The live LivingEntity of the shadow's quarry, or null if it despawned. */
    @Nullable
    public static LivingEntity resolveQuarry(Entity shadow) {
        UUID id = getQuarryUUID(shadow);
        if (id == null || !(shadow.m_9236_() instanceof ServerLevel sl)) {
            return null;
        }
        // Null when the UUID is unknown in this level, belongs to something that is not living, or
        // belongs to an entity that is no longer alive.
        return sl.m_8791_(id) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    /** Sets a shadow's fight target. */
    public static void forceTarget(Mob shadow, @Nullable LivingEntity target) {
        shadow.m_6710_(target);
    }

    public static int getLifespan(Entity entity) {
        return entity.getPersistentData().m_128451_(LIFESPAN);
    }

    public static void setLifespan(Entity entity, int ticks) {
        entity.getPersistentData().m_128405_(LIFESPAN, ticks);
    }

    public static int getChainsLeft(Entity entity) {
        return entity.getPersistentData().m_128451_(CHAINS);
    }

    public static float getStealPercent(Entity entity) {
        return entity.getPersistentData().m_128457_(STEAL);
    }

    public static float getInheritBonus(Entity entity) {
        return entity.getPersistentData().m_128457_(INHERIT);
    }
}
