package com.taldania.marrelics.util;

import com.taldania.marrelics.network.ModNetwork;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides a player from sight: invisibility for a number of ticks, mobs that were hunting them lose
 * the target, and a shadow cloud trails them for watchers. Several sources can hide the same player;
 * each is keyed by its reason, which is also the player's persistent flag of that source (for the
 * Shade Blade, {@code shade_blade_active}). When the time runs out every reason's flag is cleared
 * and the player reappears.
 */
@Mod.EventBusSubscriber(modid = "marrelics")
public final class VanishManager {

    /** How far mobs hunting a vanishing player are looked for. */
    private static final double AGGRO_RANGE = 32.0D;
    /** Cloud positions are streamed this often; the client lets a cloud fade after 8 silent ticks. */
    private static final int CLOUD_INTERVAL = 4;

    /** Reasons each player is hidden for. */
    private static final Map<UUID, Set<String>> REASONS = new ConcurrentHashMap<>();
    /** Game time the hiding ends, by player. */
    private static final Map<UUID, Long> UNTIL = new ConcurrentHashMap<>();

    private VanishManager() {
    }

    /**
     * Adds or removes one reason for hiding the player. Removing the last one ends the hiding at
     * once.
     */
    public static void setVanished(Player player, String reasonKey, boolean vanished) {
        UUID id = player.m_20148_();
        if (vanished) {
            // Adding a reason neither sets UNTIL nor makes the player invisible;
            // applyVanishingEffect does that.
            REASONS.computeIfAbsent(id, key -> ConcurrentHashMap.newKeySet()).add(reasonKey);
            return;
        }
        Set<String> reasons = REASONS.get(id);
        if (reasons == null) return;
        reasons.remove(reasonKey);
        // Removing the last reason ends the hiding even if UNTIL still has time left.
        if (reasons.isEmpty()) reappear(player);
    }

    /**
     * Makes the player invisible for the given ticks and starts the shadow cloud. With dropAggro,
     * every mob currently targeting the player forgets them.
     */
    public static void applyVanishingEffect(Player player, int ticks, boolean dropAggro) {
        // With 0 or fewer ticks, nothing changes: no effect, no aggro drop, no cloud.
        if (ticks <= 0) return;
        // Ambient, without particles: nothing gives the hidden player away.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, ticks, 0, true, false, true));
        // A later call replaces the end time, so it can shorten the hiding as well as extend it.
        UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + ticks);
        if (dropAggro) {
            // This searches a box grown by 32 in each direction around the player and takes only
            // mobs whose target is this player.
            for (Mob mob : player.m_9236_().m_6443_(Mob.class, player.m_20191_().m_82400_(AGGRO_RANGE),
                    mob -> mob.m_5448_() == player)) {
                mob.m_6710_(null);
            }
        }
        if (player instanceof ServerPlayer sp) ModNetwork.sendShadowDanceCloud(sp, true);
    }

    /** Ends the hiding: every reason's flag is cleared, the invisibility removed and the cloud let go. */
    private static void reappear(Player player) {
        UUID id = player.m_20148_();
        // Both maps are emptied before anything is undone, so a second call finds nothing and
        // returns early.
        Set<String> reasons = REASONS.remove(id);
        Long until = UNTIL.remove(id);
        // A player who was never hidden has nothing to undo and gets no packet.
        if (reasons == null && until == null) return;
        if (reasons != null) {
            for (String key : reasons) {
                // Every reason is cleared, not just the last one removed.
                player.getPersistentData().m_128379_(key, false);
            }
        }
        if (until != null) {
            player.m_21195_(MobEffects.f_19609_);
        }
        if (player instanceof ServerPlayer sp) ModNetwork.sendShadowDanceCloud(sp, false);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // END phase only, so the check runs once per player tick.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        // State is held on the server side only.
        if (player.m_9236_().m_5776_()) return;
        // This is a quick exit for players who were never hidden.
        if (!REASONS.containsKey(player.m_20148_()) && !UNTIL.containsKey(player.m_20148_())) return;

        Long until = UNTIL.get(player.m_20148_());
        // && binds tighter, so a player who is no longer alive reappears even with no end time
        // set.
        if (until != null && player.m_9236_().m_46467_() >= until || !player.m_6084_()) {
            reappear(player);
            return;
        }
        // With sends every 4 ticks and a client fade after 8 silent ticks, one lost send does not
        // drop the cloud.
        if (player.f_19797_ % CLOUD_INTERVAL == 0 && player instanceof ServerPlayer sp) {
            ModNetwork.sendShadowDanceCloud(sp, true);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out clears the reasons, flags and end time, so none carry into the next login.
        reappear(event.getEntity());
    }
}
