/*
 * Renders client frames and reads back the recorded GUI draws to check the HUD overlays and the
 * slot locks. State arrives through a ModNetwork packet or an effect, a tick lets the client
 * handle it, then frame() renders once and its draws are matched by texture, position, color or
 * text. Lock tests open an inventory screen with a curio slot added by hand and try clicks, drags
 * and key events against the chains drawn: doom blocks occupied vanilla slots, a duel blocks every
 * slot, and Shadow Void only draws chains over curio slots. The last test checks what the client
 * registration events added.
 */
package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.ModKeyBindings;
import com.taldania.marrelics.client.StillFallingGhostLayer;
import com.taldania.marrelics.client.model.ApostleOfDecayModel;
import com.taldania.marrelics.client.model.CrimsonChestplateModel;
import com.taldania.marrelics.client.model.DeadLightLanternModel;
import com.taldania.marrelics.client.model.DemonicCrownModel;
import com.taldania.marrelics.client.model.IchorVesselModel;
import com.taldania.marrelics.client.model.IllusionCapeClaspModel;
import com.taldania.marrelics.client.model.PrismOfRetributionModel;
import com.taldania.marrelics.client.model.RimeGiantBracerModel;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import top.theillusivec4.curios.common.inventory.CurioSlot;

/** J40: the HUD overlays and the doom, duel and Shadow Void slot locks; and the client registrations. */
class J40HudOverlaysTest extends ModTestBase {
    /**
     * The chains drawn for doom and Shadow Void; the duel uses the transparent 32x32 texture
     * below.
     */
    private static final ResourceLocation LOCK = new ResourceLocation("marrelics", "textures/gui/lock_chains.png");
    private static final ResourceLocation DUEL_LOCK =
            new ResourceLocation("marrelics", "textures/gui/lock_chains_transparent_32x32.png");

