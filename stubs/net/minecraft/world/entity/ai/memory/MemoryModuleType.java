// SKELETON: stand-in not written yet.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}
