// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;

/** Draws one kind of entity. */
public abstract class EntityRenderer<T extends Entity> {
    /** entityRenderDispatcher. */
    protected final EntityRenderDispatcher f_114476_;
    /** shadowRadius. */
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.dispatcher();
    }

    /** getTextureLocation. */
    public abstract ResourceLocation m_5478_(T entity);

    /** render: asks (RenderNameTagEvent) whether the name tag shows; no text is drawn here. */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                        int packedLight) {
        Component name = entity.m_5446_();
        // The event's result is ignored; no tag is drawn either way.
        MinecraftForge.EVENT_BUS.post(new RenderNameTagEvent(entity, name, this, poseStack, buffer, packedLight,
                partialTick));
    }
}