    private Minecraft mc;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        mc = game.client();
        player = game.player();
    }

    /**
     * Renders one frame at partial tick 0 and returns the draws of the GUI that frame used, so
     * each call sees only its own frame.
     */
    private List<GuiGraphics.Draw> frame() {
        mc.renderFrame(0.0F);
        return mc.lastGui().draws();
    }

    private static boolean drew(List<GuiGraphics.Draw> draws, String texture) {
        // A draw without a texture, such as text, is skipped instead of failing on null.
        return draws.stream().anyMatch(d -> d.texture() != null && d.texture().toString().equals(texture));
    }

    /** The inventory screen, with the worn charm's curio slot added as Curios' screen has it. */
    private InventoryMenu openInventory() {
        // Wearing a charm gives the curio slot an item; the slot is added at (77, 44) inside the
        // screen, where the Shadow Void chains and the curio clicks are aimed.
        TestKit.equip(player, "charm", new ItemStack(ModItems.IMMUNE_BAR.get()));
        InventoryMenu menu = new InventoryMenu(mc.f_91074_.m_150109_(), true, mc.f_91074_);
        menu.f_38839_.add(new CurioSlot(mc.f_91074_, "charm", 0, 77, 44));
        // An anonymous subclass opens the effect-rendering inventory screen on that menu.
        mc.m_91152_(new EffectRenderingInventoryScreen<>(menu, Component.m_237113_("Inventory")) {});
        return menu;
    }

    @Test
    void j40_overlaysDrawOnlyWhileTheirStateIsSet() {
        // With no state set, the frame draws nothing at all.
        assertEquals(List.of(), frame());

        ModNetwork.sendIchorState(player, 6.0F, 10.0F, 1);
        ModNetwork.sendTimeDilation(player, 0.5F, 100, true);
        ModNetwork.sendBloodSentence(player, player, 0, 100);
        // Ten ticks let the packets arrive and the frost coat grow to 10 of its 20 ticks.
        tick(10);
        List<GuiGraphics.Draw> draws = frame();
        assertTrue(drew(draws, "marrelics:textures/gui/ichor_hearts.png"));
        // The frost outline is tinted by the coat's growth (10 of 20 ticks) times presence and 0.72.
        GuiGraphics.Draw frost = draws.stream()
                .filter(d -> "minecraft:textures/misc/powder_snow_outline.png".equals(String.valueOf(d.texture())))
                .findFirst().orElseThrow();
        int alpha = frost.color() >>> 24;
        // Worked: growth 10/20 = 0.5, times presence and 0.72, so the alpha byte is above 0 and
        // below 0.72 × 255, about 183.6.
        assertTrue(alpha > 0 && alpha < 0.72 * 255, "alpha " + alpha);
        assertTrue(draws.stream().anyMatch(d -> "Searching for a name...".equals(d.text())));

        // The vessel taken off: its hearts go.
        ModNetwork.sendIchorState(player, 6.0F, 10.0F, 0);
        // One tick for the packet with 0 worn vessels to clear the hearts.
        tick(1);
        assertFalse(drew(frame(), "marrelics:textures/gui/ichor_hearts.png"));
    }

    @Test
    void j40_doomLocksOccupiedNonCurioSlots() {
        // Fills hotbar slot 0 so that doom has an occupied slot to lock.
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42740_));
        ModNetwork.sendDoomState(player, true);
        tick(1);
        // Hotbar slot 0 (screen 427x240): chains at (427/2 - 88, 240 - 19).
        assertTrue(frame().stream().anyMatch(d -> LOCK.equals(d.texture()) && d.x() == 125 && d.y() == 221));
        // In play, the blocked key's press is taken back before the game reads it.
        KeyMapping dropKey = mc.f_91066_.f_92094_;
        // The key is marked pressed before the key event is posted; the check after shows the
        // handler took the press back.
        dropKey.press();
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(dropKey.getKey().m_84873_(), 0, GLFW.GLFW_PRESS, 0));
        assertFalse(dropKey.m_90859_());

        InventoryMenu menu = openInventory();
        // The screen box starts at (125, 37); hotbar slot 0 sits at (8, 142) in it, the curio slot at (77, 44).
        List<GuiGraphics.Draw> draws = frame();
        // 125 + 8 = 133 and 37 + 142 = 179: the chains sit on hotbar slot 0 inside the screen.
        assertTrue(draws.stream().anyMatch(d -> LOCK.equals(d.texture()) && d.x() == 133 && d.y() == 179));
        // Nothing is drawn at the curio slot, (125 + 77, 37 + 44) = (202, 81), since doom leaves
        // curio slots alone.
        assertFalse(draws.stream().anyMatch(d -> d.x() == 202 && d.y() == 81));
        // (140, 185) falls inside hotbar slot 0 at (133, 179), so the click on the occupied slot
        // is refused.
        assertFalse(mc.clickMouse(140, 185, 0), "occupied slot");
        // (140, 128) lands on an empty vanilla slot, which doom lets through.
        assertTrue(mc.clickMouse(140, 128, 0), "empty slot");
        // (205, 85) lands on the curio slot at (202, 81), which stays clickable under doom.
        assertTrue(mc.clickMouse(205, 85, 0), "curio slot");
        // The drag from the empty slot passes now but is refused once the menu is given an item
        // stack.
        assertTrue(mc.dragMouse(140, 128, 0, 4, 4));
        menu.m_142503_(new ItemStack(Items.f_42740_));
        assertFalse(mc.dragMouse(140, 128, 0, 4, 4));
        // The drop key's code is read from the options, so the screen event uses whatever key is
        // bound.
        int drop = mc.f_91066_.f_92094_.getKey().m_84873_();
        // Forge's post returns true when the event is cancelled: the drop key is blocked inside
        // the screen too.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(mc.f_91080_, drop, 0, 0)));

        ModNetwork.sendDoomState(player, false);
        tick(1);
        // With doom off, the same click on the occupied slot passes and no chains are drawn.
        assertTrue(mc.clickMouse(140, 185, 0));
        assertFalse(drew(frame(), LOCK.toString()));
    }

    @Test
    void j40_duelLocksEveryClickAndDrag() {
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42740_));
        ModNetwork.sendDuelLockState(player, true);
        tick(1);
        openInventory();
        List<GuiGraphics.Draw> draws = frame();
        // Under a duel the HUD hotbar slot and the screen's hotbar slot both get the transparent
        // chains, at the same points as doom.
        assertTrue(draws.stream().anyMatch(d -> DUEL_LOCK.equals(d.texture()) && d.x() == 125 && d.y() == 221));
        assertTrue(draws.stream().anyMatch(d -> DUEL_LOCK.equals(d.texture()) && d.x() == 133 && d.y() == 179));
        // Unlike doom, the duel refuses the click on an empty slot too, and the drag.
        assertFalse(mc.clickMouse(140, 128, 0), "even an empty slot");
        assertFalse(mc.dragMouse(140, 128, 0, 4, 4));
    }

    @Test
    void j40_shadowVoidChainsTheCurioSlotsOnly() {
        openInventory();
        assertFalse(drew(frame(), LOCK.toString()));

        // A 200-tick Shadow Void at amplifier 0; one tick lets the client see it.
        player.m_7292_(new MobEffectInstance(ModEffects.SHADOW_VOID.get(), 200, 0));
        tick(1);
        List<GuiGraphics.Draw> locks = frame().stream().filter(d -> LOCK.equals(d.texture())).toList();
        // Exactly one chain, at the curio slot (202, 81), and none on the hotbar.
        assertEquals(1, locks.size());
        assertEquals(List.of(202, 81), List.of(locks.get(0).x(), locks.get(0).y()));
        // Only drawn: the curio clicks are refused on the server (AbstractContainerMenuMixin).
        assertTrue(mc.clickMouse(205, 85, 0));
    }

    @Test
    void j40_clientRegistrationEventsRegisterTheModsClientParts() {
        List<String> overlays = GuiOverlayManager.getOverlays().stream().map(NamedGuiOverlay::id)
                .map(ResourceLocation::toString).toList();
        // Each overlay must sit directly after its vanilla neighbour: primordial_cold after
        // frostbite, ichor_hearts after player_health.
        assertEquals(overlays.indexOf("minecraft:frostbite") + 1, overlays.indexOf("marrelics:primordial_cold"));
        assertEquals(overlays.indexOf("minecraft:player_health") + 1, overlays.indexOf("marrelics:ichor_hearts"));
        assertTrue(mc.f_91066_.keyMappings().contains(ModKeyBindings.FIRST_PERSON_SHIELDS));

        // Each listed model layer must bake without throwing.
        for (ModelLayerLocation layer : List.of(CrimsonChestplateModel.LAYER_LOCATION, ApostleOfDecayModel.LAYER,
                DemonicCrownModel.LAYER, IchorVesselModel.LAYER, IllusionCapeClaspModel.LAYER,
                PrismOfRetributionModel.LAYER, DeadLightLanternModel.LAYER, RimeGiantBracerModel.LAYER)) {
            assertDoesNotThrow(() -> mc.m_167973_().m_171103_(layer), layer.toString());
        }
        // For every entity type registered under marrelics, the lookup with an entity of that type
        // must return non-null.
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                .filter(id -> id.m_135827_().equals("marrelics")).map(ForgeRegistries.ENTITY_TYPES::getValue).toList()) {
            assertNotNull(mc.m_91290_().m_114382_(type.m_20615_(game.level())), type.toString());
        }
        // Both player model types, default and slim, must carry the ghost layer.
        for (String skin : List.of("default", "slim")) {
            assertTrue(mc.m_91290_().playerRenderers().get(skin).layers().stream()
                    .anyMatch(StillFallingGhostLayer.class::isInstance));
        }
        for (ResourceLocation id : ForgeRegistries.PARTICLE_TYPES.getKeys()) {
            // Other namespaces are skipped; each marrelics particle type must yield a particle, so
            // each has a client provider registered.
            if (!id.m_135827_().equals("marrelics")) continue;
            ParticleOptions particle = (ParticleOptions) ForgeRegistries.PARTICLE_TYPES.getValue(id);
            assertNotNull(mc.particleEngine().createParticle(particle, mc.f_91073_, 0.5, 1, 0.5, 0, 0, 0), id.toString());
        }
    }
}
