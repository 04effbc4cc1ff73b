/*
 * Starts the mod through ModTestBase and checks that its content registers in the expected amounts
 * and that the worn relics fit real Curios slots. Every count is limited to the marrelics
 * namespace, so content from other loaded mods does not change it.
 */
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
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.IForgeRegistry;
import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;

/** J01: the mod loads through its @Mod class and everything it owns registers. */
class J01StartTest extends ModTestBase {

    @Test
    void j01_modRegistersItsContent() {
        // 27 relics, less the three held back by RelicRollout.
        assertEquals(24, count(ForgeRegistries.ITEMS));
        // A held-back relic is checked two ways: its handle never binds, and the registry holds no
        // entry under its id.
        assertFalse(ModItems.ARMLET_OF_PAIN.isPresent());
        assertNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation("marrelics", "last_day_spool")));
        assertTrue(ModItems.RIME_GIANT_BRACER.isPresent());
        assertEquals(9, count(ForgeRegistries.MOB_EFFECTS));
        assertEquals(6, count(ForgeRegistries.ENTITY_TYPES));
        // The summons get the attributes MARRelicsMod registers (an illusion hits for 5).
        assertEquals(5.0D, ModEntities.ILLUSION.get().m_20615_(game.level()).m_21133_(Attributes.f_22281_));
        // ARMLET_SPARK follows the held-back armlet.
        assertEquals(27, count(ForgeRegistries.PARTICLE_TYPES));
        // Four matches the four fields of ModSounds, so adding a sound there means raising this
        // count.
        assertEquals(4, count(ForgeRegistries.SOUND_EVENTS));

        // The tab lists the released relics only.
        assertEquals(24, ModCreativeTabs.MAR_RELICS_TAB.get().displayItems().size());
        // The global loot modifier serializer is looked up under the id marrelics:seth_blade.
        assertNotNull(GameData.getRegistry(new ResourceLocation("forge", "global_loot_modifier_serializers"))
                .getValue(new ResourceLocation("marrelics", "seth_blade")));

        List<String> configs = ModLoadingContext.get().getConfigs().stream().map(ModConfig::getFileName).toList();
        // List equality also checks order, so the common config has to be registered before the
        // client config.
        assertEquals(List.of("marrelics-common.toml", "marrelics-client.toml"), configs);
        // Each message registered on ModNetwork.CHANNEL raises this count by one.
        assertEquals(30, ModNetwork.CHANNEL.messageCount());
        List<String> commands = game.server().m_129892_().m_82094_().getRoot().getChildren().stream()
                .map(CommandNode::getName).toList();
        // containsAll lets other commands exist beside these two, and on failure the message lists
        // every root command found.
        assertTrue(commands.containsAll(List.of("doom", "refresh")), commands.toString());
    }

    @Test
    void j01_wornRelicsFitSlotsPlayersHave() {
        // The held weapons and the Salted Shiv are not worn; every other released relic is.
        List<String> held = List.of("sunpiercer", "shade_blade", "oblivion_scepter", "salted_shiv");
        // Held-back relics are not among the registry keys, so the loop checks only released ones.
        for (ResourceLocation id : ForgeRegistries.ITEMS.getKeys()) {
            if (!id.m_135827_().equals("marrelics") || held.contains(id.m_135815_())) continue;
            ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(id));
            // The item id is the failure message, so a failing check names the relic that has no
            // slot.
            assertFalse(CuriosApi.slotsFor(stack, game.player()).isEmpty(), id.toString());
        }
        // Players have no slot beyond the data's, so nothing can be put there.
        TestKit.equip(game.player(), "bracelet", new ItemStack(ModItems.RIME_GIANT_BRACER.get()));
        // findCurios(s -> true) matches any stack, so an empty result means equip stored nothing
        // at all.
        assertTrue(CuriosApi.getCuriosInventory(game.player()).resolve().orElseThrow().findCurios(s -> true).isEmpty());
    }

    private static long count(IForgeRegistry<?> registry) {
        return registry.getKeys().stream().filter(id -> id.m_135827_().equals("marrelics")).count();
    }
}
