/*
 * Postpones part of the damage that hits a server player wearing the spool curio, then pays it
 * back over time. defer cuts the hit, adds the postponed amount to the player's
 * DeferredDamageSchedule and mirrors the schedule into the player's persistent NBT. onTick
 * advances the schedule, deals whatever comes due as DEFERRED-tagged damage and syncs the wound
 * list to the player and to tracking clients. Per-player State lives in a static map keyed by UUID
 * and state() rebuilds it lazily from NBT, so logout and dimension changes only drop the map
 * entry, while clone also resets the NBT.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.items.LastDaySpoolItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.network.packet.LastDaySpoolS2CPacket;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.DeferredDamageSchedule;
import com.taldania.marrelics.utils.RelicDamageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "marrelics")
public final class LastDaySpoolEventHandler {
    /**
     * Persistent-data key holding wounds, serial and last attacker; onTick and onTracking use its
     * presence to find players whose state isn't loaded yet.
     */
    private static final String SAVE = "marrelics_last_day_wounds";
    /**
     * In-memory state per player UUID; state() creates an entry, and clear(), logout, clone and
     * dimension change remove it.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private LastDaySpoolEventHandler() {}

    /**
     * Returns the damage the caller should apply now and schedules the rest. Example: damage 10
     * with fraction 0.3 postpones 3 and returns 7. A non-player target, non-finite or non-positive
     * damage, and each guard below return the amount unchanged.
     */
    public static float defer(LivingEntity target, DamageSource source, float damage) {
        if (!(target instanceof ServerPlayer player) || !Float.isFinite(damage) || damage <= 0.0F) return damage;
        if (!player.m_6084_() || player.m_5833_() || player.m_150110_().f_35934_) return damage;
        // Damage tagged DEFERRED is the repayment built in onTick, so skipping it keeps a payment
        // from being postponed again.
        if (source.m_276093_(ModDamageTypeTags.DEFERRED) || source.m_269533_(DamageTypeTags.f_268738_))
            return damage;
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return damage;

        ItemStack stack = findSpool(player);
        // Nothing is postponed unless the curio is a LastDaySpoolItem whose living_suture ability
        // is usable.
        if (!(stack.m_41720_() instanceof LastDaySpoolItem relic) ||
                !relic.canUseAbility(stack, "living_suture")) return damage;

        float postponed = damage * LastDaySpoolItem.fraction(stack);
        // A zero fraction leaves nothing to schedule, so no wound is created and no serial is
        // spent.
        if (postponed <= 0.0F) return damage;

        State state = state(player);
        long now = player.m_9236_().m_46467_();
        // The pre-incremented serial gives each wound a fresh id, continuing from the saved serial
        // after a reload.
        state.schedule.add(postponed, now, ++state.serial);
        // Only the latest attacker is kept, and every later payment from this schedule names it.
        if (source.m_7639_() != null) state.attacker = source.m_7639_().m_20148_();
        // Dirty forces a sync packet on the next tick instead of waiting for the five-tick
        // cadence.
        state.dirty = true;
        save(player, state);

        // Fractional experience carries over to the next deferred hit
        double progress = stack.m_41784_().m_128459_("last_day_xp") + postponed / 4.0D;
        // Each 4 points of postponed damage give 1 experience. Example: stored 0.5 plus postponed
        // 3 gives progress 1.25, so 1 experience is granted and 0.25 is stored. Only the fraction
        // is written back, so whole units above the 1000 cap are not carried.
        int experience = (int) Math.min(1000.0D, progress);
        stack.m_41784_().m_128347_("last_day_xp", progress - Math.floor(progress));
        if (experience > 0) relic.spreadExperience(player, stack, experience);
        return damage - postponed;
    }

    /**
     * Returns the first spool in the player's curios, or the empty stack when the item isn't
     * registered or no curio slot holds it.
     */
    private static ItemStack findSpool(ServerPlayer player) {
        if (!ModItems.LAST_DAY_SPOOL.isPresent()) return ItemStack.f_41583_;
        AtomicReference<ItemStack> result = new AtomicReference<>(ItemStack.f_41583_);
        CuriosApi.getCuriosInventory(player).ifPresent(inventory ->
                inventory.findFirstCurio(ModItems.LAST_DAY_SPOOL.get()).ifPresent(slot -> result.set(slot.stack())));
        return result.get();
    }

    /**
     * Gets the player's State, or builds it from persistent data on first use. At most 101 saved
     * entries are read. restore receives the current game time, so saved tick counts are measured
     * against the present clock. Dirty is set so a freshly loaded state reaches clients on the
     * next tick.
     */
    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> {
            State state = new State();
            CompoundTag saved = player.getPersistentData().m_128469_(SAVE);
            ListTag entries = saved.m_128437_("wounds", 10);
            List<DeferredDamageSchedule.SavedWound> wounds = new ArrayList<>();
            for (int i = 0; i < Math.min(101, entries.size()); ++i) {
                CompoundTag tag = entries.m_128728_(i);
                wounds.add(new DeferredDamageSchedule.SavedWound(tag.m_128451_("id"), tag.m_128459_("amount"), tag.m_128451_("ticks")));
            }
            state.schedule = DeferredDamageSchedule.restore(wounds, player.m_9236_().m_46467_());
            state.serial = saved.m_128451_("serial");
            if (saved.m_128403_("attacker")) state.attacker = saved.m_128342_("attacker");
            state.dirty = true;
            return state;
        });
    }

    /**
     * Mirrors the state into persistent data after each change. An empty schedule removes the key,
     * which lets onTick skip idle players.
     */
    private static void save(ServerPlayer player, State state) {
        if (state.schedule.isEmpty()) {
            player.getPersistentData().m_128473_(SAVE);
            return;
        }
        CompoundTag data = new CompoundTag();
        ListTag entries = new ListTag();
        for (DeferredDamageSchedule.SavedWound wound : state.schedule.snapshot()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("id", wound.id()); tag.m_128347_("amount", wound.remaining()); tag.m_128405_("ticks", wound.ticks());
            entries.add(tag);
        }
        data.m_128365_("wounds", entries); data.m_128405_("serial", state.serial);
        if (state.attacker != null) data.m_128362_("attacker", state.attacker);
        player.getPersistentData().m_128365_(SAVE, data);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Cheap exit for players with no loaded state and no saved wounds, so idle players never
        // get a map entry.
        if (!STATES.containsKey(player.m_20148_()) && !player.getPersistentData().m_128441_(SAVE)) return;
        // A player who fails this check loses all pending wounds, both in memory and in NBT.
        if (!player.m_6084_() || player.m_213877_()) { clear(player); return; }

        State state = state(player);
        // advance returns the amount due at this game time; zero means nothing to pay this tick.
        double payment = state.schedule.advance(player.m_9236_().m_46467_());
        if (payment > 0.0D) {
            // The attacker is looked up in the player's own level first, then in the server's
            // player list. If neither finds it, the source carries no entity.
            Entity attacker = state.attacker == null ? null : player.m_284548_().m_8791_(state.attacker);
            if (attacker == null && state.attacker != null)
                attacker = player.f_8924_.m_6846_().m_11259_(state.attacker);
            // The DEFERRED type is what makes defer() let this damage through untouched.
            DamageSource source = new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(ModDamageTypeTags.DEFERRED), attacker);
            // The double total is clamped so the float cast can't become infinity.
            RelicDamageUtils.applyDeferredPayment(player, (float) Math.min(payment, Float.MAX_VALUE), source);
        }

        // Saving before the empty check removes paid-off wounds from NBT; clear then drops the key
        // and sends the empty packet.
        save(player, state);
        if (!player.m_6084_() || state.schedule.isEmpty()) {
            clear(player);
            return;
        }
        // Sends on any change, and otherwise on every fifth tick of the player's tick counter as a
        // periodic refresh.
        if (state.dirty || player.f_19797_ % 5 == 0) {
            broadcast(player, packet(player, state));
            state.dirty = false;
        }
    }

    /**
     * Builds the client view from only the newest 101 wounds; for example, 150 wounds start the
     * loop at index 49. Each amount and the total are clamped to Float.MAX_VALUE before narrowing.
     */
    private static LastDaySpoolS2CPacket packet(ServerPlayer player, State state) {
        List<DeferredDamageSchedule.SavedWound> all = state.schedule.snapshot();
        List<LastDaySpoolS2CPacket.Wound> visible = new ArrayList<>();
        for (int i = Math.max(0, all.size() - 101); i < all.size(); ++i) {
            DeferredDamageSchedule.SavedWound wound = all.get(i);
            visible.add(new LastDaySpoolS2CPacket.Wound(wound.id(), wound.ticks(),
                    (float) Math.min(Float.MAX_VALUE, wound.remaining())));
        }
        return new LastDaySpoolS2CPacket(player.m_9236_().m_46472_().m_135782_(), player.m_19879_(),
                player.m_20148_(), (float) Math.min(Float.MAX_VALUE, state.schedule.remaining()), visible);
    }

    /**
     * Sends to every client tracking the player and to the player itself.
     */
    private static void broadcast(ServerPlayer player, LastDaySpoolS2CPacket packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
    }

    /**
     * Drops the player's state in memory and in NBT, then sends a packet with a zero total and no
     * wounds, so tracking clients receive an empty schedule.
     */
    private static void clear(ServerPlayer player) {
        STATES.remove(player.m_20148_());
        player.getPersistentData().m_128473_(SAVE);
        broadcast(player, new LastDaySpoolS2CPacket(player.m_9236_().m_46472_().m_135782_(),
                player.m_19879_(), player.m_20148_(), 0.0F, List.of()));
    }

    /**
     * Gives a new viewer the target's schedule at once instead of at the next broadcast; state()
     * here may load it from NBT.
     */
    @SubscribeEvent public static void onTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target &&
                (STATES.containsKey(target.m_20148_()) || target.getPersistentData().m_128441_(SAVE)))
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet(target, state(target)));
    }

    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only memory is dropped; the saved NBT stays with the player, and state() rebuilds from
        // it later.
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) {
        // The new entity starts clean. Saved wounds carry over only when the clone is not from
        // death, so dying discards every pending wound.
        STATES.remove(event.getEntity().m_20148_());
        event.getEntity().getPersistentData().m_128473_(SAVE);
        if (!event.isWasDeath() && event.getOriginal().getPersistentData().m_128441_(SAVE))
            event.getEntity().getPersistentData().m_128365_(SAVE, event.getOriginal().getPersistentData().m_128469_(SAVE).m_6426_());
    }

    @SubscribeEvent public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Dropped so the next tick rebuilds the state from NBT against the player's new level.
        STATES.remove(event.getEntity().m_20148_());
    }

    /**
     * Empties every player's in-memory state and leaves persistent data as it is.
     */
    public static void clearServerState() { STATES.clear(); }

    /**
     * Mutable per-player state; serial is the last wound id handed out, and dirty marks changes
     * not yet broadcast.
     */
    private static final class State {
        DeferredDamageSchedule schedule = new DeferredDamageSchedule();
        UUID attacker;
        int serial;
        boolean dirty;
    }
}
