/*
 * Reduces physical damage taken by living entities through a Crimson Shield curio, and keeps
 * clients told which entities sit under an active guard. onLivingHurt asks findBestProvider for
 * the strongest guard. An owner within ACTIVE_GUARD_RADIUS whose timed guard is on blocks with a
 * 100% chance; otherwise the victim's own shield blocks by a dice roll. Each successful block is
 * recorded in the static blockedVictim, blockedTick and blockedAmount so blockedFrom can report it
 * for the same entity and tick. On every level tick, onLevelTick rebuilds the set of guarded
 * allies and sends only the changes, cached per level in LAST_VISUALS, and onStartTracking replays
 * that cache to players who start tracking an entity.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.items.CrimsonShieldItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.CrimsonGuardVisualType;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrimsonShieldEventHandler {
    /**
     * Used both to inflate the search box in updateVisualStates and, squared, in isInRange, so the
     * box is only a coarse prefilter and the squared-distance check decides.
     */
    private static final double ACTIVE_GUARD_RADIUS = 10.0;		// Радиус действия активного щита
    /**
     * Per-level map from entity UUID to the last visual type sent, where 0 means no visual. Weak
     * keys let a ServerLevel that is no longer referenced drop its entry without explicit cleanup.
     */
    private static final Map<ServerLevel, Map<UUID, Byte>> LAST_VISUALS = new WeakHashMap<>();
    /**
     * Only one block is remembered at a time across all levels, and a later block overwrites it.
     */
    private static UUID blockedVictim;
    private static long blockedTick;
    private static float blockedAmount;

    private CrimsonShieldEventHandler() {
    }

    /**
     * Returns the last blocked amount only when both the UUID and the stored m_46467_ value match
     * the victim's current ones, and 0 otherwise. Example: a 3.0 block stored at 1200 is returned
     * while the level still reports 1200, and gives 0 once it reports 1201.
     */
    public static float blockedFrom(LivingEntity victim) {
        if (blockedVictim == null || !blockedVictim.equals(victim.m_20148_())) {
            return 0.0F;
        }

        if (blockedTick != victim.m_9236_().m_46467_()) {
            return 0.0F;
        }

        return blockedAmount;
    }

    /**
     * HIGHEST priority makes this run before normal-priority listeners, so they see the already
     * reduced amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();

        if (victim.m_9236_().m_5776_()) {
            return;
        }

        // Drops this victim's previous record before any early return, so blockedFrom never pairs
        // an older block with a hit that was not blocked.
        if (victim.m_20148_().equals(blockedVictim)) {
            blockedVictim = null;
        }

        // Под эффектом Shadow Void щит не работает
        if (victim.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return;
        }

        // Работает только против физического урона
        if (!isPhysicalDamage(event.getSource())) {
            return;
        }

        GuardProvider provider = findBestProvider(victim);
        if (provider == null) {
            return;
        }

        // Бросок кубика для пассивной блокировки
        if (victim.m_217043_().m_188500_() * 100.0 >= provider.blockChance()) {
            return;
        }

        float originalDamage = event.getAmount();
        // Subtracts a flat amount and clamps at zero. 7.0 damage against blockAmount 3.0 leaves
        // 4.0 and records 3.0 blocked, while 2.0 damage leaves 0.0 and records 2.0.
        float newDamage = Math.max(0.0F, originalDamage - (float) provider.blockAmount());
        event.setAmount(newDamage);

        float blockedDamage = originalDamage - newDamage;
        // A zero or negative blockAmount removes nothing, so no record, effects or experience
        // follow.
        if (blockedDamage <= 0.0F) {
            return;
        }

        blockedVictim = victim.m_20148_();
        blockedTick = victim.m_9236_().m_46467_();
        blockedAmount = blockedDamage;

        // Эффекты и звуки блокировки
        spawnBlockEffects(victim, provider.active());
        victim.m_9236_().m_6263_(
                null,
                victim.m_20185_(),
                victim.m_20186_(),
                victim.m_20189_(),
                provider.active() ? SoundEvents.f_12346_ : SoundEvents.f_11677_,
                SoundSource.PLAYERS,
                1.0F,
                provider.active() ? 1.2F : 1.0F
        );

        // Начисляем опыт реликвии
        if (provider.stack().m_41720_() instanceof IRelicItem relic) {
            // Two experience per blocked point, truncated, with a floor of 1: 2.6 blocked gives 5
            // and 0.3 gives 1. The experience goes to the provider's owner, who for an active
            // guard may be a different player from the victim.
            int exp = Math.max(1, (int) (blockedDamage * 2.0F));
            relic.spreadExperience(provider.owner(), provider.stack(), exp);
        }

        // Сообщение игроку, получившему урон
        if (victim instanceof Player targetPlayer) {
            targetPlayer.m_5661_(
                    Component.m_237110_(
                            "message.marrelics.crimson_shield.blocked",
                            String.format(Locale.ROOT, "%.1f", blockedDamage)
                    ),
                    true
            );
        }
    }

    // Логика: Активный щит -> Пассивный щит владельца -> Ничего
    private static GuardProvider findBestProvider(LivingEntity victim) {
        GuardProvider bestActive = null;
        GuardProvider wearerPassive = null;

        // Scans every player in the victim's level. A victim carrying its own shield can qualify
        // both as an active provider, because isAlly accepts the owner itself, and as a passive
        // one.
        for (Player owner : victim.m_9236_().m_6907_()) {
            ItemStack shieldStack = findShield(owner);
            if (shieldStack.m_41619_()) {
                continue;
            }

            boolean active = isActiveGuard(owner, shieldStack);

            // Поиск активного щита (от владельца)
            if (active && isInRange(owner, victim) && isAlly(owner, victim)) {
                double blockAmount = CrimsonShieldItem.getTotalBlockAmount(shieldStack, owner);

                GuardProvider candidate = new GuardProvider(
                        owner,
                        shieldStack,
                        true,  // active
                        100.0, // 100% шанс блока (активный щит)
                        blockAmount
                );

                // Выбираем того, у кого БОЛЬШЕ блок (если вдруг несколько владельцев рядом)
                if (bestActive == null || candidate.blockAmount() > bestActive.blockAmount()) {
                    bestActive = candidate;
                }
            }

            // Поиск пассивного щита (на владельце)
            if (owner == victim) {
                wearerPassive = new GuardProvider(
                        owner,
                        shieldStack,
                        false,
                        CrimsonShieldItem.getBlockChance(shieldStack),
                        CrimsonShieldItem.getBlockAmount(shieldStack)
                );
            }
        }

        return bestActive != null ? bestActive : wearerPassive;
    }

    /**
     * Damage carrying either DamageTypeTags tag is rejected. After that the message id decides: an
     * id containing "magic" or "spell" in any letter case is non-physical, and a null id counts as
     * physical.
     */
    private static boolean isPhysicalDamage(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268490_)) {
            return false;
        }

        if (source.m_269533_(DamageTypeTags.f_268731_)) {
            return false;
        }

        String msgId = source.m_19385_();
        if (msgId == null) {
            return true;
        }

        String normalized = msgId.toLowerCase(Locale.ROOT);
        return !normalized.contains("magic") && !normalized.contains("spell");
    }

    private static void spawnBlockEffects(LivingEntity victim, boolean active) {
        if (!(victim.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Кольцо частиц вокруг цели
        for (int i = 0; i < 15; i++) {
            double angle = victim.m_217043_().m_188500_() * Math.PI * 2.0;
            double radius = 0.8;

            serverLevel.m_8767_(
                    ParticleTypes.f_123784_,
                    victim.m_20185_() + Math.cos(angle) * radius,
                    victim.m_20186_() + victim.m_20206_() * 0.55,
                    victim.m_20189_() + Math.sin(angle) * radius,
                    2,
                    0.1,
                    0.3,
                    0.1,
                    0.02
            );
        }

        // Дополнительные частицы для активного щита
        if (active) {
            serverLevel.m_8767_(
                    ParticleTypes.f_123808_,
                    victim.m_20185_(),
                    victim.m_20186_() + victim.m_20206_() * 0.55,
                    victim.m_20189_(),
                    10, 0.5, 0.5, 0.5, 0.1
            );
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handling only the END phase runs the expiry check once per player tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (event.player.m_9236_().m_5776_()) {
            return;
        }

        Player player = event.player;
        if (!player.getPersistentData().m_128471_("crimson_shield_active")) {
            return;
        }

        ItemStack shieldStack = findShield(player);
        long currentTime = player.m_9236_().m_46467_();
        long endTime = player.getPersistentData().m_128454_("crimson_shield_end_time");

        // Если щит исчез или время вышло
        if (shieldStack.m_41619_() || currentTime >= endTime) {
            player.getPersistentData().m_128379_("crimson_shield_active", false);

            if (currentTime >= endTime) {
                player.m_5661_(
                        Component.m_237115_("message.marrelics.crimson_shield.guard_ended"),
                        true
                );
            }

            // Частицы при деактивации
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(
                        ParticleTypes.f_123762_,
                        player.m_20185_(),
                        player.m_20186_() + 1.0,
                        player.m_20189_(),
                        20, 0.5, 0.5, 0.5, 0.05
                );
            }

            return;
        }

        // Спиральные частицы активности
        if (player.f_19797_ % 5 == 0 && player.m_9236_() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 3; i++) {
                double angle = player.f_19797_ * 0.1 + i * Math.PI * 2.0 / 3.0;
                double radius = 1.2;

                serverLevel.m_8767_(
                        ParticleTypes.f_123784_,
                        player.m_20185_() + Math.cos(angle) * radius,
                        player.m_20186_() + 1.0,
                        player.m_20189_() + Math.sin(angle) * radius,
                        1, 0, 0, 0, 0
                );
            }
        }

        // Сообщение об оставшемся времени
        if (player.f_19797_ % 40 == 0) {
            // Remaining ticks divided by 20. For example, 150 ticks left shows as 7.5, refreshed
            // every 40 ticks of f_19797_.
            double remainingSeconds = (endTime - currentTime) / 20.0;
            player.m_5661_(
                    Component.m_237110_(
                            "message.marrelics.crimson_shield.guard_remaining",
                            String.format(Locale.ROOT, "%.1f", remainingSeconds)
                    ),
                    true
            );
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!(event.level instanceof ServerLevel serverLevel)) {
            return;
        }

        updateVisualStates(serverLevel);
    }

    private static void updateVisualStates(ServerLevel level) {
        // Keyed by UUID, so a target inside several owners' areas appears only once.
        Map<UUID, VisualTarget> desired = new HashMap<>();

        // Собираем цели в зоне активных владельцев
        for (ServerPlayer owner : level.m_6907_()) {
            ItemStack shieldStack = findShield(owner);
            if (!isActiveGuard(owner, shieldStack)) {
                continue;
            }

            // The inflated bounding box gathers candidates. The predicate then applies m_6084_,
            // the exact squared-distance check and isAlly.
            AABB area = owner.m_20191_().m_82400_(ACTIVE_GUARD_RADIUS);

            // Находим всех союзников в области
            for (LivingEntity target : level.m_6443_(
                    LivingEntity.class,
                    area,
                    entity -> entity.m_6084_() && isInRange(owner, entity) && isAlly(owner, entity)
            )) {
                byte visualType = CrimsonGuardVisualType.forTarget(target);
                desired.put(target.m_20148_(), new VisualTarget(target, visualType));
            }
        }

        // Created lazily, so onStartTracking finds no map for a level until that level has ticked
        // here once.
        Map<UUID, Byte> previous = LAST_VISUALS.computeIfAbsent(level, ignored -> new HashMap<>());

        // Отправляем обновления
        for (Map.Entry<UUID, VisualTarget> entry : desired.entrySet()) {
            UUID uuid = entry.getKey();
            VisualTarget target = entry.getValue();
            // An entity with no prior entry counts as type 0, so a new target gets a packet unless
            // forTarget returns 0.
            byte oldType = previous.getOrDefault(uuid, (byte) 0);

            // The illusion flag is set again on every tick the illusion stays in range, not only
            // when its type changes.
            if (target.entity() instanceof IllusionEntity illusion) {
                illusion.setCrimsonGuardActive(true);
            }

            if (oldType != target.visualType()) {
                ModNetwork.sendCrimsonGuardVisual(target.entity(), target.visualType());
            }
        }

        // Убираем визуал от тех, кто вышел из зоны
        for (Map.Entry<UUID, Byte> entry : previous.entrySet()) {
            if (desired.containsKey(entry.getKey())) {
                continue;
            }

            Entity oldEntity = level.m_8791_(entry.getKey());

            if (oldEntity instanceof LivingEntity livingEntity) {
                if (livingEntity instanceof IllusionEntity illusion) {
                    illusion.setCrimsonGuardActive(false);
                }
                ModNetwork.sendCrimsonGuardVisual(livingEntity, (byte) 0);
            }
        }

        // Обновляем кэш
        previous.clear();
        for (Map.Entry<UUID, VisualTarget> entry : desired.entrySet()) {
            previous.put(entry.getKey(), entry.getValue().visualType());
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }

        if (!(event.getTarget() instanceof LivingEntity target)) {
            return;
        }

        if (!(target.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        Map<UUID, Byte> current = LAST_VISUALS.get(serverLevel);
        if (current == null) {
            return;
        }

        byte visualType = current.getOrDefault(target.m_20148_(), (byte) 0);
        if (visualType != 0) {
            ModNetwork.sendCrimsonGuardVisualTo(viewer, target, visualType);
        }
    }

    // Находит реликвию в слотах Curios игрока
    private static ItemStack findShield(Player player) {
        // Defaults to ItemStack.f_41583_ when the Curios inventory is absent or holds no shield;
        // otherwise it takes the stack of the first matching slot. The AtomicReference only
        // carries the value out of the lambdas.
        AtomicReference<ItemStack> result = new AtomicReference<>(ItemStack.f_41583_);

        CuriosApi.getCuriosInventory(player).ifPresent(curio -> curio.findFirstCurio(ModItems.CRIMSON_SHIELD.get())
                .ifPresent(slot -> result.set(slot.stack())));

        return result.get();
    }

    // Проверяет таймер активации владельца
    private static boolean isActiveGuard(Player owner, ItemStack shieldStack) {
        if (shieldStack.m_41619_()) {
            return false;
        }

        if (!owner.getPersistentData().m_128471_("crimson_shield_active")) {
            return false;
        }

        // Checked independently of the flag cleanup in onPlayerTick, so a guard whose end time has
        // passed stops counting as active even while the flag is still set.
        return owner.m_9236_().m_46467_() < owner.getPersistentData().m_128454_("crimson_shield_end_time");
    }

    private static boolean isInRange(Player player, LivingEntity target) {
        return player.m_20280_(target) <= ACTIVE_GUARD_RADIUS * ACTIVE_GUARD_RADIUS;
    }

    /**
     * A player counts as an ally of itself, of anything m_7307_ accepts, and of an OwnableEntity
     * whose owner UUID equals the player's. A null owner UUID is never an ally.
     */
    private static boolean isAlly(Player player, LivingEntity target) {
        if (player == target) {
            return true;
        }

        if (player.m_7307_(target)) {
            return true;
        }

        if (target instanceof OwnableEntity ownable) {
            UUID ownerId = ownable.m_21805_();
            return ownerId != null && ownerId.equals(player.m_20148_());
        }

        return false;
    }

    /**
     * Active providers carry a chance of 100 and getTotalBlockAmount, while passive ones carry the
     * shield's own chance and amount. The owner receives the relic experience.
     */
    private record GuardProvider(Player owner, ItemStack stack, boolean active, double blockChance,
                                 double blockAmount) {
    }

    /**
     * Pairs an entity with the visual type to send for it, so the send loop needs no second
     * forTarget call.
     */
    private record VisualTarget(LivingEntity entity, byte visualType) {
    }
}
