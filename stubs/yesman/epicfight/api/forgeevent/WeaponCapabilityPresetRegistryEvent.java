// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.forgeevent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.Event;

import yesman.epicfight.world.capabilities.item.CapabilityItem;

/** Posted on the mod bus so mods can register weapon capability presets by name. */
public class WeaponCapabilityPresetRegistryEvent extends Event {
    private final Map<ResourceLocation, Function<Item, CapabilityItem.Builder>> typeEntry = new HashMap<>();

    // Posted by EpicFightMod.load.
    public WeaponCapabilityPresetRegistryEvent() {
    }

    /** Preset name to builder factory (item to capability builder). */
    public Map<ResourceLocation, Function<Item, CapabilityItem.Builder>> getTypeEntry() {
        return typeEntry;
    }
}
