// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

/** Enchantment bonuses. Stacks carry no enchantments in this stand-in, so every bonus is zero. */
public class EnchantmentHelper {
    public static float m_44833_(ItemStack stack, MobType type) { return 0.0F; } // getDamageBonus
    public static int m_44894_(LivingEntity entity) { return 0; } // getKnockbackBonus
    public static int m_44914_(LivingEntity entity) { return 0; } // getFireAspect
    public static int m_44926_(LivingEntity entity) { return 0; } // getBlockEfficiency
}
