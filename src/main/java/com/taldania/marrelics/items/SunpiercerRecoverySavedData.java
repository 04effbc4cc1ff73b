package com.taldania.marrelics.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data structure for storing Sunpiercer recovery items per player.
 * Stored items are returned to the player when they have an empty inventory slot.
 */
public class SunpiercerRecoverySavedData extends SavedData {
    
    /**
     * The storage key is shared across all dimensions through the overworld, so renaming it
     * orphans stored items.
     */
    private static final String DATA_NAME = "marrelics_sunpiercer_recovery";
    
    // Map of player UUID to list of item NBT tags to recover
    private final Map<UUID, List<CompoundTag>> recoveryMap = new HashMap<>();
    
    /**
     * Stores an item to be recovered later for the specified player.
     */
    public void storeItem(UUID playerUUID, ItemStack stack) {
        // The stack is saved as NBT right away, so later changes to the live stack are not kept.
        recoveryMap.computeIfAbsent(playerUUID, k -> new ArrayList<>())
                   .add(stack.m_41739_(new CompoundTag()));
        // Marking the data dirty makes sure the queued item is written on the next save.
        this.m_77762_(); // Mark as dirty
    }
    
    /**
     * Checks if there are items to recover for the specified player.
     */
    public boolean hasItems(UUID playerUUID) {
        return recoveryMap.containsKey(playerUUID) && !recoveryMap.get(playerUUID).isEmpty();
    }
    
    /**
     * Attempts to return stored items to the player.
     * Returns items one at a time to empty inventory slots.
     */
    public void tryReturnItems(ServerPlayer player) {
        UUID playerUUID = player.m_20148_();
        List<CompoundTag> tags = recoveryMap.get(playerUUID);
        
        if (tags == null || tags.isEmpty()) {
            return;
        }
        
        Iterator<CompoundTag> iterator = tags.iterator();
        while (iterator.hasNext()) {
            // A free slot is checked before each removal, so no item leaves the queue without a
            // place to go. Items left over stay queued for a later call.
            int freeSlot = SunpiercerBinding.findFreeInventorySlot(player);
            
            if (freeSlot < 0) {
                break;
            }
            
            CompoundTag tag = iterator.next();
            // Removal goes through the iterator to avoid a concurrent modification error while
            // looping.
            iterator.remove();
            
            player.m_150109_().m_6836_(freeSlot, ItemStack.m_41712_(tag));
        }
        
        if (tags.isEmpty()) {
            // Empty lists are removed so that the saved data has no player entries with nothing
            // left.
            recoveryMap.remove(playerUUID);
        }
        
        // Marked dirty even when nothing moved; the inventory and container are refreshed so the
        // client sees the inserted stacks.
        this.m_77762_();
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }
    
    /**
     * Gets or creates the SavedData instance, stored in the overworld.
     */
    public static SunpiercerRecoverySavedData get(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        ServerLevel overworld = server.m_129783_();
        // Every dimension resolves to the overworld storage, so all callers share one recovery
        // map.
        return overworld.m_8895_().m_164861_(
            SunpiercerRecoverySavedData::load,
            SunpiercerRecoverySavedData::new,
            DATA_NAME
        );
    }
    
    /**
     * Loads SavedData from NBT.
     */
    public static SunpiercerRecoverySavedData load(CompoundTag tag) {
        SunpiercerRecoverySavedData data = new SunpiercerRecoverySavedData();
        
        // Type 10 selects compound tags, so entries of any other type are skipped.
        ListTag entries = tag.m_128437_("entries", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            UUID uuid = entry.m_128342_("player");
            ListTag items = entry.m_128437_("items", 10);
            
            List<CompoundTag> itemList = new ArrayList<>();
            for (int j = 0; j < items.size(); j++) {
                itemList.add(items.m_128728_(j));
            }
            
            // A duplicate player UUID in the tag replaces the earlier list instead of merging with
            // it.
            data.recoveryMap.put(uuid, itemList);
        }
        
        return data;
    }
    
    /**
     * Saves SavedData to NBT.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        
        for (Map.Entry<UUID, List<CompoundTag>> entry : recoveryMap.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128362_("player", entry.getKey());
            
            ListTag items = new ListTag();
            // The same tag objects are written out without copying them.
            items.addAll(entry.getValue());
            entryTag.m_128365_("items", items);
            
            entries.add(entryTag);
        }
        
        tag.m_128365_("entries", entries);
        return tag;
    }
}
