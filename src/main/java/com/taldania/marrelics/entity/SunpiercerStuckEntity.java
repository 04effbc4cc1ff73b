/*
 * Keeps a dropped blade's ItemStack on a timed world entity until a player claims it or the timer
 * runs out. The stack and a tick countdown live in synced entity data, so both sides see them.
 * Only the server counts down, hands out the item and removes the entity, while the client just
 * adds ambient particles. Claiming copies the stack, rebinds it to the claimant and puts it in a
 * free inventory slot. On expiry the stack goes to the recovery saved data under its current
 * owner, and save and load carry the stack, the remaining ticks and the yaw.
 */
package com.taldania.marrelics.entity;

import com.taldania.marrelics.items.SunpiercerBinding;
import com.taldania.marrelics.items.SunpiercerRecoverySavedData;
import com.taldania.marrelics.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

/**
 * A stuck Sunpiercer. Stores the ItemStack so we can rebind it on pickup.
 * Interacting with it transfers the item to the player's inventory and re-binds ownership.
 */
public class SunpiercerStuckEntity extends Entity {

    /**
     * Synced so the client copy knows which stack it holds; written by the spawning constructor,
     * load and pickup, and read by getItemStack and save.
     */
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.m_135353_(SunpiercerStuckEntity.class, EntityDataSerializers.f_135033_);
    /**
     * Remaining server ticks before the blade dissolves; only the server decrements it.
     */
    private static final EntityDataAccessor<Integer> DATA_TIMER =
            SynchedEntityData.m_135353_(SunpiercerStuckEntity.class, EntityDataSerializers.f_135028_);

