package com.taldania.marrelics.client;

import com.taldania.marrelics.network.packet.PrismVisualS2CPacket;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client store for temporary Prism reflection and verdict visuals. Purely
 * decorative: entries live only for their visual lifetime.
 */
public final class PrismVisualClientState {
    /** Reflection ribbon lifetime. */
    public static final int RIBBON_LIFE_TICKS = 7;

    /** Verdict pierce-line lifetime. */
    public static final int PIERCE_LIFE_TICKS = 12;

    /** Hard cap on concurrent effects so a packet storm cannot grow the list without bound. */
    private static final int MAX_ACTIVE = 64;

    /**
     * CopyOnWriteArrayList lets the render layer iterate the returned list while packets add to it
     * and expiry removes from it.
     */
    private static final List<Effect> ACTIVE = new CopyOnWriteArrayList<>();

    private PrismVisualClientState() {
    }

    /** One temporary effect, ready for the render layer. */
    public record Effect(
            byte type,
            int sourceId,
            Vec3 origin,
            Vec3 target,
            float size,
            int seed,
            long startTick,
            int lifeTicks
    ) {
    }

    /** Accept one packet; each target becomes its own one-shot effect. */
    public static void accept(final PrismVisualS2CPacket packet) {
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || packet.targets().isEmpty()) {
            return;
        }

        final long now = level.m_46467_();
        // Type 0 is a ribbon, meaning a reflection. Every other type is treated as a verdict
        // pierce line.
        final boolean ribbon = packet.type() == 0;
        final int life = ribbon ? RIBBON_LIFE_TICKS : PIERCE_LIFE_TICKS;

        final List<Vec3> targets = packet.targets();
        for (int i = 0; i < targets.size(); i++) {
            // Distinct per-target seed so two ribbons in one packet do not mirror each other.
            final int seed = packet.seed() + (i * 7919);
            ACTIVE.add(new Effect(packet.type(), packet.sourceId(), packet.origin(),
                    targets.get(i), packet.size(), seed, now, life));
        }

        while (ACTIVE.size() > MAX_ACTIVE) {
            // The oldest effects, at the front, are evicted first, so a burst keeps the newest 64.
            ACTIVE.remove(0);
        }

        // Flash the source player's prism: a ribbon is a reflection, anything else a verdict.
        if (level.m_6815_(packet.sourceId()) instanceof Player player) {
            if (ribbon) {
                PrismOfRetributionClientState.onReflect(player);
            } else {
                PrismOfRetributionClientState.onVerdict(player);
            }
        }
    }

    /** Live effects for this frame, expiring anything past its lifetime. */
    public static List<Effect> activeEffects(final long gameTime) {
        if (ACTIVE.isEmpty()) {
            return Collections.emptyList();
        }
        // Effects expire once their full life in ticks has passed, for example 7 ticks after start
        // for a ribbon. The returned list is the live store, not a copy.
        ACTIVE.removeIf(effect -> gameTime - effect.startTick() >= effect.lifeTicks());
        return ACTIVE;
    }

    public static void clearAll() {
        ACTIVE.clear();
    }
}
