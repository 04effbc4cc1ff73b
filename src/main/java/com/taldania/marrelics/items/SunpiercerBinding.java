/*
 * Static helpers that store two UUIDs in a Sunpiercer stack's tag. One is a per-stack instance id,
 * created once and then kept. The other is an owner id, set on the first binding and removed by
 * unbindForDeath. The reads check for a missing tag and return null or false. Two further helpers
 * test whether a slot belongs to the player's own inventory and find an empty slot in it.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.registry.ModItems;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class SunpiercerBinding {
    public static final String TAG_INSTANCE_UUID = "sunpiercer_instance_uuid";
    public static final String TAG_OWNER_UUID = "sunpiercer_owner_uuid";

    private SunpiercerBinding() {
    }

    public static boolean isSunpiercer(ItemStack stack) {
        return stack.m_150930_(ModItems.SUNPIERCER.get());
    }

    public static boolean isBound(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(TAG_OWNER_UUID);
    }

    /**
     * Does nothing when an id is already present, so only the first call generates one.
     */
    public static void ensureInstanceUuid(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(TAG_INSTANCE_UUID)) {
            tag.m_128362_(TAG_INSTANCE_UUID, UUID.randomUUID());
        }
    }

    public static UUID getOwner(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(TAG_OWNER_UUID) ? tag.m_128342_(TAG_OWNER_UUID) : null;
    }

    public static UUID getInstanceUuid(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(TAG_INSTANCE_UUID) ? tag.m_128342_(TAG_INSTANCE_UUID) : null;
    }

    /**
     * Returns false for a null id or a stack that is not a Sunpiercer; an untagged Sunpiercer also
     * gives false because its id reads as null.
     */
    public static boolean isSameInstance(ItemStack stack, UUID instanceId) {
        if (instanceId == null) {
            return false;
        }

        if (!isSunpiercer(stack)) {
            return false;
        }

        return instanceId.equals(getInstanceUuid(stack));
    }

    /**
     * The first owner wins: a later call with another player leaves the stored owner unchanged,
     * though it still ensures an instance id.
     */
    public static void bindToPlayer(ItemStack stack, Player player) {
        ensureInstanceUuid(stack);
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(TAG_OWNER_UUID)) {
            tag.m_128362_(TAG_OWNER_UUID, player.m_20148_());
        }
    }

    public static void unbindForDeath(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(TAG_OWNER_UUID)) {
            tag.m_128473_(TAG_OWNER_UUID);
        }
    }

    public static boolean isPersonalInventorySlot(Slot slot, Player player) {
        return slot.f_40218_ == player.m_150109_();
    }

    /**
     * Scans indices 0 to 35 first, then index 40, and returns -1 when all of them hold items. With
     * 0 to 35 full and 40 empty, it returns 40.
     */
    public static int findFreeInventorySlot(Player player) {
        for (int index = 0; index < 36; index++) {
            if (player.m_150109_().m_8020_(index).m_41619_()) {
                return index;
            }
        }

        // Offhand slot
        if (player.m_150109_().m_8020_(40).m_41619_()) {
            return 40;
        }

        return -1;
    }
}
