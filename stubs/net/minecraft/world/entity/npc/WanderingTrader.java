// SKELETON: stand-in not written yet.
package net.minecraft.world.entity.npc;

public class WanderingTrader {
}
