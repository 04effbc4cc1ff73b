/*
 * Keeps one dynamic 128x128 texture per player UUID and hands its render type to the stitch layer.
 * get filters out players who should show nothing, turns the player's current threads from
 * LastDaySpoolClientState into wounds and hashes them into a signature; pixels are rasterized and
 * written only when that signature changes. The client tick handler advances a shared clock and,
 * every 20th tick, calls LastDaySpoolClientState.prune and drops entries not requested for over
 * 120 ticks, or all of them when no level is loaded.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.taldania.marrelics.client.LastDaySpoolClientState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-player dynamic 128x128 stitch overlay textures, redrawn whenever a
 * player's wounds change.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class SpoolStitchTextures {
    /**
     * Entries are created on demand by get and removed only by tick and clear.
     */
    private static final Map<UUID, Entry> CACHE = new HashMap<>();
    /**
     * Count of client ticks, advanced in tick; lastUsed values are compared against it.
     */
    private static long clock;

    private static final class Entry {
        final DynamicTexture texture = new DynamicTexture(SpoolStitchPattern.SIZE, SpoolStitchPattern.SIZE, true);
        final ResourceLocation location;
        final RenderType renderType;
        /**
         * A new entry is drawn on first use unless the computed signature happens to equal this
         * starting value.
         */
        long signature = Long.MIN_VALUE;
        long lastUsed;

        Entry(UUID uuid) {
            // The location embeds the UUID so each player's texture has its own name; the
            // constructor hands it with the texture to the client, and tick and clear pass the
            // same location back when an entry is dropped.
            this.location = new ResourceLocation("marrelics", "dynamic/spool_stitches/" + uuid);
            this.texture.m_117960_(false, false);
            Minecraft.m_91087_().m_91097_().m_118495_(this.location, this.texture);
            this.renderType = RenderType.m_110448_(this.location, false);
        }
    }

    private SpoolStitchTextures() {
    }

    /** The current layer's render type, or null when there is nothing to draw. */
    public static RenderType get(AbstractClientPlayer player, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !player.m_6084_() || player.m_5833_()) {
            return null;
        }
        // Players invisible to the local player get no stitches.
        if (player.m_20177_(minecraft.f_91074_)) {
            return null;
        }

        double gameTime = minecraft.f_91073_.m_46467_() + partialTick;
        LastDaySpoolClientState.Visual visual = LastDaySpoolClientState.visual(player.m_20148_(), gameTime);
        // The entity id must also match, so state kept for another entity with this UUID is not
        // drawn.
        if (visual == null || visual.entityId() != player.m_19879_()) {
            return null;
        }

        // The slim flag picks the arm site lists and seeds the signature.
        boolean slim = "slim".equals(player.m_108564_());
        List<SpoolStitchPattern.Wound> wounds = visual.threads().stream()
                .map(thread -> new SpoolStitchPattern.Wound(
                        thread.id(), thread.age(gameTime)))
                .toList();
        long signature = slim ? 1L : 0L;
        for (SpoolStitchPattern.Wound wound : wounds) {
            // Folds each wound's id and halved, floored age in list order with base 31. Example:
            // slim, one wound id 3 at age 9.5 gives (1 * 31 + 3) * 31 + 4 = 1058.
            signature = (signature * 31L + wound.id()) * 31L + (long) Math.floor(wound.age() / 2.0);
        }

        Entry entry = CACHE.computeIfAbsent(player.m_20148_(), Entry::new);
        // Stamping the clock on every call keeps an entry alive while the layer keeps asking for
        // it.
        entry.lastUsed = clock;
        if (entry.signature != signature) {
            // The UUID hash seeds the pattern, so site choice is stable for one player but differs
            // between players.
            int[] pixels = SpoolStitchPattern.rasterize(wounds, slim, player.m_20148_().hashCode());
            NativeImage image = entry.texture.m_117991_();
            for (int i = 0; i < pixels.length; i++) {
                // Packed ARGB -> NativeImage ABGR.
                int argb = pixels[i];
                // For example 0xFFA83748 becomes 0xFF4837A8: alpha and green stay, red and blue
                // swap.
                int abgr = (argb & 0xFF00FF00) | ((argb & 0x000000FF) << 16) | ((argb >>> 16) & 0x000000FF);
                image.m_84988_(i % SpoolStitchPattern.SIZE, i / SpoolStitchPattern.SIZE, abgr);
            }
            entry.texture.m_117985_();
            // Stored only after the image is rewritten, so a later call with the same wounds skips
            // the loop.
            entry.signature = signature;
        }
        return entry.renderType;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts; clock advances once per such tick and the rest runs every
        // 20th one.
        if (event.phase != TickEvent.Phase.END || ++clock % 20 != 0) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            LastDaySpoolClientState.prune(level.m_46467_());
        }
        if (CACHE.isEmpty()) {
            return;
        }
        Iterator<Entry> iterator = CACHE.values().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            // Untouched for 6 s or the world is gone: free the GPU side.
            if (level == null || clock - entry.lastUsed > 120) {
                Minecraft.m_91087_().m_91097_().m_118513_(entry.location);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                iterator.remove();
            }
        }
    }

    /**
     * Drops every entry regardless of lastUsed; a later get recreates entries as needed.
     */
    public static void clear() {
        for (Entry entry : CACHE.values()) {
            Minecraft.m_91087_().m_91097_().m_118513_(entry.location);
        }
        CACHE.clear();
    }
}
