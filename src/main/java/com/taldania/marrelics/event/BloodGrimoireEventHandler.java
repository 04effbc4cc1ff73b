/*
 * Runs the grimoire's "blood sentence" on the server: a cast starts a timed reading, and a
 * finished reading leaves a lasting mark on the target. castBloodSentence checks the target, takes
 * payment and stores a Reading in READINGS under the caster's UUID. The per-player tick then
 * either finishes the reading or breaks it, and damage to the reader also breaks it. A finished
 * reading writes the mark into the target's persistent data and adds its UUID to INSCRIBED. The
 * tick, hurt, heal and death handlers act only on UUIDs in that set, and the join handler puts
 * marked creatures back into it, since both maps are static and shared by every handler.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.entity.shadow.ShadowMarker;
import com.taldania.marrelics.items.BloodGrimoireItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.registry.ModParticles;
import com.taldania.marrelics.util.BossUtils;
import com.taldania.marrelics.util.ServerPlayers;
import com.taldania.marrelics.utils.RelicDamageUtils;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Серверная логика «Кровавого приговора» из {@link BloodGrimoireItem}. */
@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BloodGrimoireEventHandler {

    /** Чтение заклинания в тиках (60 тиков = 3 секунды). */
    public static final int CAST_TICKS = 60;

    /** Сколько эссенции соответствует одной единице здоровья. */
    private static final double LP_PER_HEALTH = 400.0;
    /** Потолок платы здоровьем: не больше 35% макс. ХП. */
    private static final double MAX_HEALTH_FRACTION = 0.35;
    /** Доля уплаченного здоровья, которая возвращается отдачей при сломе чтения. */
    private static final double RECOIL_FRACTION = 0.5;
    /** Отдача от макс. ХП, если страница была оплачена без крови. */
    private static final double RECOIL_WITHOUT_BLOOD = 0.08;
    /** Доля полного КД, которая назначается при сломе чтения. */
    private static final double BROKEN_COOLDOWN_FRACTION = 0.34;

    /** Интервал высасывания здоровья цели в тиках. */
    private static final int DRAIN_INTERVAL = 20;
    /** Доля высосанного здоровья, которая лечит владельца печати. */
    private static final float DRAIN_TO_OWNER = 0.5F;
    /** Множитель лечения цели под печатью. */
    private static final float HEAL_REDUCTION = 0.7F;

    /** Запас дальности, на которой цель удерживается во время чтения. */
    private static final double RANGE_SLACK = 1.35;

    /** Ключи persistent data печати на цели. */
    private static final String KEY_OWNER = "grimoire_inscribed_owner";
    /**
     * Together with KEY_OWNER, these five keys form one mark, and clearInscription removes all of
     * them at once.
     */
    private static final String KEY_END = "grimoire_inscribed_end";
    private static final String KEY_DAMAGE = "grimoire_inscribed_damage";
    private static final String KEY_DRAIN = "grimoire_inscribed_drain";
    private static final String KEY_NEXT_DRAIN = "grimoire_inscribed_next_drain";

    /** Активные чтения по UUID читателя. */
    private static final Map<UUID, Reading> READINGS = new ConcurrentHashMap<>();
    /** UUID существ под печатью — быстрый фильтр перед чтением их данных. */
    private static final Set<UUID> INSCRIBED = ConcurrentHashMap.newKeySet();

    /**
     * Set from outside through setEssenceBank; while it is null, every page is paid for with
     * health.
     */
    private static EssenceBank essenceBank;

    /** Списание эссенции: true — хватило, иначе страница оплачивается здоровьем. */
    @FunctionalInterface
    public interface EssenceBank {
        /**
         * Returning true means the cost was taken and payForPage charges no health; false sends it
         * on to the health fallback.
         */
        boolean trySpend(Player player, int cost);
    }

    /**
     * targetId is the target's numeric entity id in the reader's level, endTick is the game time
     * at which the reading completes, and healthPaid is 0 when essence covered the page.
     */
    private record Reading(int targetId, long endTick, double healthPaid) { }

    private BloodGrimoireEventHandler() { }

    /**
     * Replaces any earlier bank; a later call wins.
     */
    public static void setEssenceBank(EssenceBank bank) {
        essenceBank = bank;
    }

    /**
     * Empties only the in-memory indexes; marks saved in entity data stay, and onEntityJoinLevel
     * adds them back to INSCRIBED when those creatures join a level.
     */
    public static void clearServerState() {
        READINGS.clear();
        INSCRIBED.clear();
    }

    /** Начинает чтение приговора на существе под прицелом; работает только на сервере. */
    public static void castBloodSentence(ItemStack stack, Player player) {
        // Stops on the client; only the server keeps readings and marks.
        if (player.m_9236_().m_5776_()) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // A second cast is refused while this player already has a reading in READINGS, so each
        // player holds at most one.
        if (!(stack.m_41720_() instanceof BloodGrimoireItem)
                || !BloodGrimoireItem.hasBloodSentence(stack) || READINGS.containsKey(player.m_20148_())) {
            return;
        }
        // This base range of 8 blocks is also used by the per-tick distance check, where it is
        // widened by RANGE_SLACK.
        double range = 8.0;
        // The filter goes through creatureBehind, so a hit on a part of a multi-part creature
        // counts, and spectators and the caster are skipped.
        EntityHitResult hit = EntityUtils.rayTraceEntity(player,
                entity -> entity != player && !entity.m_5833_()
                        && creatureBehind(entity) != null, range);
        LivingEntity target = hit == null ? null : creatureBehind(hit.m_82443_());
        if (target == null) {
            say(player, "message.marrelics.bloodgrimoire.no_target");
            return;
        }
        /* Союзников не печатают, уже помеченную цель — тоже. */
        if (player.m_7307_(target) || target.m_7307_(player)) {
            say(player, "message.marrelics.bloodgrimoire.ally");
            return;
        }
        // Both the index and the effect are checked, so a target carrying the effect without an
        // index entry is still refused.
        if (INSCRIBED.contains(target.m_20148_())
                || target.m_21023_(ModEffects.INSCRIBED.get())) {
            say(player, "message.marrelics.bloodgrimoire.already_inscribed");
            return;
        }
        /* Цель должна принимать чистый урон. */
        if (!RelicDamageUtils.canApplyTrueDamage(target, player)) {
            say(player, "message.marrelics.bloodgrimoire.no_target");
            return;
        }
        // Payment comes after every target check, so a refused target costs nothing; a negative
        // result means the health fallback could not be afforded.
        double healthPaid = payForPage(player, stack);
        if (healthPaid < 0) {
            say(player, "message.marrelics.bloodgrimoire.no_blood");
            return;
        }
        long now = level.m_46467_();
        // With game time 1000, the reading ends at tick 1060, and the tick handler finishes it on
        // the first tick at or after that.
        READINGS.put(player.m_20148_(), new Reading(target.m_19879_(), now + CAST_TICKS, healthPaid));
        // Stage value 0 is sent when a reading starts, together with its length in ticks.
        ModNetwork.sendBloodSentence(player, target, 0, CAST_TICKS);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
                SoundSource.PLAYERS, 1.4F, 0.55F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_,
                SoundSource.PLAYERS, 0.9F, 0.5F);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12404_,
                SoundSource.PLAYERS, 0.7F, 0.6F);
    }

    /** Для частей составных существ берётся их родитель. */
    private static LivingEntity creatureBehind(Entity entity) {
        // Parts are swapped for their parent, so the resulting living creature is the one that
        // gets marked.
        if (entity instanceof PartEntity<?> part) {
            entity = part.getParent();
        }
        return entity instanceof LivingEntity living ? living : null;
    }

    /** Оплата страницы эссенцией, а если её нет — здоровьем.
     *  Вернёт -1, если здоровья не хватает. */
    private static double payForPage(Player player, ItemStack stack) {
        // Paid in health, 50000 / 400 = 125, which the cap almost always lowers: a player with 20
        // max health pays at most 20 × 0.35 = 7.
        int cost = 50000;
        EssenceBank bank = essenceBank;
        if (bank != null && bank.trySpend(player, cost)) {
            return 0;
        }
        double health = Math.min(cost / LP_PER_HEALTH, player.m_21233_() * MAX_HEALTH_FRACTION);
        // Health must stay above 1 after paying; at 8 health the 7-point cost would leave 1, so
        // the page is refused with -1.
        if (player.m_21223_() - health <= 1.0) {
            return -1;
        }
        player.m_21153_((float) (player.m_21223_() - health));
        // Both fields are set to 10 here, and again after recoil in breakReading.
        player.f_20916_ = 10;
        player.f_20917_ = 10;
        return health;
    }

    /* ------------------------------------------------------------------ */
    /* Тики чтения на сервере + визуал у всех рядом                        */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent
    public static void onReaderTick(TickEvent.PlayerTickEvent event) {
        // Handles only the end phase, so each reading is checked once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        /* Быстрый выход, пока никто не читает. */
        if (READINGS.isEmpty()) {
            return;
        }
        Player player = event.player;
        if (player.m_9236_().m_5776_()) {
            return;
        }
        Reading reading = READINGS.get(player.m_20148_());
        if (reading == null) {
            return;
        }
        // The grimoire must still be equipped as a curio; an empty stack means it was taken off,
        // and the reading breaks.
        ItemStack stack = findGrimoire(player);
        if (stack.m_41619_()) {
            breakReading(player, reading, stack);
            return;
        }
        /* Теневая пустота прерывает чтение. */
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) {
            breakReading(player, reading, stack);
            return;
        }
        // The target is looked up by numeric id in the reader's current level, so a target that
        // has left that level is not found and the reading breaks.
        Entity found = player.m_9236_().m_6815_(reading.targetId());
        if (!(found instanceof LivingEntity target) || !target.m_6084_()) {
            breakReading(player, reading, stack);
            return;
        }
        // Range is 8 × 1.35 = 10.8 blocks, compared as squared distance (116.64), and line of
        // sight is required too.
        double reach = 8.0 * RANGE_SLACK;
        if (player.m_20280_(target) > reach * reach || !player.m_142582_(target)) {
            breakReading(player, reading, stack);
            return;
        }
        /* Во время чтения читатель замедлен. */
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 2, false, false, false));
        // Completion is checked only after every break condition has passed on this tick.
        if (player.m_9236_().m_46467_() >= reading.endTick()) {
            finishReading(player, target, stack);
        }
    }

    /** Завершённое чтение: цель получает печать, гримуар уходит на КД. */
    private static void finishReading(Player player, LivingEntity target, ItemStack stack) {
        // The reading is removed before anything else, so even an early return here leaves no
        // reading behind.
        READINGS.remove(player.m_20148_());
        if (!(stack.m_41720_() instanceof BloodGrimoireItem grimoire)
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The sentence duration is in seconds and becomes ticks: 10 seconds gives 200.
        int durationTicks = (int) (BloodGrimoireItem.getSentenceDuration(stack) * 20.0);
        long now = level.m_46467_();
        target.m_7292_(new MobEffectInstance(ModEffects.INSCRIBED.get(),
                durationTicks, 0, false, true, true));
        // The mark's data comes from the grimoire at cast time: owner, absolute end tick, damage
        // bonus, drain fraction and next drain tick.
        CompoundTag data = target.getPersistentData();
        data.m_128362_(KEY_OWNER, player.m_20148_());
        data.m_128356_(KEY_END, now + durationTicks);
        data.m_128347_(KEY_DAMAGE, BloodGrimoireItem.getSentenceDamageBonus(stack));
        data.m_128347_(KEY_DRAIN, BloodGrimoireItem.getSentenceDrain(stack));
        // The first drain happens DRAIN_INTERVAL (20) ticks after the mark is applied.
        data.m_128356_(KEY_NEXT_DRAIN, now + DRAIN_INTERVAL);
        INSCRIBED.add(target.m_20148_());
        // Stage value 1 is sent on completion, with the mark's duration in ticks.
        ModNetwork.sendBloodSentence(player, target, 1, durationTicks);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11714_,
                SoundSource.PLAYERS, 1.6F, 0.5F);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12563_,
                SoundSource.HOSTILE, 0.35F, 0.4F);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11868_,
                SoundSource.HOSTILE, 0.8F, 0.6F);
        double head = target.m_20186_() + target.m_20206_() * 0.9;
        level.m_8767_(ModParticles.BLOOD_DROP.get(), target.m_20185_(), head,
                target.m_20189_(), 45, 0.35, 0.45, 0.35, 0.05);
        level.m_8767_(ModParticles.BLOOD_MIST.get(), target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 24,
                0.4, 0.6, 0.4, 0.02);
        // The full cooldown, converted from seconds to ticks, starts only on a completed reading.
        grimoire.addAbilityCooldown(stack, "bloodsentence",
                (int) (BloodGrimoireItem.getSentenceCooldown(stack) * 20.0));
        grimoire.spreadExperience(player, stack, 3);
        say(player, "message.marrelics.bloodgrimoire.inscribed", target.m_5446_());
    }

    /** Прерванное чтение: отдача здоровьем и часть КД. */
    private static void breakReading(Player player, Reading reading, ItemStack stack) {
        // The reading is removed first, so repeated break triggers on the same tick find nothing
        // and do nothing.
        READINGS.remove(player.m_20148_());
        Entity target = player.m_9236_().m_6815_(reading.targetId());
        if (target != null) {
            // Stage value 2 is sent with a length of 0, and only when the target can still be
            // found.
            ModNetwork.sendBloodSentence(player, target, 2, 0);
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11714_,
                    SoundSource.PLAYERS, 1.3F, 1.4F);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12018_,
                    SoundSource.PLAYERS, 0.7F, 0.6F);
            Vec3 chest = player.m_20182_().m_82520_(0, player.m_20206_() * 0.7, 0);
            level.m_8767_(ModParticles.BLOOD_DROP.get(), chest.f_82479_, chest.f_82480_,
                    chest.f_82481_, 30, 0.3, 0.3, 0.3, 0.12);
        }
        // With 7 health paid, the recoil is 3.5; when essence paid for the page, a 20-health
        // player loses 20 × 0.08 = 1.6 instead.
        double recoil = reading.healthPaid() > 0.0
                ? reading.healthPaid() * RECOIL_FRACTION
                : player.m_21233_() * RECOIL_WITHOUT_BLOOD;
        // Recoil is skipped entirely if it would leave the reader at 1 health or less; it is never
        // reduced to fit.
        if (recoil > 0.0 && player.m_21223_() - recoil > 1.0) {
            player.m_21153_((float) (player.m_21223_() - recoil));
            player.f_20916_ = 10;
            player.f_20917_ = 10;
        }
        // With a 30-second cooldown, a broken reading gives 600 × 0.34 = 204 ticks. An empty stack
        // skips this step.
        if (stack.m_41720_() instanceof BloodGrimoireItem grimoire) {
            grimoire.addAbilityCooldown(stack, "bloodsentence",
                    (int) (BloodGrimoireItem.getSentenceCooldown(stack) * 20.0
                            * BROKEN_COOLDOWN_FRACTION));
        }
        say(player, "message.marrelics.bloodgrimoire.broken");
    }

    /** Любой урон по читателю прерывает чтение. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onReaderHurt(LivingHurtEvent event) {
        // Runs at the lowest priority, so it sees the final amount after other handlers, including
        // the mark's damage bonus.
        if (event.isCanceled() || event.getAmount() <= 0) {
            return;
        }
        if (READINGS.isEmpty()) {
            return;
        }
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Reading reading = READINGS.get(player.m_20148_());
        if (reading == null) {
            return;
        }
        // findGrimoire may return an empty stack here; breakReading then still applies the recoil
        // but sets no cooldown.
        breakReading(player, reading, findGrimoire(player));
    }

    /** Новому наблюдателю читателя отправляется остаток идущего чтения. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (READINGS.isEmpty()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        if (!(event.getTarget() instanceof Player caster)) {
            return;
        }
        Reading reading = READINGS.get(caster.m_20148_());
        if (reading == null) {
            return;
        }
        // Sends what is left of the reading: if it ends at 1060 and the time is 1030, the new
        // viewer gets 30 ticks.
        long left = reading.endTick() - caster.m_9236_().m_46467_();
        if (left <= 0) {
            return;
        }
        Entity target = caster.m_9236_().m_6815_(reading.targetId());
        if (target == null) {
            return;
        }
        // Only the new viewer gets the packet, with stage value 0, like a fresh start.
        ModNetwork.sendBloodSentenceTo(viewer, caster, target,
                0, (int) left);
    }

    /* ------------------------------------------------------------------ */
    /* Печать на цели                                                     */
    /* ------------------------------------------------------------------ */

    /**
     * Поддерживает печать: возвращает снятый эффект и раз в {@link #DRAIN_INTERVAL} тиков
     * высасывает здоровье цели в пользу владельца. Печать снимается, когда срок вышел
     * или владельца нет в живых.
     */
    @SubscribeEvent
    public static void onInscribedTick(LivingEvent.LivingTickEvent event) {
        // Exits early while no creature is marked, so unmarked worlds do almost no work per living
        // tick.
        if (INSCRIBED.isEmpty()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()
                || !INSCRIBED.contains(victim.m_20148_())) {
            return;
        }
        CompoundTag data = victim.getPersistentData();
        long now = victim.m_9236_().m_46467_();
        // A missing owner UUID or a passed end tick removes the whole mark, including the effect.
        if (!data.m_128403_(KEY_OWNER) || now >= data.m_128454_(KEY_END)) {
            clearInscription(victim);
            return;
        }
        // The removed effect is given back for the mark's remaining ticks, at least 1, and only if
        // the creature accepts it.
        if (!victim.m_21023_(ModEffects.INSCRIBED.get())) {
            /* Снятый эффект возвращается на оставшийся срок печати. */
            MobEffectInstance mark = new MobEffectInstance(ModEffects.INSCRIBED.get(),
                    (int) Math.max(1, data.m_128454_(KEY_END) - now),
                    0, false, true, true);
            if (victim.m_7301_(mark)) {
                victim.m_7292_(mark);
            }
        }
        // Drains only once the stored next-drain tick is reached, which sets the 20-tick rhythm.
        if (now < data.m_128454_(KEY_NEXT_DRAIN)) {
            return;
        }
        // The next drain tick is moved forward before the owner lookup, so a failed lookup still
        // waits a full interval.
        data.m_128356_(KEY_NEXT_DRAIN, now + DRAIN_INTERVAL);
        // An owner who is offline, not found or dead ends the mark at this drain point.
        Player owner = ServerPlayers.byUuid(victim.m_9236_(), data.m_128342_(KEY_OWNER));
        if (owner == null || !owner.m_6084_()) {
            clearInscription(victim);
            return;
        }
        // The bite is a fraction of the victim's max health: 100 max health with a drain of 0.02
        // gives 2.
        float bite = (float) (victim.m_21233_() * data.m_128459_(KEY_DRAIN));
        if (bite <= 0.0F) {
            return;
        }
        // The owner is healed from the damage actually dealt, not from the planned bite: 2 taken
        // heals 2 × 0.5 = 1.
        float taken = RelicDamageUtils.applyTrueDamage(victim, bite, owner);
        if (taken <= 0.0F) {
            return;
        }
        owner.m_5634_(taken * DRAIN_TO_OWNER);
        if (victim.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ModParticles.BLOOD_DROP.get(), victim.m_20185_(),
                    victim.m_20186_() + victim.m_20206_() * 0.6, victim.m_20189_(),
                    6, 0.25, 0.35, 0.25, 0.03);
        }
    }

    /** Цель под печатью получает больше урона; чистый урон не усиливается. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onInscribedHurt(LivingHurtEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (INSCRIBED.isEmpty()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (!INSCRIBED.contains(victim.m_20148_())) {
            return;
        }
        // The damage bonus is skipped for damage the utility class reports as pure.
        if (RelicDamageUtils.isPureDamage(event.getSource())) {
            return;
        }
        CompoundTag data = victim.getPersistentData();
        // A creature that is indexed but has no owner UUID gets no bonus.
        if (!data.m_128403_(KEY_OWNER)) {
            return;
        }
        // A damage bonus of 0.25 turns a 10-damage hit into 10 × 1.25 = 12.5.
        event.setAmount(event.getAmount()
                * (float) (1.0 + data.m_128459_(KEY_DAMAGE)));
    }

    /** Лечение цели под печатью ослаблено. */
    @SubscribeEvent
    public static void onInscribedHeal(LivingHealEvent event) {
        if (INSCRIBED.isEmpty()) {
            return;
        }
        if (!INSCRIBED.contains(event.getEntity().m_20148_())) {
            return;
        }
        // Every heal on a marked creature is multiplied by 0.7, so a 4-point heal becomes 2.8; the
        // mark's data is not checked.
        event.setAmount(event.getAmount() * HEAL_REDUCTION);
    }

    /** Смерть помеченного игрока или босса добавляет печать в гримуар владельца. */
    @SubscribeEvent
    public static void onInscribedDeath(LivingDeathEvent event) {
        if (INSCRIBED.isEmpty()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) {
            return;
        }
        if (!INSCRIBED.contains(victim.m_20148_())) {
            return;
        }
        CompoundTag data = victim.getPersistentData();
        // The owner is read before clearInscription wipes the data.
        UUID ownerId = data.m_128403_(KEY_OWNER) ? data.m_128342_(KEY_OWNER) : null;
        /* Печать снимается при любой смерти. */
        clearInscription(victim);
        if (ownerId == null) {
            return;
        }
        /* Засчитываются только игроки и боссы, но не тени. */
        if (!(victim instanceof Player) && !BossUtils.isBoss(victim)) {
            return;
        }
        if (ShadowMarker.isShadow(victim)) {
            return;
        }
        // The owner must be online in the victim's level and have the grimoire equipped for a seal
        // to count.
        Player owner = ServerPlayers.byUuid(victim.m_9236_(), ownerId);
        if (owner == null) {
            return;
        }
        ItemStack stack = findGrimoire(owner);
        if (!(stack.m_41720_() instanceof BloodGrimoireItem grimoire)) {
            return;
        }
        // The seal count is compared before and after adding; an unchanged count means the page is
        // already full.
        int before = BloodGrimoireItem.getSeals(stack);
        int seals = BloodGrimoireItem.addSeal(stack);
        // Experience is given even when the page is full.
        grimoire.spreadExperience(owner, stack, 5);
        if (victim.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11714_,
                    SoundSource.PLAYERS, 1.5F, 0.45F);
            level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11738_,
                    SoundSource.PLAYERS, 0.5F, 0.4F);
            level.m_8767_(ModParticles.BLOOD_DROP.get(), victim.m_20185_(),
                    victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_(),
                    60, 0.4, 0.6, 0.4, 0.15);
        }
        if (seals > before) {
            say(owner, "message.marrelics.bloodgrimoire.sealed", victim.m_5446_(),
                    Component.m_237113_(String.valueOf(seals)),
                    Component.m_237113_(String.valueOf(BloodGrimoireItem.MAX_SEALS)));
        } else {
            say(owner, "message.marrelics.bloodgrimoire.page_full");
        }
    }

    /* ------------------------------------------------------------------ */
    /* Персистентность: рестарт/перезаход                                 */
    /* ------------------------------------------------------------------ */

    /** Существа с сохранённой печатью возвращаются в индекс; истёкшие печати снимает тик. */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Marks are indexed on the server only.
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        // Only the owner key is checked here; a mark that has already expired is removed by the
        // next living tick.
        if (!living.getPersistentData().m_128403_(KEY_OWNER)) {
            return;
        }
        INSCRIBED.add(living.m_20148_());
    }

    /**
     * Empties the index entry, all five keys and the effect together, so no part of a mark is left
     * behind.
     */
    private static void clearInscription(LivingEntity victim) {
        INSCRIBED.remove(victim.m_20148_());
        CompoundTag data = victim.getPersistentData();
        data.m_128473_(KEY_OWNER);
        data.m_128473_(KEY_END);
        data.m_128473_(KEY_DAMAGE);
        data.m_128473_(KEY_DRAIN);
        data.m_128473_(KEY_NEXT_DRAIN);
        victim.m_21195_(ModEffects.INSCRIBED.get());
    }

    /* ------------------------------------------------------------------ */
    /* Обвязка                                                            */
    /* ------------------------------------------------------------------ */

    private static ItemStack findGrimoire(Player player) {
        // Callers treat an empty stack as "not equipped".
        return EntityUtils.findEquippedCurio(player, ModItems.BLOODGRIMOIRE.get());
    }

    private static void say(Player player, String key, Component... args) {
        // Sends a translated message with the given components as arguments, with the overlay flag
        // set to true.
        player.m_5661_(Component.m_237110_(key, (Object[]) args), true);
    }
}
