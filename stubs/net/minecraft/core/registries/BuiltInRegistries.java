// SKELETON: stand-in not written yet.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
