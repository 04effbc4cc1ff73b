// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Client hooks that let items change how armour looks; no item here supplies its own. */
public class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    /** The armour model for the stack: the default model, as no item extension replaces it here. */
    public static Model getArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> defaultModel) {
        return defaultModel;
    }

    /** The armour texture for the stack: the default path, as no item overrides it here. */
    public static String getArmorTexture(Entity entity, ItemStack stack, String defaultTexture, EquipmentSlot slot, String type) {
        return defaultTexture;
    }
}
