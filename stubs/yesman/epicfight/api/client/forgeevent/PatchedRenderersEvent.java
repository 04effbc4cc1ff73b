// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.forgeevent;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;

/** Posted on the mod bus while Epic Fight builds its patched renderers. */
public abstract class PatchedRenderersEvent extends Event {
    private final Map<EntityType<?>, PatchedEntityRenderer<?, ?, ?, ?>> renderers;

    protected PatchedRenderersEvent(Map<EntityType<?>, PatchedEntityRenderer<?, ?, ?, ?>> renderers) {
        this.renderers = renderers;
    }

    /** Mods add renderers for their entity types. */
    public static class Add extends PatchedRenderersEvent {
        private final EntityRendererProvider.Context context;

        // Posted by the render engine.
        public Add(Map<EntityType<?>, PatchedEntityRenderer<?, ?, ?, ?>> renderers, EntityRendererProvider.Context context) {
            super(renderers);
            this.context = context;
        }

        /** Sets the patched renderer of an entity type, made now by {@code provider}. */
        public void addPatchedEntityRenderer(EntityType<?> type,
                Function<EntityType<?>, PatchedEntityRenderer<?, ?, ?, ?>> provider) {
            ((PatchedRenderersEvent) this).renderers.put(type, provider.apply(type));
        }

        /** The context vanilla renderers are made with. */
        public EntityRendererProvider.Context getContext() {
            return context;
        }
    }

    /** Mods change existing renderers. */
    public static class Modify extends PatchedRenderersEvent {
        // Posted by the render engine.
        public Modify(Map<EntityType<?>, PatchedEntityRenderer<?, ?, ?, ?>> renderers) {
            super(renderers);
        }

        /** The patched renderer of an entity type, or null. */
        public PatchedEntityRenderer<?, ?, ?, ?> get(EntityType<?> type) {
            return ((PatchedRenderersEvent) this).renderers.get(type);
        }
    }
}
