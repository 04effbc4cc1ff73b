package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.count;
import static com.taldania.marrelics.TestKit.equip;
import static com.taldania.marrelics.TestKit.foe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.FrostClientState;
import com.taldania.marrelics.client.TimeDilationClient;
import com.taldania.marrelics.client.render.frost.FrostRender;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/**
 * J44: a creature slowed by the Rime Giant's Bracer is drawn through the frost buffers: its
 * body is teed into frost passes painted from its skin, until the slow ends and the rime thaws.
 * Mixins are not applied here, so each frame the level's entity pass for the creatures is run
 * as the mixins would run it (see {@link #drawEntity}).
 */
class J44FrostTest extends ModTestBase {
    /**
     * A fixed skin for the test renderer; the frost maps are painted from it.
     */
    private static final ResourceLocation SKIN = new ResourceLocation("textures/entity/zombie/zombie.png");
    private static final int LIGHT = 0xF000F0;

    @Test
    void j44_slowedCreatureIsDrawnWithFrostUntilItThaws() {
        equip(game.player(), "hands", new ItemStack(ModItems.RIME_GIANT_BRACER.get()));
        TestKit.Foe slowed = foe(game.level(), 2, 0);
        TestKit.Foe bystander = foe(game.level(), -2, 0);
        tick(6);
        game.player().m_5706_(slowed);
        tick(2);
        // Only the struck creature has frost state. The bystander serves as the control for the
        // buffer check below.
        assertNotNull(FrostClientState.get(slowed.m_19879_()));
        assertNull(FrostClientState.get(bystander.m_19879_()));

        Minecraft mc = game.client();
        // A plain humanoid renderer stands in for the creatures, and its override returns SKIN.
        EntityRenderer<TestKit.Foe> renderer = new LivingEntityRenderer<TestKit.Foe, HumanoidModel<TestKit.Foe>>(
                mc.m_91290_().context(), new HumanoidModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171162_)), 0.5F) {
            @Override
            public ResourceLocation m_5478_(TestKit.Foe entity) {
                return SKIN;
            }
        };
        // The skin is loaded when first bound; the frost maps are painted from it over the next ticks.
        mc.m_91097_().m_118506_(SKIN);
        int frost = 0;
        // Runs up to 20 ticks and stops at the first frame with frost vertices, since painting the
        // maps takes several ticks.
        for (int i = 0; i < 20 && frost == 0; i++) {
            tick(1);
            // Taken before drawing, so it can be compared by identity with what the bystander is
            // handed.
            MultiBufferSource.BufferSource level = mc.m_91269_().m_110104_();
            frost = count(frame(mc, renderer, slowed, bystander), "marrelics:frost/");
            // An unslowed creature must get the level buffer itself, not a wrapper around it.
            assertSame(level, drawEntity(mc, renderer, bystander), "an unslowed creature draws straight into the level");
        }
        assertTrue(frost > 0, "frost passes drawn over the slowed creature");

        // Taking the cold off ends the slow; the rime thaws and is forgotten.
        slowed.m_21195_(ModEffects.PRIMORDIAL_COLD.get());
        // Two ticks for the removal to reach the client, then THAW_TICKS, then two ticks of
        // margin: THAW_TICKS + 4 in all.
        tick(2 + FrostClientState.THAW_TICKS + 2);
        assertNull(FrostClientState.get(slowed.m_19879_()));
        assertEquals(0, count(frame(mc, renderer, slowed, bystander), "marrelics:frost/"));
    }

    /** One frame: the host's, then the level's pass for the creatures, then AFTER_ENTITIES again. */
    private Map<String, Integer> frame(Minecraft mc, EntityRenderer<TestKit.Foe> renderer, TestKit.Foe... creatures) {
        // The host frame runs first. The creatures are drawn by hand after it, then AFTER_ENTITIES
        // is posted, so that stage sees this frame's creatures.
        mc.renderFrame(0.5F);
        for (TestKit.Foe creature : creatures) drawEntity(mc, renderer, creature);
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                new PoseStack(), new Matrix4f(), 0, 0.5F, mc.camera(), new Frustum()));
        return TestKit.drawn(mc);
    }

    /**
     * What the mixins run for one entity: around LevelRenderer.renderEntity,
     * FrostRender.beginLevelEntity and TimeDilationClient.beginEntityFrame (and their ends, in
     * reverse); inside EntityRenderDispatcher.render, the renderer draws into the buffers
     * FrostRender.beginRenderer hands it, then endRenderer. Returns those buffers.
     */
    private static MultiBufferSource drawEntity(Minecraft mc, EntityRenderer<TestKit.Foe> renderer, TestKit.Foe entity) {
        // The begins nest as level entity, then time dilation, then renderer, and the ends run in
        // reverse. The order must match what the mixins run.
        FrostRender.beginLevelEntity(entity);
        // The returned partial tick, not the 0.5 passed in, positions and draws the entity.
        float partialTick = TimeDilationClient.beginEntityFrame(entity, 0.5F);
        // The renderer draws into whatever beginRenderer hands back, which is not always the level
        // buffer passed in.
        MultiBufferSource buffers = FrostRender.beginRenderer(entity, mc.m_91269_().m_110104_(), LIGHT);
        PoseStack pose = new PoseStack();
        // The entity is positioned relative to the camera before drawing.
        Vec3 at = entity.m_20318_(partialTick).m_82546_(mc.camera().m_90583_());
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        renderer.m_7392_(entity, entity.m_146908_(), partialTick, pose, buffers, LIGHT);
        FrostRender.endRenderer();
        TimeDilationClient.endEntityFrame();
        FrostRender.endLevelEntity();
        // Returns the buffers so the caller can check which ones the entity got.
        return buffers;
    }
}
