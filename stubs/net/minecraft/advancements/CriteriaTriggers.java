// SKELETON: stand-in not written yet.
package net.minecraft.advancements;

public class CriteriaTriggers {
}
