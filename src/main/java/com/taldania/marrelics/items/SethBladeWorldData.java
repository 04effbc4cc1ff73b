/*
 * Keeps one per-world record of a single blade: whether it has been placed or found, which id
 * claimed it, a generation counter, and where it was last seen. That last place is either a
 * carrying player or a stuck block position in a named dimension, stored with a snapshot of the
 * item. The getters return the fields as they are, and every mutator ends with a call to m_77762_.
 * load and m_7176_ read and write the same tag keys, so renaming a key in one means renaming it in
 * the other.
 */
package com.taldania.marrelics.items;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public class SethBladeWorldData extends SavedData {
    /**
     * Key passed to the storage lookup in get; a different value would look up a different record.
     */
    private static final String DATA_NAME = "marrelics_seth_blade";

    private boolean placed;
    private boolean found;
    private UUID bladeId;
    /**
     * Starts at 0 on a fresh record, is lifted to at least 1 by claim or nextGeneration, and goes
     * back to 0 on reset.
     */
    private int generation;
    private CompoundTag snapshot;
    private UUID carrier;
    private boolean stuck;
    /**
     * Stays null until noteStuck sets it; while it is null, m_7176_ writes no pos_x, pos_y or
     * pos_z, and load leaves it null.
     */
    private BlockPos lastKnownPos;
    /**
     * Defaults to an empty string instead of null, so m_7176_ can write the dimension key without
     * a null check.
     */
    private String lastKnownDimension = "";
    private long lastSeenTick;

    public static SethBladeWorldData get(ServerLevel level) {
        // Gets the record through the server reached from the level, passing load for stored data,
        // the no-argument constructor for a fresh record, and DATA_NAME as the key.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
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
        m_77762_();
    }

    /**
     * The first claim wins. While found is false, it stores the id, sets placed and found, lifts
     * generation to at least 1 and returns true. After that, only an equal id returns true. For
     * example, claim(a) then claim(b) returns true then false, and a later claim(null) returns
     * false.
     */
    public boolean claim(UUID id) {
        if (found) {
            return id != null && id.equals(bladeId);
        }
        placed = true;
        found = true;
        bladeId = id;
        generation = Math.max(1, generation);
        m_77762_();
        return true;
    }

    public int nextGeneration() {
        // Counts up from at least 1, so a fresh record at 0 and a claimed one at 1 both return 2,
        // and the next call returns 3.
        generation = Math.max(1, generation) + 1;
        m_77762_();
        return generation;
    }

    /**
     * Clears the stuck state but leaves lastKnownPos and lastKnownDimension as they were.
     */
    public void noteCarried(UUID player, ItemStack blade, long gameTime) {
        carrier = player;
        stuck = false;
        lastSeenTick = gameTime;
        storeSnapshot(blade);
        m_77762_();
    }

    /**
     * Clears the carrier; the dimension is stored as the string form of the level's
     * m_46472_().m_135782_().
     */
    public void noteStuck(ServerLevel level, BlockPos pos, ItemStack blade, long gameTime) {
        carrier = null;
        stuck = true;
        lastSeenTick = gameTime;
        lastKnownPos = pos;
        lastKnownDimension = level.m_46472_().m_135782_().toString();
        storeSnapshot(blade);
        m_77762_();
    }

    public void touch(long gameTime) {
        lastSeenTick = gameTime;
        m_77762_();
    }

    private void storeSnapshot(ItemStack blade) {
        // A null or empty stack returns early, so the last stored snapshot is kept.
        if (blade == null || blade.m_41619_()) {
            return;
        }

        snapshot = blade.m_41739_(new CompoundTag());
    }

    /**
     * Puts every field back to its value on a freshly constructed record.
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
        m_77762_();
    }

    public static SethBladeWorldData load(CompoundTag tag) {
        SethBladeWorldData data = new SethBladeWorldData();
        data.placed = tag.m_128471_("placed");
        data.found = tag.m_128471_("found");

        // Each optional key is checked before it is read, so a tag without it leaves the field
        // null.
        if (tag.m_128403_("blade_id")) {
            data.bladeId = tag.m_128342_("blade_id");
        }

        data.generation = tag.m_128451_("generation");
        if (tag.m_128441_("snapshot")) {
            data.snapshot = tag.m_128469_("snapshot");
        }
        if (tag.m_128403_("carrier")) {
            data.carrier = tag.m_128342_("carrier");
        }
        data.stuck = tag.m_128471_("stuck");
        // Only pos_x is checked; pos_y and pos_z are read without a check because m_7176_ writes
        // all three together.
        if (tag.m_128441_("pos_x")) {
            data.lastKnownPos = new BlockPos(tag.m_128451_("pos_x"), tag.m_128451_("pos_y"), tag.m_128451_("pos_z"));
        }
        data.lastKnownDimension = tag.m_128461_("dimension");
        data.lastSeenTick = tag.m_128454_("last_seen");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("placed", placed);
        tag.m_128379_("found", found);
        if (bladeId != null) {
            tag.m_128362_("blade_id", bladeId);
        }
        tag.m_128405_("generation", generation);
        if (snapshot != null) {
            tag.m_128365_("snapshot", snapshot);
        }
        if (carrier != null) {
            tag.m_128362_("carrier", carrier);
        }
        tag.m_128379_("stuck", stuck);
        if (lastKnownPos != null) {
            tag.m_128405_("pos_x", lastKnownPos.m_123341_());
            tag.m_128405_("pos_y", lastKnownPos.m_123342_());
            tag.m_128405_("pos_z", lastKnownPos.m_123343_());
        }
        tag.m_128359_("dimension", lastKnownDimension);
        tag.m_128356_("last_seen", lastSeenTick);
        return tag;
    }
}
