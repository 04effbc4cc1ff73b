// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/** A change to an attribute, identified by its UUID: an amount applied by one of three operations. */
public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    // internal: the modifier's UUID (LivingEntity takes equipment modifiers off by it).
    public UUID id() {
        return id;
    }

    Operation operation() {
        return operation;
    }

    /** getAmount */
    public double m_22218_() {
        return amount;
    }

    @Override
    public String toString() {
        return "AttributeModifier{" + amount + ", " + operation + ", " + name + ", " + id + "}";
    }

    /**
     * ADDITION adds to the base; MULTIPLY_BASE adds base * amount; MULTIPLY_TOTAL multiplies the
     * running total by (1 + amount).
     */
    public enum Operation {
        ADDITION,
        MULTIPLY_BASE,
        MULTIPLY_TOTAL
    }
}
