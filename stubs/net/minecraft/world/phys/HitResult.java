// SKELETON: stand-in not written yet.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
    }
}
