/*
 * Runs after any screen finishes its init on the Forge client bus. For the video settings screen,
 * it looks for the first options list among the screen's children and appends two rows to it;
 * other screens pass through unchanged.
 */
package com.taldania.marrelics.client;

import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.VideoSettingsScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds the mod's first-person shield and relic shadow options to the video settings list, each
 * on its own full-width row.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VideoSettingsHook {

	private VideoSettingsHook() {
	}

	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post event) {
		if (!(event.getScreen() instanceof VideoSettingsScreen screen)) return;
		for (GuiEventListener child : screen.m_6702_()) {
			if (child instanceof OptionsList list) {
				list.m_232528_(MARRelicsOptions.firstPersonShields());
				list.m_232528_(MARRelicsOptions.relicShadows());
				// Returning here means only the first options list gets the two rows; a screen
				// without any list gets none.
				return;
			}
		}
	}
}
