/*
 * A blade stuck in the ground: an entity that holds one item stack in the synced DATA_ITEM slot.
 * On the client, its tick only spawns particles. On the server, every 20 ticks it asks
 * SethBladeCustody whether the stack is still current in SethBladeWorldData; if not, it removes
 * itself, and if so it records its position with noteStuck. Interacting on the server offers a
 * copy of the stack to the player's inventory and discards the entity if the inventory takes it.
 * The stack and yaw go to NBT under the keys item and yaw.
 */
package com.taldania.marrelics.entity;

import com.taldania.marrelics.items.SethBladeCustody;
import com.taldania.marrelics.items.SethBladeWorldData;
import com.taldania.marrelics.registry.ModEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * Blade stuck in the ground.
 *
 * Holds the blade stack, is immune to damage, checks the custody rules
 * periodically and hands the blade to the player who interacts with it.
 */
public class SethBladeStuckEntity extends Entity {

    /**
     * m_8097_ sets an empty default, and every empty-stack check in this class tests for that
     * state.
     */
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.m_135353_(SethBladeStuckEntity.class, EntityDataSerializers.f_135033_);

    public SethBladeStuckEntity(EntityType<?> type, Level level) {
        super(type, level);
        // The positioned constructor chains here, so both constructors apply these flags.
        m_20242_(true);
        this.f_19794_ = true;
    }

    public SethBladeStuckEntity(Level level, double x, double y, double z, ItemStack stack, float yaw) {
        this(ModEntities.SETH_BLADE_STUCK.get(), level);
        m_6034_(x, y, z);
        m_146922_(yaw);
        // The same pair of yaw assignments is repeated when yaw is loaded in m_7378_.
        this.f_19859_ = yaw;
        // The stack is stored exactly as passed; no copy is made here.
        this.f_19804_.m_135381_(DATA_ITEM, stack);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_ITEM, ItemStack.f_41583_);
    }

    public ItemStack getItemStack() {
        return this.f_19804_.m_135370_(DATA_ITEM);
    }

    // ------------------------------------------------------------------ tick
    @Override
    public void m_8119_() {
        super.m_8119_();

        // The client branch always returns early, so custody checks and world-data updates happen
        // only on the server.
        if (m_9236_().f_46443_) {
            // Client-side ambient particles around the blade.
            if (this.f_19796_.m_188503_(2) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123755_,
                        m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.35,
                        m_20186_() + 0.2 + this.f_19796_.m_188500_() * 1.1,
                        m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.35,
                        0.0, 0.015, 0.0);
            }
            // This roll is independent of the first one and uses a wider 0.8 spread just above the
            // base, so the two particle kinds appear on different ticks.
            if (this.f_19796_.m_188503_(6) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123746_,
                        m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.8,
                        m_20186_() + 0.05,
                        m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.8,
                        0.0, 0.03, 0.0);
            }
            return;
        }

        // Any level that is neither client-side nor a ServerLevel gets no custody handling.
        if (!(m_9236_() instanceof ServerLevel sl)) {
            return;
        }

        // Periodic check ~1s: confirm custody and record position.
        if (this.f_19797_ % 20 == 0) {
            SethBladeWorldData data = SethBladeWorldData.get(sl);
            // An empty held stack skips both the custody check and noteStuck, so an emptied entity
            // is never removed by this path.
            ItemStack held = this.f_19804_.m_135370_(DATA_ITEM);
            if (!held.m_41619_()) {
                // If this stack is no longer the current blade, remove this copy.
                if (!SethBladeCustody.isCurrent(data, held)) {
                    // A stack that is no longer current is removed before noteStuck runs, so a
                    // stale copy never records its position.
                    m_146870_();
                    return;
                }
                // Each check records the block position, the stack and the level's m_46467_ value.
                data.noteStuck(sl, m_20183_(), held, sl.m_46467_());
            }
        }

        // Idle ambient effect every ~10s.
        if (this.f_19797_ % 200 == 0) {
            // Ticks divisible by 200 are also divisible by 20, so the custody check above runs
            // first; if it removes the entity, its return skips this effect.
            sl.m_8767_(ParticleTypes.f_123783_,
                    m_20185_(), m_20186_() + 0.6, m_20189_(),
                    24, 0.5, 0.6, 0.5, 0.01);
            sl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_12404_, SoundSource.AMBIENT, 0.6F, 0.5F);
        }
    }

    // ------------------------------------------------------------------ interaction
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // The client only reports SUCCESS; all state changes happen in the server branch below.
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }

        ItemStack stack = this.f_19804_.m_135370_(DATA_ITEM);
        // With nothing to give, the entity removes itself and gives the player nothing.
        if (stack.m_41619_()) {
            m_146870_();
            return InteractionResult.CONSUME;
        }

        // If the inventory has no room, the blade stays in the ground.
        ItemStack copy = stack.m_41777_();
        // A copy is offered, so the synced stack is not touched by m_36054_; when it returns
        // false, the entity and its stack stay in place and only the message is shown.
        if (!player.m_150109_().m_36054_(copy)) {
            player.m_5661_(Component.m_237115_("message.marrelics.seth_blade.no_room"), true);
            return InteractionResult.CONSUME;
        }

        // Clear the stored stack before discarding.
        this.f_19804_.m_135381_(DATA_ITEM, ItemStack.f_41583_);
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123755_,
                    m_20185_(), m_20186_() + 0.6, m_20189_(),
                    40, 0.4, 0.7, 0.4, 0.02);
            sl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_12555_, SoundSource.PLAYERS, 1.0F, 0.5F);
        }
        m_146870_();
        return InteractionResult.CONSUME;
    }

    // ------------------------------------------------------------------ NBT
    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing item key leaves the empty default from m_8097_, and a missing yaw key leaves
        // the current rotation unchanged.
        if (tag.m_128441_("item")) {
            this.f_19804_.m_135381_(DATA_ITEM, ItemStack.m_41712_(tag.m_128469_("item")));
        }
        if (tag.m_128441_("yaw")) {
            float yaw = tag.m_128457_("yaw");
            m_146922_(yaw);
            this.f_19859_ = yaw;
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        ItemStack stack = this.f_19804_.m_135370_(DATA_ITEM);
        if (!stack.m_41619_()) {
            // An empty stack is not written, which matches the has-key check in m_7378_; yaw is
            // always written.
            tag.m_128365_("item", stack.m_41739_(new CompoundTag()));
        }
        tag.m_128350_("yaw", m_146908_());
    }

    // ------------------------------------------------------------------ misc
    @Override
    public boolean m_6087_() {
        return true; // can be targeted for interaction
    }

    @Override
    public boolean m_5829_() {
        return true; // solid for collisions
    }

    @Override
    public boolean m_20147_() {
        return true; // invulnerable
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true; // immune to every damage source
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
