package com.taldania.marrelics.event;

import com.taldania.marrelics.items.ArmletOfPainItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.ShadowVoidHooks;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs the Armlet of Pain while it is on: ramping its bonuses in over a second,
 * draining the wielder's health, and turning damage dealt into relic experience.
 *
 * <p>All state lives in the player's persistent data and is cleared whenever the
 * armlet is switched off, the player dies, is cloned, or logs in.</p>
 */
@Mod.EventBusSubscriber(modid = "marrelics")
public final class ArmletOfPainEventHandler {

    /** Stable IDs so a re-application replaces the old modifier instead of stacking a second. */
    private static final UUID HEALTH_ID = UUID.fromString("7d0b7a52-3c1e-4f6a-9d2b-1a8e5f4c6b01");
    private static final UUID DAMAGE_ID = UUID.fromString("7d0b7a52-3c1e-4f6a-9d2b-1a8e5f4c6b02");
    private static final UUID ARMOR_ID  = UUID.fromString("7d0b7a52-3c1e-4f6a-9d2b-1a8e5f4c6b03");

    private static final String ON         = "marrelics_armlet_on";
    private static final String RAMP       = "marrelics_armlet_ramp";
    private static final String GRANTED    = "marrelics_armlet_granted";
    private static final String HEALTH     = "marrelics_armlet_health";
    private static final String EXPERIENCE = "marrelics_armlet_experience";

    /** One second to swell fully, so the bonus is never handed over in a single tick. */
    public static final int RAMP_TICKS = 20;

    /** How often the drain bites (ticks). */
    private static final int DRAIN_PERIOD = 5;

    /** Damage dealt per point of experience. */
    private static final float DAMAGE_PER_EXPERIENCE = 4F;

    private ArmletOfPainEventHandler() {}

