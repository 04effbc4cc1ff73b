// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.event.entity.living.LivingUseTotemEvent;

/** Forge's game hooks. */
public class ForgeHooks {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> ATTRIBUTES = new HashMap<>();

    /** Posts LivingUseTotemEvent; true when the totem may save the entity (not cancelled). */
    public static boolean onLivingUseTotem(LivingEntity entity, DamageSource damageSource, ItemStack totem,
                                           InteractionHand hand) {
        return !MinecraftForge.EVENT_BUS.post(new LivingUseTotemEvent(entity, damageSource, totem, hand));
    }

    // host: the default attributes mods gave their entity types (EntityAttributeCreationEvent), for the entity stand-ins.
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributesView() {
        return Collections.unmodifiableMap(ATTRIBUTES);
    }

    // host: the map the mod loader's EntityAttributeCreationEvent fills.
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributesForLoader() {
        return ATTRIBUTES;
    }

    // host: applies the global loot modifiers to a table's roll (for the loot table stand-in).
    public static ObjectArrayList<ItemStack> modifyLoot(ResourceLocation lootTableId, ObjectArrayList<ItemStack> generatedLoot,
                                                        LootContext context) {
        // lootTableId is ignored in this stub; Forge also records it in the context so that
        // conditions can match the table.
        for (IGlobalLootModifier modifier : LootModifierManager.getAllLootMods()) {
            generatedLoot = modifier.apply(generatedLoot, context);
        }
        return generatedLoot;
    }
}
