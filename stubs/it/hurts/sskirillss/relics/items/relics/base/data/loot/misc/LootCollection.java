// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.loot.misc;

import java.util.List;

/** A named group of loot table patterns; the type of the LootCollections constants. */
public record LootCollection(String id, List<String> tables) {
}
