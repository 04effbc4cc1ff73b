/*
 * Drives the Apostle of Decay relic from the wearer's Curios slot. On a player tick at a game time
 * divisible by 10, the Communion pool is discharged. At times divisible by 20, when Iron's
 * Spellbooks is absent, true damage is dealt to hostile entities around the wearer. Heal events do
 * two jobs: the wearer's own heals feed the pool, and heals of hostile entities near a wearer are
 * scaled down. State lives in the wearer's persistent NBT (the pool, the burst flag and the last
 * Rot send time). Aura state is pushed to clients on login, respawn, dimension change and relic
 * swaps, and when a new viewer starts tracking the wearer.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.items.ApostleOfDecayItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.Allies;
import com.taldania.marrelics.utils.RelicDamageUtils;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioChangeEvent;

/**
 * Апостол Распада: аура урона, ослабление лечения врагов и Причастие
 * (конверсия исцеления владельца в урон по врагам в радиусе).
 */
@Mod.EventBusSubscriber
public class ApostleOfDecayEventHandler {

    /**
     * Float in the wearer's persistent NBT holding healing converted into pending Communion
     * damage; onOwnerHeal adds to it and flushCommunion empties it.
     */
    private static final String COMMUNION_POOL_TAG = "apostle_communion_pool";
    /**
     * Boolean that is true only while flushCommunion is dealing damage, so onOwnerHeal ignores
     * heals that happen during the burst.
     */
    private static final String COMMUNION_BURST_TAG = "apostle_communion_bursting";
    /**
     * Pools below this stay stored and keep accumulating; a pool of 0.3 survives each flush until
     * further heals lift it to 0.5 or more.
     */
    private static final float COMMUNION_MIN_BURST = 0.5f;
    /**
     * Game time of the last Rot packet, read and written only by sendRot.
     */
    private static final String ROT_SENT_TAG = "apostle_rot_sent";
    private static final int ROT_SEND_TICKS = 10; // кулдаун между packet-ами Rot для одного владельца

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        Level level = player.m_9236_();
        if (level.m_5776_()) return;
        // Runs at game times divisible by 10, such as 30 and 40; the damage step below also needs
        // divisibility by 20, so at 30 only the Communion flush happens and at 40 both do.
        if (level.m_46467_() % 10L != 0L) return;
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;

        // The holder lets the Curios lambdas hand out the first matching stack; it stays the empty
        // stack when nothing is found.
        AtomicReference<ItemStack> apostleStack = new AtomicReference<>(ItemStack.f_41583_);
        CuriosApi.getCuriosInventory(player).ifPresent(curios ->
            curios.findFirstCurio(ModItems.APOSTLE_OF_DECAY.get()).ifPresent(slot -> apostleStack.set(slot.stack()))
        );
        if (apostleStack.get().m_41619_()) return;

        // The pattern binding supplies the relic instance that the flush and damage steps use to
        // grant experience.
        if (!(apostleStack.get().m_41720_() instanceof ApostleOfDecayItem relic)) return;

        // The flush runs before the Iron's Spellbooks check, so Communion still discharges when
        // that mod is loaded.
        flushCommunion(player, level, apostleStack.get(), relic);

        boolean ironSpellsLoaded = ModList.get().isLoaded("irons_spellbooks");
        // With Iron's Spellbooks present, this tick never deals the periodic decay damage.
        if (ironSpellsLoaded) return;

        if (level.m_46467_() % 20L != 0L) return;

