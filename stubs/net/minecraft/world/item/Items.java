// SKELETON: stand-in not written yet.
package net.minecraft.world.item;

public class Items {
}
