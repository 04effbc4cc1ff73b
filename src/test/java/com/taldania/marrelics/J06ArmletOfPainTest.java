package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taldania.marrelics.event.ArmletOfPainEventHandler;
import com.taldania.marrelics.registry.ModCreativeTabs;
import com.taldania.marrelics.registry.ModItems;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** J06: the Armlet of Pain is held back by RelicRollout; its handler stays inert behind the gate. */
class J06ArmletOfPainTest extends ModTestBase {

    @Test
    void j06_heldBackArmletIsAbsentAndAStaleVowSwitchesOff() {
        // A held-back item has an empty registry object, no registry entry and no creative tab
        // stack.
        assertFalse(ModItems.ARMLET_OF_PAIN.isPresent());
        assertNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation("marrelics", "armlet_of_pain")));
        assertFalse(ModCreativeTabs.MAR_RELICS_TAB.get().displayItems().stream()
                .anyMatch(stack -> "armlet_of_pain".equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_())));

        // A vow left on in a save (6 health granted, its +6 max health still applied): with no
        // armlet to be found, the first tick switches it off and takes the granted health back.
        CompoundTag data = game.player().getPersistentData();
        data.m_128379_("marrelics_armlet_on", true);
        data.m_128347_("marrelics_armlet_granted", 6.0D);
        // The UUID has to be the one the handler removes by. Otherwise max health would stay at
        // 26.
        game.player().m_21051_(Attributes.f_22276_).m_22118_(new AttributeModifier(
                UUID.fromString("7d0b7a52-3c1e-4f6a-9d2b-1a8e5f4c6b01"), "Armlet of Pain health", 6.0D,
                AttributeModifier.Operation.ADDITION));
        // This is 18 of the boosted 26 max health.
        game.player().m_21153_(18.0F);

        tick(1);
        assertFalse(ArmletOfPainEventHandler.isOn(game.player()));
        assertFalse(data.m_128441_("marrelics_armlet_granted"));
        assertEquals(20.0F, game.player().m_21233_());
        // 18 minus the 6 granted is 12.
        assertEquals(12.0F, game.player().m_21223_());
    }
}
