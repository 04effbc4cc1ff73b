// SKELETON: stand-in not written yet.
package net.minecraft.tags;

public class DamageTypeTags {
}
