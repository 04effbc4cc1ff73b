package com.taldania.marrelics.compat;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.event.BloodGrimoireEventHandler;
import com.taldania.marrelics.event.BloodShieldEventHandler;
import com.taldania.marrelics.items.BloodGrimoireItem;
import com.taldania.marrelics.items.BloodRapierItem;
import com.taldania.marrelics.items.ShieldRingItem;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.registry.ModParticles;
import com.taldania.marrelics.util.ShadowVoidHooks;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

import wayoftime.bloodmagic.core.data.Binding;
import wayoftime.bloodmagic.core.data.SoulNetwork;
import wayoftime.bloodmagic.util.helper.NetworkHelper;

public class BloodMagicCompat {
    private static final int FULL_SHIELD_DAMAGE = 40;
    private static final String LP_SAMPLE = "blood_shield_lp";
    private static final String LP_DRAIN = "blood_shield_drain";
    private static final String LP_TICK = "blood_shield_lp_tick";
    private static final int SAMPLE_GAP_TICKS = 40;
    private static final double DOOMED_SECONDS = 8.0;
    private static final double DRAIN_SMOOTHING = 0.4;
    private static final int MANA_CONVERSION_INTERVAL = 10;
    private static final float MANA_RESTORE_PERCENT = 0.2F;
    private static final int MANA_PER_EXPERIENCE = 50;
    private static final String KEY_MANA_EXPERIENCE = "grimoire_mana_xp";

    public static void init() {
        MinecraftForge.EVENT_BUS.register(BloodMagicCompat.class);
        // Hand the Blood Shield our charge model, based on the player's LP reserve
        // and the rate at which that LP is being drained.
        BloodShieldEventHandler.setChargeSource(BloodMagicCompat::shieldCharge);
        // Let the Grimoire spend essence straight from the player's soul network.
        BloodGrimoireEventHandler.setEssenceBank(BloodMagicCompat::trySpendEssence);
        MARRelicsMod.LOGGER.info("Blood Magic compatibility initialized!");
    }

    /**
     * Spends Blood-Orb essence directly from the player's own soul network — the
     * Blood Magic network, not any local pool. Returns whether the essence was
     * there to spend.
     */
    private static boolean trySpendEssence(Player player, int amount) {
        // A zero or negative request spends nothing and counts as paid, so callers need no special
        // case.
        if (amount <= 0) {
            return true;
        }
        try {
            SoulNetwork network = NetworkHelper.getSoulNetwork(player);
            int current = network.getCurrentEssence();
            // Spending is all or nothing. A short network is left untouched.
            if (current < amount) {
                return false;
            }
            network.setCurrentEssence(current - amount);
            return true;
        } catch (Throwable e) {
            MARRelicsMod.LOGGER.error("[Grimoire] Could not reach the soul network of {}: {}",
                    player.m_7755_().getString(), e.toString());
            return false;
        }
    }

    // ══════════════════════════════════════════════
    // BLOOD SHIELD RING — Devour on kill
    // ══════════════════════════════════════════════

