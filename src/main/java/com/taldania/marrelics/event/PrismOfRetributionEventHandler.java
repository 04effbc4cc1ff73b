package com.taldania.marrelics.event;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.entity.shadow.ShadowMarker;
import com.taldania.marrelics.items.PrismOfRetributionItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.registry.ModParticles;
import com.taldania.marrelics.utils.RelicDamageUtils;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Grants the Prism the power to absorb a portion of incoming damage and reflect a portion of
 * incoming damage to nearby enemies (within 8 blocks), AoE, with a distance damage falloff.
 * Outgoing hits on an isolated target deal bonus true damage.
 *
 * The blow as it arrived, before shields took their share, is remembered here so the reflection
 * is measured from the whole blow.
 */
@Mod.EventBusSubscriber
public class PrismOfRetributionEventHandler {

    // Guard against infinite loops: track players currently being processed
    private static final Set<UUID> PROCESSING = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // A blow as it arrived: game tick, raw amount, the share a shield let through, and the damage it was framed by.
    private record RawBlow(long tick, float amount, float shieldPass, float framedBy) {
        // The smallest pass wins.
        RawBlow blockedTo(float pass) {
            // Keeps the lowest pass seen this tick, so two blocks on one blow stack as min, not as
            // a product; a pass above 1 never raises it.
            return new RawBlow(tick, amount, Math.min(shieldPass, pass), framedBy);
        }
    }

    /**
     * Keyed by entity UUID, one blow per victim; a newer attack overwrites the older entry.
     * Entries are removed on hurt, canceled attack, death and logout, so a stale one is also
     * rejected by its tick.
     */
    private static final Map<UUID, RawBlow> RAW_BLOWS = new ConcurrentHashMap<>();

    // Damage last taken, read to measure blows landing inside the invulnerability window.
    private static final Field LAST_HURT = findLastHurt();

    private static Field findLastHurt() {
        try {
            // SRG name looked up once at class load; a failure leaves the field null rather than
            // failing the class.
            return ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20898_");
        } catch (RuntimeException e) {
            MARRelicsMod.LOGGER.error("Prism of Retribution: LivingEntity.lastHurt not found; blows inside the invulnerability window will be answered in full", e);
            return null;
        }
    }

    private static float lastHurt(LivingEntity entity) {
        // With no field, 0 means "not framed", so the whole raw blow counts toward the reflection.
        if (LAST_HURT == null) return 0F;
        try {
            return LAST_HURT.getFloat(entity);
        } catch (IllegalAccessException e) {
            return 0F;
        }
    }

