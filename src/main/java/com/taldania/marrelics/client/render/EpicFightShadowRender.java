package com.taldania.marrelics.client.render;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector4f;

import yesman.epicfight.api.utils.math.Vec2i;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Draws an Epic Fight patched entity as a dark shadow by adding color and light
 * modifiers to its entity decorations.
 */
@OnlyIn(Dist.CLIENT)
public final class EpicFightShadowRender {
    /** Key of the color modifier. */
    private static final ResourceLocation SHADOW_TINT = new ResourceLocation("marrelics", "shadow_tint");
    /** Key of the light modifier. */
    private static final ResourceLocation SHADOW_LIGHT = new ResourceLocation("marrelics", "shadow_light");

    private EpicFightShadowRender() {}

    /** Whether Epic Fight has a renderer and a living patch for this entity. */
    public static boolean isPatched(LivingEntity entity) {
        RenderEngine engine = ClientEngine.getInstance().renderEngine;
        return engine != null && engine.hasRendererFor(entity)
                && EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class) != null;
    }

    /**
     * Darkens the entity's color, lowers its alpha and forces a minimal packed light.
     * Does nothing if the entity has no living patch.
     */
    public static void applyTint(LivingEntity entity) {
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
        if (patch == null) return;
        // The modifiers are stored under fixed keys, so calling this again stores them under the
        // same keys.
        patch.getEntityDecorations().addColorModifier(SHADOW_TINT, (argb, partialTick) -> {
            Vector4f rgba = (Vector4f) argb;
            // uniform darkening to 34% with 72% of the original alpha
            float r = 0.34F;
            float g = 0.34F;
            float b = 0.34F;
            float strength = 0.72F;
            // For example, a white opaque pixel becomes 0.34 grey with alpha 0.72.
            rgba.set(rgba.x() * r, rgba.y() * g, rgba.z() * b, rgba.w() * strength);
        });
        patch.getEntityDecorations().addLightModifier(SHADOW_LIGHT, (light, partialTick) -> {
            Vec2i packed = (Vec2i) light;
            // Both light parts, presumably block and sky light, are forced to 1, so the shadow
            // stays dark whatever the surrounding light.
            packed.x = 1;
            packed.y = 1;
        });
    }
}
