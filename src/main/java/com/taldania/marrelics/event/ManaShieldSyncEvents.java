/*
 * When one server player starts tracking another, reads the tracked player's shield flag and
 * charge from its persistent data and sends both in one packet to the tracking player only.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.network.packet.ManaShieldStateS2CPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ManaShieldSyncEvents {

    private static final String TAG = "mana_flux_shield_enabled";

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Both the tracker and the tracked entity must be server players; tracking of any other
        // entity sends nothing.
        if (!(event.getEntity() instanceof ServerPlayer tracker)) return;
        if (!(event.getTarget() instanceof ServerPlayer tracked)) return;

        boolean enabled = tracked.getPersistentData().m_128471_(TAG);
        // Charge is stored as 0..255 and sent as a 0..1 fraction
        float charge = (tracked.getPersistentData().m_128451_("mana_flux_shield_charge") / 255f);

        // The target supplier returns only the tracker, so other players receive nothing.
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> tracker),
                new ManaShieldStateS2CPacket(tracked.m_20148_(), enabled, charge)
        );
    }
}
