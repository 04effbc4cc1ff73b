// SKELETON: stand-in not written yet.
package it.hurts.sskirillss.relics.items.relics.base.data.leveling.misc;

public class UpgradeOperation {
}
