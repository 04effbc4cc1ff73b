/*
 * Keeps an ichor reserve on a vessel item found in the player's curios slots. onDamageDealt fills
 * it from the player's own direct hits, and onDamageTaken spends it to absorb damage that would
 * push health below a threshold; trySave can instead cancel a lethal hit and open a grace window.
 * castAscension burns the whole reserve for timed attribute modifiers, and onPlayerTick ends that
 * phase, then applies and later removes a max-health recoil penalty. Deadlines and last-synced
 * values are stored under keys in the player's persistent data, and clearState resets them on
 * death, clone and login.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.entity.OwnedCombatant;
import com.taldania.marrelics.entity.shadow.ShadowMarker;
import com.taldania.marrelics.items.IchorVesselItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.network.packet.IchorVesselS2CPacket;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.registry.ModParticles;
import com.taldania.marrelics.util.BossUtils;
import com.taldania.marrelics.util.ShadowVoidHooks;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber
public final class IchorVesselEventHandler {

    /**
     * Keys in the player's persistent data. The *_UNTIL entries hold absolute game-time ticks that
     * are compared against the current time each tick, and the SYNC_* entries remember what was
     * last sent to the client.
     */
    private static final String ASCENSION_UNTIL = "ichor_ascension_until";
    private static final String ASCENSION_BURNED = "ichor_ascension_burned";
    private static final String RECOIL_UNTIL = "ichor_recoil_until";
    private static final String GRACE_UNTIL = "ichor_grace_until";
    private static final String SYNC_VALUE = "ichor_sync_value";
    private static final String SYNC_FLAGS = "ichor_sync_flags";

    /**
     * Each attribute has one fixed modifier id, so put can remove the old modifier before adding a
     * new one, and strip can find it later. Applying a modifier twice therefore replaces it
     * instead of stacking.
     */
    private static final UUID DAMAGE_UUID = UUID.fromString("2f7c1e40-9d3b-4a91-8f6e-1c5a7b0d4e21");
    private static final UUID SPEED_UUID = UUID.fromString("2f7c1e40-9d3b-4a91-8f6e-1c5a7b0d4e22");
    private static final UUID KNOCKBACK_UUID = UUID.fromString("2f7c1e40-9d3b-4a91-8f6e-1c5a7b0d4e23");
    private static final UUID RECOIL_UUID = UUID.fromString("2f7c1e40-9d3b-4a91-8f6e-1c5a7b0d4e24");

    /**
     * Recoil never takes max health below 4 points; endAscension caps the amount taken at
     * maxHealth minus this floor.
     */
    private static final double RECOIL_FLOOR = 4.0;
    /**
     * sync runs every 5 player ticks. It sends when ichor has moved by at least 0.25 or the flags
     * differ, and otherwise every 40 ticks anyway; 40 is a multiple of 5, so that resend tick
     * always falls on a poll tick.
     */
    private static final int SYNC_POLL_TICKS = 5;
    private static final float SYNC_STEP = 0.25F;
    private static final int REANNOUNCE_TICKS = 40;

    /**
     * Bit flags OR-ed together into the state sent by sync and push.
     */
    public static final int FLAG_EQUIPPED = 1;
    public static final int FLAG_ABSORBING = 1 << 1;
    public static final int FLAG_ASCENDING = 1 << 2;
    public static final int FLAG_RECOIL = 1 << 3;

    private IchorVesselEventHandler() {
    }

    /**
     * Runs at LOW priority, so it reads the amount after most other handlers have changed it. It
     * only counts the player's own non-ability blows on other entities, and only while the player
     * has no shadow-void effect.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamageDealt(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }

        if (!(event.getSource().m_7639_() instanceof Player player)) {
            return;
        }
        if (player == victim) {
            return;
        }

        // isOwnBlow drops ability-tagged damage and one vanilla damage type, so only plain hits
        // add ichor.
        if (!isOwnBlow(event.getSource(), player)) {
            return;
        }

        // под теневой пустотой ихор не копится
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return;
        }

        // если это НАШЕ творение
        if (isOwnSummon(victim, player)) {
            return;
        }

        ItemStack vessel = findVessel(player);
        if (vessel.m_41619_()) {
            return;
        }

        float dealt = event.getAmount();
        if (dealt <= 0.0F) {
            return;
        }

        // Players and bosses are worthy targets. For other targets it takes three times the damage
        // per ichor. Example: fill rate 2.0, 12 damage dealt to a mob gives 12 / 6 = 2 ichor,
        // while the same hit on a boss gives 6.
        boolean worthy = victim instanceof Player || BossUtils.isBoss(victim);
        double perIchor = IchorVesselItem.getFillRate(vessel) * (worthy ? 1.0D : 3.0D);
        float gained = (float) (dealt / perIchor);
        if (gained <= 0.0F) {
            return;
        }

        float capacity = (float) IchorVesselItem.getCapacity(vessel);
        // фарм на мобах половина объёма
        float ceiling = worthy ? capacity : capacity * 0.5F;

        float before = IchorVesselItem.getIchor(vessel);
        if (before >= ceiling) {
            return;
        }

        float after = Math.min(ceiling, before + gained);
        IchorVesselItem.setIchor(vessel, after);

        // Particles appear only for worthy targets and only on every fourth tick of the player's
        // f_19797_ counter, which keeps rapid hits from spamming them.
        if (worthy && player.m_9236_() instanceof ServerLevel level && player.f_19797_ % 4 == 0) {
            level.m_8767_(ModParticles.ICHOR_MOTE.get(),
                    player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55, player.m_20189_(),
                    2, 0.32, 0.42, 0.32, 0.02);
        }
    }

    /**
     * Runs at LOWEST priority so it sees the final amount. Damage carrying the f_268738_ tag is
     * skipped here, just as isGraced skips it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamageTaken(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (player.m_9236_().f_46443_) {
            return;
        }

        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }

        float damage = event.getAmount();
        if (damage <= 0.0F) {
            return;
        }

        // сквозь пустоту чашу
        ItemStack vessel = ShadowVoidHooks.seeThroughVoid(() -> findVessel(player));
        if (vessel.m_41619_()) {
            return;
        }

        float ichor = IchorVesselItem.getIchor(vessel);
        if (ichor <= 0.0F) {
            return;
        }

        float health = player.m_21223_();
        // struck is true when either entity on the source is present.
        boolean struck = event.getSource().m_7639_() != null || event.getSource().m_7640_() != null;
        // мелкий урон без источника не поглощаем, если он не смертелен
        if (!struck && damage < 2.0F && health - damage > 0.0F) {
            return;
        }


        // Damage down to the threshold lands on health normally, and only the part past it can be
        // absorbed, limited to ichor times absorbRate. Example: max 20, threshold 0.5 gives 10. At
        // health 14 with 8 damage, onFlesh is 4 and overflow is 4. With ichor 5 and rate 2 the
        // limit is 10, so 4 is absorbed at a cost of 2 ichor, and the player ends at 10. When
        // health is already under the threshold, onFlesh is 0 and the whole hit is overflow.
        float threshold = player.m_21233_() * (float) IchorVesselItem.getThreshold(vessel);
        float absorbRate = (float) IchorVesselItem.getAbsorbRate(vessel);

        float onFlesh = Math.max(0.0F, health - threshold);
        float overflow = damage - onFlesh;
        float absorbed = overflow <= 0.0F ? 0.0F : Math.min(overflow, ichor * absorbRate);

        // The lethal check comes before the absorbed <= 0 return, so a hit that kills can be saved
        // even when nothing was absorbed. If trySave refuses, normal absorption still goes ahead.
        if (health - (damage - absorbed) <= 0.0F && trySave(event, player, vessel, ichor)) {
            return;
        }

        if (absorbed <= 0.0F) {
            return;
        }

        // Absorbed damage is converted back to ichor by dividing by absorbRate, so a higher rate
        // makes each point of ichor cover more damage.
        IchorVesselItem.setIchor(vessel, ichor - absorbed / absorbRate);
        event.setAmount(damage - absorbed);
        ModNetwork.sendIchorVessel(player,
                IchorVesselS2CPacket.absorb(player, absorbed / absorbRate));

        if (vessel.m_41720_() instanceof IchorVesselItem relic) {
            // One experience point per 8 absorbed, with the fraction rounded up at random.
            // Example: 12 absorbed gives 1.5, so 1 point for sure and a 50% chance of a second.
            float earned = absorbed / 8.0F;
            int experience = (int) earned;
            if (player.m_217043_().m_188501_() < earned - experience) {
                experience++;
            }
            if (experience > 0) {
                relic.spreadExperience(player, vessel, experience);
            }
        }

        // effects
        if (player.m_9236_() instanceof ServerLevel level) {
            // The drop count is 3 plus one per 3 absorbed, capped at 10. For example, 4 absorbed
            // gives 4 drops, and 21 or more gives 10.
            spatter(level, player, Math.min(10, 3 + (int) (absorbed / 3.0F)));
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144242_,
                    SoundSource.PLAYERS, 0.55F, 0.7F + level.m_213780_().m_188501_() * 0.2F);
        }

        if (player instanceof ServerPlayer sp) {
            push(sp, vessel, true);
        }
    }

    /**
     * A lethal hit is saved only at vessel level 10 or above, with at least the required ichor and
     * the "not_today" cooldown expired. Grace and cooldown seconds become ticks by multiplying by
     * 20 and rounding through Mth, so 1.5 s gives 30. A save spends the whole reserve, zeroes the
     * hit, leaves the player at 1 health and stores the grace deadline that isGraced reads.
     */
    private static boolean trySave(LivingDamageEvent event, Player player, ItemStack vessel, float ichor) {
        if (!(vessel.m_41720_() instanceof IchorVesselItem relic)) {
            return false;
        }
        if (relic.getLevel(vessel) < 10) {
            return false;
        }
        if (ichor < (float) IchorVesselItem.getIchorRequired(vessel)) {
            return false;
        }
        if (relic.isAbilityOnCooldown(vessel, "not_today")) {
            return false;
        }

        long now = player.m_9236_().m_46467_();
        int grace = Mth.m_14165_(IchorVesselItem.getGrace(vessel) * 20.0);
        int cooldown = Mth.m_14165_(IchorVesselItem.getNotTodayCooldown(vessel) * 20.0);

        IchorVesselItem.setIchor(vessel, 0.0F);
        relic.addAbilityCooldown(vessel, "not_today", cooldown);
        player.getPersistentData().m_128356_(GRACE_UNTIL, now + grace);

        ModNetwork.sendIchorVessel(player, IchorVesselS2CPacket.save(player, grace));

        event.setAmount(0.0F);
        player.m_21153_(1.0F);
        player.f_19802_ = Math.max(player.f_19802_, 20);

        relic.spreadExperience(player, vessel, 10);

        if (player.m_9236_() instanceof ServerLevel level) {
            burst(level, player, 60, 0.85D);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12513_,
                    SoundSource.PLAYERS, 1.0F, 0.85F);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 0.7F, 1.6F);
        }
        player.m_5661_(
                Component.m_237115_("message.marrelics.ichor_vessel.not_today")
                        .m_130940_(ChatFormatting.GOLD), true);

        if (player instanceof ServerPlayer sp) {
            push(sp, vessel, true);
        }
        return true;
    }

    /**
     * Runs at HIGHEST priority so both the attack and the hurt event are cancelled early while
     * grace lasts.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackDuringGrace(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (isGraced(player, event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurtDuringGrace(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (isGraced(player, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * Grace is active while the current game time is below the stored deadline. Damage tagged
     * f_268738_ is never blocked.
     */
    private static boolean isGraced(Player player, DamageSource source) {
        if (player.m_9236_().f_46443_) {
            return false;
        }
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        return player.m_9236_().m_46467_() < player.getPersistentData().m_128454_(GRACE_UNTIL);
    }

    /**
     * Entry point for the active ability. Checks run in order: level 5 or higher, ability
     * cooldown, an ascension not already running, then at least 10 ichor; each failure shows its
     * own message. The cooldown recorded is duration plus cooldown, so the wait effectively starts
     * when the ascension ends. Example: 8 s and 30 s give 160 + 600 = 760 ticks.
     */
    public static void castAscension(ItemStack vessel, Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        if (!(vessel.m_41720_() instanceof IchorVesselItem relic)) {
            return;
        }
        if (relic.getLevel(vessel) < 5) {
            deny(player, "message.marrelics.ichor_vessel.locked");
            return;
        }

        long now = player.m_9236_().m_46467_();
        if (relic.isAbilityOnCooldown(vessel, "ascension")) {
            deny(player, "message.marrelics.ichor_vessel.cooldown");
            return;
        }
        if (player.getPersistentData().m_128454_(ASCENSION_UNTIL) > now) {
            deny(player, "message.marrelics.ichor_vessel.already_ascended");
            return;
        }

        float burned = IchorVesselItem.getIchor(vessel);
        if (burned < 10.0F) {
            deny(player, "message.marrelics.ichor_vessel.too_little");
            return;
        }

        int duration = Mth.m_14165_(IchorVesselItem.getAscensionDuration(vessel) * 20.0);
        int cooldown = Mth.m_14165_(IchorVesselItem.getAscensionCooldown(vessel) * 20.0);

        IchorVesselItem.setIchor(vessel, 0.0F);
        // The burned amount is kept so endAscension can size the recoil from it after the ichor
        // has been zeroed.
        player.getPersistentData().m_128350_(ASCENSION_BURNED, burned);
        player.getPersistentData().m_128356_(ASCENSION_UNTIL, now + duration);
        relic.addAbilityCooldown(vessel, "ascension", duration + cooldown);

        applyAscension(player, vessel, burned);
        ModNetwork.sendIchorVessel(player,
                IchorVesselS2CPacket.ascend(player, burned, duration));

        // Experience is burned / 4 with a minimum of 3: burned 10 gives 3, and burned 40 gives 10.
        relic.spreadExperience(player, vessel, Math.max(3, (int) (burned / 4.0F)));

        if (player.m_9236_() instanceof ServerLevel level) {
            burst(level, player, 40, 0.6D);
            column(level, player, 30);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12376_,
                    SoundSource.PLAYERS, 0.9F, 1.4F);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_,
                    SoundSource.PLAYERS, 1.0F, 1.2F);
        }
        player.m_5661_(
                Component.m_237110_("message.marrelics.ichor_vessel.ascended", (int) burned)
                        .m_130940_(ChatFormatting.GOLD), true);

        if (player instanceof ServerPlayer sp) {
            push(sp, vessel, true);
        }
    }

    /**
     * The damage bonus is a MULTIPLY_TOTAL modifier capped at 1.5. Example: 0.01 per ichor with 60
     * burned gives 0.6. The speed bonus has no cap, and knockback always gets a flat +1.
     */
    private static void applyAscension(Player player, ItemStack vessel, float burned) {
        double damage = Math.min(1.5D, IchorVesselItem.getDamagePerIchor(vessel) * burned);
        double speed = IchorVesselItem.getSpeedPerIchor(vessel) * burned;

        put(player, Attributes.f_22281_, DAMAGE_UUID, "ichor_ascension_damage",
                damage, AttributeModifier.Operation.MULTIPLY_TOTAL);
        put(player, Attributes.f_22283_, SPEED_UUID, "ichor_ascension_speed",
                speed, AttributeModifier.Operation.MULTIPLY_TOTAL);
        put(player, Attributes.f_22278_, KNOCKBACK_UUID, "ichor_ascension_knockback",
                1.0D, AttributeModifier.Operation.ADDITION);
    }

    /**
     * Reads the burned amount before the keys are removed, because the recoil depends on it. The
     * state packet goes out before the recoil is applied, and recoil sends its own packet.
     */
    private static void endAscension(Player player, ItemStack vessel) {
        float burned = player.getPersistentData().m_128457_(ASCENSION_BURNED);

        strip(player, Attributes.f_22281_, DAMAGE_UUID);
        strip(player, Attributes.f_22283_, SPEED_UUID);
        strip(player, Attributes.f_22278_, KNOCKBACK_UUID);
        player.getPersistentData().m_128473_(ASCENSION_UNTIL);
        player.getPersistentData().m_128473_(ASCENSION_BURNED);

        sendVesselState(player);

        if (burned <= 0.0F) {
            return;
        }

        // With no vessel equipped, fixed values are used: 0.01 per ichor and 20 seconds.
        double perIchor = vessel.m_41619_() ? 0.01D : IchorVesselItem.getRecoilPerIchor(vessel);
        double seconds = vessel.m_41619_() ? 20.0D : IchorVesselItem.getRecoilDuration(vessel);

        // The recoil fraction is capped at 0.70 and the loss is capped by RECOIL_FLOOR. Example at
        // max 20: burned 50 gives 0.5, so 10 is taken. Burned 100 gives 0.7 and 14 is taken, since
        // the floor cap is 16. At max 6, only 2 can be taken.
        double recoil = Math.min(0.70D, perIchor * burned);
        if (recoil <= 0.0D) {
            return;
        }

        double maxHealth = player.m_21233_();
        double taken = Math.min(maxHealth * recoil, Math.max(0.0D, maxHealth - RECOIL_FLOOR));
        if (taken <= 0.01D) {
            return;
        }

        put(player, Attributes.f_22276_, RECOIL_UUID, "ichor_mortal_recoil",
                -taken, AttributeModifier.Operation.ADDITION);
        player.getPersistentData().m_128356_(RECOIL_UNTIL,
                player.m_9236_().m_46467_() + Mth.m_14165_(seconds * 20.0));
        ModNetwork.sendIchorVessel(player,
                IchorVesselS2CPacket.recoil(player, Mth.m_14165_(seconds * 20.0)));

        // After max health drops, current health is pulled down to the new max, but never below 1.
        float max = player.m_21233_();
        if (player.m_21223_() > max) {
            player.m_21153_(Math.max(1.0F, max));
        }

        if (player.m_9236_() instanceof ServerLevel level) {
            drain(level, player, 24);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11738_,
                    SoundSource.PLAYERS, 0.8F, 0.7F);
        }
        player.m_5661_(
                Component.m_237110_("message.marrelics.ichor_vessel.recoil",
                                (int) Math.round(recoil * 100.0))
                        .m_130940_(ChatFormatting.DARK_RED), true);
    }

    /**
     * Runs only in the END phase and only for server players. Ascension ends when its deadline has
     * passed or the vessel is no longer equipped. ascending is then forced false so that this same
     * tick's sync drops the flag.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (event.player.m_9236_().f_46443_) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        long now = player.m_9236_().m_46467_();
        ItemStack vessel = findVessel(player);


        boolean ascending = player.getPersistentData().m_128454_(ASCENSION_UNTIL) > now;
        if (player.getPersistentData().m_128441_(ASCENSION_UNTIL) && (!ascending || vessel.m_41619_())) {
            endAscension(player, vessel);
            ascending = false;
        }

        // The recoil modifier and its key are removed once the stored deadline is reached.
        if (player.getPersistentData().m_128441_(RECOIL_UNTIL)
                && now >= player.getPersistentData().m_128454_(RECOIL_UNTIL)) {
            strip(player, Attributes.f_22276_, RECOIL_UUID);
            player.getPersistentData().m_128473_(RECOIL_UNTIL);
        }

        // Motes appear every 2 game ticks while ascending, and drops every 8.
        if (ascending && now % 2L == 0L && player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ModParticles.ICHOR_MOTE.get(),
                    player.m_20185_(), player.m_20186_() + 0.35, player.m_20189_(),
                    3, 0.34, 0.55, 0.34, 0.06);
            if (now % 8L == 0L) {
                level.m_8767_(ModParticles.ICHOR_DROP.get(),
                        player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.75, player.m_20189_(),
                        2, 0.30, 0.20, 0.30, 0.02);
            }
        }

        // раз в секунду заново записываем текущий запас ихора
        if (!vessel.m_41619_() && now % 20L == 0L) {
            IchorVesselItem.setIchor(vessel, IchorVesselItem.getIchor(vessel));
        }

        // Polling uses the player's own f_19797_ counter, not game time.
        if (player.f_19797_ % SYNC_POLL_TICKS == 0) {
            sync(player, vessel, ascending, now);
        }
    }

    /**
     * FLAG_ABSORBING uses the same threshold as onDamageTaken. The last sent values are kept in
     * persistent data. Example: last sent 3.0 and now 3.2 differ by 0.2, which is under the step,
     * so nothing is sent unless the flags changed or it is a resend tick.
     */
    private static void sync(ServerPlayer player, ItemStack vessel, boolean ascending, long now) {
        float ichor = vessel.m_41619_() ? 0.0F : IchorVesselItem.getIchor(vessel);

        int flags = 0;
        if (!vessel.m_41619_()) {
            flags |= FLAG_EQUIPPED;
            float threshold = player.m_21233_() * (float) IchorVesselItem.getThreshold(vessel);
            if (player.m_21223_() <= threshold) {
                flags |= FLAG_ABSORBING;
            }
        }
        if (ascending) {
            flags |= FLAG_ASCENDING;
        }
        if (player.getPersistentData().m_128441_(RECOIL_UNTIL)) {
            flags |= FLAG_RECOIL;
        }

        boolean changed = Math.abs(ichor - player.getPersistentData().m_128457_(SYNC_VALUE)) >= SYNC_STEP
                || flags != player.getPersistentData().m_128451_(SYNC_FLAGS);
        if (!changed && player.f_19797_ % REANNOUNCE_TICKS != 0) {
            return;
        }

        player.getPersistentData().m_128350_(SYNC_VALUE, ichor);
        player.getPersistentData().m_128405_(SYNC_FLAGS, flags);
        ModNetwork.sendIchorState(player, ichor,
                vessel.m_41619_() ? 0.0F : (float) IchorVesselItem.getCapacity(vessel), flags);
    }

    /**
     * Sends at once, skipping the change test. It updates SYNC_VALUE but not SYNC_FLAGS, and OR-s
     * FLAG_EQUIPPED into the last synced flags. A later sync that computes different flags will
     * therefore still resend.
     */
    private static void push(ServerPlayer player, ItemStack vessel, boolean equipped) {
        float ichor = equipped ? IchorVesselItem.getIchor(vessel) : 0.0F;
        player.getPersistentData().m_128350_(SYNC_VALUE, ichor);
        ModNetwork.sendIchorState(player, ichor,
                equipped ? (float) IchorVesselItem.getCapacity(vessel) : 0.0F,
                player.getPersistentData().m_128451_(SYNC_FLAGS) | (equipped ? FLAG_EQUIPPED : 0));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearState(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearState(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearState(player);
        }
    }

    /**
     * A player who starts tracking a wearer gets that wearer's timers, but only if ascension,
     * recoil or grace has ticks left.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        if (!(event.getTarget() instanceof ServerPlayer wearer)) {
            return;
        }
        IchorVesselS2CPacket state = vesselState(wearer);
        if (state.ticks() <= 0 && state.recoil() <= 0 && state.grace() <= 0) {
            return;
        }
        ModNetwork.sendIchorVesselTo(viewer, state);
    }

    /**
     * Called on death, clone and login so that no modifier or deadline carries over. The state
     * packet then goes out with all timers at zero.
     */
    private static void clearState(ServerPlayer player) {
        strip(player, Attributes.f_22281_, DAMAGE_UUID);
        strip(player, Attributes.f_22283_, SPEED_UUID);
        strip(player, Attributes.f_22278_, KNOCKBACK_UUID);
        strip(player, Attributes.f_22276_, RECOIL_UUID);
        player.getPersistentData().m_128473_(ASCENSION_UNTIL);
        player.getPersistentData().m_128473_(ASCENSION_BURNED);
        player.getPersistentData().m_128473_(RECOIL_UNTIL);
        player.getPersistentData().m_128473_(GRACE_UNTIL);
        player.getPersistentData().m_128473_(SYNC_VALUE);
        player.getPersistentData().m_128473_(SYNC_FLAGS);
        sendVesselState(player);
    }

    /**
     * Remaining ticks for each timer, clamped at 0 once a deadline has passed. Grace is read
     * without a presence check, unlike the other two.
     */
    private static IchorVesselS2CPacket vesselState(Player player) {
        long now = player.m_9236_().m_46467_();
        int ascent = player.getPersistentData().m_128441_(ASCENSION_UNTIL)
                ? (int) Math.max(0L, player.getPersistentData().m_128454_(ASCENSION_UNTIL) - now) : 0;
        int recoil = player.getPersistentData().m_128441_(RECOIL_UNTIL)
                ? (int) Math.max(0L, player.getPersistentData().m_128454_(RECOIL_UNTIL) - now) : 0;
        int grace = (int) Math.max(0L, player.getPersistentData().m_128454_(GRACE_UNTIL) - now);
        return IchorVesselS2CPacket.state(player, ascent, recoil, grace);
    }

    private static void sendVesselState(Player player) {
        ModNetwork.sendIchorVessel(player, vesselState(player));
    }

    /**
     * Returns the first curio stack matching the vessel item, or the initial stack when curios are
     * absent or hold no vessel; callers test it with m_41619_. The AtomicReference is only a
     * holder the lambdas can write to.
     */
    public static ItemStack findVessel(Player player) {
        AtomicReference<ItemStack> found = new AtomicReference<>(ItemStack.f_41583_);
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
                handler.findFirstCurio(ModItems.ICHOR_VESSEL.get())
                        .ifPresent(slot -> found.set(slot.stack())));
        return found.get();
    }

    /**
     * The causing entity must be this player. Ability-tagged damage and one vanilla damage type
     * are excluded.
     */
    private static boolean isOwnBlow(DamageSource source, Player player) {
        if (source.m_7639_() != player) {
            return false;
        }
        if (source.m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE)) {
            return false;
        }
        return !source.m_276093_(DamageTypes.f_268440_);
    }

    /**
     * True for an OwnedCombatant whose owner id matches the player's, and for any shadow-marked
     * entity, whoever owns it.
     */
    private static boolean isOwnSummon(LivingEntity victim, Player player) {
        if (victim instanceof OwnedCombatant owned
                && player.m_20148_().equals(owned.m_21805_())) {
            return true;
        }
        return ShadowMarker.isShadow(victim);
    }

    /**
     * An existing modifier with the same id is removed before the new one is added, so calling
     * this again replaces the value. If the player lacks the attribute, nothing happens.
     */
    private static void put(Player player, Attribute attribute, UUID id, String name,
                            double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        instance.m_22120_(id);
        instance.m_22118_(new AttributeModifier(id, name, amount, operation));
    }

    private static void strip(Player player, Attribute attribute, UUID id) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(id);
        }
    }

    private static void deny(Player player, String key) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.DARK_RED), true);
    }

    /**
     * Each pass emits one drop with a count of 0, passing a computed vector in the offset
     * arguments and 1.0 as the last argument. The vector points in a random horizontal direction
     * with an upward push.
     */
    private static void spatter(ServerLevel level, Player player, int count) {
        RandomSource random = level.m_213780_();
        double y = player.m_20186_() + player.m_20206_() * 0.6;
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double speed = 0.16 + random.m_188500_() * 0.22;
            level.m_8767_(ModParticles.ICHOR_DROP.get(), player.m_20185_(), y, player.m_20189_(),
                    0, Math.cos(angle) * speed, 0.12 + random.m_188500_() * 0.18,
                    Math.sin(angle) * speed, 1.0);
        }
    }

    /**
     * theta steps evenly around the circle, while phi uses acos(2u - 1) to spread directions
     * evenly over the sphere. The vertical part is scaled by 0.7 and lifted by 0.12.
     */
    private static void burst(ServerLevel level, Player player, int count, double power) {
        RandomSource random = level.m_213780_();
        double y = player.m_20186_() + player.m_20206_() * 0.5;
        for (int i = 0; i < count; i++) {
            double theta = Math.PI * 2.0 * i / count;
            double phi = Math.acos(2.0 * random.m_188500_() - 1.0);
            double speed = power * (0.55 + random.m_188500_() * 0.55);
            level.m_8767_(ModParticles.ICHOR_BURST.get(), player.m_20185_(), y, player.m_20189_(),
                    0, Math.sin(phi) * Math.cos(theta) * speed,
                    Math.cos(phi) * speed * 0.7 + 0.12,
                    Math.sin(phi) * Math.sin(theta) * speed, 1.0);
        }
    }

    /**
     * Motes start on a ring 0.25 to 0.75 from the player, low on the body, and move straight up.
     */
    private static void column(ServerLevel level, Player player, int count) {
        RandomSource random = level.m_213780_();
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double radius = 0.25 + random.m_188500_() * 0.5;
            level.m_8767_(ModParticles.ICHOR_MOTE.get(),
                    player.m_20185_() + Math.cos(angle) * radius,
                    player.m_20186_() + random.m_188500_() * 0.3,
                    player.m_20189_() + Math.sin(angle) * radius,
                    0, 0.0, 0.22 + random.m_188500_() * 0.25, 0.0, 1.0);
        }
    }

    /**
     * Drops start 0.9 to 1.5 above the player's feet within a small ring and move downward.
     */
    private static void drain(ServerLevel level, Player player, int count) {
        RandomSource random = level.m_213780_();
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double radius = 0.2 + random.m_188500_() * 0.45;
            level.m_8767_(ModParticles.ICHOR_DROP.get(),
                    player.m_20185_() + Math.cos(angle) * radius,
                    player.m_20186_() + 0.9 + random.m_188500_() * 0.6,
                    player.m_20189_() + Math.sin(angle) * radius,
                    0, 0.0, -0.06 - random.m_188500_() * 0.1, 0.0, 1.0);
        }
    }
}
