// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client.events.engine;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.IEventBus;

import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.client.renderer.FirstPersonRenderer;
import yesman.epicfight.client.renderer.patched.entity.PCustomHumanoidEntityRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;

/** Epic Fight's renderers: one patched renderer per entity type, and the first-person renderer. */
public class RenderEngine {
    private final Map<EntityType<?>, PatchedEntityRenderer<?, ?, ?, ?>> entityRenderers = new HashMap<>();
    private final FirstPersonRenderer firstPersonRenderer = new FirstPersonRenderer();

    /**
     * Builds the renderers (called by EpicFightMod.load): the player's, then posts
     * PatchedRenderersEvent.Add (with the vanilla renderers' context) and Modify on the mod bus.
     */
    public void registerRenderers(IEventBus modBus) {
        EntityRendererProvider.Context context = Minecraft.m_91087_().m_91290_().context();
        // Only the player type gets a patched renderer in this stub, unlike Epic Fight, which also
        // registers patched renderers for many vanilla mob types.
        entityRenderers.put(EntityType.f_20532_,
                new PCustomHumanoidEntityRenderer<>(Meshes.BIPED, context, EntityType.f_20532_));
        modBus.post(new PatchedRenderersEvent.Add(entityRenderers, context));
        modBus.post(new PatchedRenderersEvent.Modify(entityRenderers));
    }

    /** Whether Epic Fight has a patched renderer for the entity's type. */
    public boolean hasRendererFor(Entity entity) {
        return entityRenderers.containsKey(entity.m_6095_());
    }

    /** The patched renderer of an entity type, or null. */
    @SuppressWarnings("rawtypes")
    public PatchedEntityRenderer getEntityRenderer(EntityType<?> type) {
        return entityRenderers.get(type);
    }

    public FirstPersonRenderer getFirstPersonRenderer() {
        return firstPersonRenderer;
    }
}
