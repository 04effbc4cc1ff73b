package com.taldania.marrelics.client.render;

import com.taldania.marrelics.client.IllusionSkinCache;
import com.taldania.marrelics.registry.ModEffects;

import javax.annotation.Nullable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * «Ложное отражение»: игрок с {@link ModEffects#FALSE_REFLECTION} выглядит как
 * {@linkplain #ALPHA полупрозрачная} иллюзия с жёлтым скином. Здесь — предикат {@link #isDisguised}
 * и выбор скина {@link #reflectionSkin}.
 *
 * <p><b>Скрытие</b>: поражённый {@link ModEffects#MIRROR_VANISH} ({@link #isVanished}) не рендерится
 * вовсе. Скрываем на {@code RenderLivingEvent.Pre} отменой + гасим ник.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FalseReflectionRender {

    /**
     * Shared opacity for the disguised player's illusion.
     */
    public static final float ALPHA = 0.72f;

    private FalseReflectionRender() {
    }

    /** Эффект «Ложное отражение» сейчас активен на игроке. */
    public static boolean isDisguised(LivingEntity entity) {
        // Only client-side players count; other living entities are never disguised.
        return entity instanceof AbstractClientPlayer && entity.m_21023_(ModEffects.FALSE_REFLECTION.get());
    }

    /** Жёлтый скин иллюзии, если он уже есть. */
    @Nullable
    public static ResourceLocation reflectionSkin(LivingEntity entity) {
        // May be null while the yellow skin is not yet available; callers must then fall back.
        return IllusionSkinCache.getYellowSkin(entity.m_20148_());
    }

    /** Сейчас скрыт зеркальным укрытием. */
    public static boolean isVanished(LivingEntity entity) {
        return entity.m_21023_(ModEffects.MIRROR_VANISH.get());
    }

    /** Не рисуем модель укрытого. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderVanished(RenderLivingEvent.Pre<?, ?> event) {
        if (isVanished(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Ник замаскированного или укрытого не показываем. */
    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (event.getEntity() instanceof LivingEntity living
                && (isDisguised(living) || isVanished(living))) {
            // Denying hides the name even where it would otherwise show.
            event.setResult(Event.Result.DENY);
        }
    }
}
