/*
 * The tests put the mod's entities in the level, draw a frame and count vertices per render type.
 * They check which renderer class each entity gets, confirm a cast illusion draws a gold-tinted
 * copy of its owner's skin by reading back the tinted texture, make sure the mod's model layers
 * bake, and check that every particle type in the mod's namespace yields a particle. Each test
 * gets a fresh game from the base class. The spawn and add helpers put entities in the server
 * level for the renderer test.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.count;
import static com.taldania.marrelics.TestKit.frame;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.taldania.marrelics.client.model.ApostleOfDecayModel;
import com.taldania.marrelics.client.model.ArmletOfPainModel;
import com.taldania.marrelics.client.model.CrimsonChestplateModel;
import com.taldania.marrelics.client.model.DeadLightLanternModel;
import com.taldania.marrelics.client.model.DemonicCrownModel;
import com.taldania.marrelics.client.model.IchorVesselModel;
import com.taldania.marrelics.client.model.IllusionCapeClaspModel;
import com.taldania.marrelics.client.model.PrismOfRetributionModel;
import com.taldania.marrelics.client.model.RimeGiantBracerModel;
import com.taldania.marrelics.entity.SethBladeStuckEntity;
import com.taldania.marrelics.entity.SunpiercerStuckEntity;
import com.taldania.marrelics.registry.ModEntities;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/**
 * J43: the client registration events give every entity of the mod its renderer, bake the mod's
 * model layers and give every particle type a provider; each renders or ticks without error. A
 * cape cast's illusion wears its owner's skin tinted gold, read back from the skin texture.
 */
class J43EntityRenderersTest extends ModTestBase {

    @Test
    void j43_everyEntityOfTheModHasItsRendererAndDraws() {
        ServerLevel level = game.level();
        // Four entities come from registered types through spawn. The two stuck blades are built
        // directly, each holding its own item stack.
        List<Entity> entities = List.of(
                spawn(ModEntities.ILLUSION.get(), 2, 2), spawn(ModEntities.SHADOW.get(), -2, 2),
                spawn(ModEntities.ARCANE_ORB.get(), 0, 3), spawn(ModEntities.DUEL_BARRIER.get(), 0, -3),
                add(new SunpiercerStuckEntity(level, 3, 0, -2, new ItemStack(ModItems.SUNPIERCER.get()), 0.0F)),
                add(new SethBladeStuckEntity(level, -3, 0, -2, new ItemStack(ModItems.SETH_BLADE.get()), 0.0F)));
        // Two ticks let the client pick up the new entities before their renderers are looked up.
        tick(2);
        Minecraft mc = game.client();
        for (Entity entity : entities) {
            // Checking the package prefix of the renderer class means a renderer from outside the
            // mod fails the test.
            assertTrue(mc.m_91290_().m_114382_(entity).getClass().getName().startsWith("com.taldania.marrelics."),
                    entity.m_6095_() + " has the mod's renderer");
        }
        // The frame is drawn in first person from the player at the origin, so all six entities
        // are in front of the camera.
        Map<String, Integer> drawn = frame(mc, false);
        assertTrue(count(drawn, "textures/entity/illusion.png") > 0, drawn.toString());
        assertTrue(count(drawn, "textures/entity/shadow.png") > 0, drawn.toString());
        // The arcane orb shows up through its glow render type, not through a texture file.
        assertTrue(count(drawn, "marrelics_arcane_glow") > 0, drawn.toString());
        // The two stuck blades draw their items (one quad each here); the barrier draws nothing.
        assertEquals(8, count(drawn, "textures/atlas/blocks.png"));
    }

    @Test
    void j43_aCastIllusionDrawsItsOwnersSkinTintedGold() {
        ServerPlayer owner = game.player();
        // The cape is worn at level 10 in the back slot so that the cast has a relic to act on.
        wear(owner, "back", ModItems.ILLUSION_CAPE.get(), 10);
        cast(owner, ModItems.ILLUSION_CAPE.get(), "illusion");
        Minecraft mc = game.client();
        // The owner's skin, read back from the bound texture: one white texel, the rest clear.
        ((DynamicTexture) mc.m_91097_().m_118506_(mc.f_91074_.m_108560_())).m_117991_().m_84988_(0, 0, 0xFFFFFFFF);
        // The name of the tinted texture includes the owner's UUID, so each owner gets a separate
        // texture.
        String tinted = "marrelics:dynamic/illusion_yellow_" + owner.m_20148_();
        assertTrue(count(frame(mc, false), tinted) > 0);
        // Read as ABGR, 0x7F19D8FF gives alpha 0x7F (127), blue 0x19 (25), green 0xD8 (216) and
        // red 0xFF (255).
        NativeImage image = ((DynamicTexture) mc.m_91097_().m_118506_(new ResourceLocation(tinted))).m_117991_();
        // White turns gold (255, 216, 25) at half alpha, packed ABGR; clear stays clear.
        assertEquals(0x7F19D8FF, image.m_84985_(0, 0));
        assertEquals(0, image.m_84985_(1, 0));
    }

    @Test
    void j43_modelLayersBake() {
        for (ModelLayerLocation layer : List.of(CrimsonChestplateModel.LAYER_LOCATION, ArmletOfPainModel.LAYER,
                IllusionCapeClaspModel.LAYER, DemonicCrownModel.LAYER, ApostleOfDecayModel.LAYER,
                PrismOfRetributionModel.LAYER, IchorVesselModel.LAYER, DeadLightLanternModel.LAYER,
                RimeGiantBracerModel.LAYER)) {
            // Each of the nine layers must bake to a non-null root, or the assertion names that
            // layer.
            assertNotNull(game.client().m_167973_().m_171103_(layer), layer.toString());
        }
    }

    @Test
    void j43_everyParticleTypeHasAProviderAndItsParticlesTickAndDraw() {
        Minecraft mc = game.client();
        int types = 0;
        for (ResourceLocation id : ForgeRegistries.PARTICLE_TYPES.getKeys()) {
            // Only types in the mod's namespace are checked.
            if (!id.m_135827_().equals("marrelics")) continue;
            // The cast requires every mod particle type to be a SimpleParticleType; any other type
            // throws here.
            SimpleParticleType type = (SimpleParticleType) ForgeRegistries.PARTICLE_TYPES.getValue(id);
            // The particle is made at (1, 1, 1) in the client level, drifting up at 0.01 per tick.
            // A null result means no provider was registered for that type.
            assertNotNull(mc.particleEngine().createParticle(type, mc.f_91073_, 1, 1, 1, 0, 0.01, 0), id + " provider");
            types++;
        }
        // The expected count is fixed, so adding or removing a particle type means updating this
        // number.
        assertEquals(27, types);
        // After three ticks the particles just created have ticked and are then drawn through
        // render types whose names contain "particle".
        tick(3);
        assertTrue(count(frame(mc, false), "particle") > 0);
    }

    private Entity spawn(EntityType<?> type, double x, double z) {
        Entity entity = type.m_20615_(game.level());
        // The arcane orb is placed at y = 1; everything else stands on the floor at y = 0.
        entity.m_6034_(x, type == ModEntities.ARCANE_ORB.get() ? 1.0D : 0.0D, z);
        return add(entity);
    }

    private Entity add(Entity entity) {
        // The entity is added to the server level and returned, so calls can sit inline in the
        // list.
        game.level().m_7967_(entity);
        return entity;
    }
}
