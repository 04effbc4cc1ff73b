// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import javax.annotation.Nullable;

/**
 * The attribute instances of one living entity, made from its type's supplier. Internal: the
 * mod reaches it only through LivingEntity (m_21051_, m_21133_).
 */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    // internal: LivingEntity builds its map from its supplier; onDirty hears every change.
    public AttributeMap(AttributeSupplier supplier, Consumer<AttributeInstance> onDirty) {
        supplier.baseValues.forEach((attribute, base) ->
                instances.put(attribute, new AttributeInstance(attribute, base, onDirty)));
    }

    // internal: the instance, or null when the entity does not have the attribute.
    @Nullable
    public AttributeInstance getInstance(Attribute attribute) {
        return instances.get(attribute);
    }

    // internal: the computed value; an attribute the entity lacks is an error, as in the game.
    public double getValue(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return instance.value();
    }

    // internal: whether the instance is the max health one (LivingEntity clamps health then).
    public static boolean isMaxHealth(AttributeInstance instance) {
        return instance.attribute() == Attributes.f_22276_;
    }
}
