// SKELETON: stand-in not written yet.
package net.caffeinemc.mods.sodium.api.vertex.format.common;

public class ModelVertex {
}