    /**
     * Remember the blow as it arrived, before any shield takes its share.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void recordRawBlow(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        // Client copies never record; only the server side reads these entries.
        if (victim.m_9236_().m_5776_()) return;
        if (!(victim instanceof Player) && !(victim instanceof IllusionEntity)
                && !(victim instanceof ShadowEntity)) {
            return;
        }

        // Zero or negative attacks record nothing, so rawIncoming falls back to what landed.
        if (event.getAmount() <= 0) return;

        // A blow inside the invulnerability window only lands its excess over the last hurt amount.
        boolean framed = victim.f_19802_ > 10 && !event.getSource().m_269533_(DamageTypeTags.f_273918_);
        float framedBy = framed ? lastHurt(victim) : 0F;
        // Stored with pass 1 (no shield yet) and the current game tick, which rawIncoming and
        // onShieldBlock check.
        RAW_BLOWS.put(victim.m_20148_(), new RawBlow(
                victim.m_9236_().m_46467_(), event.getAmount(), 1F, Math.max(0F, framedBy)));
    }

    /**
     * A canceled attack never fires the hurt event, so its recorded blow is dropped here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void forgetTurnedAwayBlow(LivingAttackEvent event) {
        // Runs last and sees canceled attacks, so a blow turned away by any handler leaves no
        // entry behind.
        if (!event.isCanceled()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        RAW_BLOWS.remove(event.getEntity().m_20148_());
    }

    /**
     * Records the share of this tick's blow that a shield let through.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onShieldBlock(ShieldBlockEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;

        float original = event.getOriginalBlockedDamage();
        if (original <= 0) return;

        // Fraction of the blow let past, floored at 0. Example: 10 originally, 6 blocked, pass is
        // 0.4.
        float pass = Math.max(0F, 1F - event.getBlockedDamage() / original);

        long now = victim.m_9236_().m_46467_();
        // Only updates an entry from this tick; an older entry is left for the tick check to
        // reject.
        RAW_BLOWS.computeIfPresent(victim.m_20148_(), (id, raw) ->
                raw.tick() == now ? raw.blockedTo(pass) : raw);
    }

    /**
     * Drops whatever blow is still recorded once the hurt event has run, canceled or not.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void spendRawBlow(LivingHurtEvent event) {
        // Runs at LOWEST after onIncomingDamage (HIGH), which has already consumed the entry; this
        // clears it when that handler returned early.
        RAW_BLOWS.remove(event.getEntity().m_20148_());
    }

    /**
     * The blow before the shields took their share, rebuilt from what landed; never less than what landed.
     */
    private static float rawIncoming(LivingEntity victim, float landed, float crimsonBlocked) {
        // Removed on read so one blow feeds exactly one reflection.
        RawBlow raw = RAW_BLOWS.remove(victim.m_20148_());
        if (raw == null || raw.tick() != victim.m_9236_().m_46467_()) return landed;

        // Crimson shield's share is added back to recover the amount after vanilla shields but
        // before Crimson.
        float beforeCrimson = landed + crimsonBlocked;
        float crimsonPass = beforeCrimson > 0F ? landed / beforeCrimson : 0F;
        // Undoes the invulnerability framing. Example: landed 4, nothing blocked, framedBy 6:
        // topUp is 4/10, so raw 10 times 0.4 gives back 4 rather than 10.
        float topUp = raw.framedBy() > 0F ? beforeCrimson / (beforeCrimson + raw.framedBy()) : 1F;
        // Example: raw 20, shield pass 0.5, crimson pass 0.8, topUp 1 gives 8; the floor keeps it
        // at least the landed amount.
        return Math.max(raw.amount() * raw.shieldPass() * crimsonPass * topUp, landed);
    }

