// SKELETON: stand-in not written yet.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
