/*
 * Renderer for DuelArenaBarrierEntity that supplies only a texture. It extends EntityRenderer and
 * overrides m_5478_ to always return the vanilla enchantment glint texture.
 */
package com.taldania.marrelics.client.render;

import com.taldania.marrelics.duel.DuelArenaBarrierEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class DuelBarrierRenderer extends EntityRenderer<DuelArenaBarrierEntity> {

    private static final ResourceLocation EMPTY = new ResourceLocation("minecraft", "textures/misc/enchanted_item_glint.png");

    public DuelBarrierRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation m_5478_(DuelArenaBarrierEntity entity) {
        return EMPTY;
    }
}
