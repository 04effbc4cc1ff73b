package com.taldania.marrelics.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.taldania.marrelics.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.property.AnimationEvent;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Client-side particle events for the scepter's Epic Fight animations: motes gathering at the staff
 * head until the release, then a flash of motes and shards there.
 *
 * <p>Only referenced from client-only branches of the animation registry pass.
 */
final class EpicFightScepterFX {
    /** Position of the staff head along the item model's x and y axes, in item model units. */
    private static final float HEAD_ALONG = 0.9220761F;
    /**
     * Motes spawned on every tick the fire gather is active; the eclipse passes 4 instead.
     */
    private static final int GATHER_MOTES = 2;
    private static final int FLASH_MOTES = 12;
    private static final int FLASH_SHARDS = 5;
    /** Beads in the streak between the staff head and the caster; the head itself is skipped. */
    private static final int STREAK_BEADS = 6;

    private EpicFightScepterFX() {}

    /**
     * The volley: motes gather at the tip until just before the release, then the flash and a
     * streak back toward the caster.
     */
    static void attach(StaticAnimation fire) {
        // Release time in seconds into the animation; events switch 0.025 earlier, so gather
        // covers 0.0 to 0.375 and the flash fires at 0.375.
        float release = 0.4F;

        AnimationEvent.E0 gather = (patch, anim, params) -> gather(patch, GATHER_MOTES, 0.18D);
        AnimationEvent.E0 flash = (patch, anim, params) -> flash(patch, true);
        fire.addEvents(
                AnimationEvent.InPeriodEvent.create(0.0F, release - 0.025F, gather, AnimationEvent.Side.CLIENT),
                AnimationEvent.InTimeEvent.create(release - 0.025F, flash, AnimationEvent.Side.CLIENT));
    }

    /**
     * The eclipse: a wider, denser gathering until just before the release, then the flash
     * without a streak.
     */
    static void attachEclipse(StaticAnimation eclipse) {
        // At release = 1.0 the gather runs from 0.0 to 0.975 and the flash fires at 0.975.
        float release = 1.0F;

        // Four motes per tick spread with a scale of 0.45, against two with 0.18 for the volley,
        // gives the wider, denser gathering.
        AnimationEvent.E0 gather = (patch, anim, params) -> gather(patch, 4, 0.45D);
        AnimationEvent.E0 flash = (patch, anim, params) -> flash(patch, false);
        eclipse.addEvents(
                AnimationEvent.InPeriodEvent.create(0.0F, release - 0.025F, gather, AnimationEvent.Side.CLIENT),
                AnimationEvent.InTimeEvent.create(release - 0.025F, flash, AnimationEvent.Side.CLIENT));
    }

    /** Spawns {@code count} motes scattered around the staff head, drifting back toward it. */
    private static void gather(LivingEntityPatch<?> patch, int count, double collapse) {
        Vec3 head = staffHead(patch);
        // No head position means there is nothing to anchor the motes to, so nothing spawns.
        if (head == null) return;
        Level level = ((LivingEntity) patch.getOriginal()).m_9236_();
        RandomSource r = level.f_46441_;
        for (int i = 0; i < count; i++) {
            // Gaussian offsets scaled by collapse; with collapse 0.18 a one-sigma offset is 0.18
            // blocks.
            Vec3 off = new Vec3(r.m_188583_(), r.m_188583_(), r.m_188583_()).m_82490_(collapse);
            // The velocity is the offset reversed and scaled by 0.16, so each mote drifts back
            // toward the head.
            level.m_7106_(ModParticles.ARCANE_MOTE.get(),
                    head.f_82479_ + off.f_82479_, head.f_82480_ + off.f_82480_, head.f_82481_ + off.f_82481_,
                    -off.f_82479_ * 0.16, -off.f_82480_ * 0.16, -off.f_82481_ * 0.16);
        }
    }

