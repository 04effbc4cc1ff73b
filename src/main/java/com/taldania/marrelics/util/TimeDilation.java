package com.taldania.marrelics.util;

import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModEffects;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Time dilation of the Rime Giant Bracer's Primordial Cold: a slowed creature lives only a
 * fraction of its ticks, counted by a {@link SlowClock}, and its heals are cut. The server keeps
 * one state per creature (slow, heal cut, who applied it) and skips the creature's ticks; each
 * client keeps a clock per entity id from the server's messages, skips the same ticks and lets the
 * renderer interpolate over the gaps ({@link #localPartial}).
 */
@Mod.EventBusSubscriber(modid = "marrelics")
public final class TimeDilation {

    /** Ticks one hit keeps a creature slowed; every hit starts the count again. */
    public static final int DURATION_TICKS = 60;

    /**
     * rate is in 0..1 and until is in the same time as now in apply; the clock is kept across
     * refreshes.
     */
    private static final class State {
        final LivingEntity entity;
        final SlowClock clock;
        UUID source;
        float rate;
        float healCut;
        long until;

        State(LivingEntity entity, SlowClock clock) {
            this.entity = entity;
            this.clock = clock;
        }
    }

    /** Server states by creature UUID. */
    private static final Map<UUID, State> SERVER = new ConcurrentHashMap<>();

    /** Client clocks by entity id; touched on the client thread only. */
    private static final Int2ObjectMap<SlowClock> CLIENT = new Int2ObjectOpenHashMap<>();
    /** Client ticks counted while a level is loaded and the game runs. */
    private static long clientTicks;

    private TimeDilation() {
    }

    // ------------------------------------------------------------------ server

    /**
     * Slows the target to 1 - slow of its ticks and cuts its heals by healCut, for
     * {@link #DURATION_TICKS}. A creature already slowed is refreshed, and its clients are told
     * whether the slow is fresh (they play the freeze burst only then).
     */
    public static void apply(LivingEntity target, Player bearer, float slow, float healCut) {
        long now = target.m_9236_().m_46467_();
        // The slow is clamped to 0..1: 0.75 gives rate 0.25, 1.5 gives 0 (frozen), and -0.2 gives
        // 1.
        float rate = 1.0F - Math.max(0.0F, Math.min(slow, 1.0F));
        // A hit at now = 1000 runs until 1060.
        long until = now + DURATION_TICKS;
        State state = SERVER.get(target.m_20148_());
        boolean fresh = state == null;
        if (fresh) {
            // A new clock starts counting from now.
            state = new State(target, new SlowClock(now, rate, until));
            SERVER.put(target.m_20148_(), state);
        } else {
            // The existing clock is kept and only retuned, so a refresh does not restart its
            // count.
            state.clock.update(rate, until);
        }
        // The latest bearer takes over the source, and a later hit replaces healCut even if it is
        // lower.
        state.source = bearer.m_20148_();
        state.rate = rate;
        state.healCut = healCut;
        state.until = until;

        // Primordial Cold shows the slow; its removal or expiry cancels it (RimeGiantBracerEventHandler).
        if (ModEffects.PRIMORDIAL_COLD.isPresent()) {
            // The effect's length matches the slow's; tickServer removes it when the slow ends.
            target.m_7292_(new MobEffectInstance(ModEffects.PRIMORDIAL_COLD.get(), DURATION_TICKS, 0, false, true, true));
        }
        // Clients get the remaining ticks, not an end time, because their tick counter is not
        // server time.
        ModNetwork.sendTimeDilation(target, rate, DURATION_TICKS, fresh);
    }

    /** Ends the slow at once and tells the clients (a message with no ticks). */
    public static void cancel(LivingEntity target) {
        // Cancelling something that was not slowed sends nothing.
        if (SERVER.remove(target.m_20148_()) == null) return;
        // Rate 1 with 0 ticks makes acceptOnClient drop the clock.
        ModNetwork.sendTimeDilation(target, 1.0F, 0, false);
    }

    /** Fraction cut from the entity's heals, 0 when it is not slowed. */
    public static float healingCut(LivingEntity entity) {
        State state = SERVER.get(entity.m_20148_());
        return state == null ? 0.0F : state.healCut;
    }

    /** UUID of the player whose bracer slowed the entity, or null. */
    @Nullable
    public static UUID sourceOf(LivingEntity entity) {
        State state = SERVER.get(entity.m_20148_());
        return state == null ? null : state.source;
    }

    public static boolean isSlowed(LivingEntity entity) {
        return SERVER.containsKey(entity.m_20148_());
    }

    /** Tells one new watcher how slow the entity is and for how long. */
    public static void sendStateTo(ServerPlayer viewer, LivingEntity target) {
        State state = SERVER.get(target.m_20148_());
        if (state == null) return;
        // With until 1060 and now 1030, left is 30. Nothing is sent at 0, and tickServer drops the
        // state.
        int left = (int) Math.max(0L, state.until - target.m_9236_().m_46467_());
        if (left > 0) ModNetwork.sendTimeDilationTo(viewer, target, state.rate, left);
    }

    /** Once per server tick: drops slows that ran out or whose creature is gone. */
    public static void tickServer() {
        // The iterator of the ConcurrentHashMap allows it.remove() during the walk without a
        // ConcurrentModificationException.
        Iterator<State> it = SERVER.values().iterator();
        while (it.hasNext()) {
            State state = it.next();
            LivingEntity entity = state.entity;
            // A creature that is gone is dropped quietly, with no removal of the effect and no
            // message to clients.
            if (entity.m_213877_() || !entity.m_6084_()) {
                it.remove();
                continue;
            }
            if (entity.m_9236_().m_46467_() >= state.until) {
                it.remove();
                // The creature's effects count only its lived ticks, so Primordial Cold would
                // outlast the slow it shows; it goes with the slow.
                if (ModEffects.PRIMORDIAL_COLD.isPresent()) entity.m_21195_(ModEffects.PRIMORDIAL_COLD.get());
                // Sent after the removal, so a watcher joining now gets nothing from sendStateTo.
                ModNetwork.sendTimeDilation(entity, 1.0F, 0, false);
            }
        }
    }

    public static void clearServer() {
        SERVER.clear();
    }

    /**
     * A slowed creature lives only the ticks its clock grants; the others are cancelled. Players
     * are left alone, since their movement is driven by their own client.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Players are checked before either branch, so neither map is consulted for them.
        if (entity instanceof Player) return;
        if (entity.m_9236_().m_5776_()) {
            // The client looks up by entity id and times by clientTicks, the count this clock was
            // started with.
            SlowClock clock = CLIENT.get(entity.m_19879_());
            if (clock != null && !clock.live(clientTicks)) event.setCanceled(true);
            return;
        }
        State state = SERVER.get(entity.m_20148_());
        // The server times by the same clock as now in apply.
        if (state != null && !state.clock.live(entity.m_9236_().m_46467_())) event.setCanceled(true);
    }

    // ------------------------------------------------------------------ client

    /** Applies a server message: a clock for the entity, or its removal when ticks is 0 or less. */
    public static void acceptOnClient(int entityId, float rate, int ticks) {
        // A cancel or expiry message carries 0 ticks.
        if (ticks <= 0) {
            CLIENT.remove(entityId);
            return;
        }
        // Messages carry remaining ticks: at clientTicks 500 with 30 ticks, until is 530.
        long until = clientTicks + ticks;
        SlowClock clock = CLIENT.get(entityId);
        if (clock == null) {
            CLIENT.put(entityId, new SlowClock(clientTicks, rate, until));
        } else {
            // As on the server, the clock is kept on a refresh and only retuned.
            clock.update(rate, until);
        }
    }

    public static long clientTicks() {
        return clientTicks;
    }

    public static void countClientTick() {
        // Counted by the caller; every client clock's start and end are measured in this count.
        clientTicks++;
    }

    /** The live client map; TimeDilationClient prunes it. */
    public static Int2ObjectMap<SlowClock> clientSlows() {
        return CLIENT;
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    /**
     * The partial tick a slowed entity is drawn at: how far it is from its last lived tick to the
     * next. An entity that is not slowed keeps the frame's partial tick.
     */
    public static float localPartial(Entity entity, float partialTick) {
        SlowClock clock = CLIENT.get(entity.m_19879_());
        // An expired clock stays in the map until TimeDilationClient prunes it; meanwhile the
        // entity draws at the frame's partial tick.
        if (clock == null || clock.expired(clientTicks)) return partialTick;
        return clock.fraction(clientTicks, partialTick);
    }
}
