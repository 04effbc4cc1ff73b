// SKELETON: stand-in not written yet.
package net.minecraft.core;

public class Direction {
}
