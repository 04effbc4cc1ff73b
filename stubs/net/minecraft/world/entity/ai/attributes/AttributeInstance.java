// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import javax.annotation.Nullable;

/**
 * One attribute of one entity: a base value and its modifiers by UUID. The value is the base,
 * plus every ADDITION, plus base times every MULTIPLY_BASE, then times (1 + amount) for every
 * MULTIPLY_TOTAL, clamped into the attribute's range.
 */
public class AttributeInstance {
    private final Attribute attribute;
    private final Consumer<AttributeInstance> onDirty;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    AttributeInstance(Attribute attribute, double baseValue, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.baseValue = baseValue;
        this.onDirty = onDirty;
    }

    Attribute attribute() {
        return attribute;
    }

    double baseValue() {
        return baseValue;
    }

    /** setBaseValue */
    public void m_22100_(double value) {
        if (value == baseValue) return;
        baseValue = value;
        onDirty.accept(this);
    }

    /** getModifier */
    @Nullable
    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    /** addTransientModifier: a modifier that is not saved; fails on a UUID already present. */
    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        onDirty.accept(this);
    }

    /** addPermanentModifier */
    public void m_22125_(AttributeModifier modifier) {
        // Unlike vanilla, it is not recorded as permanent and acts exactly like a transient
        // modifier.
        m_22118_(modifier);
    }

    /** removeModifier by UUID */
    public void m_22120_(UUID id) {
        if (modifiers.remove(id) != null) {
            onDirty.accept(this);
        }
    }

    /** The computed value (what LivingEntity.m_21133_ reads). */
    double value() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        }
        double result = value;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0 + m.m_22218_();
        }
        return attribute.sanitize(result);
    }
}
