// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** The context of the mod being constructed: its own event bus. */
public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    /** The bus of the mod being loaded (registry, setup and config events). */
    public IEventBus getModEventBus() {
        return ModLoadingContext.get().getActiveModBus();
    }
}
