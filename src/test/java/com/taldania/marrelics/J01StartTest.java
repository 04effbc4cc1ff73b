package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.tree.CommandNode;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModCreativeTabs;
import com.taldania.marrelics.registry.ModEntities;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.IForgeRegistry;
import org.junit.jupiter.api.Test;

/** J01: the mod loads through its @Mod class and everything it owns registers. */
class J01StartTest extends ModTestBase {

    @Test
    void j01_modRegistersItsContent() {
        // 27 relics, less the three held back by RelicRollout.
        assertEquals(24, count(ForgeRegistries.ITEMS));
        assertFalse(ModItems.ARMLET_OF_PAIN.isPresent());
        assertNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation("marrelics", "last_day_spool")));
        assertTrue(ModItems.RIME_GIANT_BRACER.isPresent());
        assertEquals(9, count(ForgeRegistries.MOB_EFFECTS));
        assertEquals(6, count(ForgeRegistries.ENTITY_TYPES));
        // The summons get the attributes MARRelicsMod registers (an illusion hits for 5).
        assertEquals(5.0D, ModEntities.ILLUSION.get().m_20615_(game.level()).m_21133_(Attributes.f_22281_));
        // ARMLET_SPARK follows the held-back armlet.
        assertEquals(27, count(ForgeRegistries.PARTICLE_TYPES));
        assertEquals(4, count(ForgeRegistries.SOUND_EVENTS));

        // The tab lists the released relics only.
        assertEquals(24, ModCreativeTabs.MAR_RELICS_TAB.get().displayItems().size());
        assertNotNull(GameData.getRegistry(new ResourceLocation("forge", "global_loot_modifier_serializers"))
                .getValue(new ResourceLocation("marrelics", "seth_blade")));

        List<String> configs = ModLoadingContext.get().getConfigs().stream().map(ModConfig::getFileName).toList();
        assertEquals(List.of("marrelics-common.toml", "marrelics-client.toml"), configs);
        assertEquals(30, ModNetwork.CHANNEL.messageCount());
        List<String> commands = game.server().m_129892_().m_82094_().getRoot().getChildren().stream()
                .map(CommandNode::getName).toList();
        assertTrue(commands.containsAll(List.of("doom", "refresh")), commands.toString());
    }

    private static long count(IForgeRegistry<?> registry) {
        return registry.getKeys().stream().filter(id -> id.m_135827_().equals("marrelics")).count();
    }
}
