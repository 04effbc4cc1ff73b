// SKELETON: stand-in not written yet.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhase {
}
