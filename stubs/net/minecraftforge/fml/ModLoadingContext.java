// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

/** The mod being loaded: its id, its bus, its configs and its extension points. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    String modId;
    IEventBus modBus;
    final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    /**
     * One context is shared by every thread here, unlike Forge, which keeps one per thread.
     */
    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Registers a config of the mod; the loader reads it (or writes its defaults) before setup. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        if (modId == null) throw new IllegalStateException("registerConfig outside of mod loading");
        configs.add(new ModConfig(type, spec, modId));
    }

    /** Registers an extension (e.g. the config screen factory) under its type. */
    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    // host: the extension registered under a type (e.g. to open the config screen), if any.
    public <T> Optional<T> getExtensionPoint(Class<T> point) {
        Supplier<?> extension = extensions.get(point);
        return extension == null ? Optional.empty() : Optional.of(point.cast(extension.get()));
    }

    // host: the id of the mod being loaded (CLIENT names the mod's overlays with it).
    public String getActiveNamespace() {
        if (modId == null) throw new IllegalStateException("no mod is being loaded");
        return modId;
    }

    // host: the bus of the loaded mod (read by FMLJavaModLoadingContext).
    public IEventBus getActiveModBus() {
        if (modBus == null) throw new IllegalStateException("no mod is being loaded");
        return modBus;
    }

    // host: the configs the mod registered.
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
