package com.taldania.marrelics.event;

import com.taldania.marrelics.compat.EpicFightCompat;
import com.taldania.marrelics.items.BloodRapierItem;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.util.ServerPlayers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Vector3f;

/**
 * Drives every Blood rapier wound to its own schedule.
 *
 * <p>A victim carries a <em>per-wound</em> record: a FIFO queue of expiry ticks in
 * {@link #KEY_WOUNDS}, plus an icon-only effect stacked to {@code open wounds - 1} so the client
 * HUD shows the mark. Once per second every open wound drains a share of the victim's max health,
 * and the drain bypasses the victim's invulnerability frames.
 */
@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BloodRapierEventHandler {
    /**
     * One drain pulse per second at 20 ticks per second; also converts wound seconds to ticks.
     */
    private static final int DRAIN_INTERVAL = 20;
    private static final String KEY_WOUNDS = "marrelics_bleed_wounds";
    private static final String KEY_SOURCE = "marrelics_bleed_source";
    private static final String KEY_NEXT = "marrelics_bleed_next";

    /**
     * Server-side index of bleeding entity ids, letting the tick handler skip every other entity
     * cheaply.
     */
    private static final Set<UUID> BLEEDING = ConcurrentHashMap.newKeySet();

    private static final boolean EPIC_FIGHT = ModList.get().isLoaded("epicfight");

    /**
     * Set only while the drain's hurt call runs, so the knockback handler can tell a drain from a
     * real hit.
     */
    private static LivingEntity draining;

    // Damage last taken (LivingEntity.lastHurt), put back after a drain along with the frames.
    private static final Field LAST_HURT = ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20898_");

    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.62f, 0.02f, 0.05f), 1.0f);

    private BloodRapierEventHandler() {
    }

    /**
     * Must run when server state is discarded so ids from an old world never linger; entities
     * rejoining with wounds re-register on join.
     */
    public static void clearServerState() {
        BLEEDING.clear();
    }

    /**
     * Adds one wound to the victim's queue and re-syncs the HUD mark. Every wound expires on its
     * own clock, so the victim keeps bleeding as long as any wound is open and the drain tracks
     * the live count automatically as old wounds expire.
     */
    public static void openWound(Player attacker, LivingEntity victim, ItemStack rapier) {
        // Self-wounds and dead victims are ignored.
        if (victim == attacker || !victim.m_6084_()) return;
        if (!BloodRapierItem.hasBleeding(rapier)) return;

        double seconds = BloodRapierItem.getBleedDuration(rapier);
        if (seconds <= 0) return;

        long now = victim.m_9236_().m_46467_();
        CompoundTag data = victim.getPersistentData();

        // Pruning first keeps expired entries from inflating the new stack count.
        long[] open = prune(data.m_128467_(KEY_WOUNDS), now);
        long[] grown = Arrays.copyOf(open, open.length + 1);
        // Example: 3.5 seconds at tick 1000 gives expiry 1000 + 70 = 1070.
        grown[open.length] = now + (long) (seconds * DRAIN_INTERVAL);

        data.m_128388_(KEY_WOUNDS, grown);
        // The latest attacker takes credit for the whole drain, including older wounds.
        data.m_128362_(KEY_SOURCE, attacker.m_20148_());
        // Only the first open wound starts the pulse clock, so extra wounds never push the next
        // pulse back.
        if (open.length == 0) {
            data.m_128356_(KEY_NEXT, now + DRAIN_INTERVAL);
        }

        BLEEDING.add(victim.m_20148_());
        showWounds(victim, grown, now);
    }

    @SubscribeEvent
    public static void onBleedingTick(LivingEvent.LivingTickEvent event) {
        // Fast exit for the common case of nobody bleeding, before any per-entity work.
        if (BLEEDING.isEmpty()) return;
        LivingEntity victim = event.getEntity();
        // Persistent data and the index are maintained only on the server.
        if (victim.m_9236_().m_5776_()) return;
        if (!BLEEDING.contains(victim.m_20148_())) return;

        CompoundTag data = victim.getPersistentData();
        long now = victim.m_9236_().m_46467_();

        long[] before = data.m_128467_(KEY_WOUNDS);
        long[] open = prune(before, now);
        if (open.length == 0) {
            closeWounds(victim);
            return;
        }

        if (open.length != before.length) {
            data.m_128388_(KEY_WOUNDS, open);
            // A wound expired while others remain — step the mark down to the wounds still live. The
            // shown mark goes first: a lower amplifier would never replace it.
            victim.m_21195_(ModEffects.BLEEDING.get());
            showWounds(victim, open, now);
        } else if (!victim.m_21023_(ModEffects.BLEEDING.get())) {
            // The mark was removed while wounds remain open — restore it.
            showWounds(victim, open, now);
        }

        // The wound list and mark are kept in sync every tick, but damage only lands on the pulse
        // tick.
        if (now < data.m_128454_(KEY_NEXT)) return;

        // Scheduled before the hurt call, so a drain that kills or throws still cannot fire twice.
        data.m_128356_(KEY_NEXT, now + DRAIN_INTERVAL);
        // Each open wound drains 0.05% of max health per second: 3 wounds on a 40-health victim
        // drain 0.06 per pulse.
        float amount = (float) (victim.m_21233_() * 0.0005 * open.length);
        if (amount <= 0) return;

        Player source = data.m_128403_(KEY_SOURCE)
                ? ServerPlayers.byUuid(victim.m_9236_(), data.m_128342_(KEY_SOURCE)) : null;
        drain(victim, amount, source);

        if (victim.m_9236_() instanceof ServerLevel level) {
            // Particle count grows by one per two wounds, from 2 up to a cap of 8.
            level.m_8767_(BLOOD, victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5,
                    victim.m_20189_(), Math.min(8, 2 + open.length / 2), 0.25, 0.35, 0.25, 0.02);
        }
    }

    /**
     * Applies the combined wound damage with invulnerability frames bypassed, restoring them
     * afterwards.
     */
    private static void drain(LivingEntity victim, float amount, Player source) {
        DamageSource damage = new DamageSource(
                victim.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(ModDamageTypeTags.BLEED),
                source, source);
        // Skip sources the victim is immune to, so invulnerability frames are never touched for
        // nothing.
        if (victim.m_6673_(damage)) return;

        // Zeroing the frames lets the pulse land even right after a melee hit; restoring them, and
        // the damage they measure later blows against, means the pulse neither grants nor eats the
        // victim's normal frames.
        int frames = victim.f_19802_;
        victim.f_19802_ = 0;
        draining = victim;
        // The finally block restores the frames and clears the marker even if the hurt call
        // throws.
        try {
            float lastHurt = LAST_HURT.getFloat(victim);
            victim.m_6469_(damage, amount);
            LAST_HURT.setFloat(victim, lastHurt);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            draining = null;
            victim.f_19802_ = frames;
        }

        // Clear the Epic Fight last-hit record the drain left on the attacker.
        if (EPIC_FIGHT && source != null) EpicFightCompat.forgetLastHit(source);
    }

    /** The drain is not a blow — keep the victim planted under it. */
    @SubscribeEvent
    public static void onBleedKnockback(LivingKnockBackEvent event) {
        // Identity match, so only the entity currently being drained loses its knockback.
        if (event.getEntity() == draining) {
            event.setCanceled(true);
        }
    }

    /** Drops expired wounds, preserving order; returns the array unchanged when none expired. */
    private static long[] prune(long[] wounds, long now) {
        // The same array is returned when nothing expired; callers compare lengths to detect a
        // change.
        if (wounds.length == 0) return wounds;
        long[] live = new long[wounds.length];
        int count = 0;
        for (long expiry : wounds) {
            // A wound expiring exactly at now counts as closed.
            if (expiry > now) live[count++] = expiry;
        }
        return count == wounds.length ? wounds : Arrays.copyOf(live, count);
    }

    /**
     * Shows the mark with {@code wounds.length - 1} stacks and a duration that runs until the
     * latest wound expires, so the HUD never lets go before the drain does.
     */
    private static void showWounds(LivingEntity victim, long[] wounds, long now) {
        if (wounds.length == 0) {
            victim.m_21195_(ModEffects.BLEEDING.get());
            return;
        }
        // Wounds are appended in order, but durations can differ, so the latest expiry is searched
        // for rather than taken from the end.
        long last = wounds[0];
        for (long expiry : wounds) last = Math.max(last, expiry);
        // Amplifier is wound count minus one, capped at 255; duration is at least one tick.
        victim.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(),
                (int) Math.max(1, last - now), Math.min(255, wounds.length - 1),
                false, true, true));
    }

    /** Last wound expired — wipe the queue and retire the mark. */
    private static void closeWounds(LivingEntity victim) {
        BLEEDING.remove(victim.m_20148_());
        CompoundTag data = victim.getPersistentData();
        data.m_128473_(KEY_WOUNDS);
        data.m_128473_(KEY_SOURCE);
        data.m_128473_(KEY_NEXT);
        victim.m_21195_(ModEffects.BLEEDING.get());
    }

    @SubscribeEvent
    public static void onBleedingDeath(LivingDeathEvent event) {
        // Only the index entry is dropped here; the stored wounds stay in the entity data.
        if (BLEEDING.isEmpty()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        BLEEDING.remove(event.getEntity().m_20148_());
    }

    /** Re-registers living entities joining a level that still carry wounds. */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        // Entities loaded or respawned with open wounds resume bleeding even after the index was
        // cleared.
        if (living.getPersistentData().m_128467_(KEY_WOUNDS).length == 0) return;
        BLEEDING.add(living.m_20148_());
    }
}
