// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.loot.misc;

import java.util.List;

/** Named groups of vanilla chest loot tables (regular expressions over the table ids). */
public final class LootCollections {
    public static final LootCollection NETHER = new LootCollection("nether", List.of(
            "minecraft:chests/nether_bridge", "minecraft:chests/bastion_.*", "minecraft:chests/ruined_portal"));
    public static final LootCollection BASTION = new LootCollection("bastion", List.of(
            "minecraft:chests/bastion_.*"));
    public static final LootCollection COLD = new LootCollection("cold", List.of(
            "minecraft:chests/igloo_chest", "minecraft:chests/village/village_snowy_house",
            "minecraft:chests/village/village_taiga_house"));
    public static final LootCollection ANTHROPOGENIC = new LootCollection("anthropogenic", List.of(
            "minecraft:chests/village/.*", "minecraft:chests/pillager_outpost", "minecraft:chests/woodland_mansion",
            "minecraft:chests/stronghold_.*", "minecraft:chests/abandoned_mineshaft", "minecraft:chests/simple_dungeon"));
    public static final LootCollection SCULK = new LootCollection("sculk", List.of(
            "minecraft:chests/ancient_city", "minecraft:chests/ancient_city_ice_box"));

    private LootCollections() {
    }
}
