// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.forgeevent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

/** Posted on the mod bus so mods can give their entity types a patch provider. */
public class EntityPatchRegistryEvent extends Event {
    private final Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> typeEntry = new HashMap<>();

    // Posted by EpicFightMod.load.
    public EntityPatchRegistryEvent() {
    }

    /** Entity type to patch provider (entity to patch factory). */
    public Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> getTypeEntry() {
        return typeEntry;
    }
}