        double damagePercent = ApostleOfDecayItem.getDamagePercent(apostleStack.get());
        double radius = ApostleOfDecayItem.getRadius(apostleStack.get());
        applyDecayDamage(player, level, damagePercent, radius, apostleStack.get(), relic);
    }

    /**
     * Причастие: часть фактически восстановленного владельцем HP копится в пуле
     * для последующего разряда по врагам.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOwnerHeal(LivingHealEvent event) {
        // LOWEST priority means this handler sees the heal amount after other handlers have
        // changed it; entities that are not players are ignored.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;
        // Исцеление во время разряда Причастия не конвертируем.
        if (player.getPersistentData().m_128471_(COMMUNION_BURST_TAG)) return;

        ItemStack stack = EntityUtils.findEquippedCurio(player, ModItems.APOSTLE_OF_DECAY.get());
        if (stack.m_41619_()) return;
        // Heals only count while the aura is running, the same condition flushCommunion uses to
        // decide whether to clear the pool without damage.
        if (!isAuraRunning(player)) return;

        double conversion = ApostleOfDecayItem.getHealConversion(stack);
        if (conversion <= 0) return;

        // Считаем только фактический прирост полоски HP.
        float landed = Math.min(event.getAmount(), player.m_21233_() - player.m_21223_());
        // Example: max HP 20, current 15 and a heal of 8 give landed 5; at full health landed is 0
        // and nothing is pooled.
        if (landed <= 0) return;

        CompoundTag data = player.getPersistentData();
        // The pool accumulates across heals; with conversion 0.4, the 5 HP above adds 2.0.
        data.m_128350_(COMMUNION_POOL_TAG,
                data.m_128457_(COMMUNION_POOL_TAG) + (float) (landed * conversion));
    }

    /** Аура Распада идёт: без Iron's Spellbooks — всегда, иначе по флагу apostle_decay_active. */
    public static boolean isAuraRunning(Player player) {
        if (!ModList.get().isLoaded("irons_spellbooks")) return true;
        return player.getPersistentData().m_128471_("apostle_decay_active");
    }

    /** Разряд Причастия: бьёт всех врагов в радиусе уроном, накопленным в пуле. */
    private static void flushCommunion(Player player, Level level, ItemStack stack, ApostleOfDecayItem relic) {
        CompoundTag data = player.getPersistentData();
        float pool = data.m_128457_(COMMUNION_POOL_TAG);
        if (pool <= 0) return;
        if (!isAuraRunning(player)) {
            // Аура не работает — пул сбрасывается без урона.
            data.m_128350_(COMMUNION_POOL_TAG, 0f);
            return;
        }
        if (pool < COMMUNION_MIN_BURST) return;
        // The pool is cleared before targets are gathered, so a burst with no hostile entity in
        // range discards it.
        data.m_128350_(COMMUNION_POOL_TAG, 0f);

        double radius = ApostleOfDecayItem.getRadius(stack);
        AABB box = new AABB(
                player.m_20185_() - radius, player.m_20186_() - radius, player.m_20189_() - radius,
                player.m_20185_() + radius, player.m_20186_() + radius, player.m_20189_() + radius
        );
        // The cube box is a coarse filter; the distance check in the loop trims its corners down
        // to a sphere of the radius.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && Allies.isHostile(player, e));
        if (targets.isEmpty()) return;

        float dealtTotal = 0f;
        // Разряд Причастия не должен заново питать Причастие через конвертер.
        data.m_128379_(COMMUNION_BURST_TAG, true);
        // try/finally clears the burst flag even if damaging a target throws; without it, the
        // wearer's later heals would never feed the pool again.
        try {
        for (LivingEntity target : targets) {
            if (target.m_20270_(player) > radius) continue;
            // Each target takes the whole pool, not a share of it; dealt is what the target
            // actually lost, and a target that lost nothing gets no particles.
            float dealt = RelicDamageUtils.applyTrueDamage(target, pool, player, true);
            if (dealt <= 0) continue;
            dealtTotal += dealt;

            if (level instanceof ServerLevel sl) {
                for (int i = 0; i < 8; i++) {
                    double ox = (level.f_46441_.m_188500_() - 0.5) * target.m_20205_();
                    double oy = level.f_46441_.m_188500_() * target.m_20206_();
                    double oz = (level.f_46441_.m_188500_() - 0.5) * target.m_20205_();
                    sl.m_8767_(ParticleTypes.f_175833_,
                            target.m_20185_() + ox, target.m_20186_() + oy, target.m_20189_() + oz,
                            1, 0, 0.02, 0, 0.01);
                }
            }
        }
        } finally {
            data.m_128379_(COMMUNION_BURST_TAG, false);
        }

        if (dealtTotal <= 0) return;
        // Experience is half the total dealt, truncated, with a minimum of 1: 3.0 dealt gives 1
        // and 9.0 gives 4.
        relic.spreadExperience(player, stack, Math.max((int) (dealtTotal * 0.5f), 1));

        // Событие разряда Причастия для клиента.
        ModNetwork.sendApostleEvent(player, (byte) 2, -1);

        if (level instanceof ServerLevel sl) {
            for (int i = 0; i < 24; i++) {
                // Steps of PI/12 across 24 points trace one full circle at the aura radius, 0.2
                // above the wearer's position.
                double angle = (Math.PI / 12) * i;
                sl.m_8767_(ParticleTypes.f_175833_,
                        player.m_20185_() + Math.cos(angle) * radius,
                        player.m_20186_() + 0.2,
                        player.m_20189_() + Math.sin(angle) * radius,
                        1, 0, 0.05, 0, 0.01);
            }
        }
    }

    /**
     * Hex Rot: ослабляет лечение враждебной сущности в радиусе первого найденного носителя
     * (только без Iron's Spellbooks).
     */
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        Level level = entity.m_9236_();
        if (level.m_5776_()) return;

        // A player under SHADOW_VOID heals at full value.
        if (entity instanceof Player p && p.m_21023_(ModEffects.SHADOW_VOID.get())) return;

        if (ModList.get().isLoaded("irons_spellbooks")) return;

        // The search excludes the healing entity itself, so a wearer never weakens their own
        // heals.
        var nearbyPlayers = level.m_6443_(Player.class,
                entity.m_20191_().m_82400_(20),
                e -> !e.equals(entity));

        for (Player carrier : nearbyPlayers) {
            AtomicReference<ItemStack> apostleStack = new AtomicReference<>(ItemStack.f_41583_);
            CuriosApi.getCuriosInventory(carrier).ifPresent(curios ->
                curios.findFirstCurio(ModItems.APOSTLE_OF_DECAY.get()).ifPresent(slot -> apostleStack.set(slot.stack()))
            );

            if (apostleStack.get().m_41619_()) continue;
            if (!(apostleStack.get().m_41720_() instanceof ApostleOfDecayItem)) continue;

            double radius = ApostleOfDecayItem.getRadius(apostleStack.get());
            double distance = entity.m_20270_(carrier);
            if (distance <= radius && Allies.isHostile(carrier, entity)) {
                double healingReduction = ApostleOfDecayItem.getHealingReduction(apostleStack.get());
                if (healingReduction > 0) {
                    float originalHeal = event.getAmount();
                    // Example: a heal of 10 with reduction 0.3 becomes 7, and a reduction of 1
                    // makes it 0.
                    float reducedHeal = originalHeal * (float)(1.0 - healingReduction);
                    event.setAmount(reducedHeal);
                    // sendRot limits Rot packets per wearer, while the particles appear on every
                    // reduced heal.
                    sendRot(carrier, entity);

                    if (level instanceof ServerLevel sl) {
                        for (int i = 0; i < 24; i++) {
                            double ox = (level.f_46441_.m_188500_() - 0.5) * entity.m_20205_();
                            double oy = level.f_46441_.m_188500_() * entity.m_20206_();
                            double oz = (level.f_46441_.m_188500_() - 0.5) * entity.m_20205_();
                            sl.m_8767_(ParticleTypes.f_175833_,
                                    entity.m_20185_() + ox, entity.m_20186_() + oy, entity.m_20189_() + oz,
                                    1, 0, 0.02, 0, 0.01);
                        }
                    }
                }
                // The loop stops at the first wearer that is in range and hostile, even if that
                // wearer's reduction is 0, so reductions from several wearers never stack.
                break;
            }
        }
    }

    /**
     * Насылание: урон долей макс. HP (True Damage) всем не-союзникам в радиусе, опыт за каждое
     * попадание, событие Bite один раз — по ближайшей задетой цели.
     */
    private static void applyDecayDamage(Player player, Level level, double damagePercent, double radius, ItemStack stack, ApostleOfDecayItem relic) {
        AABB box = new AABB(
                player.m_20185_() - radius, player.m_20186_() - radius, player.m_20189_() - radius,
                player.m_20185_() + radius, player.m_20186_() + radius, player.m_20189_() + radius
        );

        List<LivingEntity> mobs = level.m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && Allies.isHostile(player, e));

        LivingEntity nearest = null;
        double nearestSqr = Double.MAX_VALUE;

        for (LivingEntity target : mobs) {
            // Uses the same cube-then-sphere filtering as the Communion burst.
            if (target.m_20270_(player) > radius) continue;

            // Damage is a share of the target's max HP; 40 max HP at 0.05 gives 2.
            float damage = (float) (target.m_21233_() * damagePercent);
            if (damage <= 0) continue;

            float dealt = RelicDamageUtils.applyTrueDamage(target, damage, player, true);
            if (dealt <= 0) continue;

            // Only targets that actually lost health can become the Bite target.
            double distanceSqr = target.m_20280_(player);
            if (distanceSqr < nearestSqr) { nearestSqr = distanceSqr; nearest = target; }

            // Experience is based on the intended damage, not on dealt, at half with a minimum of
            // 1: damage 2 gives 1, and 1.5 also gives 1.
            int xp = Math.max((int) (damage * 0.5), 1);
            relic.spreadExperience(player, stack, xp);

            if (level instanceof ServerLevel sl) {
                for (int i = 0; i < 8; i++) {
                    double ox = (level.f_46441_.m_188500_() - 0.5) * target.m_20205_();
                    double oy = level.f_46441_.m_188500_() * target.m_20206_();
                    double oz = (level.f_46441_.m_188500_() - 0.5) * target.m_20205_();
                    sl.m_8767_(ParticleTypes.f_175833_,
                            target.m_20185_() + ox, target.m_20186_() + oy, target.m_20189_() + oz,
                            1, 0, 0.02, 0, 0.01);
                }
            }
        }

        // Sent once per pulse after the loop; nothing goes out when no target was hit.
        sendBite(player, nearest);
    }

    /** Отправляет клиентам состояние ауры и её радиус (без надетого Апостола — «выключено»). */
    public static void syncAura(Player player) {
        if (player.m_9236_().m_5776_()) return;

        ItemStack stack = EntityUtils.findEquippedCurio(player, ModItems.APOSTLE_OF_DECAY.get());
        if (stack.m_41619_()) {
            // An unequipped wearer is reported as off with radius 0, which is how clients learn
            // the relic was removed.
            ModNetwork.sendApostleState(player, false, 0);
            return;
        }
        ModNetwork.sendApostleState(player, isAuraRunning(player),
                (float) ApostleOfDecayItem.getRadius(stack));
    }

    /** Событие Bite по ближайшей задетой цели. */
    public static void sendBite(Player wearer, LivingEntity nearest) {
        if (nearest == null) return;
        ModNetwork.sendApostleEvent(wearer, (byte) 1, nearest.m_19879_());
    }

    /** Событие Rot шлём не чаще раза в ROT_SEND_TICKS (антиспам пакетов). */
    public static void sendRot(Player wearer, LivingEntity target) {
        CompoundTag data = wearer.getPersistentData();
        long now = wearer.m_9236_().m_46467_();
        long sent = data.m_128454_(ROT_SENT_TAG);
        // Example: last send at 100, so now 105 is skipped and now 110 sends; if the stored time
        // is ahead of now, the packet is sent and the stamp is overwritten.
        if (now >= sent && now - sent < ROT_SEND_TICKS) return; // кулдаун — пакет пропускаем
        data.m_128356_(ROT_SENT_TAG, now);
        ModNetwork.sendApostleEvent(wearer, (byte) 3, target.m_19879_());
    }

    // Новому наблюдателю отправляем текущее состояние ауры носителя.
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only a ServerPlayer viewer gets the packet, and only when the tracked entity is a player
        // wearing the relic; an unequipped wearer sends nothing.
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (!(event.getTarget() instanceof Player wearer)) return;
        ItemStack stack = EntityUtils.findEquippedCurio(wearer, ModItems.APOSTLE_OF_DECAY.get());
        if (stack.m_41619_()) return;
        ModNetwork.sendApostleStateTo(viewer, wearer, isAuraRunning(wearer),
                (float) ApostleOfDecayItem.getRadius(stack));
    }

    // Пересинхронизация при входе, возрождении и смене измерения.
    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        syncAura(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        syncAura(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        syncAura(event.getEntity());
    }

    /** Пересинхронизация, когда Апостол надет или снят. */
    @SubscribeEvent
    public static void onCurioChange(CurioChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        // Resyncs only when the relic is on one side of the swap, such as putting it on or taking
        // it off, and not for unrelated curio changes.
        if (!event.getFrom().m_150930_(ModItems.APOSTLE_OF_DECAY.get())
                && !event.getTo().m_150930_(ModItems.APOSTLE_OF_DECAY.get())) return;
        syncAura(player);
    }
}
