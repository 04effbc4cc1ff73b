package com.taldania.marrelics.event;

import com.taldania.marrelics.compat.EpicFightCompat;
import com.taldania.marrelics.compat.EpicFightScepter;
import com.taldania.marrelics.entity.ArcaneOrbEntity;
import com.taldania.marrelics.items.OblivionScepterItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModParticles;
import com.taldania.marrelics.util.Allies;
import com.taldania.marrelics.util.Mana;
import com.taldania.marrelics.utils.RelicDamageUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "marrelics")
public final class OblivionScepterEventHandler {

    /**
     * Checked once when the class loads, so the Epic Fight branches are fixed for the whole
     * session.
     */
    private static final boolean EPIC_FIGHT = ModList.get().isLoaded("epicfight");

    /** Ticks from the swing animation's trigger until the orb actually launches. */
    public static final int RELEASE_TICKS = 8;

    /** Grace window before a stale pending shot is simply dropped on the floor. */
    private static final int RELEASE_GRACE_TICKS = 40;

    /** A fired-but-not-yet-released orb shot, keyed by its caster. */
    private record PendingShot(float damage, float scale, long releaseAt) {}

    /**
     * Plain HashMaps, touched only from server-side paths: fireOrb and castEclipse return early on
     * the client, and the tick handler skips the client side. Entries are cleared on logout and by
     * clearServerState.
     */
    private static final java.util.Map<UUID, PendingShot> PENDING = new java.util.HashMap<>();

    /** Ticks from the eclipse trigger until it bursts (after the dome has charged). */
    public static final int ECLIPSE_RELEASE_TICKS = 20;

    /** A channelled-but-not-yet-released burst of Sanity Eclipse, keyed by its caster. */
    private record PendingEclipse(double baseDamage, double gapRatio, long releaseAt) {}

    private static final java.util.Map<UUID, PendingEclipse> PENDING_ECLIPSES = new java.util.HashMap<>();

    /** Assumed mana of non-player victims (no mana system) when sizing the Sanity Eclipse bonus. */
    private static final float MOB_MANA = 1F;

    /** Mana cost at which the orb reaches its full size. */
    private static final float ORB_REFERENCE_COST = 40F;

    private OblivionScepterEventHandler() {
    }

