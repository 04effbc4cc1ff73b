// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

/** The vanilla attributes, with their defaults and ranges. */
public class Attributes {
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0); // MAX_HEALTH
    public static final Attribute f_22277_ = new Attribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0); // FOLLOW_RANGE
    public static final Attribute f_22278_ = new Attribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0); // KNOCKBACK_RESISTANCE
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0); // MOVEMENT_SPEED
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0); // ATTACK_DAMAGE
    public static final Attribute f_22282_ = new Attribute("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0); // ATTACK_KNOCKBACK
    public static final Attribute f_22283_ = new Attribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0); // ATTACK_SPEED
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0.0, 0.0, 30.0); // ARMOR
}
