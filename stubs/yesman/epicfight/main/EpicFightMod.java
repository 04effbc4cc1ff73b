// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.main;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLEnvironment;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.forgeevent.EntityPatchRegistryEvent;
import yesman.epicfight.api.forgeevent.WeaponCapabilityPresetRegistryEvent;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

/** Epic Fight's start: what it does when it loads next to other mods. */
public class EpicFightMod {
    private static final Map<ResourceLocation, Function<Item, CapabilityItem.Builder>> WEAPON_PRESETS = new ConcurrentHashMap<>();

    /**
     * host: loads Epic Fight after the mods on {@code modBus} registered their listeners: posts
     * EntityPatchRegistryEvent (keeping the patch providers), AnimationRegistryEvent and
     * WeaponCapabilityPresetRegistryEvent (keeping the presets) on it; registers on the Forge bus the
     * server and client tick listeners (END) that update the patches' motion and advance their animators (firing animation
     * events on their side); and on the client builds the render engine, which posts
     * PatchedRenderersEvent.Add and Modify.
     */
    public static void load(IEventBus modBus) {
        EntityPatchRegistryEvent patches = new EntityPatchRegistryEvent();
        modBus.post(patches);
        EpicFightCapabilities.registerPatchProviders(patches.getTypeEntry());
        modBus.post(new AnimationManager.AnimationRegistryEvent());
        WeaponCapabilityPresetRegistryEvent presets = new WeaponCapabilityPresetRegistryEvent();
        modBus.post(presets);
        WEAPON_PRESETS.putAll(presets.getTypeEntry());
        MinecraftForge.EVENT_BUS.addListener(EpicFightMod::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(EpicFightMod::onClientTick);
        if (FMLEnvironment.dist.isClient()) {
            RenderEngine engine = new RenderEngine();
            engine.registerRenderers(modBus);
            ClientEngine.getInstance().renderEngine = engine;
        }
    }

    private static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            EpicFightCapabilities.tickPatches(false);
        }
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            EpicFightCapabilities.tickPatches(true);
        }
    }

    // host: the weapon capability preset registered under a name, or null.
    public static Function<Item, CapabilityItem.Builder> weaponPreset(ResourceLocation name) {
        return WEAPON_PRESETS.get(name);
    }
}
