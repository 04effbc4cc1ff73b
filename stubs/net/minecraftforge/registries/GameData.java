// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/** Posts the registry events: one RegisterEvent per registry, in order. */
public final class GameData {
    private GameData() {
    }

    // host: called by the mod loader after the mod is constructed.
    public static void postRegisterEvents(IEventBus modBus) {
        ForgeRegistries.ITEMS.getClass(); // makes sure every registry exists
        List<ForgeRegistry<?>> registries;
        synchronized (ForgeRegistry.ALL) {
            registries = List.copyOf(ForgeRegistry.ALL);
        }
        for (ForgeRegistry<?> registry : registries) {
            modBus.post(new RegisterEvent(registry));
        }
    }

    // host: a registry by name (e.g. forge:global_loot_modifier_serializers), or null.
    public static IForgeRegistry<?> getRegistry(ResourceLocation name) {
        ForgeRegistries.ITEMS.getClass(); // makes sure every registry exists
        return ForgeRegistry.byName(name);
    }
}
