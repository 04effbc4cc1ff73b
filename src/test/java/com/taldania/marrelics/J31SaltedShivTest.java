package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.items.SaltedShivItem;
import com.taldania.marrelics.registry.ModCreativeTabs;
import com.taldania.marrelics.registry.ModItems;

import it.hurts.octostudios.octolib.modules.config.ConfigManager;
import it.hurts.sskirillss.relics.config.data.RelicConfigData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** J31: the Salted Shiv is a registered relic with its config, in the tab, out of chest loot, levelling by its data. */
class J31SaltedShivTest extends ModTestBase {

    @Test
    void j31_registeredRelicWithItsConfigAndLeveling() {
        // Looking the item up by registry name must give the same instance that the ModItems
        // holder gives.
        SaltedShivItem shiv = (SaltedShivItem) ForgeRegistries.ITEMS.getValue(new ResourceLocation("marrelics", "salted_shiv"));
        assertSame(ModItems.SALTED_SHIV.get(), shiv);
        assertTrue(ModCreativeTabs.MAR_RELICS_TAB.get().displayItems().stream().anyMatch(s -> s.m_150930_(shiv)));
        // The config registered under this path must point back to this relic.
        assertSame(shiv, ((RelicConfigData) ConfigManager.getConfig("marrelics/relics/salted_shiv")).getRelic());
        // No abilities, and no loot entries, which keeps the shiv out of chest loot.
        assertTrue(shiv.getRelicData().getAbilities().getAbilities().isEmpty());
        assertTrue(shiv.getRelicData().getLoot().entries().isEmpty());

        // 100 for level 1, then 100 more per level, up to level 10.
        assertEquals(new LevelingData(100, 10, 100), shiv.getRelicData().getLeveling());
    }
}