    /** Turns it on. */
    public static void switchOn(Player player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof ArmletOfPainItem relic)) return;

        CompoundTag data = player.getPersistentData();
        // Already on: return early so the ramp and granted health are not reset halfway through.
        if (data.m_128471_(ON)) return;

        /* Refuse while under Shadow Void, spectating or dead. */
        if (player.m_21023_(ModEffects.SHADOW_VOID.get()) || player.m_5833_() || !player.m_6084_()) {
            // Clear the ticking flag so the ability does not look switched on when the switch was
            // refused.
            relic.setAbilityTicking(stack, "thorn_vow", false);
            return;
        }

        data.m_128379_(ON, true);
        data.m_128405_(RAMP, 0);
        data.m_128347_(GRANTED, 0D);
        /* Remember current health so a later login can take the granted part back from it. */
        data.m_128350_(HEALTH, player.m_21223_());

        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215762_, SoundSource.PLAYERS, 1.2F, 1.3F);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1F, 0.7F);
        }
    }

    /** Turns it off and takes back the health it had granted. */
    public static void switchOff(Player player, boolean chime) {
        CompoundTag data = player.getPersistentData();
        boolean wasOn = data.m_128471_(ON);
        double granted = data.m_128459_(GRANTED);

        // Read wasOn and granted before forget() wipes them, or the health could never be taken
        // back.
        stripBonus(player);
        forget(data);
        clearSwitch(player);

        // Strip and clear happen even when it was off, so stray modifiers or flags are still
        // removed; health is only lowered when it was on.
        if (!wasOn) return;

        /* Remove the granted health from the current health, never going below one. */
        if (player.m_6084_() && granted > 0D) {
            float lowered = player.m_21223_() - (float) granted;
            // Clamp to [1, max]; e.g. 15 health with 10 granted gives 5, and 8 health with 10
            // granted gives 1 instead of -2.
            lowerHealth(player, Math.max(1F, Math.min(lowered, player.m_21233_())));
        }

        if (chime && player.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_144050_, SoundSource.PLAYERS, 1F, 1.4F);
        }
    }

    /** Whether this player currently has the armlet on. */
    public static boolean isOn(Player player) {
        return player.getPersistentData().m_128471_(ON);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Run once per tick, at END only, so the ramp and drain do not advance twice.
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        // The server owns this state; client ticks would double-apply the health changes.
        if (player.m_9236_().m_5776_()) return;

        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(ON)) {
            /* A stray ticking flag must never survive to light the next Armlet up. */
            if (player.f_19797_ % 20 == 0) clearSwitch(player);
            return;
        }

        /* Switch off as soon as the armlet can no longer be wielded. */
        ItemStack stack = findArmlet(player);
        // Any of these ending also runs the full switchOff, so the granted health is taken back.
        if (!(stack.m_41720_() instanceof ArmletOfPainItem relic)
                || !relic.isAbilityTicking(stack, "thorn_vow")
                || !relic.canUseAbility(stack, "thorn_vow")
                || !player.m_6084_() || player.m_5833_()) {
            switchOff(player, true);
            return;
        }

        /* Swell towards the full bonus. */
        int ramp = Math.min(RAMP_TICKS, data.m_128451_(RAMP) + 1);
        data.m_128405_(RAMP, ramp);
        // E.g. ramp 5 of 20 gives 0.25, so a 10 health bonus becomes 2.5.
        double fraction = ramp / (double) RAMP_TICKS;

        double health = ArmletOfPainItem.getHealthBonus(stack) * fraction;
        double granted = data.m_128459_(GRANTED);

        apply(player, Attributes.f_22276_, HEALTH_ID, "Armlet of Pain health", health);
        apply(player, Attributes.f_22281_, DAMAGE_ID, "Armlet of Pain damage",
            ArmletOfPainItem.getDamageBonus(stack) * fraction);
        apply(player, Attributes.f_22284_, ARMOR_ID, "Armlet of Pain armor",
            ArmletOfPainItem.getArmorBonus(stack) * fraction);

        /* Hand out the newly granted health, or clamp to the maximum if it shrank. */
        if (health > granted) {
            player.m_21153_(player.m_21223_() + (float) (health - granted));
        } else if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
        // Always store the current target, even when it shrank, so the next tick's delta and
        // switchOff use the right amount.
        data.m_128347_(GRANTED, health);

        // The drain bites every DRAIN_PERIOD ticks. It is skipped while the flag on the player's
        // abilities is set.
        if (player.f_19797_ % DRAIN_PERIOD == 0 && !player.m_150110_().f_35934_) {
            // Scales the per-second rate to one bite. E.g. 4 per second times 5/20 gives 1 health
            // every 5 ticks.
            float perTick = (float) (ArmletOfPainItem.getDrainPerSecond(stack) * DRAIN_PERIOD / 20D);
            float currentHealth = player.m_21223_();
            /* The drain stops one point short of zero. */
            if (perTick > 0F && currentHealth > 1F) {
                lowerHealth(player, Math.max(1F, currentHealth - perTick));
            }
        }
        // Recorded every tick so onLogin can work from the last health seen while on.
        data.m_128350_(HEALTH, player.m_21223_());
    }

    /**
     * Turns damage the wielder deals into relic experience.
     *
     * <p>Lowest priority so the amount read is the one actually applied.</p>
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        if (event.getEntity() == player || !isOn(player)) return;
        if (event.getSource().m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE)) return;

        // Capped at the target's remaining health, so overkill earns nothing. E.g. 30 damage on a
        // 6 health target counts as 6.
        float delivered = Math.min(event.getAmount(), event.getEntity().m_21223_());
        // Written this way so NaN is rejected as well as zero and negatives.
        if (!(delivered > 0F)) return;

        ItemStack stack = findArmlet(player);
        if (!(stack.m_41720_() instanceof ArmletOfPainItem relic)) return;

        /* Damage is banked so that weak hits still add up to experience. */
        CompoundTag data = player.getPersistentData();
        // The remainder carries over. E.g. 3 banked plus 6 dealt is 9, which earns 2 and leaves 1
        // banked.
        float banked = data.m_128457_(EXPERIENCE) + delivered;
        int earned = (int) (banked / DAMAGE_PER_EXPERIENCE);
        data.m_128350_(EXPERIENCE, banked - earned * DAMAGE_PER_EXPERIENCE);

        if (earned > 0) relic.spreadExperience(player, stack, earned);
    }

    /** Drops the armlet's state when its wielder dies with it on. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Nothing to drop unless it was on; the bonus and flags go with the death.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isOn(player)) return;
        drop(player);
    }

    /** A cloned player never carries the armlet's state over. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        drop(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        CompoundTag data = player.getPersistentData();
        // Dead players keep their health as is; only a live wielder gets the granted part removed.
        if (data.m_128471_(ON) && player.m_6084_()) {
            /* Take the granted health back from the stored health, since the bonus is dropped below. */
            float carried = data.m_128457_(HEALTH);
            double granted = data.m_128459_(GRANTED);
            // A zero stored health is skipped. Otherwise the result is clamped to [1, max], like
            // switchOff.
            if (carried > 0F) player.m_21153_(Math.max(1F, Math.min(carried - (float) granted, player.m_21233_())));
        }
        // Always dropped on login, so the armlet never resumes on its own; it must be switched on
        // again.
        drop(player);
    }

    /** The equipped Armlet, found even through Shadow Void, or an empty stack. */
    private static ItemStack findArmlet(Player player) {
        // An unregistered item yields the empty stack, which fails every instanceof check at the
        // callers.
        if (!ModItems.ARMLET_OF_PAIN.isPresent()) return ItemStack.f_41583_;
        return ShadowVoidHooks.seeThroughVoid(
            () -> EntityUtils.findEquippedCurio(player, ModItems.ARMLET_OF_PAIN.get()));
    }

    private static void drop(Player player) {
        stripBonus(player);
        forget(player.getPersistentData());
        clearSwitch(player);
    }

    /** Sets health and, when it went down, tells the client to show a silent hurt. */
    private static void lowerHealth(Player player, float health) {
        // Compare before setting, since the old health is gone afterwards.
        boolean hurt = health < player.m_21223_();
        player.m_21153_(health);
        // Only a server player can be sent the packet; raising health sends nothing.
        if (hurt && player instanceof ServerPlayer serverPlayer) ModNetwork.sendSilentHurt(serverPlayer);
    }

    private static void stripBonus(Player player) {
        strip(player, Attributes.f_22276_, HEALTH_ID);
        strip(player, Attributes.f_22281_, DAMAGE_ID);
        strip(player, Attributes.f_22284_, ARMOR_ID);
    }

    /**
     * Writes nothing when the modifier already has the right amount, because this runs
     * every tick while the armlet is on.
     */
    private static void apply(Player player, Attribute attribute, UUID id, String name, double amount) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;

        AttributeModifier existing = instance.m_22111_(id);
        // A small tolerance absorbs floating-point noise from the ramp fraction, so an unchanged
        // amount is not re-added every tick.
        if (existing != null && Math.abs(existing.m_22218_() - amount) < 1.0E-4) return;

        // Remove first; adding a modifier whose UUID is already present is rejected by the
        // attribute instance.
        if (existing != null) instance.m_22120_(id);
        // ADDITION, so the bonus adds flatly on top of the base value.
        instance.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    /** Idempotent by construction: removing a modifier that is not there does nothing. */
    private static void strip(Player player, Attribute attribute, UUID id) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null) instance.m_22120_(id);
    }

    private static void clearSwitch(Player player) {
        ItemStack stack = findArmlet(player);
        if (stack.m_41720_() instanceof ArmletOfPainItem relic
                && relic.isAbilityTicking(stack, "thorn_vow")) {
            relic.setAbilityTicking(stack, "thorn_vow", false);
        }
    }

    private static void forget(CompoundTag data) {
        // The banked experience is not cleared here, so partial damage survives switching off.
        data.m_128473_(ON);
        data.m_128473_(RAMP);
        data.m_128473_(GRANTED);
        data.m_128473_(HEALTH);
    }
}