    /**
     * Devour: when the player kills with the Blood Shield Ring equipped, restores
     * LP worth a fraction of the victim's max health, and slowly levels the ring.
     *
     * The fraction comes from the ring's "devour" ability. Only active at level 5
     * or higher.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Logical client side skips; the soul network is only changed on the server.
        if (event.getEntity().m_9236_().m_5776_()) return;

        if (!(event.getSource().m_7639_() instanceof Player)) return;
        Player player = (Player) event.getSource().m_7639_();

        ItemStack stack = EntityUtils.findEquippedCurio(player, ModItems.BLOOD_SHIELD_RING.get());
        if (stack.m_41619_() || !(stack.m_41720_() instanceof ShieldRingItem relic)) return;

        // Devour only opens once the ring is at level 5.
        if (relic.getLevel(stack) < 5) return;

        double pct = relic.getAbilityValue(stack, "devour", "lp_multiplier");
        if (pct <= 0) return;

        float maxHealth = event.getEntity().m_21233_();
        // The gain is truncated. Example: a 20 HP victim at 0.5 gives 10 LP, and a fraction below
        // 1 LP gives nothing.
        int lpGain = (int) (maxHealth * pct);

        if (lpGain <= 0) return;

        try {
            Binding binding = new Binding(player.m_20148_(), player.m_7755_().getString());
            SoulNetwork network = NetworkHelper.getSoulNetwork(binding);

            int currentLP = network.getCurrentEssence();
            // This adds with no upper bound, so a network near the int limit could wrap.
            network.setCurrentEssence(currentLP + lpGain);

            // 1 experience per 400 LP gained, at least 1.
            relic.spreadExperience(player, stack, Math.max(lpGain / 400, 1));

        } catch (Exception e) {
            MARRelicsMod.LOGGER.error("Blood Magic API error in DevourEventHandler", e);
        }
    }

    /**
     * Our charge model for the Blood Shield. - Reserve: how many full-damage
     * absorbs the player's LP can pay for, measured against the ward's own cost. -
     * Drain: the rate their LP is actually leaving, as observed on the network.
     * The charge is the lower of the two.
     */
    private static double shieldCharge(Player player, ItemStack ring) {
        try {
            int lpCost = ShieldRingItem.getLPCost(ring);
            // A free ring reports full charge, which also keeps the division below away from zero.
            if (lpCost <= 0) return 1.0;
            int currentLP = NetworkHelper.getSoulNetwork(player).getCurrentEssence();
            double drain = updateDrain(player, currentLP);
            // Reserve is the number of full 40-damage absorbs the LP can pay for. Example: 8000 LP
            // at a cost of 50 per point gives 8000 / 2000 = 4.0. The result is not capped at 1.0.
            double reserve = (double) currentLP / (lpCost * FULL_SHIELD_DAMAGE);
            // Life is the number of 8-second windows the reserve lasts at the observed drain.
            // Example: 4000 LP at 100 LP/s lasts 40 s, so life is 5.0. At a drain of 1 LP/s or
            // less, life counts as 1.0 and the charge rests on reserve alone.
            double life = drain > 1.0 ? (currentLP / drain) / DOOMED_SECONDS : 1.0;
            return Math.min(reserve, life);
        } catch (Exception e) {
            // Any failure reaching the network reports full charge instead of dropping the ward.
            return 1.0;
        }
    }

    /** Tracks how fast the player's LP is being spent, as a smoothed LP-per-second rate. */
    private static double updateDrain(Player player, int currentLP) {
        CompoundTag data = player.getPersistentData();
        long now = player.m_9236_().m_46467_();
        // A missing tick key reads as 0, so the first call sees a huge gap and only sets the
        // baseline.
        long elapsed = now - data.m_128454_(LP_TICK);
        data.m_128356_(LP_TICK, now);

        // A non-positive gap covers clock resets and repeated calls in one tick. The 40-tick cap
        // keeps an old sample from being spread over a long quiet spell.
        if (elapsed <= 0 || elapsed > SAMPLE_GAP_TICKS) {
            // Too long has passed to extrapolate an observation from — take the
            // level as the new baseline and reset the rate.
            data.m_128405_(LP_SAMPLE, currentLP);
            data.m_128347_(LP_DRAIN, 0);
            return 0;
        }

        // Gains count as zero spend, so refills from Devour or other sources never push the rate
        // negative.
        int spent = Math.max(0, data.m_128451_(LP_SAMPLE) - currentLP);
        data.m_128405_(LP_SAMPLE, currentLP);

        // Ticks are turned into seconds at 20 ticks per second. Example: 30 LP spent over 10 ticks
        // gives 60 LP/s.
        double perSecond = spent * 20.0 / elapsed;
        // Exponential smoothing weights the new sample at 0.4. Example: an old rate of 50 and a
        // new rate of 100 give 50 * 0.6 + 100 * 0.4 = 70.
        double drain = data.m_128459_(LP_DRAIN) * (1 - DRAIN_SMOOTHING) + perSecond * DRAIN_SMOOTHING;
        data.m_128347_(LP_DRAIN, drain);
        return drain;
    }

