// SKELETON: stand-in not written yet.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
