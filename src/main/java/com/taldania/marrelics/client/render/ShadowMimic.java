package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.entity.ShadowEntity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a shadow as the creature it mimics (its victim type), tinted dark and partly transparent.
 *
 * <p>One invisible stand-in entity of the victim's type is kept per shadow. Each frame the
 * shadow's pose, motion and swing are mirrored onto it, and the stand-in's own
 * {@code LivingEntityRenderer} model is drawn with its texture.
 *
 * <p>Any victim type that fails to build or render is remembered as broken, and its shadows fall
 * back to the plain silhouette.
 */
@OnlyIn(Dist.CLIENT)
public final class ShadowMimic {

    /** Vertex colour multiplier for the mimicked model. */
    private static final float TINT = 0.34F;

    /** Alpha of the mimicked model - see {@link ShadowTint#ALPHA}. */
    private static final float ALPHA = 0.72F;

    /** Most stand-ins kept at once; the oldest are evicted first. */
    private static final int MAX_STANDINS = 8;

    private static final Map<UUID, Standin> STANDINS = new LinkedHashMap<>();

    /** Victim types whose stand-in has failed once - never tried again until cleared. */
    private static final Set<EntityType<?>> BROKEN = new HashSet<>();

    private ShadowMimic() {}

    /**
     * Draws {@code shadow}'s victim through {@code buffer}.
     *
     * @return whether the mimic was drawn; {@code false} sends the caller back to the plain silhouette
     */
    public static boolean render(ShadowEntity shadow, float entityYaw, float partialTicks,
            PoseStack pose, MultiBufferSource buffer, int packedLight) {
        EntityType<?> type = shadow.getVictimType();
        // A broken type is never retried until clear(), so one failure costs a single warning
        // rather than one per frame.
        if (type == null || BROKEN.contains(type)) return false;

        LivingEntity actor = getStandin(shadow, type, shadow.m_9236_());
        if (actor == null) return false;
        // Read after getStandin so it is the holder just stored; it is null only when building
        // failed, and that case already returned.
        Standin holder = STANDINS.get(shadow.m_20148_());
        syncStandin(shadow, actor, holder);

        try {
            EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(actor);
            if (!(renderer instanceof LivingEntityRenderer<?, ?> living)) return false;

            EntityModel model = living.m_7200_();
            ResourceLocation mobTexture = living.m_5478_(actor);
            if (model == null || mobTexture == null) return false;

            // Interpolating between previous and current values keeps motion smooth between ticks
            // at any frame rate.
            float bodyRot = Mth.m_14189_(partialTicks, actor.f_20884_, actor.f_20883_);
            float headRot = Mth.m_14189_(partialTicks, actor.f_20886_, actor.f_20885_);
            float headPitch = Mth.m_14179_(partialTicks, actor.f_19860_, actor.m_146909_());
            float ageInTicks = actor.f_19797_ + partialTicks;
            float limbSwing = actor.f_267362_.m_267590_(partialTicks);
            // Capped at 1 so a fast-moving shadow does not swing limbs past their full stride.
            float limbSwingAmount = Math.min(actor.f_267362_.m_267711_(partialTicks), 1.0F);

            model.f_102608_ = actor.m_21324_(partialTicks);
            model.f_102609_ = false;
            model.f_102610_ = actor.m_6162_();
            // Head yaw is passed relative to the body, so a head turned with the body gives 0.
            model.m_6973_(actor, limbSwing, limbSwingAmount, ageInTicks,
                    headRot - bodyRot, headPitch);

            pose.m_85836_();
            try {
                // Flip and lift match the standard living-entity transform, so model space lands
                // with the feet at the entity origin.
                pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
                pose.m_85841_(-1.0F, -1.0F, 1.0F);
                pose.m_252880_(0.0F, -1.501F, 0.0F);
                VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(mobTexture));
                model.m_7695_(pose, consumer, packedLight, OverlayTexture.f_118083_,
                        TINT, TINT, TINT, ALPHA);
            } finally {
                pose.m_85849_();
            }
            return true;
        } catch (Exception e) {
            BROKEN.add(type);
            STANDINS.remove(shadow.m_20148_());
            MARRelicsMod.LOGGER.warn(
                    "Shadow cannot mimic {} — falling back to the plain silhouette", type, e);
            return false;
        }
    }

    /** Drops every stand-in and forgets every broken type. */
    public static void clear() {
        STANDINS.clear();
        BROKEN.clear();
    }

    // ---------------------------------------------------------------------------------------------

    /** Returns the shadow's cached stand-in, building a new one when the type or level changed. */
    @Nullable
    private static LivingEntity getStandin(ShadowEntity shadow, EntityType<?> type, Level level) {
        Standin cached = STANDINS.get(shadow.m_20148_());
        if (cached != null && cached.type == type && cached.entity.m_9236_() == level) {
            return cached.entity;
        }
        LivingEntity actor;
        try {
            Entity entity = type.m_20615_(level);
            if (!(entity instanceof LivingEntity living)) {
                // Not a living entity - nothing to render with.
                BROKEN.add(type);
                return null;
            }
            actor = living;
        } catch (Exception e) {
            BROKEN.add(type);
            MARRelicsMod.LOGGER.warn("Could not build a stand-in for {}", type, e);
            return null;
        }
        if (actor instanceof Mob mob) {
            // No AI: the stand-in only poses.
            mob.m_21557_(true);
        }
        actor.m_20225_(true);
        actor.m_20331_(true);

        // A loop rather than a single removal, so the map never exceeds MAX_STANDINS (8) entries.
        while (STANDINS.size() >= MAX_STANDINS) {
            STANDINS.remove(STANDINS.keySet().iterator().next());
        }
        STANDINS.put(shadow.m_20148_(), new Standin(type, actor));
        return actor;
    }

    /**
     * Mirrors {@code shadow}'s pose onto the stand-in, and ticks the stand-in at most once per
     * shadow tick, however many frames are drawn in between.
     */
    private static void syncStandin(ShadowEntity shadow, LivingEntity actor,
            @Nullable Standin holder) {
        copyPose(shadow, actor);
        if (holder == null || holder.lastTick == shadow.f_19797_) return;

        // Only the rising edge counts, so the swing event fires once per swing rather than every
        // tick of it.
        boolean startedSwing = shadow.f_20911_ && !holder.wasSwinging;
        holder.lastTick = shadow.f_19797_;
        holder.wasSwinging = shadow.f_20911_;
        try {
            if (startedSwing) actor.m_7822_((byte) 4);
            actor.m_8119_();
        } catch (Exception ignored) {
            // A failing stand-in tick must not break the frame.
        }
        // Ticking moved it; put it back where the shadow really stands.
        copyPose(shadow, actor);
    }

    /** Copies everything a model or a renderer reads off the entity it draws for. */
    private static void copyPose(ShadowEntity shadow, LivingEntity actor) {
        actor.m_6034_(shadow.m_20185_(), shadow.m_20186_(), shadow.m_20189_());
        actor.f_19854_ = shadow.f_19854_;
        actor.f_19855_ = shadow.f_19855_;
        actor.f_19856_ = shadow.f_19856_;
        actor.f_19790_ = shadow.f_19790_;
        actor.f_19791_ = shadow.f_19791_;
        actor.f_19792_ = shadow.f_19792_;
        actor.m_20256_(shadow.m_20184_());
        actor.m_146922_(shadow.m_146908_());
        actor.f_19859_ = shadow.f_19859_;
        actor.m_146926_(shadow.m_146909_());
        actor.f_19860_ = shadow.f_19860_;
        actor.f_20883_ = shadow.f_20883_;
        actor.f_20884_ = shadow.f_20884_;
        actor.f_20885_ = shadow.f_20885_;
        actor.f_20886_ = shadow.f_20886_;
        actor.f_19797_ = shadow.f_19797_;
        actor.f_20916_ = shadow.f_20916_;
        actor.f_20917_ = shadow.f_20917_;
        actor.f_20919_ = 0;
        actor.m_21153_(actor.m_21233_());
        actor.f_20921_ = shadow.f_20921_;
        actor.f_20920_ = shadow.f_20920_;
        actor.f_20911_ = shadow.f_20911_;
        actor.f_20913_ = shadow.f_20913_;
        actor.m_6858_(shadow.m_20142_());
        actor.m_20260_(shadow.m_6144_());
        actor.m_6853_(shadow.m_20096_());
        if (actor instanceof Mob mob) {
            mob.m_21561_(shadow.m_5912_());
        }
    }

    private static final class Standin {
        private final EntityType<?> type;
        private final LivingEntity entity;
        /** The shadow tick this stand-in was last advanced for, so several frames reuse one tick. */
        private int lastTick = -1;
        private boolean wasSwinging;

        private Standin(EntityType<?> type, LivingEntity entity) {
            this.type = type;
            this.entity = entity;
        }
    }
}
