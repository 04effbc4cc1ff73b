// SKELETON: stand-in not written yet.
package net.minecraftforge.event;

public class LootTableLoadEvent {
}
