// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.client.loading;

import java.util.function.Supplier;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** The client half of loading a mod: posts the client registration events and keeps what they register. */
public final class ClientModLoader {
    private ClientModLoader() {
    }

    /**
     * host: called by the mod loader after FMLClientSetupEvent. Posts on the mod bus, in order:
     * RegisterKeyMappingsEvent, RegisterParticleProvidersEvent, EntityRenderersEvent.RegisterLayerDefinitions,
     * EntityRenderersEvent.RegisterRenderers, EntityRenderersEvent.AddLayers, RegisterGuiOverlaysEvent
     * (new overlay ids take the namespace of the mod being loaded).
     */
    public static void postRegistrationEvents(IEventBus modBus) {
        Minecraft minecraft = Minecraft.m_91087_();
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        modBus.post(keys);
        for (KeyMapping mapping : keys.mappings()) {
            minecraft.f_91066_.addKeyMapping(mapping);
        }
        modBus.post(new RegisterParticleProvidersEvent(minecraft.particleEngine()));
        EntityRenderersEvent.RegisterLayerDefinitions layers = new EntityRenderersEvent.RegisterLayerDefinitions();
        modBus.post(layers);
        for (var entry : layers.definitions().entrySet()) {
            ModelLayerLocation location = entry.getKey();
            Supplier<LayerDefinition> definition = entry.getValue();
            // Each supplier is called once here, unlike Forge, which calls them again on every
            // resource reload.
            minecraft.m_167973_().register(location, definition.get());
        }
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        minecraft.m_91290_().createRenderers(renderers.providers());
        modBus.post(new EntityRenderersEvent.AddLayers(minecraft.m_91290_().playerRenderers()));
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent(GuiOverlayManager.getOverlays(),
                ModLoadingContext.get().getActiveNamespace());
        modBus.post(overlays);
        GuiOverlayManager.setOverlays(overlays.ordered());
    }
}
