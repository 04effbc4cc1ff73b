// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus once per registry; DeferredRegisters add their entries to it. */
public class RegisterEvent extends Event {
    private final ForgeRegistry<?> registry;

    RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    ForgeRegistry<?> registry() {
        return registry;
    }

    /**
     * Unlike Forge, no registry key is checked here.
     */
    @SuppressWarnings("unchecked")
    <T> void register(ResourceLocation name, Supplier<? extends T> valueSupplier) {
        ((ForgeRegistry<T>) registry).register(name, valueSupplier.get());
    }
}
