// SKELETON: stand-in not written yet.
package net.minecraft.world;

public class InteractionHand {
}
