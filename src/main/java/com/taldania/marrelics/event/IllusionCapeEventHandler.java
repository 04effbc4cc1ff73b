package com.taldania.marrelics.event;

import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.ProtectOwnerGoal;
import com.taldania.marrelics.entity.shadow.ShadowMarker;
import com.taldania.marrelics.items.IllusionCapeItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModEntities;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.registry.ModParticles;
import com.taldania.marrelics.utils.RelicDamageUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IllusionCapeEventHandler {

    /**
     * Maps owner UUID to the latest recorded Strike. recordOwnerStrike writes it. lastStrike and
     * scaleIllusionDamage read it and evict stale entries as they go.
     */
    private static final Map<UUID, Strike> LAST_STRIKE = new ConcurrentHashMap<>();

    /**
     * A strike counts as remembered for up to 600 ticks after its tick; past that, readers treat
     * it as absent and remove it.
     */
    private static final long STRIKE_MEMORY_TICKS = 600L;

    /**
     * When a new hit lands within 100 ticks of the stored one, the larger amount is kept. For
     * example, a 9 hit followed 50 ticks later by a 4 hit stores 9 at the newer tick.
     */
    private static final long STRIKE_WINDOW_TICKS = 100L;

    /**
     * Passed to m_82400_ on the owner's m_20191_ box; it bounds every illusion search in this
     * class.
     */
    private static final double SEARCH_RANGE = 48.0;

    /**
     * Holds, per owner, the game time of the last applyCooldown call that went through, so repeat
     * triggers within 40 ticks are ignored.
     */
    private static final Map<UUID, Long> COOLDOWN_TIMERS = new ConcurrentHashMap<>();

    /**
     * Serves as both the MIRROR_VANISH duration and the delay before the swap, so the swap lands
     * as the effect ends.
     */
    private static final int VANISH_TICKS = 20;

    /**
     * Maps player UUID to the player's f_19797_ tick count at which onWearerTick performs the
     * reflection swap.
     */
    private static final Map<UUID, Integer> PENDING_RETURN = new ConcurrentHashMap<>();

    /**
     * At LOWEST priority with receiveCanceled false, the amount read here is the one left after
     * other listeners have run, and cancelled hurts are never recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void recordOwnerStrike(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player owner)) return;
        if (owner.m_9236_().f_46443_) return;
        // Hits landing on any illusion are skipped, so striking an illusion cannot change the
        // baseline.
        if (event.getEntity() instanceof IllusionEntity) return;
        // Projectile-delivered and ability-tagged damage is excluded, so only direct hits set the
        // stored amount.
        if (event.getSource().m_7640_() instanceof Projectile) return;
        if (event.getSource().m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE)) return;
        if (event.getAmount() <= 0.0F) return;

        long now = owner.m_9236_().m_46467_();
        float amount = event.getAmount();
        Strike previous = LAST_STRIKE.get(owner.m_20148_());
        // Hits landing close together keep the strongest one
        if (previous != null && now - previous.tick() <= STRIKE_WINDOW_TICKS) {
            amount = Math.max(amount, previous.amount());
        }
        // The put stamps the current tick, so the 100-tick window slides forward from the newest
        // hit rather than from the first one.
        LAST_STRIKE.put(owner.m_20148_(), new Strike(now, amount));

        // Pushes the new amount to the owner's nearby illusions right away instead of waiting for
        // them to hit something.
        syncStandIns(owner, amount);
    }

    /**
     * For each live illusion whose m_21805_ equals the owner's UUID within SEARCH_RANGE, sets the
     * f_22281_ attribute through m_22100_ to strike × getDamageMultiplier. For example, a strike
     * of 8 with a share of 0.5 gives 4.
     */
    private static void syncStandIns(Player owner, float strike) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        for (IllusionEntity illusion : level.m_6443_(IllusionEntity.class,
                owner.m_20191_().m_82400_(SEARCH_RANGE),
                e -> e.m_6084_() && owner.m_20148_().equals(e.m_21805_()))) {
            float share = illusion.getDamageMultiplier();
            // Illusions with a non-positive share keep their current attribute value.
            if (share <= 0.0F) continue;
            AttributeInstance attribute = illusion.m_21051_(Attributes.f_22281_);
            if (attribute != null) {
                attribute.m_22100_(strike * share);
            }
        }
    }

    /**
     * Returns the remembered amount for an owner, or 0 when there is none or it is stale. With a
     * strike at tick 1000, a query at 1600 returns the amount (the gap of 600 is not over the
     * limit), while a query at 1601 removes the entry and returns 0.
     */
    public static float lastStrike(UUID ownerId, long gameTime) {
        Strike strike = LAST_STRIKE.get(ownerId);
        if (strike == null) return 0.0F;
        if (gameTime - strike.tick() > STRIKE_MEMORY_TICKS) {
            LAST_STRIKE.remove(ownerId);
            return 0.0F;
        }
        return strike.amount();
    }

    /**
     * Replaces an illusion's outgoing damage with the owner's remembered strike × the illusion's
     * share before lower-priority listeners see it. For example, a stored 10 with a share of 0.6
     * becomes 6. With no fresh strike, or with a non-positive share, the original amount is left
     * as it is.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scaleIllusionDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof IllusionEntity illusion)) return;
        if (illusion.m_9236_().f_46443_) return;

        UUID ownerId = illusion.m_21805_();
        if (ownerId == null) return;

        Strike strike = LAST_STRIKE.get(ownerId);
        if (strike == null) return;
        // Applies the same staleness rule as lastStrike and also drops the expired entry.
        if (illusion.m_9236_().m_46467_() - strike.tick() > STRIKE_MEMORY_TICKS) {
            LAST_STRIKE.remove(ownerId);
            return;
        }

        float share = illusion.getDamageMultiplier();
        if (share <= 0.0F) return;
        event.setAmount(strike.amount() * share);
    }

    @SubscribeEvent
    public static void forgetStrike(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_STRIKE.remove(event.getEntity().m_20148_());
    }

    /**
     * For cape wearers, stores the living attacker in ThreatTracker keyed by the player's UUID;
     * damage whose m_7639_ is not a LivingEntity records nothing.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOwnerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
        if (!hasCape(player)) return;

        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity le ? le : null;
        if (attacker != null) {
            ProtectOwnerGoal.ThreatTracker.setLastAttacker(player.m_20148_(), attacker);
        }
    }

    /**
     * Runs at LOW priority, after scaleIllusionDamage, so the experience is based on the
     * already-scaled amount. Every hurt dealt by an owned illusion feeds experience, but only
     * direct strikes go on to the echo roll.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIllusionDealsDamage(LivingHurtEvent event) {
        if (event.isCanceled()) return;

        if (event.getSource().m_7639_() instanceof IllusionEntity illusion) {
            Player owner = illusion.getOwner();
            if (owner == null || owner.m_9236_().f_46443_) return;

            ItemStack cape = findCape(owner);
            if (cape.m_41619_()) return;
            if (!(cape.m_41720_() instanceof IllusionCapeItem relic)) return;

            // The cast truncates toward zero, so 7 gives 3 and anything below 2 gives the minimum
            // of 1.
            int experience = Math.max((int) (event.getAmount() * 0.5), 1);
            relic.spreadExperience(owner, cape, experience);

            if (!isDirectStrike(event.getSource(), illusion)) return;

            // An echo is an IllusionEntity too, so its direct hits can also roll for more echoes,
            // up to tryEcho's cap.
            tryEcho(owner, cape, relic, IllusionCapeItem.getEchoChance(cape), illusion);
        }
    }

    /**
     * Lets the wearer's own direct hits on non-illusions roll for an echo, using the
     * owner-specific chance.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onOwnerDealsDamage(LivingHurtEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getSource().m_7639_() instanceof Player owner)) return;
        if (owner.m_9236_().f_46443_) return;
        if (event.getEntity() instanceof IllusionEntity) return;

        if (!isDirectStrike(event.getSource(), owner)) return;

        ItemStack cape = findCape(owner);
        if (cape.m_41619_()) return;
        if (!(cape.m_41720_() instanceof IllusionCapeItem relic)) return;

        tryEcho(owner, cape, relic, IllusionCapeItem.getOwnerEchoChance(cape), owner);
    }

    /**
     * Applies gates in order: a positive chance, cape level 10 or higher, a ServerLevel, and a
     * random roll below chancePercent / 100 (25 gives 0.25). It then spawns an echo only if fewer
     * than 4 live echoes owned by this player are within SEARCH_RANGE.
     */
    private static void tryEcho(Player owner, ItemStack cape, IllusionCapeItem relic,
                                double chancePercent, Entity source) {
        if (chancePercent <= 0.0) return;
        if (relic.getLevel(cape) < 10) return;
        if (!(owner.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (owner.m_217043_().m_188500_() >= chancePercent / 100.0) return;

        List<IllusionEntity> mine = serverLevel.m_6443_(IllusionEntity.class,
                owner.m_20191_().m_82400_(SEARCH_RANGE),
                e -> owner.m_20148_().equals(e.m_21805_()) && e.m_6084_() && e.isEcho());
        // The cap counts only entities flagged isEcho, so the two main illusions do not use up
        // echo slots.
        if (mine.size() >= 4) return;

        spawnEcho(cape, owner, serverLevel, source);
    }

    /**
     * Places the echo on a circle around the source, with a random angle and a radius of 1.2 plus
     * a second roll. The echo sits at the source's height and faces the owner's m_146908_. It is
     * fully configured (owner, multipliers, health, echo flag, lifespan) before it is added to the
     * level.
     */
    private static void spawnEcho(ItemStack cape, Player owner, ServerLevel level, Entity source) {
        IllusionEntity echo = ModEntities.ILLUSION.get().m_20615_(level);
        if (echo == null) return;

        double angle = owner.m_217043_().m_188500_() * Math.PI * 2.0;
        double distance = 1.2 + owner.m_217043_().m_188500_();
        echo.m_7678_(source.m_20185_() + Math.cos(angle) * distance, source.m_20186_(),
                source.m_20189_() + Math.sin(angle) * distance, owner.m_146908_(), 0.0F);

        // Floors fragility at 1.0, so a stat of 0.7 becomes 1.0.
        float fragility = (float) Math.max(1.0, IllusionCapeItem.getEchoFragility(cape));
        echo.setup(owner, (float) IllusionCapeItem.getEchoDamageMultiplier(cape), fragility);
        if (source instanceof LivingEntity mirror) {
            // Only living sources give health to copy; other sources leave the echo's health at
            // whatever setup gave it.
            echo.inheritHealthFrom(mirror);
        }
        echo.markEcho();
        // Echoes of an illusion live half as long as echoes of the owner
        echo.setLifespan(source instanceof IllusionEntity ? 80 : 160);
        level.m_7967_(echo);

        level.m_5594_(null, echo.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.9F, 1.6F);
        level.m_5594_(null, echo.m_20183_(), SoundEvents.f_12052_,
                SoundSource.PLAYERS, 0.8F, 1.5F);
        level.m_8767_(ParticleTypes.f_123810_,
                echo.m_20185_(), echo.m_20186_() + 1.0, echo.m_20189_(), 30, 0.35, 0.9, 0.35, 0.06);
        level.m_8767_(ParticleTypes.f_175827_,
                echo.m_20185_(), echo.m_20186_() + 1.0, echo.m_20189_(), 16, 0.3, 0.8, 0.3, 0.02);
    }

    /**
     * At the attack stage, cancels an owned illusion's attack on its own owner or on another
     * illusion with the same owner. Illusions with no owner UUID are never blocked here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIllusionAttacksAlly(LivingAttackEvent event) {
        if (!(event.getSource().m_7639_() instanceof IllusionEntity illusion)) return;

        UUID ownerUUID = illusion.m_21805_();
        if (ownerUUID == null) return;

        if (event.getEntity() instanceof Player target && ownerUUID.equals(target.m_20148_())) {
            event.setCanceled(true);
            return;
        }

        if (event.getEntity() instanceof IllusionEntity other && ownerUUID.equals(other.m_21805_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Repeats the ally check at the hurt stage. For illusion-on-illusion hits, the target's owner
     * must be non-null and equal to the attacker's.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIllusionHitsOwner(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof IllusionEntity illusion)) return;

        if (event.getEntity() instanceof Player target && target.m_20148_().equals(illusion.m_21805_())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof IllusionEntity targetIllusion
                && targetIllusion.m_21805_() != null
                && targetIllusion.m_21805_().equals(illusion.m_21805_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Gives a cape wearer a chance to cancel an incoming attack outright. This needs cape level 5
     * or higher, no SHADOW_VOID effect and a dodgeable blow, and the roll must fall below
     * getDodgeChance / 100.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDodgeAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof Player player)) return;
        // Attacks with zero or negative amounts never trigger a dodge roll.
        if (event.getAmount() <= 0.0F) return;

        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;

        DamageSource source = event.getSource();
        if (!isDodgeableBlow(source)) return;

        ItemStack cape = findCape(player);
        if (cape.m_41619_()) return;

        if (cape.m_41720_() instanceof IllusionCapeItem relic) {
            if (relic.getLevel(cape) < 5) return;

            double dodgeChance = IllusionCapeItem.getDodgeChance(cape) / 100.0;
            if (player.m_217043_().m_188500_() < dodgeChance) {
                event.setCanceled(true);

                // Sends the dodge flash and the hurt-animation reset to the client, since the
                // cancelled attack produces no hurt.
                ModNetwork.sendDodgeFlash(player);
                ModNetwork.sendResetHurtAnimation(player);

                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.5F, 1.5F);
                player.m_5661_(Component.m_237115_("message.marrelics.illusion_cape.dodge"), true);

                if (cape.m_41720_() instanceof IllusionCapeItem) {
                    // Experience is 30% of the avoided amount, truncated, with a minimum of 1; 10
                    // gives 3, and 3 gives 1.
                    relic.spreadExperience(player, cape, Math.max((int)(event.getAmount() * 0.3), 1));
                }
            }
        }
    }

    /**
     * Ignores calls for an owner within 40 ticks of the last accepted one, so two illusions
     * vanishing close together apply one cooldown. It then looks up the owner among the server's
     * players and plays the sound at the owner's position, or at BlockPos.f_121853_ when they are
     * not found. It sets the ability cooldown and shows a message with the cooldown in seconds.
     */
    private static void applyCooldown(UUID ownerUUID, ServerLevel serverLevel, String messageKey) {
        long now = serverLevel.m_46467_();
        Long lastTime = COOLDOWN_TIMERS.get(ownerUUID);
        // Skipped calls do not refresh the timestamp, so the 40 ticks are counted from the first
        // accepted call.
        if (lastTime != null && now - lastTime < 40) return;
        COOLDOWN_TIMERS.put(ownerUUID, now);

        ServerPlayer owner = null;
        for (ServerPlayer p : serverLevel.m_7654_().m_6846_().m_11314_()) {
            if (p.m_20148_().equals(ownerUUID)) { owner = p; break; }
        }

        serverLevel.m_5594_(null,
                owner != null ? owner.m_20183_() : BlockPos.f_121853_,
                SoundEvents.f_12322_, SoundSource.HOSTILE, 1.0F, 1.5F);

        if (owner != null) {
            ItemStack cape = findCape(owner);
            if (!cape.m_41619_() && cape.m_41720_() instanceof IllusionCapeItem relic) {
                double cooldown = IllusionCapeItem.getCooldown(cape);
                // A configured value under 1 second falls back to 90 seconds.
                if (cooldown < 1.0) cooldown = 90.0;
                // Seconds are turned into ticks at 20 per second, so 45 gives 900.
                relic.addAbilityCooldown(cape, "illusion", (int)(cooldown * 20));
                owner.m_5661_(
                        Component.m_237110_(messageKey, (int) cooldown)
                                .m_130940_(ChatFormatting.YELLOW), true);
            }
        }

        // Clears the threat tracker even when the owner was not found, but is skipped by the
        // 40-tick early return.
        ProtectOwnerGoal.ThreatTracker.clear(ownerUUID);
    }

    /**
     * The death of an owned, non-echo illusion starts the owner's cooldown; echoes can die without
     * one.
     */
    @SubscribeEvent
    public static void onIllusionDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof IllusionEntity illusion)) return;
        if (illusion.m_9236_().f_46443_) return;

        if (illusion.isEcho()) return;

        UUID ownerUUID = illusion.m_21805_();
        if (ownerUUID == null) return;

        if (illusion.m_9236_() instanceof ServerLevel serverLevel) {
            applyCooldown(ownerUUID, serverLevel, "message.marrelics.illusion_cape.illusion_destroyed");
        }
    }

    /**
     * Expiry hook with the same rules as onIllusionDeath; only the message key differs.
     */
    public static void onIllusionExpired(IllusionEntity illusion) {
        if (illusion.m_9236_().f_46443_) return;

        if (illusion.isEcho()) return;

        UUID ownerUUID = illusion.m_21805_();
        if (ownerUUID == null) return;

        if (illusion.m_9236_() instanceof ServerLevel serverLevel) {
            applyCooldown(ownerUUID, serverLevel, "message.marrelics.illusion_cape.illusions_faded");
        }
    }

    /**
     * Requires cape level 15 or higher. It then applies FALSE_REFLECTION and scatters reflections
     * for the same number of ticks (duration seconds × 20, so 6 gives 120), starts the vanish, and
     * grants 1 experience. It sets the cooldown from the disguise-cooldown stat.
     */
    public static void castFalseReflection(ItemStack stack, Player player) {
        if (player.m_9236_().f_46443_) return;

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            if (stack.m_41720_() instanceof IllusionCapeItem cape) {
                if (cape.getLevel(stack) < 15) {
                    player.m_5661_(
                            Component.m_237115_("message.marrelics.ability_unavailable"), true);
                    return;
                }

                double duration = IllusionCapeItem.getDisguiseDuration(stack);
                double cooldown = IllusionCapeItem.getDisguiseCooldown(stack);

                player.m_7292_(new MobEffectInstance(ModEffects.FALSE_REFLECTION.get(),
                        (int) (duration * 20), 0, false, false, true));
                // Scattering runs before the vanish, so reflections get their targets or ring
                // spots before they turn immune.
                scatterReflections(serverLevel, player, (int) (duration * 20));
                beginVanish(serverLevel, player);

                cape.spreadExperience(player, stack, 1);
                cape.addAbilityCooldown(stack, "false_reflection", (int) (cooldown * 20));

                player.m_5661_(Component.m_237115_("message.marrelics.illusion_cape.reflection"), true);
            }
        }
    }

    /**
     * Puts MIRROR_VANISH on the player and on each live owned illusion in range, bursts shards at
     * each of them, plays two sounds, and schedules the swap for VANISH_TICKS ticks later.
     */
    private static void beginVanish(ServerLevel level, Player player) {
        applyVanish(player);

        for (IllusionEntity reflection : reflectionsOf(level, player)) {
            applyVanish(reflection);
            burstShards(level, reflection.m_20185_(), reflection.m_20186_() + reflection.m_20206_() * 0.5, reflection.m_20189_());
        }
        burstShards(level, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_());

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11983_,
                SoundSource.PLAYERS, 0.9F, 1.4F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12052_,
                SoundSource.PLAYERS, 1.0F, 1.3F);

        // The swap with a reflection happens once the vanish wears off
        PENDING_RETURN.put(player.m_20148_(), player.f_19797_ + VANISH_TICKS);
    }

    /**
     * Any living entity under MIRROR_VANISH has its incoming attacks cancelled at the attack
     * stage; onVanishedHurt does the same at the hurt stage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanishedAttacked(LivingAttackEvent event) {
        if (event.getEntity().m_21023_(ModEffects.MIRROR_VANISH.get())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanishedHurt(LivingHurtEvent event) {
        if (event.getEntity().m_21023_(ModEffects.MIRROR_VANISH.get())) {
            event.setCanceled(true);
        }
    }

    /**
     * Amplifier 0 and all three flags false; FALSE_REFLECTION sets its last flag to true instead.
     */
    private static void applyVanish(LivingEntity entity) {
        entity.m_7292_(new MobEffectInstance(ModEffects.MIRROR_VANISH.get(),
                VANISH_TICKS, 0, false, false, false));
    }

    /**
     * On the END phase of a player tick, checks whether the scheduled swap is due. If it is, the
     * player and one random reflection trade positions through m_6021_, with glints at both former
     * spots.
     */
    @SubscribeEvent
    public static void onWearerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Returns early when nothing is scheduled for anyone, so most ticks skip the lookup.
        if (PENDING_RETURN.isEmpty()) return;

        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        Integer due = PENDING_RETURN.get(player.m_20148_());
        if (due == null || player.f_19797_ < due) return;
        // The entry is removed before the level check, so each scheduled swap is tried at most
        // once.
        PENDING_RETURN.remove(player.m_20148_());

        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        List<IllusionEntity> reflections = reflectionsOf(level, player);
        if (!reflections.isEmpty()) {
            // Swap places with a random reflection
            IllusionEntity chosen = reflections.get(player.m_217043_().m_188503_(reflections.size()));
            double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();
            double rx = chosen.m_20185_(), ry = chosen.m_20186_(), rz = chosen.m_20189_();
            player.m_6021_(rx, ry, rz);
            chosen.m_6021_(px, py, pz);
            burstGlint(level, px, py + 1.0, pz);
            burstGlint(level, rx, ry + 1.0, rz);
        } else {
            burstGlint(level, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_());
        }

        // The chosen reflection is still in the list, so it also gets a glint at its new position.
        for (IllusionEntity reflection : reflections) {
            burstGlint(level, reflection.m_20185_(), reflection.m_20186_() + reflection.m_20206_() * 0.5, reflection.m_20189_());
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.0F, 1.6F);
    }

    /**
     * Returns every live illusion owned by the player within SEARCH_RANGE, echoes included.
     */
    private static List<IllusionEntity> reflectionsOf(ServerLevel level, Player owner) {
        return level.m_6443_(IllusionEntity.class,
                owner.m_20191_().m_82400_(SEARCH_RANGE),
                e -> owner.m_20148_().equals(e.m_21805_()) && e.m_6084_());
    }

    private static void burstShards(ServerLevel level, double x, double y, double z) {
        level.m_8767_(ModParticles.MIRROR_SHARD.get(),
                x, y, z, 28, 0.28, 0.5, 0.28, 0.22);
    }

    private static void burstGlint(ServerLevel level, double x, double y, double z) {
        level.m_8767_(ModParticles.MIRROR_GLINT.get(),
                x, y, z, 16, 0.3, 0.55, 0.3, 0.05);
        level.m_8767_(ModParticles.MIRROR_SHARD.get(),
                x, y, z, 10, 0.25, 0.4, 0.25, 0.10);
    }

    /**
     * Finds the owner's live illusions and the enemies within 24 blocks. Enemies must be alive,
     * not the owner, not an illusion, not marked by ShadowMarker as the owner's, not allied with
     * the owner through m_7307_ in either direction, and not players with m_7500_ or m_5833_ set.
     * It sorts the enemies ascending by owner::m_20280_ and gives each reflection
     * scatterFor(ticks).
     */
    private static void scatterReflections(ServerLevel level, Player owner, int ticks) {
        List<IllusionEntity> reflections = level.m_6443_(IllusionEntity.class,
                owner.m_20191_().m_82400_(SEARCH_RANGE),
                e -> owner.m_20148_().equals(e.m_21805_()) && e.m_6084_());
        if (reflections.isEmpty()) return;

        List<LivingEntity> enemies = level.m_6443_(LivingEntity.class,
                owner.m_20191_().m_82400_(24.0),
                candidate -> candidate.m_6084_()
                        && candidate != owner
                        && !(candidate instanceof IllusionEntity)
                        && !ShadowMarker.isOwnedBy(candidate, owner)
                        && !candidate.m_7307_(owner) && !owner.m_7307_(candidate)
                        && !(candidate instanceof Player other && (other.m_7500_() || other.m_5833_())));
        enemies.sort(Comparator.comparingDouble(owner::m_20280_));

        // Each reflection takes the nearest free enemy; the rest spread in a ring around the owner
        for (int i = 0; i < reflections.size(); i++) {
            IllusionEntity reflection = reflections.get(i);
            reflection.scatterFor(ticks);
            // Reflection i targets enemy i, so with 3 reflections and 1 enemy, reflection 0 gets
            // the enemy and the other two get no target.
            if (i < enemies.size()) {
                reflection.m_6710_(enemies.get(i));
            } else {
                reflection.m_6710_(null);
                // The angle uses i over the total reflection count. With 4 reflections and 2
                // enemies, the leftovers at i = 2 and 3 head to 180° and 270° on the 7-block ring.
                double angle = (double) i / reflections.size() * Math.PI * 2.0;
                reflection.m_21573_().m_26519_(
                        owner.m_20185_() + Math.cos(angle) * 7.0, owner.m_20186_(), owner.m_20189_() + Math.sin(angle) * 7.0, 1.0);
            }
        }
        level.m_8767_(ParticleTypes.f_123810_,
                owner.m_20185_(), owner.m_20186_() + 0.2, owner.m_20189_(), 24, 1.2, 0.2, 1.2, 0.06);
    }

    /**
     * Refuses when a live, non-echo illusion owned by the player is already within SEARCH_RANGE.
     * Otherwise it spawns two illusions, each configured with the cape's damage multiplier and
     * vulnerability. Only ILLUSION entities that are created non-null are placed and announced.
     */
    public static void spawnIllusion(ItemStack stack, Player player) {
        if (player.m_9236_().f_46443_) return;
        if (player.m_9236_() instanceof ServerLevel serverLevel) {

            List<IllusionEntity> existing = serverLevel.m_6443_(IllusionEntity.class,
                    player.m_20191_().m_82400_(SEARCH_RANGE),
                    e -> player.m_20148_().equals(e.m_21805_()) && e.m_6084_() && !e.isEcho());
            if (!existing.isEmpty()) {
                player.m_5661_(
                        Component.m_237115_("message.marrelics.illusion_cape.already_active"), true);
                return;
            }

            double dmgMult = IllusionCapeItem.getDamageMultiplier(stack);
            double vuln = IllusionCapeItem.getVulnerability(stack);

            float yaw = player.m_146908_();

            // One illusion on each side of the player
            for (int side = -1; side <= 1; side += 2) {
                IllusionEntity illusion = ModEntities.ILLUSION.get().m_20615_(serverLevel);
                if (illusion != null) {
                    // Offsets 2 blocks at yaw ± 90°. At yaw 0, side −1 gives −sin(−90°) × 2 = +2
                    // on X and cos(−90°) × 2 = 0 on Z; side +1 gives −2 on X.
                    double offsetX = -Math.sin(Math.toRadians(yaw + side * 90)) * 2.0;
                    double offsetZ = Math.cos(Math.toRadians(yaw + side * 90)) * 2.0;

                    illusion.m_7678_(player.m_20185_() + offsetX, player.m_20186_(), player.m_20189_() + offsetZ, player.m_146908_(), 0.0F);
                    illusion.setup(player, (float) dmgMult, (float) vuln);
                    serverLevel.m_7967_(illusion);

                    serverLevel.m_5594_(null, illusion.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1.5F, 1.2F);

                    for (int i = 0; i < 20; i++) {
                        // Math.random gives values in [0, 1), so the offsets span [−0.5, 0.5) on X
                        // and Z and [0, 2) on Y.
                        double ox = (Math.random() - 0.5) * 1.0;
                        double oy = Math.random() * 2.0;
                        double oz = (Math.random() - 0.5) * 1.0;
                        serverLevel.m_8767_(ParticleTypes.f_123810_, illusion.m_20185_() + ox, illusion.m_20186_() + oy, illusion.m_20189_() + oz, 2, 0.1, 0.1, 0.1, 0.05);
                    }
                }
            }

            player.m_5661_(Component.m_237115_("message.marrelics.illusion_cape.summoned"), true);
        }
    }

    /**
     * Drops the player's cooldown, threat and pending-swap entries; forgetStrike handles
     * LAST_STRIKE on the same event.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        COOLDOWN_TIMERS.remove(event.getEntity().m_20148_());
        ProtectOwnerGoal.ThreatTracker.clear(event.getEntity().m_20148_());
        PENDING_RETURN.remove(event.getEntity().m_20148_());
    }

    /**
     * Wipes COOLDOWN_TIMERS, PENDING_RETURN and every ThreatTracker entry in one call.
     */
    public static void clearServerState() {
        COOLDOWN_TIMERS.clear();
        PENDING_RETURN.clear();
        ProtectOwnerGoal.ThreatTracker.clearAll();
    }

    /**
     * Uses the same Curios lookup as findCape and reports whether it produced a non-empty stack; a
     * player without a curios inventory counts as having no cape.
     */
    private static boolean hasCape(Player player) {
        AtomicReference<ItemStack> ref = new AtomicReference<>(ItemStack.f_41583_);
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
                handler.findFirstCurio(ModItems.ILLUSION_CAPE.get()).ifPresent(sr -> ref.set(sr.stack())));
        return !ref.get().m_41619_();
    }

    public static boolean tryStandInDodge(LivingEntity standIn, Player owner,
                                          DamageSource source, float amount) {
        if (owner == null) return false;
        if (standIn.m_9236_().f_46443_) return false;
        if (!isDodgeableBlow(source)) return false;

        ItemStack cape = findCape(owner);
        if (cape.m_41619_()) return false;
        if (!(cape.m_41720_() instanceof IllusionCapeItem relic)) return false;
        if (relic.getLevel(cape) < 5) return false;

        double dodgeChance = IllusionCapeItem.getDodgeChance(cape) / 100.0;
        if (standIn.m_217043_().m_188500_() >= dodgeChance) return false;

        ModNetwork.sendDodgeFlash(standIn);
        standIn.m_9236_().m_5594_(null, standIn.m_20183_(),
                SoundEvents.f_11852_, SoundSource.PLAYERS, 0.5F, 1.5F);
        relic.spreadExperience(owner, cape, Math.max((int) (amount * 0.3F), 1));
        return true;
    }

    /**
     * Returns the first ILLUSION_CAPE curio stack, or the f_41583_ stack when none is found;
     * callers test m_41619_ before use.
     */
    static ItemStack findCape(Player player) {
        AtomicReference<ItemStack> ref = new AtomicReference<>(ItemStack.f_41583_);
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
                handler.findFirstCurio(ModItems.ILLUSION_CAPE.get()).ifPresent(sr -> ref.set(sr.stack())));
        return ref.get();
    }

    /**
     * A blow counts as dodgeable only when m_7639_ is non-null and the source carries neither the
     * BLEED tag nor pure damage. Its m_7640_ must then be the m_7639_ entity itself, an
     * AbstractArrow or a ThrownTrident; any other projectile returns false.
     */
    public static boolean isDodgeableBlow(DamageSource source) {
        if (source.m_7639_() == null) return false;
        if (source.m_276093_(ModDamageTypeTags.BLEED)) return false;
        if (RelicDamageUtils.isPureDamage(source)) return false;
        Entity direct = source.m_7640_();
        if (direct == source.m_7639_()) return true;
        if (direct instanceof AbstractArrow) return true;
        if (direct instanceof ThrownTrident) return true;
        return false;
    }

    /**
     * The striker must be the source's m_7639_ by identity, the damage must not be ability-tagged,
     * and m_7640_ must not be a Projectile.
     */
    private static boolean isDirectStrike(DamageSource source, Entity striker) {
        if (source.m_7639_() != striker) return false;
        if (source.m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE)) return false;
        return !(source.m_7640_() instanceof Projectile);
    }

    /**
     * Holds the game time of the stored hit and its possibly maxed amount.
     */
    private record Strike(long tick, float amount) {}
}
