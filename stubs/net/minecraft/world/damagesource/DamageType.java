// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

/** A kind of damage from the DAMAGE_TYPE registry: its message id and hunger cost. */
public class DamageType {
    private final String msgId;
    private final float exhaustion;

    // host: the registry (MC-WORLD) builds each vanilla and data-pack damage type with this.
    public DamageType(String msgId, float exhaustion) {
        this.msgId = msgId;
        this.exhaustion = exhaustion;
    }

    String msgId() {
        return msgId;
    }

    @Override
    public String toString() {
        return "DamageType[" + msgId + ", " + exhaustion + "]";
    }
}
