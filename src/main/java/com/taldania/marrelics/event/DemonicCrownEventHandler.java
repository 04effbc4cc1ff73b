package com.taldania.marrelics.event;

import com.taldania.marrelics.items.DemonicCrownItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.Allies;
import com.taldania.marrelics.util.ServerPlayers;
import com.taldania.marrelics.utils.RelicDamageUtils;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs the Demonic Crown. Doom: a doomed creature carries its sentence in persistent data (the
 * keys DoomCommands writes and clears) and takes one pulse of doom damage a second until the
 * pulses are spent; a sentence marked as guaranteed death kills at the end. The sentence lapses
 * early when its owner's session changes (the owner logged in anew). Scorched Earth: a burning
 * field that follows the wearer and scorches every enemy in it once a second.
 */
@Mod.EventBusSubscriber(modid = "marrelics")
public final class DemonicCrownEventHandler {

    /**
     * UUIDs of doomed creatures. The container mixin reads it on the server and client threads, so
     * it is concurrent.
     */
    public static final Set<UUID> DOOMED_ENTITIES = ConcurrentHashMap.newKeySet();

    /** Doomed creature to the player who doomed it. */
    private static final Map<UUID, UUID> DOOM_OWNERS = new ConcurrentHashMap<>();

    /** Running Scorched Earth fields by owner. */
    private static final Map<UUID, Field> FIELDS = new ConcurrentHashMap<>();

    /** Player key of the current login; a sentence copies its owner's value and lapses when it differs. */
    private static final String SESSION = "doom_session";

    /** Every key of a sentence, the same list DoomCommands clears. */
    private static final String[] DOOM_KEYS = {
            "doomed", "doom_end_time", "doom_source", "doom_last_health", "doom_guaranteed_death",
            "doom_total_damage", "doom_damage_dealt", "doom_damage_per_pulse", "doom_owner_session",
            "doom_next_pulse_time", "doom_pulses_remaining"
    };

    /**
     * One doom pulse and one scorch every 20 ticks. End times, pulse times and sigil timers are
     * all counted in ticks.
     */
    private static final int PULSE_TICKS = 20;
    private static final double DOOM_RANGE = 16.0D;
    /** Enemies this far above or below the wearer are out of the field. */
    private static final double FIELD_HEIGHT = 2.0D;
    /**
     * Seconds of fire set on each enemy whose scorch takes effect.
     */
    private static final int FIELD_FIRE_SECONDS = 2;

    /**
     * start and end are game times in ticks. The field burns while the time is below end.
     */
    private record Field(long start, long end, float radius, float damage) {
    }

    private DemonicCrownEventHandler() {
    }

    /**
     * Whether a lethal sentence on this player may be flagged as a guaranteed death: not for a
     * player whose abilities make them invulnerable or who spectates, since doom damage cannot
     * reach them.
     */
    public static boolean canGuaranteeDeath(ServerPlayer player) {
        return !player.m_150110_().f_35934_ && !player.m_5833_();
    }

    public static void addDoomedEntity(UUID id) {
        DOOMED_ENTITIES.add(id);
    }

    /**
     * Kept only in memory. After a restart, ownerOf falls back to the doom_source key.
     */
    public static void trackDoomOwner(UUID doomed, UUID owner) {
        DOOM_OWNERS.put(doomed, owner);
    }

    public static void untrackDoom(UUID doomed) {
        DOOM_OWNERS.remove(doomed);
    }

