package com.taldania.marrelics.event;

import com.taldania.marrelics.items.ManaFluxVeilItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.ShadowVoidHooks;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.function.ToDoubleFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side state of the Mana Flux Veil's shield: the {@code mana_flux_shield_enabled} flag that
 * IronSpellsCompat reads before paying damage with mana, and the {@code mana_flux_shield_charge}
 * (0..255) that clients draw. The shield drops when the veil leaves its slot, its toggle stops, the
 * wearer dies or logs in anew. Same shape as {@link BloodShieldEventHandler}.
 */
@Mod.EventBusSubscriber(modid = "marrelics")
public final class ManaFluxVeilEventHandler {

    /**
     * The flag decides whether the shield is up; the charge is only a copy of the last value sent
     * to clients.
     */
    private static final String ENABLED = "mana_flux_shield_enabled";
    private static final String CHARGE = "mana_flux_shield_charge";

    /** How often the server re-samples the charge while the shield is up. */
    private static final int CHARGE_POLL_TICKS = 5;
    /** Re-send once the charge moves at least this far (of 255) from the last broadcast. */
    private static final int CHARGE_STEP = 4;
    /** Periodic resync, so a client that missed a packet does not keep a stale fill. */
    private static final int REANNOUNCE_TICKS = 40;

    /**
     * Fraction of the wearer's mana left, 0..1. IronSpellsCompat sets it; without Iron's Spellbooks
     * the shield always reads full.
     */
    private static ToDoubleFunction<Player> chargeSource = player -> 1.0D;

    private ManaFluxVeilEventHandler() {
    }

    /**
     * Replaces the charge source for every player at once. packCharge clamps whatever it returns,
     * so a source outside 0..1 still packs into 0..255.
     */
    public static void setChargeSource(ToDoubleFunction<Player> source) {
        chargeSource = source;
    }

    /** Whether the shield is up for this player (server-side flag). */
    public static boolean isUp(Player player) {
        return player.getPersistentData().m_128471_(ENABLED);
    }

    /** Raises the shield and tells the wearer and its watchers. */
    public static void switchOn(Player player) {
        // Sampled once, so the stored charge and the first packet carry the same value.
        int charge = packCharge(player);
        player.getPersistentData().m_128379_(ENABLED, true);
        player.getPersistentData().m_128405_(CHARGE, charge);
        if (player instanceof ServerPlayer sp) {
            ModNetwork.sendManaShieldState(sp, true, charge / 255f);
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11736_, SoundSource.PLAYERS, 0.8f, 1.4f);
        }
    }

    /** Lowers the shield; does nothing when it is already down. */
    public static void switchOff(Player player) {
        // This check also keeps onLoggedIn and onDeath from sending a packet when the shield was
        // never up.
        if (!isUp(player)) return;
        player.getPersistentData().m_128379_(ENABLED, false);
        player.getPersistentData().m_128473_(CHARGE);
        if (player instanceof ServerPlayer sp) {
            ModNetwork.sendManaShieldState(sp, false, 0f);
        }
    }

    /** The charge fraction packed to 0..255; 0.5 packs to 128. */
    private static int packCharge(Player player) {
        double fraction = chargeSource.applyAsDouble(player);
        // Clamped before packing, so 1.0 or more gives 255 and 0 or less gives 0.
        return Math.round((float) Mth.m_14008_(fraction, 0.0, 1.0) * 255f);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().m_5776_() || !isUp(player)) return;

        // The veil still counts as worn under Shadow Void, like the Blood Shield ring.
        ItemStack veil = ShadowVoidHooks.seeThroughVoid(
                () -> EntityUtils.findEquippedCurio(player, ModItems.MANA_FLUX_VEIL.get()));
        // An empty slot, another item or a stopped toggle drops the shield at once, before any
        // poll delay.
        if (veil.m_41619_() || !(veil.m_41720_() instanceof ManaFluxVeilItem item)
                || !item.isAbilityTicking(veil, ManaFluxVeilItem.ABILITY_MANA_SHIELD)) {
            switchOff(player);
            return;
        }

        // Polls every 5 ticks. 40 is a multiple of 5, so every heartbeat tick is also a poll tick.
        if (player.f_19797_ % CHARGE_POLL_TICKS != 0) return;
        int charge = packCharge(player);
        int last = player.getPersistentData().m_128451_(CHARGE);
        boolean heartbeat = player.f_19797_ % REANNOUNCE_TICKS == 0;
        // A drift under 4 of 255 waits for the heartbeat. With 200 last sent and 203 now, nothing
        // goes out unless the tick count is a multiple of 40.
        if (!heartbeat && Math.abs(charge - last) < CHARGE_STEP) return;

        // Stored only when sent, so the step is measured from the last broadcast and slow drift
        // still adds up to a resend.
        player.getPersistentData().m_128405_(CHARGE, charge);
        if (player instanceof ServerPlayer sp) {
            ModNetwork.sendManaShieldState(sp, true, charge / 255f);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.getEntity() instanceof Player player) {
            switchOff(player);
        }
    }

    /** A flag saved from an earlier session is dropped; the wearer raises the shield again. */
    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        switchOff(event.getEntity());
    }
}
