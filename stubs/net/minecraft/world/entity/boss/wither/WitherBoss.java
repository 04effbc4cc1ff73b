// SKELETON: stand-in not written yet.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
