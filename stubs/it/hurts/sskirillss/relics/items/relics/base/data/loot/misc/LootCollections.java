// SKELETON: stand-in not written yet.
package it.hurts.sskirillss.relics.items.relics.base.data.loot.misc;

public class LootCollections {
}