    /**
     * The Doom cast: sentences the creature in sight, with the same keys as {@code /doom self}
     * and the caster as owner. Returns false, with a message, when there is no target, it is
     * already doomed, or the mana is short.
     */
    public static boolean castDoom(ServerPlayer caster, ItemStack crown) {
        // A sentence can only be placed in a server level; elsewhere the cast fails silently.
        if (!(caster.m_9236_() instanceof ServerLevel level)) return false;
        EntityHitResult hit = EntityUtils.rayTraceEntity(caster,
                entity -> entity != caster && entity instanceof LivingEntity living && living.m_6084_()
                        && Allies.isHostile(caster, living), DOOM_RANGE);
        // A target that true damage cannot reach is reported as no target, the same as a miss.
        if (hit == null || !(hit.m_82443_() instanceof LivingEntity target)
                || !RelicDamageUtils.canApplyTrueDamage(target, caster)) {
            caster.m_5661_(Component.m_237115_("message.marrelics.demonic_crown.no_target"), true);
            return false;
        }
        if (DOOMED_ENTITIES.contains(target.m_20148_())) {
            caster.m_5661_(Component.m_237115_("message.marrelics.demonic_crown.already_doomed"), true);
            return false;
        }
        // Mana is spent only after every target check has passed, so a refused cast costs nothing.
        if (!DemonicCrownItem.checkAndSpendMana(caster, crown)) return false;

        // The duration is cast to int before it is multiplied, so fractions of a second are
        // dropped: 5.7 seconds gives 100 ticks.
        int durationTicks = (int) DemonicCrownItem.getDoomDuration(crown) * PULSE_TICKS;
        // Example: 40 from target.m_21233_(), 5 percent and 2 flat give 40 × 0.05 + 2 = 4 per
        // pulse.
        float perPulse = (float) (target.m_21233_() * (DemonicCrownItem.getDoomPercentDamage(crown) / 100.0)
                + DemonicCrownItem.getDoomFlatDamage(crown));
        // One pulse per whole second, and never fewer than one: 100 ticks give 5 pulses, and 0
        // ticks still give 1.
        int pulses = Math.max(1, durationTicks / PULSE_TICKS);
        float total = perPulse * pulses;
        // Example: 5 pulses of 4 make 20, so death is guaranteed for a target holding 20 or less.
        // A player target also has to pass canGuaranteeDeath.
        boolean guaranteed = total >= target.m_21223_()
                && (!(target instanceof ServerPlayer victim) || canGuaranteeDeath(victim));

        // Times are stored as absolute game times, so a sentence saved with the creature resumes
        // on the same schedule.
        long now = level.m_46467_();
        CompoundTag data = target.getPersistentData();
        data.m_128379_("doomed", true);
        data.m_128356_("doom_end_time", now + durationTicks);
        data.m_128359_("doom_source", caster.m_20148_().toString());
        data.m_128350_("doom_last_health", target.m_21223_());
        data.m_128379_("doom_guaranteed_death", guaranteed);
        data.m_128350_("doom_total_damage", total);
        data.m_128350_("doom_damage_dealt", 0f);
        data.m_128350_("doom_damage_per_pulse", perPulse);
        // The caster's current session. tickDoom ends the sentence once the caster is online under
        // a newer one.
        data.m_128356_("doom_owner_session", caster.getPersistentData().m_128454_(SESSION));
        // The first pulse falls one second after the cast, not on it.
        data.m_128356_("doom_next_pulse_time", now + PULSE_TICKS);
        data.m_128405_("doom_pulses_remaining", pulses);

        // The index is what onLivingTick checks; the keys above are what onEntityJoinLevel
        // rebuilds it from after a reload.
        addDoomedEntity(target.m_20148_());
        trackDoomOwner(target.m_20148_(), caster.m_20148_());
        if (target instanceof ServerPlayer victim) ModNetwork.sendDoomState(victim, true);
        ModNetwork.sendDoomCast(target, durationTicks);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 2.0F, 0.5F);
        return true;
    }

    /** Removes every key of the sentence and tells the clients it is over. */
    public static void clearDoom(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // Only the sentence's keys are removed, so other persistent data on the entity is kept.
        for (String key : DOOM_KEYS) {
            data.m_128473_(key);
        }
        DOOMED_ENTITIES.remove(entity.m_20148_());
        untrackDoom(entity.m_20148_());
        if (entity instanceof ServerPlayer player) ModNetwork.sendDoomState(player, false);
        ModNetwork.sendDoomSigil(entity, false, 0);
    }

    @Nullable
    private static UUID ownerOf(LivingEntity entity) {
        // The in-memory owner wins. The persisted doom_source covers creatures loaded after a
        // restart.
        UUID owner = DOOM_OWNERS.get(entity.m_20148_());
        if (owner != null) return owner;
        try {
            return UUID.fromString(entity.getPersistentData().m_128461_("doom_source"));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        // The set lookup keeps the cost for an undoomed creature to one hash check per tick.
        if (!DOOMED_ENTITIES.contains(entity.m_20148_())) return;
        tickDoom(entity);
    }

    private static void tickDoom(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // The keys were cleared elsewhere, for example by DoomCommands, so only the stale index
        // entry is left to drop.
        if (!data.m_128471_("doomed")) {
            DOOMED_ENTITIES.remove(entity.m_20148_());
            untrackDoom(entity.m_20148_());
            return;
        }
        long now = entity.m_9236_().m_46467_();
        ServerPlayer owner = ServerPlayers.byUuid(entity.m_9236_(), ownerOf(entity));
        // An owner who is online under another session has let the sentence lapse; an offline
        // owner leaves it running.
        if (owner != null && owner.getPersistentData().m_128454_(SESSION) != data.m_128454_("doom_owner_session")) {
            clearDoom(entity);
            return;
        }

        boolean guaranteed = data.m_128471_("doom_guaranteed_death");
        // Doom damage from a player to themselves is refused by RelicDamageUtils, so self-doom
        // and an offline owner deal it without an attacker.
        LivingEntity attacker = owner == entity ? null : owner;
        // Read before the pulse; the end check below sees the count after this tick's pulse.
        int remaining = data.m_128451_("doom_pulses_remaining");
        if (remaining > 0 && now >= data.m_128454_("doom_next_pulse_time")) {
            float amount = data.m_128457_("doom_damage_per_pulse");
            if (remaining == 1 && guaranteed) {
                // The last pulse of a guaranteed death takes whatever is left.
                amount = Math.max(amount, entity.m_21223_() + entity.m_6103_());
            }
            float dealt = RelicDamageUtils.applyTrueDamage(entity, amount, attacker, false,
                    ModDamageTypeTags.DOOM, attacker);
            remaining--;
            data.m_128350_("doom_damage_dealt", data.m_128457_("doom_damage_dealt") + dealt);
            data.m_128405_("doom_pulses_remaining", remaining);
            // Advanced from the previous due time, not from now. A late tick keeps later pulses on
            // the one-second grid, and a backlog is dealt one pulse per tick.
            data.m_128356_("doom_next_pulse_time", data.m_128454_("doom_next_pulse_time") + PULSE_TICKS);
            data.m_128350_("doom_last_health", entity.m_21223_());
            // Only a player owner other than the target earns experience, and only for damage that
            // landed.
            if (attacker instanceof Player player && dealt > 0) grantExperience(player, dealt);
            if (entity.m_6084_() && remaining > 0) {
                ModNetwork.sendDoomSigil(entity, true, (int) Math.max(0L, data.m_128454_("doom_end_time") - now));
            }
        }
        // A death is cleaned up by onDeath.
        if (!entity.m_6084_()) return;

        // Normally both conditions meet on the same tick: the last pulse is due at cast time plus
        // pulses × 20, which is the stored end time.
        if (remaining <= 0 || now >= data.m_128454_("doom_end_time")) {
            if (guaranteed) {
                // The final blow covers all that is left. If the creature still lives afterwards,
                // m_6074_ finishes it.
                RelicDamageUtils.applyTrueDamage(entity, entity.m_21223_() + entity.m_6103_(), attacker, false,
                        ModDamageTypeTags.DOOM, attacker);
                if (entity.m_6084_()) entity.m_6074_();
            }
            // Also reached when a sentence that was not guaranteed ends with the creature alive.
            clearDoom(entity);
        }
    }

    /** The owner's crown earns half the doom damage dealt, at least one point. */
    private static void grantExperience(Player owner, float dealt) {
        ItemStack crown = EntityUtils.findEquippedCurio(owner, ModItems.DEMONIC_CROWN.get());
        if (crown.m_41720_() instanceof DemonicCrownItem relic) {
            // Example: 7 damage gives 3 points, and 1 damage still gives 1.
            relic.spreadExperience(owner, crown, Math.max(1, (int) (dealt * 0.5F)));
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        // Any death ends the sentence here, whether or not doom caused it.
        if (entity.getPersistentData().m_128471_("doomed")) clearDoom(entity);
        // A dead player's field stops at once, not on its next tick.
        if (entity instanceof Player player) stopField(player);
    }

    /** A creature saved while doomed is indexed again when it loads; its tick takes it from there. */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (!living.getPersistentData().m_128471_("doomed")) return;
        addDoomedEntity(living.m_20148_());
        UUID owner = ownerOf(living);
        // Without a readable owner, only the index entry is restored.
        if (owner != null) trackDoomOwner(living.m_20148_(), owner);
    }

    /** Each login starts a new doom session for the player. */
    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        long session;
        do {
            // Zero is skipped, so a session never matches an unset value.
            session = UUID.randomUUID().getMostSignificantBits();
        } while (session == 0L);
        event.getEntity().getPersistentData().m_128356_(SESSION, session);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The field ends with the session, without a message to the leaving client.
        FIELDS.remove(event.getEntity().m_20148_());
    }

    /** A player who starts watching a doomed creature or a burning field is told about it. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        long now = target.m_9236_().m_46467_();
        if (DOOMED_ENTITIES.contains(target.m_20148_())) {
            // Doom state is sent only for doomed players. Every doomed creature gets its sigil
            // with the remaining ticks, clamped at zero.
            if (target instanceof Player) ModNetwork.sendDoomState(viewer, target.m_20148_(), true);
            int remaining = (int) Math.max(0L, target.getPersistentData().m_128454_("doom_end_time") - now);
            ModNetwork.sendDoomSigilTo(viewer, target, remaining);
        }
        Field field = FIELDS.get(target.m_20148_());
        // An expired field still in the map is not announced.
        if (field != null && field.end() > now) {
            ModNetwork.sendScorchedEarthTo(viewer, target, (int) (field.end() - now), field.radius());
        }
    }

    /**
     * The Scorched Earth cast: starts a field around the wearer. Returns false while one is still
     * burning.
     */
    public static boolean startScorchedEarth(ServerPlayer player, ItemStack crown) {
        // An expired field stays in the map until its owner's next tick removes it, so a recast in
        // that gap is refused.
        if (FIELDS.containsKey(player.m_20148_())) return false;
        long now = player.m_9236_().m_46467_();
        // Scaled before the cast, so fractions are kept: 2.5 seconds gives 50 ticks. A duration
        // under one tick gives no field and spends nothing here.
        int ticks = (int) (DemonicCrownItem.getScorchedDuration(crown) * 20.0D);
        if (ticks <= 0) return false;
        float radius = (float) DemonicCrownItem.getScorchedRadius(crown);
        FIELDS.put(player.m_20148_(), new Field(now, now + ticks, radius,
                (float) DemonicCrownItem.getScorchedDamage(crown)));
        ModNetwork.sendScorchedEarth(player, true, ticks, radius);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    private static void stopField(Player player) {
        if (FIELDS.remove(player.m_20148_()) == null) return;
        ModNetwork.sendScorchedEarth(player, false, 0, 0.0F);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the end phase, and only on the server.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().m_5776_()) return;
        Field field = FIELDS.get(player.m_20148_());
        if (field == null) return;

        long now = player.m_9236_().m_46467_();
        // A field ends at its end time or with its owner's death, whichever comes first.
        if (now >= field.end() || !player.m_6084_()) {
            stopField(player);
            return;
        }
        // One scorch a second, counted from the cast.
        if (now == field.start() || (now - field.start()) % PULSE_TICKS != 0) return;

        // Example: a cast at tick 1000 lasting 50 ticks scorches at 1020 and 1040 and ends at
        // 1050, so the cast tick itself never scorches.
        double radius = field.radius();
        // The box reaches FIELD_HEIGHT above and below the wearer's position.
        AABB box = new AABB(player.m_20185_() - radius, player.m_20186_() - FIELD_HEIGHT, player.m_20189_() - radius,
                player.m_20185_() + radius, player.m_20186_() + FIELD_HEIGHT, player.m_20189_() + radius);
        // The wearer is both the direct and the causing entity of each scorch.
        DamageSource scorch = new DamageSource(
                player.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ModDamageTypeTags.SCORCH),
                player, player);
        int hits = 0;
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && Allies.isHostile(player, e))) {
            double dx = target.m_20185_() - player.m_20185_();
            double dz = target.m_20189_() - player.m_20189_();
            // The box is square; the field is a disc.
            if (dx * dx + dz * dz > radius * radius) continue;
            // Fire and the hit count follow only a scorch that m_6469_ accepts, so a target that
            // refuses it gains no fire and earns no experience.
            if (target.m_6469_(scorch, field.damage())) {
                target.m_20254_(FIELD_FIRE_SECONDS);
                hits++;
            }
        }
        if (hits > 0) {
            // One experience point per enemy scorched this second.
            ItemStack crown = EntityUtils.findEquippedCurio(player, ModItems.DEMONIC_CROWN.get());
            if (crown.m_41720_() instanceof DemonicCrownItem relic) {
                relic.spreadExperience(player, crown, hits);
            }
        }
    }

    /** Static state would otherwise carry UUIDs into the next world. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DOOMED_ENTITIES.clear();
        DOOM_OWNERS.clear();
        FIELDS.clear();
    }
}
