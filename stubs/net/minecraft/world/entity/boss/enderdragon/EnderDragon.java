// SKELETON: stand-in not written yet.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