    /**
     * 200 ticks: a fresh entity's timer goes 199, 198 and so on down to 0, so it dissolves on its
     * 200th server tick.
     */
    private static final int MAX_TIMER = 20 * 10; // 10 seconds
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.0f), 1.5f);

    /**
     * Leaves the item empty and the timer full, through the defaults in the data definition.
     */
    public SunpiercerStuckEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    /**
     * Sets the previous yaw along with the current one, then overwrites the item and timer
     * defaults that the chained constructor defined.
     */
    public SunpiercerStuckEntity(Level level, double x, double y, double z, ItemStack item, float yaw) {
        this(ModEntities.SUNPIERCER_STUCK.get(), level);
        this.m_6034_(x, y, z);
        this.m_146922_(yaw);
        this.f_19859_ = yaw;
        this.f_19804_.m_135381_(DATA_ITEM, item);
        this.f_19804_.m_135381_(DATA_TIMER, MAX_TIMER);
    }

    @Override
    protected void m_8097_() {
        // Defaults for the synced values; an entity built this way and never loaded holds an empty
        // stack.
        this.f_19804_.m_135372_(DATA_ITEM, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_TIMER, MAX_TIMER);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // The countdown and dissolve run here only, so they happen once rather than on every
        // client.
        if (!this.m_9236_().f_46443_) {
            int timer = this.f_19804_.m_135370_(DATA_TIMER) - 1;
            this.f_19804_.m_135381_(DATA_TIMER, timer);
            // Checked before the particle burst, so an expiring blade dissolves without a last
            // small burst, and the return skips the rest of the tick.
            if (timer <= 0) {
                dissolveAndRemove();
                return;
            }

            // Every tenth tick (190, 180 and so on down to 10) spawns four gold puffs, within a
            // quarter block sideways and up to 1.5 blocks high.
            if (timer % 10 == 0 && this.m_9236_() instanceof ServerLevel sl) {
                for (int i = 0; i < 4; i++) {
                    double ox = (this.f_19796_.m_188500_() - 0.5) * 0.5;
                    double oy = this.f_19796_.m_188500_() * 1.5;
                    double oz = (this.f_19796_.m_188500_() - 0.5) * 0.5;
                    sl.m_8767_(GOLD_DUST,
                            this.m_20185_() + ox, this.m_20186_() + oy, this.m_20189_() + oz,
                            1, 0.02, 0.05, 0.02, 0.01);
                }
            }
        } else {
            if (this.f_19796_.m_188503_(3) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123810_,
                        this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.3,
                        this.m_20186_() + this.f_19796_.m_188500_() * 1.2,
                        this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.3,
                        0, 0.02, 0);
            }
        }
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // The client reports success and leaves all state changes to the server.
        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;

        ItemStack stored = this.f_19804_.m_135370_(DATA_ITEM);
        // An empty holder has nothing to give, so it is removed at once.
        if (stored.m_41619_()) {
            this.m_146870_();
            return InteractionResult.CONSUME;
        }

        int freeSlot = SunpiercerBinding.findFreeInventorySlot(player);
        // With no free slot the blade stays in the world and the player is told, while the timer
        // keeps running.
        if (freeSlot < 0) {
            player.m_5661_(Component.m_237115_("message.marrelics.sunpiercer.inventory_full"), true);
            return InteractionResult.CONSUME;
        }

        // A copy is rebound and given, so the synced stack stays as it was until it is cleared
        // below.
        ItemStack toGive = stored.m_41777_();
        // Whoever claims a fallen bearer's blade becomes its owner.
        SunpiercerBinding.unbindForDeath(toGive);
        SunpiercerBinding.bindToPlayer(toGive, player);
        player.m_150109_().m_6836_(freeSlot, toGive);

        UUID uuid = SunpiercerBinding.getInstanceUuid(toGive);
        // If the slot does not hold a stack with the same instance UUID after the first set, the
        // stack is set again.
        if (!SunpiercerBinding.isSameInstance(player.m_150109_().m_8020_(freeSlot), uuid)) {
            player.m_150109_().m_6836_(freeSlot, toGive);
        }

        // Cleared before removal so the entity no longer holds the stack it just handed over.
        this.f_19804_.m_135381_(DATA_ITEM, ItemStack.f_41583_);

        if (this.m_9236_() instanceof ServerLevel sl) {
            for (int i = 0; i < 20; i++) {
                double ox = (this.f_19796_.m_188500_() - 0.5) * 0.8;
                double oy = this.f_19796_.m_188500_() * 1.5;
                double oz = (this.f_19796_.m_188500_() - 0.5) * 0.8;
                sl.m_8767_(ParticleTypes.f_123748_,
                        this.m_20185_() + ox, this.m_20186_() + oy, this.m_20189_() + oz,
                        1, 0, 0.03, 0, 0.01);
            }
        }

        this.m_146870_();
        return InteractionResult.CONSUME;
    }

    /**
     * Runs on timer expiry: the stack is stored for recovery only when it carries an owner, then
     * 60 rising gold puffs and 20 more particles mark the spot before removal.
     */
    private void dissolveAndRemove() {
        if (this.m_9236_() instanceof ServerLevel sl) {
            // Unclaimed, the blade goes back to its owner through the recovery queue.
            UUID owner = SunpiercerBinding.getOwner(getItemStack());
            if (owner != null) SunpiercerRecoverySavedData.get(sl).storeItem(owner, getItemStack());
            for (int i = 0; i < 60; i++) {
                double ox = (this.f_19796_.m_188500_() - 0.5) * 0.6;
                double oy = this.f_19796_.m_188500_() * 1.8;
                double oz = (this.f_19796_.m_188500_() - 0.5) * 0.6;
                double vx = (this.f_19796_.m_188500_() - 0.5) * 0.1;
                double vy = 0.05 + this.f_19796_.m_188500_() * 0.1;
                double vz = (this.f_19796_.m_188500_() - 0.5) * 0.1;
                sl.m_8767_(GOLD_DUST,
                        this.m_20185_() + ox, this.m_20186_() + oy, this.m_20189_() + oz,
                        1, vx, vy, vz, 0.02);
            }
            for (int i = 0; i < 20; i++) {
                sl.m_8767_(ParticleTypes.f_123810_,
                        this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.4,
                        this.m_20186_() + this.f_19796_.m_188500_() * 1.5,
                        this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.4,
                        1, 0, 0.1, 0, 0.05);
            }
        }
        this.m_146870_();
    }

    public ItemStack getItemStack() {
        return this.f_19804_.m_135370_(DATA_ITEM);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A save without an item key leaves the current stack, which is empty by default.
        if (tag.m_128441_("item")) {
            // The loaded item stays bound to its fallen owner, so an unclaimed blade still goes
            // back to them; pickup binds it anew.
            ItemStack loaded = ItemStack.m_41712_(tag.m_128469_("item"));
            this.f_19804_.m_135381_(DATA_ITEM, loaded);
        }
        // Read even when absent; a loaded timer of 1 or less dissolves the blade on the next
        // server tick.
        this.f_19804_.m_135381_(DATA_TIMER, tag.m_128451_("timer"));

        if (tag.m_128441_("yaw")) {
            float yaw = tag.m_128457_("yaw");
            this.m_146922_(yaw);
            this.f_19859_ = yaw;
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        ItemStack stored = this.f_19804_.m_135370_(DATA_ITEM);
        // An empty stack is not written, so a reload keeps the default empty stack.
        if (!stored.m_41619_()) {
            tag.m_128365_("item", stored.m_41739_(new CompoundTag()));
        }
        tag.m_128405_("timer", this.f_19804_.m_135370_(DATA_TIMER));
        tag.m_128350_("yaw", this.m_146908_());
    }

    @Override
    public boolean m_6087_() { return true; }

    @Override
    public boolean m_5829_() { return true; }

    @Override
    public boolean m_20147_() { return true; }

    /**
     * Returns true for every damage source, whatever its kind.
     */
    @Override
    public boolean m_6673_(DamageSource source) { return true; }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawning packet so the entity is created on clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
