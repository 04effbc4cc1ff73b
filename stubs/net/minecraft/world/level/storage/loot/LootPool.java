// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** A loot pool: when all its conditions pass, each roll picks one of its entries (evenly). */
public class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootItem> entries;
    private final List<LootItemCondition> conditions;

    LootPool(String name, NumberProvider rolls, List<LootItem> entries, List<LootItemCondition> conditions) {
        this.name = name;
        this.rolls = rolls;
        this.entries = entries;
        this.conditions = conditions;
    }

    /** lootPool: a new builder. */
    public static Builder m_79043_() {
        return new Builder();
    }

    // host: the pool's name.
    public String getName() {
        return name;
    }

    // Used by LootTable: adds this pool's rolls to the output.
    void roll(LootContext ctx, List<ItemStack> out) {
        for (LootItemCondition c : conditions) {
            if (!c.test(ctx)) return;
        }
        int n = rolls.m_142683_(ctx);
        for (int i = 0; i < n && !entries.isEmpty(); i++) {
            // Picks entries evenly here; Minecraft weights each entry and adds bonus rolls from
            // luck.
            out.add(entries.get(ctx.m_230907_().m_188503_(entries.size())).create(ctx));
        }
    }

    /** Builds a pool. */
    public static class Builder {
        private String name;
        private NumberProvider rolls = ConstantValue.m_165692_(1);
        private final List<LootItem> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();

        /** Forge: the pool's name. */
        public Builder name(String name) { this.name = name; return this; }
        public Builder m_165133_(NumberProvider rolls) { this.rolls = rolls; return this; } // setRolls
        public Builder m_79076_(LootItem.Builder entry) { entries.add(entry.build()); return this; } // add
        public Builder m_79080_(LootItemCondition.Builder condition) { conditions.add(condition.m_6409_()); return this; } // when
        public LootPool m_79082_() { return new LootPool(name, rolls, List.copyOf(entries), List.copyOf(conditions)); } // build
    }
}
