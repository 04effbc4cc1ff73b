// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** What a loot roll happens in: the level, its random, the table being rolled and parameters. */
public class LootContext {
    private final ServerLevel level;
    @Nullable private final ResourceLocation tableId;
    private final Map<LootContextParam<?>, Object> params = new HashMap<>();

    // host: a context for rolling a table (id may be null) at an origin in a level.
    public LootContext(ServerLevel level, @Nullable ResourceLocation tableId, Vec3 origin) {
        this.level = level;
        this.tableId = tableId;
        params.put(LootContextParams.f_81460_, origin);
    }

    public ServerLevel m_78952_() { return level; } // getLevel
    public RandomSource m_230907_() { return level.m_213780_(); } // getRandom

    /** Forge: the id of the table being rolled. */
    @Nullable
    public ResourceLocation getQueriedLootTableId() {
        // Gives null when no id is set; Forge gives its unknown-table id instead.
        return tableId;
    }

    /** getParamOrNull */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T m_78953_(LootContextParam<T> param) {
        return (T) params.get(param);
    }
}
