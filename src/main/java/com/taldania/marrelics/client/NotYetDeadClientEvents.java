package com.taldania.marrelics.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side freeze and flash for the death-cheat.
 *
 * <p>While an entity is frozen its client living tick is skipped and it is held at rest. For the
 * local player, movement and interaction input is blocked and the camera is pinned to the held
 * look at the start of each render frame. Players with an active flash are tinted while rendered.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NotYetDeadClientEvents {
    private NotYetDeadClientEvents() {}

    /** Skip the client-side living tick of a frozen entity, after pinning it at rest. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(final LivingEvent.LivingTickEvent event) {
        final LivingEntity entity = event.getEntity();
        // Client levels only; the server tick of the same entity is left alone.
        if (!entity.m_9236_().m_5776_()) return;
        if (!NotYetDeadClientState.isFrozen(entity.m_19879_())) return;
        holdStill(entity);
        // Pinned before cancelling, so interpolation between old and current values shows no
        // motion.
        event.setCanceled(true);
    }

    /** Pin an entity fully at rest: previous positions, rotations and animation match the current
     *  ones, and its motion is cleared. */
    private static void holdStill(final LivingEntity entity) {
        // Both the old-tick and interpolation position pairs are set, or the renderer would still
        // interpolate a step.
        entity.f_19790_ = entity.m_20185_();
        entity.f_19791_ = entity.m_20186_();
        entity.f_19792_ = entity.m_20189_();
        entity.f_19854_ = entity.m_20185_();
        entity.f_19855_ = entity.m_20186_();
        entity.f_19856_ = entity.m_20189_();
        // Clear the rotation deltas too, so no interpolated turn creeps in.
        entity.f_19859_ = entity.m_146908_();
        entity.f_19860_ = entity.m_146909_();
        entity.f_20884_ = entity.f_20883_;
        entity.f_20886_ = entity.f_20885_;
        entity.f_20920_ = entity.f_20921_;
        // Zeroes walk-animation speed so the limbs stop swinging.
        entity.f_267362_.m_267566_(0.0F, 1.0F);
        entity.m_20256_(Vec3.f_82478_);
    }

    /** Whether the LOCAL player is death-cheated frozen. */
    private static boolean localPlayerFrozen() {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && NotYetDeadClientState.isFrozen(player.m_19879_());
    }

    /** Cancel interaction keys while frozen, without swinging the hand. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractionKey(final InputEvent.InteractionKeyMappingTriggered event) {
        if (localPlayerFrozen()) {
            // Hand swing is turned off as well, since cancelling alone would still animate an arm.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /** Zero the movement axes + every movement/jump/sneak flag while frozen. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementInput(final MovementInputUpdateEvent event) {
        if (!localPlayerFrozen()) return;
        final Input input = event.getInput();
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    /**
     * At the start of each render frame, pin the frozen local player's animation state and look
     * direction; once no longer frozen, release the held look.
     */
    @SubscribeEvent
    public static void onRenderTickStart(final TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        if (!NotYetDeadClientState.isFrozen(player.m_19879_())) {
            // Called every frame while not frozen, so the held look must tolerate being released
            // repeatedly.
            NotYetDeadClientState.releaseLook();
            return;
        }
        // Clears the hurt timer and matches the walk and bob fields to their previous values, so
        // no animation plays between frames.
        player.f_20916_ = 0;
        player.f_19867_ = player.f_19787_;
        player.f_36099_ = player.f_36100_;
        final float[] look = NotYetDeadClientState.heldLook(player);
        player.m_146922_(look[0]);
        player.m_146926_(look[1]);
        player.f_19859_ = look[0];
        player.f_19860_ = look[1];
        player.f_20885_ = look[0];
        // Body and head yaws both take the held yaw, so the model cannot turn independently.
        player.f_20886_ = look[0];
    }

    // ────────────────────── render flash ──────────────────────

    @SubscribeEvent
    public static void onRenderPlayerPre(final RenderPlayerEvent.Pre event) {
        final float flash = NotYetDeadClientState.flash(event.getEntity().m_20148_(), event.getPartialTick());
        if (flash <= 0.0F) return;
        // Tint the model while the flash lasts, scaled by its strength; reset in the Post handler.
        // Models already buffered are drawn first, so only this player's, flushed in Post, are tinted.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.m_109911_();
        }
        RenderSystem.setShaderColor(1.0F - 0.3F * flash, 1.0F - 0.58F * flash, 1.0F, 1.0F);
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(final RenderPlayerEvent.Post event) {
        // Re-checks the flash the same way as Pre so the colour is reset only when it was changed.
        if (NotYetDeadClientState.flash(event.getEntity().m_20148_(), event.getPartialTick()) <= 0.0F) return;
        // Restore the neutral shader colour so the tint does not leak into later draws.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.m_109911_();
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
