package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.config.ClientConfig;
import com.taldania.marrelics.config.ModConfig;
import org.junit.jupiter.api.Test;

/** J02: the common and client config values are read, with their defaults until set. */
class J02ConfigTest {

    @Test
    void j02_configDefaultsAndSetValuesAreRead() {
        assertTrue(ModConfig.ENABLE_RELIC_LOOT.get());
        assertEquals(ModConfig.BASE_RELIC_LOOT_CHANCE, ModConfig.CHALICE_LOOT_CHANCE.get());
        assertEquals(3, ModConfig.SETH_BLADE_ABANDON_DAYS.get());
        assertTrue(ClientConfig.firstPersonShields());
        assertFalse(ClientConfig.relicShadows());

        ClientConfig.RELIC_SHADOWS.set(true);
        ModConfig.SETH_BLADE_ABANDON_DAYS.set(0);
        try {
            assertTrue(ClientConfig.relicShadows());
            assertEquals(0, ModConfig.SETH_BLADE_ABANDON_DAYS.get());
        } finally {
            ClientConfig.RELIC_SHADOWS.set(false);
            ModConfig.SETH_BLADE_ABANDON_DAYS.set(3);
        }
    }
}
