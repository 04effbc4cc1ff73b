// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** The statistics the mod awards. */
public class Stats {
    public static final ResourceLocation f_12931_ = new ResourceLocation("minecraft", "damage_taken"); // DAMAGE_TAKEN (custom stat)
    public static final StatType<Item> f_12982_ = new StatType<>("minecraft:used"); // ITEM_USED
}
