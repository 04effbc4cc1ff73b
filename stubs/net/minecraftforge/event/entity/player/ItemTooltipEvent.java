// SKELETON: stand-in not written yet.
package net.minecraftforge.event.entity.player;

public class ItemTooltipEvent {
}
