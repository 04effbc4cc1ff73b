// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

/** An attribute with a default value and a range (what mods register their attributes as). */
public class RangedAttribute extends Attribute {
    // host: a mod's attribute (optional-mod stand-ins make theirs with it).
    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        // No range checks here; vanilla throws on bad bounds.
        super(descriptionId, defaultValue, minValue, maxValue);
    }
}
