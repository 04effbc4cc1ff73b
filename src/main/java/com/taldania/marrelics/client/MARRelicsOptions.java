/*
 * Builds vanilla boolean option entries for the two relic visual toggles. Each entry is seeded
 * from ClientConfig when built, and writes back and saves on every change, the same as the config
 * screen buttons.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.config.ClientConfig;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

/**
 * Vanilla option instances for the relic visual toggles. Each mirrors its {@code ClientConfig}
 * entry and writes back on change.
 */
public final class MARRelicsOptions {
    private MARRelicsOptions() {}

    /**
     * The starting value is read once per call, so build a fresh instance to reflect later config
     * changes.
     */
    public static OptionInstance<Boolean> firstPersonShields() {
        return OptionInstance.m_257874_(
                "marrelics.config.first_person_shields",
                OptionInstance.m_231535_(Component.m_237115_("marrelics.config.first_person_shields.tooltip")),
                ClientConfig.FIRST_PERSON_SHIELDS.get(),
                value -> {
                    // Set then save, so both entry points leave the same stored state.
                    ClientConfig.FIRST_PERSON_SHIELDS.set(value);
                    ClientConfig.SPEC.save();
                });
    }

    public static OptionInstance<Boolean> relicShadows() {
        return OptionInstance.m_257874_(
                "marrelics.config.relic_shadows",
                OptionInstance.m_231535_(Component.m_237115_("marrelics.config.relic_shadows.tooltip")),
                ClientConfig.RELIC_SHADOWS.get(),
                value -> {
                    ClientConfig.RELIC_SHADOWS.set(value);
                    ClientConfig.SPEC.save();
                });
    }
}