    // Blood Shield Ring: absorbs incoming damage by paying LP while the shield is up
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;

        // No ward, nothing to strike. Checked first: this fires for every living
        // thing's incoming damage, and the Curios lookup below is not free.
        if (!BloodShieldEventHandler.isUp(player)) return;

        // Look up the ring even while Shadow Void hides it.
        @SuppressWarnings("null")
        AtomicReference<ItemStack> ringStack = ShadowVoidHooks.seeThroughVoid(() -> {
            AtomicReference<ItemStack> ref = new AtomicReference<>(ItemStack.f_41583_);
            CuriosApi.getCuriosInventory(player)
                    .ifPresent(curiosHandler -> curiosHandler.findFirstCurio(ModItems.BLOOD_SHIELD_RING.get())
                            .ifPresent(slotResult -> ref.set(slotResult.stack())));
            return ref;
        });

        if (ringStack.get().m_41619_()) return;
        if (!(ringStack.get().m_41720_() instanceof ShieldRingItem relic)) return;

        float currentDamage = event.getAmount();
        if (currentDamage <= 0) return;

        // LP paid per point of absorbed damage
        int lpCost = ShieldRingItem.getLPCost(ringStack.get());
        // Calculate how much damage we can absorb based on configured percentage
        float damageToAbsorb = currentDamage * ShieldRingItem.getAbsorptionPercent(ringStack.get());
        if (damageToAbsorb <= 0) return;

        // The cost is truncated. Example: 3.5 damage at 2 LP per point needs 7 LP, and a cost of 0
        // makes lpNeeded 0, which absorbs for free while the network holds any LP.
        int lpNeeded = (int) (damageToAbsorb * lpCost);

