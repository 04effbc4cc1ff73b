// SKELETON: stand-in not written yet.
package net.minecraft.resources;

public class ResourceLocation {
}
