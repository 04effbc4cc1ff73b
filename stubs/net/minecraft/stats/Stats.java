// SKELETON: stand-in not written yet.
package net.minecraft.stats;

public class Stats {
}