    /** The release flash at the staff head, optionally with a streak of motes toward the caster. */
    private static void flash(LivingEntityPatch<?> patch, boolean streak) {
        Vec3 head = staffHead(patch);
        if (head == null) return;
        LivingEntity self = (LivingEntity) patch.getOriginal();
        Level level = self.m_9236_();
        RandomSource r = level.f_46441_;
        for (int i = 0; i < FLASH_MOTES; i++) {
            level.m_7106_(ModParticles.ARCANE_MOTE.get(),
                    head.f_82479_ + r.m_188583_() * 0.14,
                    head.f_82480_ + r.m_188583_() * 0.14,
                    head.f_82481_ + r.m_188583_() * 0.14,
                    r.m_188583_() * 0.01, r.m_188583_() * 0.01, r.m_188583_() * 0.01);
        }
        for (int i = 0; i < FLASH_SHARDS; i++) {
            level.m_7106_(ModParticles.ARCANE_SHARD.get(),
                    head.f_82479_ + r.m_188583_() * 0.1,
                    head.f_82480_ + r.m_188583_() * 0.1,
                    head.f_82481_ + r.m_188583_() * 0.1,
                    r.m_188583_() * 0.05, r.m_188583_() * 0.05, r.m_188583_() * 0.05);
        }
        // Only the volley draws the streak; the eclipse stops after the flash.
        if (!streak) return;
        // Beads spaced evenly from the staff head toward a point just below the caster's eyes.
        Vec3 muzzle = new Vec3(self.m_20185_(), self.m_20188_() - 0.15, self.m_20189_());
        Vec3 span = muzzle.m_82546_(head);
        // Starting at i = 1 skips the head; with 6 beads they sit at 1/6 through 5/6 of the span,
        // so the muzzle end isn't drawn either.
        for (int i = 1; i < STREAK_BEADS; i++) {
            Vec3 p = head.m_82549_(span.m_82490_(i / (double) STREAK_BEADS));
            level.m_7106_(ModParticles.ARCANE_MOTE.get(),
                    p.f_82479_, p.f_82480_, p.f_82481_,
                    span.f_82479_ * 0.03, span.f_82480_ * 0.03, span.f_82481_ * 0.03);
        }
    }

    /**
     * World position of the staff head, or null when the main hand is empty or the armature has no
     * {@code Tool_R} joint.
     */
    static Vec3 staffHead(LivingEntityPatch<?> patch) {
        LivingEntity self = (LivingEntity) patch.getOriginal();
        ItemStack stack = self.m_21205_();
        // An empty hand has no item model to take the head position from.
        if (stack.m_41619_()) return null;
        Armature armature = patch.getArmature();
        Joint tool = armature.searchJointByName("Tool_R");
        if (tool == null) return null;

        // Uses a partial tick of 1.0, meaning the pose at the end of the current tick rather than
        // an interpolated frame.
        float partialTicks = 1.0F;
        Pose pose = patch.getClientAnimator().getPose(partialTicks);
        PoseStack poseStack = new PoseStack();
        // The 180-degree turn and model matrix put the pose into the same space the entity
        // renderer uses.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        MathUtils.mulStack(poseStack, patch.getModelMatrix(partialTicks));
        // Lifts the pose 0.15 while the entity is crouching (m_6047_).
        if (self.m_6047_()) poseStack.m_85837_(0.0D, 0.15D, 0.0D);
        MathUtils.mulStack(poseStack, armature.getBoundTransformFor(pose, tool));

        // The 0.13 shift and the -90 degree turn line the tool joint up with the held-item frame.
        poseStack.m_85837_(0.0D, 0.0D, -0.13D);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));

        BakedModel model = Minecraft.m_91087_().m_91291_().m_174264_(stack, self.m_9236_(), self, 0);
        // The third-person right-hand transform from the item model makes the head follow the
        // model's display settings.
        model.applyTransform(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, poseStack, false);
        // Moves the origin to the model's corner, so HEAD_ALONG is measured in the model's 0..1
        // space.
        poseStack.m_85837_(-0.5D, -0.5D, -0.5D);
        PoseStack.Pose entry = poseStack.m_85850_();

        // z 0.5 is the model's centre depth; w 1 makes this a point, so translations apply.
        Vector4f headLocal = entry.m_252922_().transform(new Vector4f(HEAD_ALONG, HEAD_ALONG, 0.5F, 1.0F));
        // The transformed offset is relative to the entity, so it is added to the interpolated
        // entity position.
        return self.m_20318_(partialTicks).m_82520_(headLocal.x(), headLocal.y(), headLocal.z());
    }
}
