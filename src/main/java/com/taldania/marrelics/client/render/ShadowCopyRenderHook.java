/*
 * Tints shadow copies of living entities when the epicfight mod is present. At highest priority,
 * before each living entity renders, it checks the shadow registry. It then tints the entity only
 * if EpicFightShadowRender reports it patched.
 */
package com.taldania.marrelics.client.render;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.ClientShadowRegistry;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShadowCopyRenderHook {

    /**
     * Checked once at class load, so each render event costs only a field read when the mod is
     * absent.
     */
    private static final boolean EPIC_FIGHT_LOADED = ModList.get().isLoaded("epicfight");

    private ShadowCopyRenderHook() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderShadow(RenderLivingEvent.Pre<?, ?> event) {
        if (!EPIC_FIGHT_LOADED) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (!ClientShadowRegistry.isShadow(entity)) {
            return;
        }
        // Any exception from the tint path is logged as a warning and not rethrown, so the render
        // event still goes ahead.
        try {
            if (EpicFightShadowRender.isPatched(entity)) {
                EpicFightShadowRender.applyTint(entity);
            }
        } catch (Exception exception) {
            MARRelicsMod.LOGGER.warn("Failed to tint shadow of {}", entity.m_6095_(), exception);
        }
    }
}