    /**
     * Fires one Arcane Orb, dealing damage equal to the mana spent: spends mana, feeds Echo,
     * sets the cooldown, and launches the projectile — straight away or once the swing lands.
     */
    public static boolean fireOrb(Player player, ItemStack stack, InteractionHand hand) {
        if (!(stack.m_41720_() instanceof OblivionScepterItem relic)) {
            return false;
        }
        Level level = player.m_9236_();
        if (level.m_5776_()) {
            return false;
        }
        if (!Mana.available()) {
            player.m_5661_(Component.m_237115_("message.marrelics.oblivion_scepter.no_magic"), true);
            return false;
        }

        // The orb spends a share of the caster's maximum mana; the Orb % stat sets that share.
        float maxMana = Mana.max(player);
        // The Orb % stat is a percentage of maximum mana: with 200 max mana and a ratio of 15, the
        // cost is 30.
        float cost = (float) (maxMana * OblivionScepterItem.getOrbManaRatio(stack) / 100D);
        // A zero or negative ratio, or zero max mana, fails quietly here, with no mana spent and
        // no cooldown set.
        if (cost <= 0F) {
            return false;
        }
        if (Mana.current(player) < cost) {
            player.m_5661_(Component.m_237110_("message.marrelics.oblivion_scepter.no_mana",
                    (int) Math.ceil(cost)), true);
            return false;
        }
        // Mana is spent before Echo runs, so an Echo refund is added on top of the already reduced
        // pool.
        Mana.spend(player, cost);

        float damage = (float) (cost * 1.0);
        // Orb size grows linearly up to ORB_REFERENCE_COST and is clamped to 0.2..1. A 30-mana orb
        // gets scale 0.75, a 4-mana orb 0.2 and an 80-mana orb 1.
        float scale = Mth.m_14036_(cost / ORB_REFERENCE_COST, 0.2F, 1F);

        // Echo may refund part of the mana.
        payEcho(player, stack);

        // Seconds to ticks. A cooldown of 0 or less leaves the item's cooldown unchanged.
        int cooldown = (int) Math.round(OblivionScepterItem.getOrbCooldown(stack) * 20);
        if (cooldown > 0) {
            player.m_36335_().m_41524_(stack.m_41720_(), cooldown);
        }

        // If Epic Fight is loaded but playFire reports no animation, the orb launches at once,
        // like the path without Epic Fight.
        boolean animated = EPIC_FIGHT && EpicFightScepter.playFire(player);
        if (!animated) {
            release(player, damage, scale, true);
            return true;
        }

        // Animated: spawn the orb once the swing lands. Overwriting a pending shot just fires it
        // early, so chaining emits the orbs in a tight burst rather than dropping casts.
        PendingShot earlier = PENDING.remove(player.m_20148_());
        if (earlier != null) {
            release(player, earlier.damage(), earlier.scale(), false);
        }
        PENDING.put(player.m_20148_(), new PendingShot(damage, scale, level.m_46467_() + RELEASE_TICKS));
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12404_, SoundSource.PLAYERS, 0.8F, 1.15F);
        return true;
    }

    /** Launches one orb along the player's current aim. */
    private static void release(Player player, float damage, float scale, boolean flash) {
        Level level = player.m_9236_();
        ArcaneOrbEntity orb = new ArcaneOrbEntity(level, player, damage, scale);
        orb.aim(player.m_20154_());
        level.m_7967_(orb);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11862_, SoundSource.PLAYERS, 0.6F, 1.6F);
        if (flash && level instanceof ServerLevel serverLevel) {
            Vec3 muzzle = orb.m_20182_();
            serverLevel.m_8767_(ModParticles.ARCANE_MOTE.get(),
                    muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 10, 0.14, 0.14, 0.14, 0.01);
            serverLevel.m_8767_(ModParticles.ARCANE_SHARD.get(),
                    muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 4, 0.10, 0.10, 0.10, 0.05);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().m_20148_());
        PENDING_ECLIPSES.remove(event.getEntity().m_20148_());
    }

    /** Drops the transient pending-cast maps in order to reset server-side runtime state. */
    public static void clearServerState() {
        PENDING.clear();
        PENDING_ECLIPSES.clear();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side.isClient()) {
            return;
        }
        // Both maps are keyed by player UUID and only filled on the server, so when nothing is
        // pending every player tick exits here before any map lookup.
        if (PENDING.isEmpty() && PENDING_ECLIPSES.isEmpty()) {
            return;
        }
        Player player = event.player;
        long now = player.m_9236_().m_46467_();

        PendingShot shot = PENDING.get(player.m_20148_());
        if (shot != null && now >= shot.releaseAt()) {
            PENDING.remove(player.m_20148_());
            // Fire it only if they're still alive and within the grace window.
            if (player.m_6084_() && now <= shot.releaseAt() + RELEASE_GRACE_TICKS) {
                release(player, shot.damage(), shot.scale(), false);
            }
        }

        PendingEclipse eclipse = PENDING_ECLIPSES.get(player.m_20148_());
        if (eclipse != null && now >= eclipse.releaseAt()) {
            PENDING_ECLIPSES.remove(player.m_20148_());
            if (player.m_6084_() && now <= eclipse.releaseAt() + RELEASE_GRACE_TICKS) {
                releaseEclipse(player, eclipse.baseDamage(), eclipse.gapRatio(), true);
            }
        }
    }

    /** Rolls Echo on a cast; on success returns a slice of max mana to spend again. */
    private static void payEcho(Player player, ItemStack stack) {
        double chance = OblivionScepterItem.getEchoChance(stack);
        if (chance <= 0D) {
            return;
        }
        // Roll is 0..100 against a chance in percent: a chance of 25 succeeds when the roll is
        // below 25. A chance of 100 or more always succeeds.
        if (player.m_217043_().m_188500_() * 100D >= chance) {
            return;
        }
        // The refund is a percentage of maximum mana, not of the cost: with 200 max and a return
        // of 10, 20 mana comes back.
        float refund = (float) (Mana.max(player) * OblivionScepterItem.getEchoReturn(stack) / 100D);
        if (refund <= 0F) {
            return;
        }
        Mana.restore(player, refund);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.5F, 1.8F);
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ModParticles.ARCANE_MOTE.get(),
                    player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.35, player.m_20189_(),
                    14, 0.32, 0.55, 0.32, 0.02);
        }
        player.m_5661_(
                Component.m_237110_("message.marrelics.oblivion_scepter.echo", (int) Math.ceil(refund)), true);
    }

    /**
     * Called by {@link ArcaneOrbEntity} on impact (server side). Plays a full-strength burst; a hit
     * on a living target or a part of a multi-part entity deals the orb's true damage and gives
     * the held scepter experience.
     */
    public static void orbStruck(ArcaneOrbEntity orb, Entity struck) {
        Entity owner = orb.m_19749_();
        burst(orb, 1F);
        if (!(owner instanceof Player player)) {
            return;
        }
        float dealt;
        if (struck instanceof LivingEntity living) {
            dealt = RelicDamageUtils.applyTrueDamage(living, orb.getDamage(), player, false, ModDamageTypeTags.PURE, orb);
        } else if (struck instanceof PartEntity<?> part) {
            // A part of a multi-part entity; the damage goes through the part.
            dealt = RelicDamageUtils.applyTrueDamageToPart(part, orb.getDamage(), player, ModDamageTypeTags.PURE, orb);
        } else {
            return;
        }
        // A hit that deals no damage gives no scepter experience and leaves the Epic Fight record
        // alone.
        if (dealt <= 0F) {
            return;
        }
        if (EPIC_FIGHT) {
            // Clear the attacker's Epic Fight last-hit record after an orb hit.
            EpicFightCompat.forgetLastHit(player);
        }
        // Grant experience to the held scepter.
        ItemStack scepter = findScepter(player);
        if (scepter.m_41720_() instanceof OblivionScepterItem relic) {
            // One experience point for every two damage dealt, rounded, and at least 1: 7 damage
            // gives round(3.5) = 4.
            int experience = Math.max(1, Math.round(dealt / 2F));
            relic.spreadExperience(player, scepter, experience);
        }
    }

    /** Called by {@link ArcaneOrbEntity} when it expires without connecting against a living target (server side). */
    public static void orbFizzled(ArcaneOrbEntity orb) {
        burst(orb, 0.45F);
    }

    /** A self-contained impact of the given intensity: FX + sound. */
    private static void burst(ArcaneOrbEntity orb, float strength) {
        Level level = orb.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // The impact size sent to clients runs from 0.9 upward: a full-scale orb hitting at full
        // strength sends 1.9.
        ModNetwork.sendOrbImpact(serverLevel, orb.m_20182_(), 0.9F + orb.getScale() * strength);
        float scale = 0.5F + orb.getScale() * 0.5F;
        // The particle count is scaled by strength and size but never falls below 4. A full-scale
        // direct hit gives round(22 * 1 * 1) = 22, and a 0.2-scale fizzle gives round(22 * 0.45 *
        // 0.6) = 6.
        int count = Math.max(4, Math.round(22 * strength * scale));
        serverLevel.m_8767_(ModParticles.ARCANE_SHARD.get(),
                orb.m_20185_(), orb.m_20186_(), orb.m_20189_(), count, 0.12, 0.12, 0.12, 0.42);
        serverLevel.m_8767_(ModParticles.ARCANE_MOTE.get(),
                orb.m_20185_(), orb.m_20186_(), orb.m_20189_(), count, 0.25, 0.25, 0.25, 0.10);
        level.m_6263_(null, orb.m_20185_(), orb.m_20186_(), orb.m_20189_(),
                SoundEvents.f_144242_, SoundSource.PLAYERS, 0.5F + 0.4F * strength, 1.4F);
    }

    /** The caster's scepter — main hand preferred — or an empty stack. */
    private static ItemStack findScepter(Player player) {
        ItemStack main = player.m_21205_();
        if (main.m_41720_() instanceof OblivionScepterItem) {
            return main;
        }
        ItemStack off = player.m_21206_();
        return off.m_41720_() instanceof OblivionScepterItem ? off : ItemStack.f_41583_;
    }

    // --- Sanity Eclipse ------------------------------------------------------------------------

    /**
     * Casts Sanity Eclipse: strikes the hostile entities around the player, straight away or
     * once the Epic Fight animation has charged.
     */
    public static void castEclipse(Player player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof OblivionScepterItem relic)) {
            return;
        }
        Level level = player.m_9236_();
        if (level.m_5776_()) {
            return;
        }
        if (!relic.canUseAbility(stack, "sanity_eclipse")) {
            return;
        }
        // This is an identity check, so the exact stack passed in must be in one of the hands; an
        // equal copy does not count.
        if (player.m_21205_() != stack && player.m_21206_() != stack) {
            player.m_5661_(Component.m_237115_("message.marrelics.oblivion_scepter.not_held"), true);
            return;
        }
        if (relic.isAbilityOnCooldown(stack, "sanity_eclipse")) {
            return;
        }
        // A second Eclipse is refused while one is still charging, so a pending burst is never
        // overwritten and its stored damage is never lost.
        if (PENDING_ECLIPSES.containsKey(player.m_20148_())) {
            return;
        }
        if (!Mana.available()) {
            player.m_5661_(Component.m_237115_("message.marrelics.oblivion_scepter.no_magic"), true);
            return;
        }
        double radius = 9.0;
        // The empty-target check comes before the cooldown is set, so casting with no hostiles in
        // range costs nothing. Victims are gathered again at release, so targets can change during
        // the charge.
        if (eclipseVictims(player, level, radius).isEmpty()) {
            player.m_5661_(Component.m_237115_("message.marrelics.oblivion_scepter.eclipse_empty"), true);
            return;
        }

        // Seconds to ticks: a 2.5 s cooldown becomes round(50.0) = 50 ticks.
        int cooldown = (int) Math.round(OblivionScepterItem.getEclipseCooldown(stack) * 20);
        relic.addAbilityCooldown(stack, "sanity_eclipse", cooldown);

        // The burst's damage values come from the scepter's current stats.
        double baseDamage = OblivionScepterItem.getEclipseBaseDamage(stack);
        double gapRatio = OblivionScepterItem.getEclipseGapRatio(stack);

        boolean animated = EPIC_FIGHT && EpicFightScepter.playEclipse(player);
        if (!animated) {
            // No animation: fire straight away.
            releaseEclipse(player, baseDamage, gapRatio, false);
            return;
        }

        // Charge while the eclipse animation plays; the damage fires once it's done.
        PENDING_ECLIPSES.put(player.m_20148_(),
                new PendingEclipse(baseDamage, gapRatio, level.m_46467_() + ECLIPSE_RELEASE_TICKS));
        // Show the dome now, lasting through the charge.
        ModNetwork.sendArcaneFlash(player, (float) radius, ECLIPSE_RELEASE_TICKS);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12376_, SoundSource.PLAYERS, 0.8F, 1.25F);
    }

    /** The hostile living entities the Eclipse dome catches around {@code player}. */
    private static List<LivingEntity> eclipseVictims(Player player, Level level, double radius) {
        double radiusSqr = radius * radius;
        AABB box = player.m_20191_().m_82400_(radius);
        // The box is a fast prefilter. The squared-distance test then trims it to a sphere of the
        // given radius around the player's position.
        return level.m_6443_(LivingEntity.class, box,
                entity -> entity != player
                        && entity.m_6084_()
                        && entity.m_5789_()
                        && Allies.isHostile(player, entity)
                        && entity.m_20238_(player.m_20182_()) <= radiusSqr);
    }

    /**
     * Deals the Eclipse burst: each struck target takes flat damage plus
     * {@code (your max mana − its mana) × gapRatio}, so deep gaps cut deep.
     */
    private static void releaseEclipse(Player player, double baseDamage, double gapRatio, boolean charged) {
        Level level = player.m_9236_();
        double radius = 9.0;
        float ownerMana = Mana.max(player);
        DamageSource eclipse = new DamageSource(level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageTypeTags.ARCANE), player, player);

        int struck = 0;
        for (LivingEntity victim : eclipseVictims(player, level, radius)) {
            // Players have a comparable mana value; other mobs don't, so they scale off the assumed
            // reference (MOB_MANA = 1).
            float victimMana = victim instanceof Player other ? Mana.current(other) : MOB_MANA;
            // Victims with as much mana as the caster, or more, add no gap bonus and take only the
            // base damage.
            float gap = Math.max(0F, ownerMana - victimMana);
            // For example, caster max 100, mob assumed mana 1, gapRatio 0.2 and base 4 give 4 + 99
            // * 0.2 = 23.8.
            float damage = (float) (baseDamage + gap * gapRatio);
            // A negative base that the gap cannot cover makes the damage 0 or less. That victim is
            // skipped and not counted as struck.
            if (damage <= 0F) {
                continue;
            }
            victim.m_6469_(eclipse, damage);
            struck++;
            if (level instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ModParticles.ARCANE_SHARD.get(),
                        victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.55, victim.m_20189_(),
                        14, 0.18, 0.32, 0.18, 0.3);
                serverLevel.m_8767_(ModParticles.ARCANE_RIFT.get(),
                        victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.6, victim.m_20189_(),
                        4, 0.35, 0.45, 0.35, 0.0);
            }
        }
        if (struck > 0 && EPIC_FIGHT) {
            // As with the orb, clear the attacker's Epic Fight last-hit record.
            EpicFightCompat.forgetLastHit(player);
        }
        // A direct cast (no animation) hasn't shown the dome yet, so show it now.
        if (!charged) {
            ModNetwork.sendArcaneFlash(player, (float) radius, 0);
        }
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215771_, SoundSource.PLAYERS, 0.9F, 1.5F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11736_, SoundSource.PLAYERS, 0.7F, 1.7F);
    }
}
