// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Collects a mod's entries for one registry; once attached to the mod bus it registers them
 * (each supplier is called then) when that registry's RegisterEvent is posted.
 */
public class DeferredRegister<T> {
    private final ForgeRegistry<?> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean registered;

    private DeferredRegister(ForgeRegistry<?> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) {
        return new DeferredRegister<>((ForgeRegistry<?>) reg, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        ForgeRegistry<?> registry = ForgeRegistry.byName(key.m_135782_());
        // Forge accepts any key and resolves it at the register event; this stub throws for a
        // registry it does not list.
        if (registry == null) throw new IllegalArgumentException("no registry " + key.m_135782_() + " here");
        return new DeferredRegister<>(registry, modid);
    }

    /** Adds an entry "<modid>:<name>"; the supplier runs when the registry event is posted. */
    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (registered) throw new IllegalStateException("Cannot register " + name + " after the registry event of " + registry.name());
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> handle = new RegistryObject<>(id, registry);
        if (entries.putIfAbsent((RegistryObject<T>) handle, sup) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return handle;
    }

    /** Attaches this register to the mod bus, so its entries are registered with the registry event. */
    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("DeferredRegister for " + registry.name() + " already attached");
        attached = true;
        bus.addListener(this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (event.registry() != registry) return;
        registered = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            event.register(e.getKey().getId(), e.getValue());
        }
    }
}