    @SubscribeEvent
    public static void forgetRawBlow(LivingDeathEvent event) {
        RAW_BLOWS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void forgetRawBlow(PlayerEvent.PlayerLoggedOutEvent event) {
        RAW_BLOWS.remove(event.getEntity().m_20148_());
    }

    /**
     * Incoming on a Player wearing the relic (or a stand-in of one): absorb N% (reduce final damage) and
     * push back N% of the ORIGINAL hit as true damage to nearby enemies in an 8-block radius.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        Player player = null;
        float illusionMult = 1.0F;

        // Resolve the relic owner: players use their own relic; illusions/shadows use their owner's but only a portion of the magnitude
        if (event.getEntity() instanceof Player p) {
            player = p;
        } else if (event.getEntity() instanceof IllusionEntity illusion) {
            player = illusion.getOwner();
            if (player == null) return;
            // Illusions only give a portion of the scaled effect
            illusionMult = standInShare(illusion);
        } else if (event.getEntity() instanceof ShadowEntity shadow) {
            player = shadow.getOwner();
            if (player == null) return;
            illusionMult = standInShare(shadow);
        } else {
            return;
        }


        // If the player has Shadow form active, the relic does not trigger
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;

        // Re-entrancy guard: block re-processing if this same player is already being processed
        if (PROCESSING.contains(player.m_20148_())) return;

        ItemStack prismStack = findPrism(player);
        if (prismStack.m_41619_()) return;

        UUID guardId = player.m_20148_();
        PROCESSING.add(guardId);
        try {
            processIncomingDamage(event, player, prismStack, illusionMult);
        } finally {
            PROCESSING.remove(guardId);
        }
    }

    private static void processIncomingDamage(LivingHurtEvent event, Player player, ItemStack prismStack, float illusionMult) {
        float throughShield = event.getAmount();
        double absorbPercent = PrismOfRetributionItem.getAbsorbPercent(prismStack);

        // The reflection is measured from the blow as it came, not the part the shields let through.
        float crimsonBlocked = CrimsonShieldEventHandler.blockedFrom(event.getEntity());
        // Must run before setAmount below, since it reads the amount that actually landed.
        float incoming = rawIncoming(event.getEntity(), throughShield, crimsonBlocked);
        // Same scaling for the reflected beam as for the absorbed portion, so an illusion's
        // relic reflects at its share of the magnitude.
        float reflectAmount = (float) (incoming * absorbPercent / 100.0D * illusionMult);
        // Absorb uses what got through the shields, reflect uses the whole blow, so shields never
        // shrink the reflection.
        float absorbAmount = (float) (throughShield * absorbPercent / 100.0D * illusionMult);

        // A zero multiplier or zero absorb percent ends here with no absorb and no reflection.
        if (reflectAmount <= 0.0F) return;

        // Absorb N%: reduce the final damage (after shield).
        if (absorbAmount > 0.0F) {
            event.setAmount(throughShield - absorbAmount);
        }

        // 8-block radius: nearby enemies only, AoE with a distance falloff
        final double radius = 8.0D;
        // The search is centred on the entity hit, as are distance and falloff below; the distance
        // check drops mobs in the box corners past 8 blocks from it.
        AABB searchBox = event.getEntity().m_20191_().m_82400_(radius);
        List<LivingEntity> nearbyEnemies = player.m_9236_().m_6443_(LivingEntity.class, searchBox,
                entity -> entity != player
                        && entity != event.getEntity()
                        && entity.m_6084_()
                        && entity.m_6097_()
                        && !(entity instanceof Player target && target.m_7307_(player))
                        && !isOwnStandIn(entity, player));

        if (nearbyEnemies.isEmpty()) return;

        // Tether from the hit entity to each struck mob, nearest first.
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        LivingEntity sourceEntity = event.getEntity();
        // Nearest first so the 10 tethers kept go to the closest targets; every enemy in range is
        // still damaged.
        nearbyEnemies.sort(Comparator.comparingDouble(sourceEntity::m_20280_));
        List<Vec3> struck = new ArrayList<>(Math.min(nearbyEnemies.size(), 10));
        for (LivingEntity enemy : nearbyEnemies) {
            double distance = sourceEntity.m_20270_(enemy);
            if (distance > radius) continue;

            // Damage falls off by distance (close = more)
            double falloff = 1.0D - (distance / radius) * 0.9D;
            float reflectDamage = (float) (reflectAmount * falloff);

            if (reflectDamage > 0.0F) {
                RelicDamageUtils.applyTrueDamage(enemy, reflectDamage, player, true);
                if (struck.size() < 10) {
                    struck.add(new Vec3(enemy.m_20185_(), enemy.m_20186_() + enemy.m_20206_() * 0.55, enemy.m_20189_()));
                }
            }
        }

        if (!struck.isEmpty()) {
            Vec3 origin = new Vec3(sourceEntity.m_20185_(), sourceEntity.m_20186_() + sourceEntity.m_20206_() * 0.65,
                    sourceEntity.m_20189_());
            ModNetwork.sendPrismRibbons(sourceEntity, origin, struck, serverLevel.f_46441_.m_188502_());
        }

        if (prismStack.m_41720_() instanceof PrismOfRetributionItem relic) {
            relic.spreadExperience(player, prismStack, 1);
        }
    }

    // Bonus true damage for outgoing hits from Players/Illusions/Shadows.

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;

        // PREVENT RECURSION: ignore abilities that have already passed through the RelicDamageUtils system
        if (event.getSource().m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE)) return;

        Player attacker = null;
        LivingEntity sourceEntity = null;
        float illusionMult = 1.0F;

        // Resolve the attacker: players use their own relic; illusions/shadows use their
        // owner's relic but only deal a portion of the magnitude outward.
        if (event.getSource().m_7639_() instanceof Player p) {
            attacker = p;
            sourceEntity = p;
        } else if (event.getSource().m_7639_() instanceof IllusionEntity illusion) {
            attacker = illusion.getOwner();
            if (attacker == null) return;
            sourceEntity = illusion;
            illusionMult = standInShare(illusion);
        } else if (event.getSource().m_7639_() instanceof ShadowEntity shadow) {
            attacker = shadow.getOwner();
            if (attacker == null) return;
            sourceEntity = shadow;
            illusionMult = standInShare(shadow);
        } else {
            return;
        }

        // If the player has Shadow form active, the relic does not trigger
        if (attacker.m_21023_(ModEffects.SHADOW_VOID.get())) return;
        // Blocks bonus damage while this owner is inside either handler, including hits raised by
        // the reflection.
        if (PROCESSING.contains(attacker.m_20148_())) return;

        ItemStack prismStack = findPrism(attacker);
        if (prismStack.m_41619_()) return;

        UUID guardId = attacker.m_20148_();
        PROCESSING.add(guardId);
        try {
            processOutgoingDamage(event, attacker, prismStack, illusionMult, sourceEntity);
        } finally {
            PROCESSING.remove(guardId);
        }
    }

    private static void processOutgoingDamage(LivingHurtEvent event, Player attacker, ItemStack prismStack, float illusionMult, LivingEntity sourceEntity) {
        // Isolation check: proceed only if no other enemies are within 4 blocks
        LivingEntity target = event.getEntity();
        double isolationRadius = 4.0D;
        AABB searchBox = target.m_20191_().m_82400_(isolationRadius);
        List<LivingEntity> nearby = target.m_9236_().m_6443_(LivingEntity.class, searchBox,
                entity -> entity != target
                        && entity != sourceEntity
                        && entity != attacker
                        && entity.m_6084_()
                        && !(entity instanceof Player player && player.m_7307_(attacker))
                        && !isOwnStandIn(entity, attacker)
                        && entity.m_6097_());

        // Any living, attackable non-ally within 4 blocks of the target cancels the bonus.
        if (!nearby.isEmpty()) return;

        // Bonus true damage from the relic
        double bonusDamage = PrismOfRetributionItem.getBonusDamage(prismStack);
        // Illusions only deal a portion of the bonus-damage magnitude
        float finalDamage = (float) (bonusDamage * illusionMult);
        if (finalDamage <= 0.0F) return;
        RelicDamageUtils.applyTrueDamage(target, finalDamage, attacker, true);

        // Arc from the striking entity through the target.
        spawnArcBehindTarget((ServerLevel) attacker.m_9236_(), sourceEntity, target);

        if (prismStack.m_41720_() instanceof PrismOfRetributionItem relic) {
            relic.spreadExperience(attacker, prismStack, 1);
        }
    }

    /**
     * Sends the pierce arc from the attacker through the target and puffs light at the target's center.
     */
    private static void spawnArcBehindTarget(ServerLevel level, LivingEntity attacker, LivingEntity target) {
        Vec3 origin = new Vec3(attacker.m_20185_(),
                attacker.m_20186_() + attacker.m_20206_() * 0.65, attacker.m_20189_());
        Vec3 center = new Vec3(target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_());
        // Arc size follows the larger of width and half height, so tall thin mobs are not drawn
        // tiny.
        float size = Math.max(target.m_20205_(), target.m_20206_() * 0.5F);
        ModNetwork.sendPrismPierce(target, attacker, origin, center, size, level.f_46441_.m_188502_());
        // Impact flash at the target's center.
        level.m_8767_(ModParticles.LIGHT.get(), center.f_82479_, center.f_82480_, center.f_82481_, 6, 0.25, 0.3, 0.25, 0.01);
    }

    /**
     * A stand-in's share of its owner's relic magnitude.
     */
    private static float standInShare(LivingEntity standIn) {
        if (standIn instanceof IllusionEntity illusion) {
            // Negative multipliers clamp to 0, which later stops both reflection and bonus damage.
            return Math.max(0.0F, illusion.getDamageMultiplier());
        }
        if (standIn instanceof ShadowEntity shadow) {
            return Math.max(0.0F, shadow.getStealPercent());
        }
        // Any other entity has no share of the owner's relic.
        return 0.0F;
    }

    /**
     * Is this entity a stand-in of {@code player}? Illusions and shadows are checked by owner UUID,
     * anything else by the shadow marker.
     */
    private static boolean isOwnStandIn(Entity entity, Player player) {
        if (entity instanceof IllusionEntity illusion) {
            return player.m_20148_().equals(illusion.m_21805_());
        }
        if (entity instanceof ShadowEntity shadow) {
            return player.m_20148_().equals(shadow.m_21805_());
        }
        return ShadowMarker.isOwnedBy(entity, player);
    }

    /**
     * The Prism worn as a curio.
     */
    private static ItemStack findPrism(Player player) {
        return EntityUtils.findEquippedCurio(player, ModItems.PRISM_OF_RETRIBUTION.get());
    }
}
