// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Quaternionf;

/**
 * Draws a living entity: RenderLivingEvent.Pre (cancel skips), the model posed from the entity
 * into the buffer of its render type, then every layer.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    private final M model;
    private final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.f_114477_ = shadowRadius;
    }

    /** addLayer. */
    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    /** host: the layers added, in order. */
    public List<RenderLayer<T, M>> layers() {
        return java.util.Collections.unmodifiableList(layers);
    }

    /** getModel. */
    @Override
    public M m_7200_() {
        return model;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                        int packedLight) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, poseStack, buffer,
                packedLight))) {
            return;
        }
        drawModel(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** The model and layers, between the Forge events. */
    void drawModel(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                   int packedLight) {
        poseStack.m_85836_();
        float bodyRot = lerpDegrees(partialTick, entity.f_20884_, entity.f_20883_);
        poseStack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyRot)));
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, poseStack, partialTick);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        float age = entity.f_19797_ + partialTick;
        float headYaw = lerpDegrees(partialTick, entity.f_20886_, entity.f_20885_) - bodyRot;
        // The pitch is read as it is now, not blended by partialTick between the last and current
        // tick as Minecraft does.
        float headPitch = entity.m_146909_();
        float limbSwing = entity.f_267362_.m_267590_(partialTick);
        float limbSwingAmount = Math.min(1.0F, entity.f_267362_.m_267711_(partialTick));
        model.m_6973_(entity, limbSwing, limbSwingAmount, age, headYaw, headPitch);
        boolean visible = !entity.m_20145_();
        RenderType type = m_7225_(entity, visible, !visible, false);
        if (type != null) {
            // The overlay is always the plain one, so the red hurt tint Minecraft derives from the
            // entity is never drawn here.
            model.m_7695_(poseStack, buffer.m_6299_(type), packedLight, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, visible ? 1.0F : 0.15F);
        }
        if (!entity.m_5833_()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.m_6494_(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, age,
                        headYaw, headPitch);
            }
        }
        poseStack.m_85849_();
        // No RenderLivingEvent.Post is posted in this stub; Forge posts it after the name tag
        // step.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** getTextureLocation for any living entity (callers holding a LivingEntityRenderer<?, ?> reach the entity's texture through it). */
    @SuppressWarnings("unchecked")
    public ResourceLocation m_5478_(LivingEntity entity) {
        return ((EntityRenderer<T>) this).m_5478_((T) entity);
    }

    private static float lerpDegrees(float delta, float from, float to) {
        float diff = to - from;
        while (diff < -180.0F) {
            diff += 360.0F;
        }
        while (diff >= 180.0F) {
            diff -= 360.0F;
        }
        return from + delta * diff;
    }

    /** scale: adjusts the stack before the model is drawn. */
    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {
    }

    /** getRenderType: translucent when invisible to this viewer, otherwise cutout without culling. */
    protected RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // The glowing flag is ignored here; Minecraft returns an outline type for a glowing entity
        // whose body is otherwise hidden.
        if (translucent) {
            return RenderType.m_110473_(m_5478_(entity));
        }
        return bodyVisible ? RenderType.m_110458_(m_5478_(entity)) : null;
    }
}
