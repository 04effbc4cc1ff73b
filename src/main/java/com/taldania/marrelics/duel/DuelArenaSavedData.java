/*
 * Stores per-arena block backups in the level's saved data, so an arena's original blocks can be
 * put back even after a restart. saveArena turns each block snapshot into a tag with a packed
 * position, a block state and optional block-entity data, and files it under the arena id;
 * removeArena drops that entry. load and m_7176_ move the same tags to and from disk unchanged.
 * restoreAllArenas replays every stored backup into the level and clears it. Each change marks the
 * data dirty so the storage writes it out.
 */
package com.taldania.marrelics.duel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

public class DuelArenaSavedData extends SavedData {
    private static final String DATA_NAME = "marrelics_duel_arenas";
    /**
     * Maps each arena id to its backup, with one entry per arena whose blocks are still waiting to
     * be restored.
     */
    private final Map<UUID, ArenaBackup> backups = new HashMap<>();

    public static class ArenaBackup {
        public final Map<BlockPos, CompoundTag> blocks = new HashMap<>();
    }

    public void saveArena(UUID id, Map<BlockPos, DuelArena.BlockSnapshot> originalBlocks, ServerLevel level) {
        ArenaBackup backup = new ArenaBackup();
        for (Map.Entry<BlockPos, DuelArena.BlockSnapshot> entry : originalBlocks.entrySet()) {
            CompoundTag blockTag = new CompoundTag();
            // The position is stored as a packed long, and restoreBackup and load unpack it with
            // the matching BlockPos call.
            blockTag.m_128356_("pos", entry.getKey().m_121878_());
            blockTag.m_128365_("state", NbtUtils.m_129202_(entry.getValue().state));
            if (entry.getValue().nbt != null) {
                blockTag.m_128365_("be_data", entry.getValue().nbt);
            }
            backup.blocks.put(entry.getKey(), blockTag);
        }
        // A second save under the same id replaces the earlier backup instead of merging with it.
        backups.put(id, backup);
        this.m_77762_();
    }

    public void removeArena(UUID id) {
        backups.remove(id);
        this.m_77762_();
    }

    // ВОССТАНОВЛЕНИЕ ВСЕХ СОХРАНЁННЫХ АРЕН РАЗОМ
    public void restoreAllArenas(ServerLevel level) {
        if (backups.isEmpty()) return;

        Iterator<Map.Entry<UUID, ArenaBackup>> it = backups.entrySet().iterator();
        while (it.hasNext()) {
            ArenaBackup backup = it.next().getValue();
            restoreBackup(level, backup);
            // Each backup is removed and the storage is flushed right after it is replayed. If the
            // server stops partway, arenas that were already restored are not replayed again.
            it.remove();
            this.m_77762_();
            level.m_8895_().m_78151_(); // Принудительно записываем состояние на диск
        }
    }

    private static void restoreBackup(ServerLevel level, ArenaBackup backup) {
        // The blocks come from a HashMap, so they are placed in no fixed order.
        for (CompoundTag tag : backup.blocks.values()) {
            BlockPos pos = BlockPos.m_122022_(tag.m_128454_("pos"));
            BlockState state = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), tag.m_128469_("state"));

            // Flag 3 both updates neighbours and sends the change to clients.
            level.m_7731_(pos, state, 3);

            if (tag.m_128441_("be_data")) {
                // Placing the state may already have created a fresh, empty block entity, so it is
                // removed first and the rebuilt one carrying the saved data takes its place. If
                // the block no longer makes a block entity, the saved data is dropped.
                level.m_46747_(pos);
                if (state.m_60734_() instanceof EntityBlock eb) {
                    BlockEntity newBe = eb.m_142194_(pos, state);
                    if (newBe != null) {
                        newBe.m_142466_(tag.m_128469_("be_data"));
                        level.m_151523_(newBe);
                    }
                }
            }
        }
    }

    public static DuelArenaSavedData get(ServerLevel level) {
        // On first request this reads the stored tag through load, or starts empty, and the
        // level's data storage caches the result under DATA_NAME.
        return level.m_8895_().m_164861_(DuelArenaSavedData::load, DuelArenaSavedData::new, DATA_NAME);
    }

    public static DuelArenaSavedData load(CompoundTag tag) {
        DuelArenaSavedData data = new DuelArenaSavedData();
        // Type 10 selects compound entries. A missing list reads as empty, so a fresh tag yields
        // no backups.
        ListTag arenaList = tag.m_128437_("arenas", 10);
        for (int i = 0; i < arenaList.size(); i++) {
            CompoundTag arenaTag = arenaList.m_128728_(i);
            UUID arenaId = arenaTag.m_128342_("id");
            ArenaBackup backup = new ArenaBackup();
            ListTag blockList = arenaTag.m_128437_("blocks", 10);
            for (int j = 0; j < blockList.size(); j++) {
                CompoundTag bt = blockList.m_128728_(j);
                BlockPos pos = BlockPos.m_122022_(bt.m_128454_("pos"));
                // The whole block tag is kept as loaded, so m_7176_ writes it back unchanged and
                // restoreBackup reads the same keys.
                backup.blocks.put(pos, bt);
            }
            data.backups.put(arenaId, backup);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag arenaList = new ListTag();
        for (Map.Entry<UUID, ArenaBackup> entry : backups.entrySet()) {
            CompoundTag arenaTag = new CompoundTag();
            arenaTag.m_128362_("id", entry.getKey());
            ListTag blockList = new ListTag();
            // Only the tag values are written. The map key is rebuilt from each tag's own pos on
            // load.
            for (CompoundTag bt : entry.getValue().blocks.values()) {
                blockList.add(bt);
            }
            arenaTag.m_128365_("blocks", blockList);
            arenaList.add(arenaTag);
        }
        tag.m_128365_("arenas", arenaList);
        return tag;
    }
}