        try {
            Binding binding = new Binding(player.m_20148_(), player.m_7755_().getString());
            SoulNetwork network = NetworkHelper.getSoulNetwork(binding);
            int currentLP = network.getCurrentEssence();

            // A free absorb (lpNeeded of 0) still needs some LP on the network, and then takes
            // the full branch at no cost.
            if (currentLP >= lpNeeded && (lpNeeded > 0 || currentLP > 0)) {
                // Full absorption
                network.setCurrentEssence(currentLP - lpNeeded);
                event.setAmount(Math.max(0f, currentDamage - damageToAbsorb));
                // 1 experience per 10 damage absorbed
                int experience = Math.max((int) (damageToAbsorb / 10.0f), 1);
                relic.spreadExperience(player, ringStack.get(), experience);
                BloodShieldEventHandler.impact(player, event.getSource());

            } else if (currentLP > 0) {
                // Partial absorption - we take all available LP and reduce damage accordingly
                float partialAbsorb = (float) currentLP / lpCost;
                partialAbsorb = Math.min(partialAbsorb, damageToAbsorb);

                // Set LP to 0 after using all available LP
                network.setCurrentEssence(0);

                // Reduce damage by the amount we could afford
                float newDamage = Math.max(0f, currentDamage - partialAbsorb);
                event.setAmount(newDamage);

                // Send experience based on how much we absorbed
                int experience = Math.max((int) (partialAbsorb / 10.0f), 1);
                relic.spreadExperience(player, ringStack.get(), experience);
                // Partial or not, it blocked — the effects fire.
                BloodShieldEventHandler.impact(player, event.getSource());
            }
            // If currentLP <= 0, shield has no effect (damage passes through unchanged)

        } catch (Exception e) {
            MARRelicsMod.LOGGER.error("Error with Blood Magic API: ", e);
        }
    }

    // ══════════════════════════════════════════════
    // BLOOD RAPIER — LP cache + Bonus Damage
    // ══════════════════════════════════════════════

    /** Cache LP every second. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Running only on the END phase makes the work happen once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().f_46443_) return;
        // The age modulo throttles the cache write to once per second per player.
        if (event.player.f_19797_ % 20 != 0) return;

        ItemStack weapon = findRapier(event.player);
        if (!weapon.m_41619_()) {
            updateLPCache(weapon, event.player);
        }
    }

    private static ItemStack findRapier(Player player) {
        // The main hand is checked before curios, so a held rapier wins over one worn as a curio.
        if (player.m_21205_().m_41720_() == ModItems.BLOOD_RAPIER.get())
            return player.m_21205_();
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(handler -> handler.findFirstCurio(ModItems.BLOOD_RAPIER.get()))
                .map(SlotResult::stack).orElse(ItemStack.f_41583_);
    }

    private static void updateLPCache(ItemStack stack, Player player) {
        try {
            int currentLP = NetworkHelper.getSoulNetwork(player).getCurrentEssence();
            // This call creates the stack tag if missing. The cached value is what BloodRapierItem
            // reads for bonus damage.
            CompoundTag tag = stack.m_41784_();
            tag.m_128405_("CachedPlayerLP", currentLP);
        } catch (Exception e) {
            MARRelicsMod.LOGGER.error("Error updating LP cache: ", e);
        }
    }

    /** Hit: refresh the LP cache and add the rapier's LP-based bonus damage. */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // player attacker + server only

        if (!(event.getSource().m_7639_() instanceof Player)) return;
        Player attacker = (Player) event.getSource().m_7639_();
        // Attackers on the logical client are skipped, so LP and experience only change on the
        // server.
        if (attacker.m_9236_().f_46443_) return;

        // Shadow Void suppresses the normal blood rapier strike damage.
        if (attacker.m_21023_(ModEffects.SHADOW_VOID.get())) return;

        // Ability damage must not re-trigger this bonus-damage handler.
        if (event.getSource().m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE)) return;

        ItemStack weapon = findRapier(attacker);
        if (weapon.m_41619_()) return;

        // keep the cache fresh between background ticks

        updateLPCache(weapon, attacker);
        double bonusDamage = BloodRapierItem.getBonusDamage(weapon);
        if (bonusDamage > 0) {
            event.setAmount(event.getAmount() + (float) bonusDamage);
        }

        // Experience uses the damage after the bonus, rounded up. Example: 6.2 damage gives 7.
        int experience = (int) Math.ceil(event.getAmount());
        if (experience > 0 && weapon.m_41720_() instanceof BloodRapierItem relic) {
            relic.spreadExperience(attacker, weapon, experience);
        }
    }

    // ══════════════════════════════════════════════
    // BLOOD GRIMOIRE — LP→Mana regen + Crimson Convergence
    // ══════════════════════════════════════════════

    /**
     * Passive regen: every 10th tick restore up to 20% of max mana,
     * sourced from bound LP. Cost scales with the configured LP→mana rate.
     * If LP is insufficient, buy as much as affordable.
     */
    @SubscribeEvent
    public static void onGrimoirePlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().m_5776_()) return;
        // Iron's Spellbooks is reached only through reflection below, so without it the whole
        // grimoire tick is skipped, Convergence included.
        if (!net.minecraftforge.fml.ModList.get().isLoaded("irons_spellbooks")) return;

        Player player = event.player;
        ItemStack grimoire = findGrimoire(player);
        if (grimoire.m_41619_()) return;

        // Only tick the Crimson Convergence when it's actually running.
        if (player.getPersistentData().m_128471_("grimoireactive")) {
            handleCrimsonConvergence(player, grimoire);
        }

        // Passive LP→mana regen every 10th tick
        if (player.f_19797_ % MANA_CONVERSION_INTERVAL == 0) {
            convertLPToMana(player, grimoire);
        }
    }

    /**
     * Passive channel: restore mana worth up to 20% of the maximum pool, limited
     * by the missing mana and by the LP the player can afford, costing the
     * grimoire's LP rate per point. A player at full mana simply draws nothing.
     */
    private static void convertLPToMana(Player player, ItemStack grimoire) {
        try {
            // Reflection keeps this class loadable when Iron's Spellbooks is absent.
            Class<?> magicDataClass = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            java.lang.reflect.Method getPlayerMagic = magicDataClass.getMethod("getPlayerMagicData",
                    net.minecraft.world.entity.LivingEntity.class);
            Object magicData = getPlayerMagic.invoke(null, player);
            if (magicData == null) return;

            java.lang.reflect.Method getMana = magicDataClass.getMethod("getMana");
            float currentManaF = (Float) getMana.invoke(magicData);
            Class<?> attrRegistryClass = Class.forName("io.redspace.ironsspellbooks.api.registry.AttributeRegistry");
            java.lang.reflect.Field maxManaField = attrRegistryClass.getField("MAX_MANA");
            Object registryObject = maxManaField.get(null);
            java.lang.reflect.Method getMethod = registryObject.getClass().getMethod("get");
            Object attribute = getMethod.invoke(registryObject);
            float maxMana = (float) player.m_21133_((net.minecraft.world.entity.ai.attributes.Attribute) attribute);

            float missingManaF = maxMana - currentManaF;
            // This tolerance keeps float rounding from buying mana for a pool that is already
            // full.
            if (missingManaF <= 0.0001f) return;

            // The rate is at least 1, which keeps it away from division by zero below.
            int lpPerMana = Math.max(1, BloodGrimoireItem.getLPConversion(grimoire));

            SoulNetwork network = NetworkHelper.getSoulNetwork(player);
            int currentLP = network.getCurrentEssence();
            int affordableMana = currentLP / lpPerMana;
            if (affordableMana <= 0) {
                // The warning is shown only every 200 ticks, not every 10.
                if (player.f_19797_ % 200 == 0) {
                    player.m_5661_(
                        net.minecraft.network.chat.Component.m_237115_("message.marrelics.bloodgrimoire.no_lp_regen"),
                        true);
                }
                return;
            }

            int missingMana = Math.max(1, (int) Math.ceil(missingManaF));
            int desiredMana = Math.max(1, (int) Math.floor(maxMana * MANA_RESTORE_PERCENT));
            // The amount is the least of missing, 20% of max, and affordable, with a floor of 1.
            // Example: max 200, missing 15, LP buys 100, so 15 is restored. With 10 missing out of
            // 20 max, desired floors to 4, and 4 is restored.
            int manaToRestore = Math.max(1, Math.min(missingMana, Math.min(desiredMana, affordableMana)));
            float delta = manaToRestore;
            if (delta <= 0.0001f) return;

            java.lang.reflect.Method addMana = magicDataClass.getMethod("addMana", float.class);
            // Mana is added before LP is taken. If the sync below throws, the mana stays and no LP
            // is charged.
            addMana.invoke(magicData, delta);

            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                Class<?> packetClass = Class.forName("io.redspace.ironsspellbooks.network.SyncManaPacket");
                Class<?> messagesClass = Class.forName("io.redspace.ironsspellbooks.setup.Messages");
                java.lang.reflect.Constructor<?> packetConstructor = packetClass.getConstructor(magicDataClass);
                Object packet = packetConstructor.newInstance(magicData);
                java.lang.reflect.Method sendMethod = messagesClass.getMethod("sendToPlayer",
                    Object.class, net.minecraft.server.level.ServerPlayer.class);
                sendMethod.invoke(null, packet, sp);
            }

            // This cannot go negative, since manaToRestore never exceeds currentLP / lpPerMana.
            network.setCurrentEssence(currentLP - manaToRestore * lpPerMana);
            awardConversionExperience(player, grimoire, manaToRestore);

            if (player.m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                spawnManaConversionParticles(serverLevel, player, manaToRestore);
            }

        } catch (Throwable e) {
            MARRelicsMod.LOGGER.error("[Grimoire] Error for {}: {}", player.m_7755_().getString(), e.toString());
        }
    }

    private static void awardConversionExperience(Player player, ItemStack grimoire, int mana) {
        if (mana <= 0) return;
        if (!(grimoire.m_41720_() instanceof BloodGrimoireItem relic)) return;
        CompoundTag data = player.getPersistentData();
        int carried = data.m_128451_(KEY_MANA_EXPERIENCE) + mana;
        // Leftover mana carries over, so every 50 mana gives 1 experience. Example: 30 carried
        // plus 45 new is 75, which gives 1 experience and keeps 25.
        data.m_128405_(KEY_MANA_EXPERIENCE, carried % MANA_PER_EXPERIENCE);
        int experience = carried / MANA_PER_EXPERIENCE;
        if (experience > 0) {
            relic.spreadExperience(player, grimoire, experience);
        }
    }

    /** Full Convergence behaviour: true damage + debuff on hostiles, heal on everyone else. */
    private static void handleCrimsonConvergence(Player player, ItemStack grimoire) {
        long currentTime = player.m_9236_().m_46467_();
        long endTime = player.getPersistentData().m_128454_("grimoireendtime");

        // A missing end time reads as 0, so an active flag without a time ends at once.
        if (currentTime >= endTime) {
            endConvergence(player);
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.marrelics.bloodgrimoire.convergence_ended"), true);
            return;
        }

        // One-time LP cost on the first tick of the ability
        if (!player.getPersistentData().m_128471_("grimoirelpspent")) {
            int lpCost = BloodGrimoireItem.getLPCost(grimoire);
            try {
                SoulNetwork network = NetworkHelper.getSoulNetwork(player);
                int currentLP = network.getCurrentEssence();
                if (currentLP < lpCost) {
                    endConvergence(player);
                    player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.marrelics.bloodgrimoire.no_lp"), true);
                    return;
                }
                network.setCurrentEssence(currentLP - lpCost);
                player.getPersistentData().m_128379_("grimoirelpspent", true);

                // Start-of-ability effect: sync the zone to clients and burst particles.
                if (player.m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    int totalTicks = (int) Math.max(1L, endTime - currentTime);
                    com.taldania.marrelics.network.ModNetwork.sendCrimsonZone(
                        player, true, totalTicks, (float) BloodGrimoireItem.getRadius(grimoire));
                    spawnActivationExplosion(serverLevel, player.m_20182_());
                }
            } catch (Exception e) {
                MARRelicsMod.LOGGER.error("Error spending LP for Crimson Convergence", e);
                // If the network call fails, the flag stays unset. The charge is tried again next
                // tick and the pulse is skipped.
                return;
            }
        }

        // Every 20 ticks pulse the zone and award 1 experience per hostile hit.
        if (player.f_19797_ % 20 == 0) {
            double radius = BloodGrimoireItem.getRadius(grimoire);
            double damagePercent = BloodGrimoireItem.getDamagePercent(grimoire);
            net.minecraft.world.phys.AABB searchBox = player.m_20191_().m_82400_(radius);
            double radSqr = radius * radius;

            java.util.List<net.minecraft.world.entity.LivingEntity> entities =
                player.m_9236_().m_6443_(
                    net.minecraft.world.entity.LivingEntity.class,
                    searchBox,
                    e -> e != player && e.m_6084_() &&
                         e.m_20275_(player.m_20185_(), e.m_20186_(), player.m_20189_()) <= radSqr);

            int hitCount = 0;
            for (net.minecraft.world.entity.LivingEntity entity : entities) {
                // Allies (non-hostile) get healed by 1% of their max HP; hostiles keep taking damage.
                if (!com.taldania.marrelics.util.Allies.isHostile(player, entity)) {
                    float heal = entity.m_21233_() * 0.01f;
                    // The heal hits every living thing in range that isn't hostile, including
                    // other players.
                    entity.m_5634_(heal);
                    continue;
                }
                float damage = (float) (entity.m_21233_() * damagePercent);
                if (damage > 0) {
                    com.taldania.marrelics.utils.RelicDamageUtils.applyTrueDamage(entity, damage, player);
                }
                // Short debuff, refreshed on every pulse.
                entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19615_, 40, 1));
                hitCount++;
            }

            if (grimoire.m_41720_() instanceof BloodGrimoireItem relic) {
                relic.spreadExperience(player, grimoire, hitCount);
            }
        }
    }

    private static void spawnManaConversionParticles(net.minecraft.server.level.ServerLevel level,
                                                     Player player, int mana) {
        // The number of drops is 1 + mana/6, kept between 2 and 7. Example: 20 mana gives 4.
        int drops = Math.max(2, Math.min(7, 1 + mana / 6));
        level.m_8767_(ModParticles.BLOOD_TRANSMUTE.get(),
            player.m_20185_(), player.m_20186_() + 0.45, player.m_20189_(), drops,
            0.30, 0.22, 0.30, 0.0);
    }

    private static void spawnActivationExplosion(net.minecraft.server.level.ServerLevel level,
                                                 net.minecraft.world.phys.Vec3 center) {
        // Ring burst around the center.
        for (int i = 0; i < 60; i++) {
            double angle = 2 * Math.PI * i / 60.0;
            double dist = 0.5 + Math.random() * 3.0;
            double ox = center.f_82479_ + dist * Math.cos(angle);
            double oz = center.f_82481_ + dist * Math.sin(angle);
            double oy = center.f_82480_ + 0.5 + Math.random() * 1.5;
            net.minecraft.world.phys.Vec3 vel = new net.minecraft.world.phys.Vec3(
                Math.cos(angle) * 0.3, 0.1 + Math.random() * 0.2, Math.sin(angle) * 0.3);
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123784_,
                ox, oy, oz, 2, vel.f_82479_, vel.f_82480_, vel.f_82481_, 0.1);
        }
        // Crimson dust cloud, then a single burst at the center.
        net.minecraft.core.particles.DustParticleOptions blood =
            new net.minecraft.core.particles.DustParticleOptions(
                new org.joml.Vector3f(0.62f, 0.02f, 0.05f), 1.6f);
        level.m_8767_(blood, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 90,
            0.5, 1.0, 0.5, 0.35);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123813_,
            center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
    }

    private static void endConvergence(Player player) {
        player.getPersistentData().m_128379_("grimoireactive", false);
        // The spent flag is removed, not set false. It reads back as false either way.
        player.getPersistentData().m_128473_("grimoirelpspent");
        if (player.m_9236_() instanceof net.minecraft.server.level.ServerLevel) {
            com.taldania.marrelics.network.ModNetwork.sendCrimsonZone(player, false, 0, 0.0f);
        }
    }

    /**
     * When a player starts tracking another player with an active zone, push the zone over so
     * the client can immediately render it. The start sync only fires once at activation,
     * so without this, players who walk into range mid-zone would never see the field.
     */
    @SubscribeEvent
    public static void onStartTracking(net.minecraftforge.event.entity.player.PlayerEvent.StartTracking event) {
        net.minecraft.world.entity.Entity target = event.getTarget();
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer tracker)) return;
        if (!(target instanceof Player casterPlayer)) return;
        if (!casterPlayer.getPersistentData().m_128471_("grimoireactive")) return;
        long endTime = casterPlayer.getPersistentData().m_128454_("grimoireendtime");
        long nowTime = casterPlayer.m_9236_().m_46467_();
        long remaining = endTime - nowTime;
        // Expired zones are not sent. The caster's own tick will end them.
        if (remaining <= 0) return;
        ItemStack grimoire = findGrimoire(casterPlayer);
        if (grimoire.m_41619_()) return;
        com.taldania.marrelics.network.ModNetwork.sendCrimsonZoneTo(
            tracker, casterPlayer, (int) remaining, (float) BloodGrimoireItem.getRadius(grimoire));
    }

    private static ItemStack findGrimoire(Player player) {
        AtomicReference<ItemStack> grimoireStack = new AtomicReference<>(ItemStack.f_41583_);
        CuriosApi.getCuriosInventory(player)
            .ifPresent(curiosHandler -> curiosHandler.findFirstCurio(ModItems.BLOODGRIMOIRE.get())
                .ifPresent(slotResult -> grimoireStack.set(slotResult.stack())));
        return grimoireStack.get();
    }
}
