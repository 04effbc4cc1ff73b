// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

/** Builds an entity renderer from the client's shared parts. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create. */
    EntityRenderer<T> m_174009_(Context context);

    /** What a renderer is built from. */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final EntityModelSet modelSet;
        private final ItemInHandRenderer itemInHandRenderer;
        private final ModelManager modelManager;

        /**
         * Minecraft's Context is also built from the item renderer, block render dispatcher,
         * resource manager and font, which this stub leaves out.
         */
        Context(EntityRenderDispatcher entityRenderDispatcher, EntityModelSet modelSet,
                ItemInHandRenderer itemInHandRenderer, ModelManager modelManager) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.modelSet = modelSet;
            this.itemInHandRenderer = itemInHandRenderer;
            this.modelManager = modelManager;
        }

        EntityRenderDispatcher dispatcher() {
            return entityRenderDispatcher;
        }

        /** bakeLayer. */
        public ModelPart m_174023_(ModelLayerLocation location) {
            return modelSet.m_171103_(location);
        }

        /** getItemInHandRenderer. */
        public ItemInHandRenderer m_234598_() {
            return itemInHandRenderer;
        }

        /** getModelManager. */
        public ModelManager m_266367_() {
            return modelManager;
        }
    }
}
