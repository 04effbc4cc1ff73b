// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** A player's item cooldowns, counted in its own ticks. */
public class ItemCooldowns {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int tickCount;

    public ItemCooldowns() {
    }

    public boolean m_41519_(Item item) { return ends.getOrDefault(item, 0) > tickCount; } // isOnCooldown

    public void m_41524_(Item item, int ticks) { ends.put(item, tickCount + ticks); } // addCooldown

    public void m_41527_(Item item) { ends.remove(item); } // removeCooldown

    /** One tick (the player's tick calls it): cooldowns run out. */
    public void m_41518_() {
        tickCount++;
        ends.values().removeIf(end -> end <= tickCount);
    }
}
