package com.taldania.marrelics.event;

import com.taldania.marrelics.items.RimeGiantBracerItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.ServerPlayers;
import com.taldania.marrelics.util.TimeDilation;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs the Rime Giant Bracer's server side: a melee hit or an arrow of the bearer slows its target and cuts its
 * healing, and the bearer earns relic experience for each hit and for the healing that was withheld.
 * The dilation state itself is held in {@link TimeDilation}.
 */
@Mod.EventBusSubscriber
public final class RimeGiantBracerEventHandler {

    /** Persistent data key for withheld healing not yet turned into experience. */
    private static final String CUT_POOL_TAG = "rime_giant_bracer_cut_pool";

    /** Withheld healing that buys one point of experience. */
    private static final float CUT_PER_EXPERIENCE = 2.0F;

    /** Minimum ticks between two strike effects sent for the same bearer. */
    private static final int STRIKE_GAP_TICKS = 3;

    /** Tick of the bearer's last shown strike, weakly keyed by player. */
    private static final Map<Player, Long> SHOWN = new WeakHashMap<>();

    private RimeGiantBracerEventHandler() {
    }

    /** Slows and marks the target of the bearer's melee hit or arrow, and grants one point of experience. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();

        // Dilation state and experience live on the server only; the client learns of them through
        // network messages.
        if (target.m_9236_().m_5776_()) {
            return;
        }

        DamageSource source = event.getSource();

        /* Ability damage never triggers the bracer. */
        if (source.m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE)) {
            return;
        }

        // The attacker is the source's causing entity, so an arrow counts for the player who shot
        // it; hitting oneself never triggers.
        if (!(source.m_7639_() instanceof Player bearer) || bearer == target) {
            return;
        }

        if (!isMeleeOrArrow(source, bearer)) {
            return;
        }

        /* A bearer under Shadow Void gets nothing from the bracer. */
        if (bearer.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return;
        }

        if (!ModItems.RIME_GIANT_BRACER.isPresent()) {
            return;
        }

        ItemStack stack = EntityUtils.findEquippedCurio(bearer, ModItems.RIME_GIANT_BRACER.get());

        if (stack.m_41619_() || !(stack.m_41720_() instanceof RimeGiantBracerItem relic)) {
            return;
        }

        float slow = (float) RimeGiantBracerItem.getSlow(stack);

        // A bracer whose slow is zero or less neither slows, shows a strike, nor earns experience.
        if (slow <= 0.0F) {
            return;
        }

        float healCut = (float) RimeGiantBracerItem.getHealingReduction(stack);

        TimeDilation.apply(target, bearer, slow, healCut);
        show(bearer);

        // Every qualifying hit earns exactly one point, whatever the damage dealt.
        relic.spreadExperience(bearer, stack, 1);
    }

    /** Sends the bearer's strike effect at most once per {@link #STRIKE_GAP_TICKS}; closer hits share the sent one. */
    private static void show(Player bearer) {
        long now = bearer.m_9236_().m_46467_();
        Long last = SHOWN.get(bearer);

        // A last tick later than now, as after the world time is set back, does not hold back the
        // effect; it is sent and the entry reset.
        if (last != null && now >= last && now - last < STRIKE_GAP_TICKS) {
            return;
        }

        // The map is weakly keyed, so a player who leaves does not keep an entry alive.
        SHOWN.put(bearer, now);

        ModNetwork.sendRimeGiantBracerStrike(bearer);
    }

    /**
     * A direct hit by the bearer of the checked damage type, or an arrow that is not a thrown trident.
     */
    private static boolean isMeleeOrArrow(DamageSource source, Player bearer) {
        Entity direct = source.m_7640_();

        // Only a direct hit checks the damage type; an arrow is judged by its projectile kind
        // alone.
        if (direct == bearer) {
            return source.m_276093_(DamageTypes.f_268464_);
        }

        return direct instanceof AbstractArrow && !(direct instanceof ThrownTrident);
    }

    /** Ends the dilation once Primordial Cold is removed or expires. */
    @SubscribeEvent
    public static void onEffectRemoved(MobEffectEvent.Remove event) {
        if (event.getEntity().m_9236_().m_5776_() || !ModEffects.PRIMORDIAL_COLD.isPresent()) {
            return;
        }

        if (event.getEffect() != ModEffects.PRIMORDIAL_COLD.get()) {
            return;
        }

        TimeDilation.cancel(event.getEntity());
    }

    /**
     * Ends the dilation when Primordial Cold runs out; this is a separate event from an explicit
     * removal, so both are handled.
     */
    @SubscribeEvent
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        if (event.getEntity().m_9236_().m_5776_() || !ModEffects.PRIMORDIAL_COLD.isPresent()) {
            return;
        }

        // The expired instance can be null, so it is checked before its effect is read.
        if (event.getEffectInstance() == null || event.getEffectInstance().m_19544_() != ModEffects.PRIMORDIAL_COLD.get()) {
            return;
        }

        TimeDilation.cancel(event.getEntity());
    }

    /**
     * Cuts every heal of a dilated entity by its healing cut, and pays the bearer who applied it in experience
     * for the health that never arrives.
     */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();

        if (entity.m_9236_().m_5776_()) {
            return;
        }

        float cut = TimeDilation.healingCut(entity);

        if (cut <= 0.0F) {
            return;
        }

        float amount = event.getAmount();

        if (amount <= 0.0F) {
            return;
        }

        // A cut of 1 blocks the heal entirely; the event is still kept so the bearer is paid for
        // it.
        event.setAmount(amount * (1.0F - cut));

        /* Health never overflows the cap, so the recovery that arrives is clipped against the room left. */
        float kept = Math.min(amount, entity.m_21233_() - entity.m_21223_()) * cut;

        if (kept > 0.0F) {
            // The experience goes to whoever applied the dilation, not to whoever caused the heal.
            payForCut(entity, TimeDilation.sourceOf(entity), kept);
        }
    }

    private static void payForCut(LivingEntity entity, UUID sourceId, float kept) {
        ServerPlayer bearer = ServerPlayers.byUuid(entity.m_9236_(), sourceId);

        // A bearer who is offline, or no longer wears the bracer, gets nothing, and the withheld
        // amount is not pooled for later.
        if (bearer == null || !ModItems.RIME_GIANT_BRACER.isPresent()) {
            return;
        }

        ItemStack stack = EntityUtils.findEquippedCurio(bearer, ModItems.RIME_GIANT_BRACER.get());

        if (stack.m_41619_() || !(stack.m_41720_() instanceof RimeGiantBracerItem relic)) {
            return;
        }

        CompoundTag data = bearer.getPersistentData();
        float pool = data.m_128457_(CUT_POOL_TAG) + kept;
        // Example: a pool of 1.5 plus 3.2 kept makes 4.7, giving two points with 0.7 carried over;
        // the remainder is always below CUT_PER_EXPERIENCE.
        int experience = (int) (pool / CUT_PER_EXPERIENCE);

        // The remainder is written back before experience is granted, so a fraction never turns
        // into a point and is never lost between heals.
        data.m_128350_(CUT_POOL_TAG, pool - experience * CUT_PER_EXPERIENCE);

        if (experience > 0) {
            relic.spreadExperience(bearer, stack, experience);
        }
    }

    /** Advances the dilation state once per server tick. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Advancing only in the end phase steps the state once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        TimeDilation.tickServer();
    }

    /** Sends a player who starts tracking them the state of cold arrows and slowed entities. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }

        if (event.getTarget() instanceof AbstractArrow arrow) {
            // An arrow without cold still returns here, so it is never handled as a living target.
            if (carriesCold(arrow)) {
                ModNetwork.sendRimeArrowTo(viewer, arrow);
            }

            return;
        }

        if (event.getTarget() instanceof LivingEntity target) {
            if (!TimeDilation.isSlowed(target)) {
                return;
            }

            /* A newly tracking client has no slow state for the target yet. */
            TimeDilation.sendStateTo(viewer, target);
        }
    }

    /** Whether the arrow's owner wears a bracer that slows; thrown tridents never count. */
    private static boolean carriesCold(AbstractArrow arrow) {
        // The arrow's owner is checked at the moment tracking starts, so a bracer removed after
        // the shot stops the cold being sent.
        if (arrow instanceof ThrownTrident || !(arrow.m_19749_() instanceof Player bearer)) {
            return false;
        }

        if (!ModItems.RIME_GIANT_BRACER.isPresent() || bearer.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return false;
        }

        ItemStack stack = EntityUtils.findEquippedCurio(bearer, ModItems.RIME_GIANT_BRACER.get());

        return !stack.m_41619_() && stack.m_41720_() instanceof RimeGiantBracerItem
                && RimeGiantBracerItem.getSlow(stack) > 0.0D;
    }

    /** Drops all server-side dilation state; {@link TimeDilation} owns what to reset. */
    public static void clearServerState() {
        TimeDilation.clearServer();
    }
}
