/*
 * Keeps a duel barrier's radius, wall height, end time and owner in synced entity data, so clients
 * read the same values the server holds. The entity does not collide and has no gravity. setup
 * fills all four values after construction, and until then the defaults from m_8097_ apply. The
 * same values go into the entity's save tag and are read back from it. On the server, the entity
 * discards itself once the level's game time reaches the stored end time.
 */
package com.taldania.marrelics.duel;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DuelArenaBarrierEntity extends Entity {
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(DuelArenaBarrierEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> WALL_HEIGHT = SynchedEntityData.m_135353_(DuelArenaBarrierEntity.class, EntityDataSerializers.f_135029_);
    // Синхронизируем время, когда барьер должен исчезнуть
    private static final EntityDataAccessor<Long> END_GAME_TIME = SynchedEntityData.m_135353_(DuelArenaBarrierEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.m_135353_(DuelArenaBarrierEntity.class, EntityDataSerializers.f_135041_);

    public DuelArenaBarrierEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true; // Без физики столкновений
        this.m_20242_(true); // Без гравитации
    }

    /**
     * Sets all four synced values at once, and the owner must not be null because Optional.of
     * rejects null. Call this before the first server tick: an unset end time of 0 is already
     * reached, so the barrier would vanish at once.
     */
    public void setup(float radius, float wallHeight, long endGameTime, UUID owner) {
        this.f_19804_.m_135381_(RADIUS, radius);
        this.f_19804_.m_135381_(WALL_HEIGHT, wallHeight);
        this.f_19804_.m_135381_(END_GAME_TIME, endGameTime);
        this.f_19804_.m_135381_(OWNER_UUID, Optional.of(owner));
    }

    public float getBarrierRadius() { return this.f_19804_.m_135370_(RADIUS); }
    public float getWallHeight() { return this.f_19804_.m_135370_(WALL_HEIGHT); }
    public long getEndGameTime() { return this.f_19804_.m_135370_(END_GAME_TIME); }

    @Override
    protected void m_8097_() {
        // The defaults are radius 0, wall height 4, end time 0 and no owner. An entity loaded from
        // a tag without end_game_time keeps 0 and is discarded on its next server tick.
        this.f_19804_.m_135372_(RADIUS, 0.0F);
        this.f_19804_.m_135372_(WALL_HEIGHT, 4.0F);
        this.f_19804_.m_135372_(END_GAME_TIME, 0L);
        this.f_19804_.m_135372_(OWNER_UUID, Optional.empty());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // На сервере энтити удаляется, как только игровое время доходит до времени окончания.
        if (!this.m_9236_().f_46443_) {
            // For example, setup with endGameTime set to the current game time plus 200 keeps the
            // barrier for 200 ticks. After that this check passes and the barrier is removed.
            if (this.m_9236_().m_46467_() >= getEndGameTime()) {
                this.m_146870_();
            }
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Each key is applied only if it is present, so a partial tag leaves the other values at
        // their defaults. The owner uses the UUID presence check because it is written as a UUID,
        // not as a plain key.
        if (tag.m_128441_("radius")) this.f_19804_.m_135381_(RADIUS, tag.m_128457_("radius"));
        if (tag.m_128441_("wall_height")) this.f_19804_.m_135381_(WALL_HEIGHT, tag.m_128457_("wall_height"));
        if (tag.m_128441_("end_game_time")) this.f_19804_.m_135381_(END_GAME_TIME, tag.m_128454_("end_game_time"));
        if (tag.m_128403_("owner_uuid")) this.f_19804_.m_135381_(OWNER_UUID, Optional.of(tag.m_128342_("owner_uuid")));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("radius", getBarrierRadius());
        tag.m_128350_("wall_height", getWallHeight());
        tag.m_128356_("end_game_time", getEndGameTime());
        // An absent owner writes no key, and the read side's presence check turns that back into
        // an empty owner.
        this.f_19804_.m_135370_(OWNER_UUID).ifPresent(uuid -> tag.m_128362_("owner_uuid", uuid));
    }

    @Override
    public boolean m_6087_() { return false; }
    @Override
    public boolean m_6094_() { return false; }
    @Override
    public boolean m_5829_() { return false; }
}
