// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.ForgeHooks;

/**
 * The attribute supplier of each living entity type, as EntityAttributeCreationEvent gave them
 * (Forge keeps them), plus attributes added to a type afterwards (as EntityAttributeModificationEvent does).
 */
public class DefaultAttributes {
    private static final Map<EntityType<?>, List<Attribute>> ADDED = new ConcurrentHashMap<>();

    // host: gives every entity of the type (made from now on) the attribute at its default,
    // e.g. a mod's attribute for players (EntityType.f_20532_).
    public static void add(EntityType<?> type, Attribute attribute) {
        ADDED.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(attribute);
    }

    // internal: the supplier LivingEntity builds its attributes from: Forge's one, else
    // the built-in fallback, with the added attributes.
    public static AttributeSupplier getSupplier(EntityType<?> type, AttributeSupplier fallback) {
        AttributeSupplier supplier = ForgeHooks.getAttributesView().getOrDefault(type, fallback);
        List<Attribute> added = ADDED.get(type);
        if (added == null || added.isEmpty()) return supplier;
        Map<Attribute, Double> values = new LinkedHashMap<>(supplier.baseValues);
        for (Attribute attribute : added) values.putIfAbsent(attribute, attribute.defaultValue());
        return new AttributeSupplier(values);
    }
}
