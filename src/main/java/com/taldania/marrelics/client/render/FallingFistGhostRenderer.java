/*
 * Draws fading, purple-tinted copies of players after the world's entities are rendered, using two
 * client-side lists: frozen afterimages and ghosts that replay a swing. Each frame the handler
 * culls every entry by distance, by frustum, and by whether its owner is a client player in the
 * level. It then derives an alpha from the ticks since the entry's start and translates the pose
 * to the entry relative to the camera. It tries the Epic Fight draw when that mod is loaded and
 * falls back to posing the vanilla player model. Ghosts also pass through a height-fading buffer,
 * and the shared buffer source is flushed once at the end if anything was drawn.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.taldania.marrelics.client.NotYetDeadClientState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FallingFistGhostRenderer {

    /**
     * Read once when the class loads; every Epic Fight decision below uses this cached flag.
     */
    private static final boolean EPIC_FIGHT = ModList.get().isLoaded("epicfight");

    /**
     * Compared with the squared camera distance, so entries farther than 64 blocks are skipped
     * without a square root.
     */
    private static final double RENDER_RANGE_SQR = 64.0 * 64.0;
    /**
     * Fixed packed light passed to every pass, so a copy's brightness does not follow the world
     * light where it stands.
     */
    private static final int LIGHT = 0xF000F0;
    // Ниже этой высоты призрак полностью прозрачен.
    private static final float FADE_CLEAR_BELOW = 0.78f;
    // Выше этой высоты призрак рисуется полностью.
    private static final float FADE_SOLID_ABOVE = 1.12f;

    private FallingFistGhostRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the after-entities stage is handled, so the copies are drawn once per frame over
        // entities already rendered.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        List<NotYetDeadClientState.Ghost> ghosts = NotYetDeadClientState.ghosts();
        List<NotYetDeadClientState.Afterimage> afterimages = NotYetDeadClientState.afterimages();
        // Cheap exit before touching the client, level or buffers when nothing is pending.
        if (ghosts.isEmpty() && afterimages.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        // The partial tick is added to whole game ticks below so fades advance smoothly between
        // ticks.
        float pt = event.getPartialTick();

        Vec3 camera = event.getCamera().m_90583_();
        long gameTime = level.m_46467_();

        PoseStack pose = event.getPoseStack();
        // Every pass writes into this one shared buffer source, which is flushed only at the end.
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        boolean drew = false;

        // Остаточные образы: стоп-кадр копия игрока, плавно гаснет.
        for (NotYetDeadClientState.Afterimage image : afterimages) {
            if (camera.m_82557_(image.pos()) > RENDER_RANGE_SQR) {
                continue;
            }
            // The frustum sees a box inflated 1.5 blocks on each side of the anchor point, enough
            // to hold the player model.
            if (!event.getFrustum().m_113029_(new AABB(image.pos(), image.pos()).m_82400_(1.5))) {
                continue;
            }
            // The owner must still be in the level as a client player, because its skin and
            // renderer are reused; otherwise the entry is skipped silently.
            Player player = level.m_46003_(image.owner());
            if (!(player instanceof AbstractClientPlayer owner)) {
                continue;
            }
            float shown = (float) (gameTime - image.start()) + pt;
            float t = Mth.m_14036_(shown / 7.0f, 0f, 1f);
            // Example: at shown 3.5 ticks, t = 0.5 and alpha = 0.22 × 0.5 × 0.75 = 0.0825; near
            // shown 5.9 (t ≈ 0.85) alpha drops to about 0.019 and the entry is no longer drawn.
            float alpha = 0.22f * (1f - t) * (1f - t * 0.5f);
            if (alpha <= 0.02f) {
                continue;
            }
            // Translucent type using the owner's own skin, shared by both draw paths.
            RenderType type = RenderType.m_110473_(owner.m_108560_());

            // The event's pose stack is camera-relative, hence the subtraction; the matching pop
            // must stay after both draw paths.
            pose.m_85836_();
            pose.m_85837_(image.pos().f_82479_ - camera.f_82479_, image.pos().f_82480_ - camera.f_82480_,
                    image.pos().f_82481_ - camera.f_82481_);
            boolean fightRendered = false;
            // This path needs a captured pose on the afterimage; if the draw reports false the
            // vanilla model is used instead.
            if (EPIC_FIGHT && image.epicFightPose() != null
                    && NotYetDeadEpicFight.isPatched(owner)) {
                fightRendered = NotYetDeadEpicFight.drawCaptured(pose, buf, owner, image.yaw(),
                        image.epicFightPose(),
                        type, LIGHT, 0.7f, 0.45f,
                        1.0f, alpha, pt);
            }
            if (!fightRendered) {
                fightRendered = drawVanillaAfterimage(mc, pose, buf, owner, image, shown, type, alpha);
            }
            pose.m_85849_();

            // Records whether anything was written so the final flush can be skipped.
            drew |= fightRendered;
        }

        // Ghosts use the same culling, owner lookup and translation as afterimages, but a
        // different fade curve and a height-faded buffer.
        for (NotYetDeadClientState.Ghost ghost : ghosts) {
            if (camera.m_82557_(ghost.pos()) > RENDER_RANGE_SQR) {
                continue;
            }
            if (!event.getFrustum().m_113029_(new AABB(ghost.pos(), ghost.pos()).m_82400_(1.5))) {
                continue;
            }
            Player player = level.m_46003_(ghost.owner());
            if (!(player instanceof AbstractClientPlayer owner)) {
                continue;
            }

            float shown = (float) (gameTime - ghost.start()) + pt;
            // Первые 6 тиков призрак виден полностью, затем за 6 тиков гаснет.
            float fade = Math.max(0f, shown - 6.0f) / 6.0f;
            // Example: below shown 6 alpha stays 0.22; at shown 9, fade = 0.5 and alpha = 0.22 ×
            // 0.75 = 0.165; past about 11.7 ticks alpha is 0.02 or less and the ghost is skipped.
            float alpha = 0.22f * Mth.m_14036_(1f - fade * fade, 0f, 1f);
            if (alpha <= 0.02f) {
                continue;
            }

            RenderType type = RenderType.m_110473_(owner.m_108560_());

            pose.m_85836_();
            // This translation has to come before the inverse below, so that the inverse maps back
            // to the ghost's anchor and not to the camera.
            pose.m_85837_(ghost.pos().f_82479_ - camera.f_82479_, ghost.pos().f_82480_ - camera.f_82480_,
                    ghost.pos().f_82481_ - camera.f_82481_);

            // Обратная матрица: из пространства вида обратно в локальные координаты призрака.
            Matrix4f surfaceToLocal = new Matrix4f(pose.m_85850_().m_252922_()).invert();
            // Буфер, гасящий призрак по высоте.
            MultiBufferSource bufFaded = new HeightFade(buf, surfaceToLocal, FADE_CLEAR_BELOW, FADE_SOLID_ABOVE);

            boolean fightRendered = false;
            if (EPIC_FIGHT && NotYetDeadEpicFight.isPatched(owner)) {
                // Время проигрывания анимации Epic Fight, отсчитанное от начала удара.
                double animTime = (double) (ghost.start() - 6L) + shown;
                // animTime simplifies to gameTime + pt − 6, so the animation plays six ticks
                // behind the current moment.
                fightRendered = NotYetDeadEpicFight.drawGhost(pose, bufFaded, owner, ghost.yaw(), animTime,
                        ghost.weapon(), type,
                        LIGHT, 0.7f, 0.45f,
                        1.0f, alpha, pt);
            }

            if (!fightRendered) {
                // The fallback also gets the faded buffer, so vanilla ghosts fade by height the
                // same way.
                fightRendered = drawVanilla(mc, pose, bufFaded, owner, ghost, shown, type, alpha, pt);
            }
            pose.m_85849_();

            drew |= fightRendered;
        }

        // Сбрасываем накопленный батч, только если что-то реально нарисовали.
        if (drew) {
            // A single flush covers both loops' afterimages and ghosts.
            buf.m_109911_();
        }
    }

    /**
     * Poses the vanilla player model as a frozen frame from the afterimage's stored yaw, limb
     * swing and lunge. It draws the model twice: tinted over the skin, then as a glow over the
     * white texture. It returns false and draws nothing when the owner's renderer is not a player
     * renderer.
     */
    private static boolean drawVanillaAfterimage(Minecraft mc, PoseStack pose, MultiBufferSource buf,
                                                 AbstractClientPlayer owner,
                                                 NotYetDeadClientState.Afterimage afterimage,
                                                 float shown, RenderType type, float alpha) {
        EntityRenderer<?> entityRenderer =
                mc.m_91290_().m_114382_(owner);
        if (!(entityRenderer instanceof PlayerRenderer pr)) {
            return false;
        }
        PlayerModel<AbstractClientPlayer> model = pr.m_7200_();
        pose.m_85836_();
        // The yaw rotation, the (-1, -1, 1) flip and the -1.501 drop stand the model upright at
        // the pose origin facing the stored yaw; the ghost path repeats the same three steps.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - afterimage.yaw()));
        pose.m_85841_(-1f, -1f, 1f);
        pose.m_252880_(0f, -1.501f, 0f);
        // Every pose field is written explicitly so the result depends only on the afterimage and
        // not on the model's last state.
        model.m_8009_(true);
        model.f_102817_ = false;
        model.f_102609_ = false;
        model.f_102610_ = false;
        model.f_102818_ = 0f;
        model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        model.f_102608_ = 0f;
        // The age comes from the fixed start tick rather than the live player, so the idle motion
        // stays frozen.
        model.m_6973_(owner, afterimage.limbSwing(), afterimage.limbSwingAmount(), afterimage.start() + 1f, 0f, 0f);
        // Lunge is applied after the standard setup so its adjustments sit on top of it.
        NotYetDeadClientState.applyLunge(model, afterimage.lunge());

        float r = 0.7f;
        float g = 0.45f;
        float b = 1.0f;
        model.m_7695_(pose, buf.m_6299_(type), LIGHT, OverlayTexture.f_118083_, r, g, b, alpha);

        // glowAlpha works out to alpha itself, so the glow fades in step with the body.
        float glowAlpha = alpha / 0.22f * 0.22f;
        model.m_7695_(pose, buf.m_6299_(RenderType.m_110488_(NotYetDeadClientState.WHITE)), LIGHT,
                OverlayTexture.f_118083_, 0.55f, 0.2f,
                1.0f, glowAlpha);

        // Pops the rotation and flip; the caller pops its own translation.
        pose.m_85849_();
        return true;
    }

    /**
     * Poses the vanilla model mid-swing for a ghost and draws the tinted and glow passes, then the
     * held weapon if there is one. It returns false without drawing when the owner's renderer is
     * not a player renderer.
     */
    private static boolean drawVanilla(Minecraft mc, PoseStack pose, MultiBufferSource buf,
                                       AbstractClientPlayer owner, NotYetDeadClientState.Ghost ghost,
                                       float shown, RenderType type, float alpha, float pt) {
        EntityRenderer<?> entityRenderer =
                mc.m_91290_().m_114382_(owner);
        if (!(entityRenderer instanceof PlayerRenderer pr)) {
            return false;
        }
        PlayerModel<AbstractClientPlayer> model = pr.m_7200_();
        // Замах доходит до конца за первые 6 тиков.
        float swing = Mth.m_14036_(shown / 6.0f, 0f, 1f);

        pose.m_85836_();
        // Модель ожидает развёрнутый yaw сущности.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - ghost.yaw()));
        pose.m_85841_(-1f, -1f, 1f);
        pose.m_252880_(0f, -1.501f, 0f);

        // Без приседа, езды и стойки прицеливания: руки двигает только замах в setupAnim.
        model.m_8009_(true);
        model.f_102817_ = false;
        model.f_102609_ = false;
        model.f_102610_ = false;
        // Обе руки в нейтральной позе.
        model.f_102818_ = 0f;
        model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        // Clamped swing progress, for example 0.5 at shown 3 and 1 from shown 6 on.
        model.f_102608_ = swing;

        // ageInTicks берём от живого игрока, чтобы поза не застывала; ход ног — ноль.
        model.m_6973_(owner, 0f, 0f, owner.f_19797_ + pt, 0f, 0f);

        // Цвет кладём на сами вершины.
        float r = 0.7f;
        float g = 0.45f;
        float b = 1.0f;
        model.m_7695_(pose, buf.m_6299_(type), LIGHT, OverlayTexture.f_118083_, r, g, b, alpha);

        // Второй проход: свечение по тем же вершинам поверх основного цвета.
        float glowAlpha = alpha / 0.22f * 0.22f;
        model.m_7695_(pose, buf.m_6299_(RenderType.m_110488_(NotYetDeadClientState.WHITE)), LIGHT,
                OverlayTexture.f_118083_, 0.55f, 0.2f,
                1.0f, glowAlpha);

        // Предмет в руке рисуем через GhostTint, чтобы он получил тот же оттенок.
        ItemStack weapon = ghost.weapon();
        // An empty stack skips the whole item pass.
        if (!weapon.m_41619_()) {
            // The hand comes from the ghost's stored flag, not from the owner's current arm.
            HumanoidArm side = ghost.leftHanded() ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            boolean left = side == HumanoidArm.LEFT;
            BakedModel bakedItem = mc.m_91291_().m_174264_(weapon, null, owner, 0);
            // Flag handed to GhostTint, read from the weapon's baked item model.
            boolean ordinary = !bakedItem.m_7521_();
            pose.m_85836_();
            // The item transform starts from the chosen arm, so it follows the swing set above.
            model.m_6002_(side, pose);
            pose.m_252781_(Axis.f_252529_.m_252977_(-90f));
            pose.m_252781_(Axis.f_252436_.m_252977_(180f));
            // The X offset is mirrored for the left hand so the item sits on the matching side of
            // the arm.
            pose.m_252880_((left ? -1f : 1f) / 16f, 0.125f, -0.625f);
            mc.m_91290_().m_234586_().m_269530_(owner, weapon,
                    left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    left, pose, new GhostTint(buf, r, g, b, alpha, ordinary), LIGHT);
            pose.m_85849_();
        }
        // The outer pop undoes the rotation and flip; the item's push and pop are nested inside
        // it.
        pose.m_85849_();
        return true;
    }
}
