package com.taldania.marrelics.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.taldania.marrelics.config.ClientConfig;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Player-rebindable client key bindings for MAR Relics, registered on the mod bus.
 *
 * <p>{@code FIRST_PERSON_SHIELDS} flips {@link ClientConfig#FIRST_PERSON_SHIELDS}, the same
 * setting the config screen drives.</p>
 */
@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ModKeyBindings {
    public static final String CATEGORY = "key.categories.marrelics";

    /** Unbound by default. */
    public static final KeyMapping FIRST_PERSON_SHIELDS = new KeyMapping(
            "key.marrelics.first_person_shields",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            CATEGORY);

    private ModKeyBindings() {}

    @SubscribeEvent
    public static void onRegisterKeyMappings(final RegisterKeyMappingsEvent event) {
        event.register(FIRST_PERSON_SHIELDS);
    }

    /** Drain presses once per client tick and toggle the setting, announcing it on the action bar. */
    public static void tick() {
        // Consume every queued click; an even number of clicks cancels out.
        int clicks = 0;
        // Each call consumes one queued click, so the loop empties the queue this tick.
        while (FIRST_PERSON_SHIELDS.m_90859_()) {
            clicks++;
        }
        if (clicks % 2 == 0) return;

        final boolean now = !ClientConfig.FIRST_PERSON_SHIELDS.get();
        ClientConfig.FIRST_PERSON_SHIELDS.set(now);
        // Saved immediately, like the config screen.
        ClientConfig.SPEC.save();

        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            // The true flag shows the message on the action bar instead of in chat.
            player.m_5661_(Component.m_237115_(now
                    ? "message.marrelics.first_person_shields.on"
                    : "message.marrelics.first_person_shields.off"), true);
        }
    }
}
