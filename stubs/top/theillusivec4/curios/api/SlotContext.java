// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/**
 * A curio slot of an entity: the slot type's identifier (e.g. "ring"), the wearer, the index among
 * the slots of that type, and whether what it holds is shown on the wearer.
 */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean visible) {
}
