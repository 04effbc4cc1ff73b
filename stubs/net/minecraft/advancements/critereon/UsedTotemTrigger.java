// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** The "used a totem" advancement trigger: remembers each trigger (no advancements here). */
public class UsedTotemTrigger {
    private final List<ItemStack> triggered = new ArrayList<>();

    public UsedTotemTrigger() {
    }

    /** trigger */
    public void m_74431_(ServerPlayer player, ItemStack totem) {
        // The player is ignored; Minecraft's trigger checks that player's advancement criteria.
        triggered.add(totem);
    }

    // host: the totems triggered so far, for tests.
    public List<ItemStack> triggered() {
        return triggered;
    }
}
