// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Finds the renderer of each entity: players by skin model, the rest by entity type. */
public class EntityRenderDispatcher {
    /** camera. */
    public final Camera f_114358_;
    private final EntityRendererProvider.Context context;
    private final ItemInHandRenderer itemInHandRenderer;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, PlayerRenderer> playerRenderers = new LinkedHashMap<>();

    /** host: made by the integrated client. */
    public EntityRenderDispatcher(Camera camera, EntityModelSet models, ItemRenderer itemRenderer,
                                  ItemInHandRenderer itemInHandRenderer, ModelManager modelManager) {
        this.f_114358_ = camera;
        this.itemInHandRenderer = itemInHandRenderer;
        this.context = new EntityRendererProvider.Context(this, models, itemInHandRenderer, modelManager);
    }

    /** host: builds the player renderers and the renderers of the registered entity types (the client registration hook calls it). */
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        playerRenderers.put("default", new PlayerRenderer(context, false));
        playerRenderers.put("slim", new PlayerRenderer(context, true));
        providers.forEach((type, provider) -> renderers.put(type, provider.m_174009_(context)));
    }

    /** host: the context renderers are built from (Epic Fight's stand-in hands it to its renderers). */
    public EntityRendererProvider.Context context() {
        return context;
    }

    /** host: the player renderers by skin model name. */
    public Map<String, PlayerRenderer> playerRenderers() {
        return playerRenderers;
    }

    /** getItemInHandRenderer. */
    public ItemInHandRenderer m_234586_() {
        return itemInHandRenderer;
    }

    /** cameraOrientation: turns a quad to face the camera. */
    public Quaternionf m_253208_() {
        Vector3f look = f_114358_.m_253058_();
        float yaw = (float) Math.atan2(look.x(), look.z());
        float pitch = (float) Math.asin(-look.y());
        return new Quaternionf().rotationYXZ(yaw, pitch, 0.0F);
    }

    /** getPackedLightCoords: full light here (no light map). */
    public <E extends Entity> int m_114394_(E entity, float partialTick) {
        return LightTexture.m_109885_(15, 15);
    }

    /** render: the entity's renderer at (x, y, z) relative to the camera (nothing for a type without one). */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        // Only the renderer runs here; Minecraft also applies its render offset and draws shadow
        // and fire.
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    /** getRenderer (null for an entity type without one). */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            // An unknown skin model gives null here; Minecraft falls back to the "default"
            // renderer.
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderers.get(player.m_108564_());
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }
}
