package com.taldania.marrelics.items;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-wide state for the single Seth blade, saved under DATA_NAME. Every field is written by
 * save and read back by load, so a new field needs both.
 */
public class SethBladeWorldData extends SavedData {
    private static final String DATA_NAME = "marrelics_seth_blade";

    private boolean placed;
    private boolean found;
    private UUID bladeId;
    private int generation;
    private CompoundTag snapshot;
    private UUID carrier;
    private boolean stuck;
    private BlockPos lastKnownPos;
    private String lastKnownDimension = "";
    private long lastSeenTick;

    public static SethBladeWorldData get(ServerLevel level) {
        // Always stored on the overworld, so any dimension's level returns the same instance.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                SethBladeWorldData::load,
                SethBladeWorldData::new,
                DATA_NAME
        );
    }

    public boolean isPlaced() {
        return placed;
    }

    public boolean isFound() {
        return found;
    }

    public UUID bladeId() {
        return bladeId;
    }

    public int generation() {
        return generation;
    }

    public CompoundTag snapshot() {
        return snapshot;
    }

    public UUID carrier() {
        return carrier;
    }

    public boolean isStuck() {
        return stuck;
    }

    public long lastSeenTick() {
        return lastSeenTick;
    }

    public BlockPos lastKnownPos() {
        return lastKnownPos;
    }

    public String lastKnownDimension() {
        return lastKnownDimension;
    }

    public void markPlaced() {
        if (placed) {
            return;
        }
        placed = true;
        setDirty();
    }

    public boolean claim(UUID id) {
        if (found) {
            // Once a blade is found, only the same id is accepted again; a null id is always
            // refused.
            return id != null && id.equals(bladeId);
        }
        placed = true;
        found = true;
        bladeId = id;
        // A first claim lifts generation from 0 to 1 but keeps any higher value already set.
        generation = Math.max(1, generation);
        setDirty();
        return true;
    }

    public int nextGeneration() {
        // Never returns less than 2: from 0 or 1 the result is 2, and from 3 it is 4.
        generation = Math.max(1, generation) + 1;
        setDirty();
        return generation;
    }

    public void noteCarried(UUID player, ItemStack blade, long gameTime) {
        carrier = player;
        stuck = false;
        lastSeenTick = gameTime;
        storeSnapshot(blade);
        setDirty();
    }

    /**
     * A stuck blade has no carrier; the position and dimension are kept so it can be located
     * later.
     */
    public void noteStuck(ServerLevel level, BlockPos pos, ItemStack blade, long gameTime) {
        carrier = null;
        stuck = true;
        lastSeenTick = gameTime;
        lastKnownPos = pos;
        lastKnownDimension = level.dimension().location().toString();
        storeSnapshot(blade);
        setDirty();
    }

    public void touch(long gameTime) {
        lastSeenTick = gameTime;
        setDirty();
    }

    /**
     * An empty or null stack leaves the previous snapshot in place instead of clearing it.
     */
    private void storeSnapshot(ItemStack blade) {
        if (blade == null || blade.isEmpty()) {
            return;
        }

        snapshot = blade.save(new CompoundTag());
    }

    /**
     * Returns every field to the same values a fresh instance has.
     */
    public void reset() {
        placed = false;
        found = false;
        bladeId = null;
        generation = 0;
        snapshot = null;
        carrier = null;
        stuck = false;
        lastKnownPos = null;
        lastKnownDimension = "";
        lastSeenTick = 0;
        setDirty();
    }

    public static SethBladeWorldData load(CompoundTag tag) {
        SethBladeWorldData data = new SethBladeWorldData();
        data.placed = tag.getBoolean("placed");
        data.found = tag.getBoolean("found");

        if (tag.hasUUID("blade_id")) {
            data.bladeId = tag.getUUID("blade_id");
        }

        data.generation = tag.getInt("generation");
        if (tag.contains("snapshot")) {
            data.snapshot = tag.getCompound("snapshot");
        }
        if (tag.hasUUID("carrier")) {
            data.carrier = tag.getUUID("carrier");
        }
        data.stuck = tag.getBoolean("stuck");
        // Only pos_x is checked; pos_y and pos_z are written together with it by save.
        if (tag.contains("pos_x")) {
            data.lastKnownPos = new BlockPos(tag.getInt("pos_x"), tag.getInt("pos_y"), tag.getInt("pos_z"));
        }
        // A missing key reads as an empty string, matching the default.
        data.lastKnownDimension = tag.getString("dimension");
        data.lastSeenTick = tag.getLong("last_seen");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        tag.putBoolean("placed", placed);
        tag.putBoolean("found", found);
        if (bladeId != null) {
            tag.putUUID("blade_id", bladeId);
        }
        tag.putInt("generation", generation);
        if (snapshot != null) {
            tag.put("snapshot", snapshot);
        }
        if (carrier != null) {
            tag.putUUID("carrier", carrier);
        }
        tag.putBoolean("stuck", stuck);
        if (lastKnownPos != null) {
            tag.putInt("pos_x", lastKnownPos.getX());
            tag.putInt("pos_y", lastKnownPos.getY());
            tag.putInt("pos_z", lastKnownPos.getZ());
        }
        tag.putString("dimension", lastKnownDimension);
        tag.putLong("last_seen", lastSeenTick);
        return tag;
    }
}
