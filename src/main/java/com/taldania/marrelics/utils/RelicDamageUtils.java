package com.taldania.marrelics.utils;

import com.taldania.marrelics.event.ArcaneSuppressionHandler;
import com.taldania.marrelics.registry.ModDamageTypeTags;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Истинный урон: напрямую по поглощению и здоровью, в обход брони и кадров неуязвимости.
 */
public class RelicDamageUtils {

    /**
     * This overload is never silent and uses the PURE type.
     */
    public static float applyTrueDamage(LivingEntity target, float damage, LivingEntity attacker) {
        return applyTrueDamage(target, damage, attacker, false);
    }

    /**
     * Проверяет, можно ли нанести цели истинный урон: те же отсечки, что и в
     * {@link #applyTrueDamage}, без событий и изменения здоровья.
     */
    public static boolean canApplyTrueDamage(LivingEntity target, LivingEntity attacker) {
        if (target == null) return false;
        if (!target.m_6084_() || target.m_21224_()) return false;
        if (target.m_213877_()) return false;

        if (target.m_5833_()) return false;

        if (target.m_20147_()) return false;
        if (target instanceof Player p && p.m_150110_().f_35934_) return false;
        if (!target.m_5789_()) return false;
        if (target instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon dragon
                && dragon.m_31157_().m_31415_().m_7309_()
                == net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase.f_31386_) {
            return false;
        }

        if (target instanceof Player victim && attacker instanceof Player source) {
            // A player can never deal true damage to themselves through this path.
            if (victim == source) return false;

            // With a server present, player-versus-player damage also depends on m_129799_.
            if (victim.m_20194_() != null && !victim.m_20194_().m_129799_()) return false;

            // The check runs in both directions, so either side reporting m_7307_ blocks the
            // damage.
            if (victim.m_7307_(source) || source.m_7307_(victim)) return false;
        }

        return true;
    }

    public static float applyTrueDamage(LivingEntity target, float damage, @Nullable LivingEntity attacker,
            boolean silent) {
        // The attacker is also passed as the direct entity of the source.
        return applyTrueDamage(target, damage, attacker, silent, ModDamageTypeTags.PURE, attacker);
    }

    /**
     * Наносит цели истинный урон.
     *
     * silent:
     *   true — {@code LivingHurtEvent} не публикуется, урон приглушается через
     *   {@link ArcaneSuppressionHandler}; цели-игроку отправляется
     *   {@code ModNetwork#sendSilentHurt}.
     *   false — урон проходит через {@code LivingHurtEvent}, и рассылается ванильное событие урона.
     */
    public static float applyTrueDamage(LivingEntity target, float damage, @Nullable LivingEntity attacker,
            boolean silent, net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type,
            @Nullable net.minecraft.world.entity.Entity direct) {
        if (damage <= 0.0F) return 0.0F;

        if (!canApplyTrueDamage(target, attacker)) return 0.0F;

        // Источник с заданным типом урона (по умолчанию {@link ModDamageTypeTags#PURE})
        DamageSource source = pureSource(target.m_9236_(), type, direct, attacker);

        // This check runs on the actual source, so it respects the chosen damage type.
        // canApplyTrueDamage cannot do this.
        if (target.m_6673_(source)) return 0.0F;

        // A cancelled attack stops everything, before any hurt event or health change.
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(target, source, damage))) return 0.0F;

        // Обычный урон проходит через LivingHurtEvent, тихий только приглушается.
        // Ни то, ни другое не может увеличить урон.
        float afterHurt = damage;
        if (!silent) {
            LivingHurtEvent hurt = new LivingHurtEvent(target, source, damage);
            if (MinecraftForge.EVENT_BUS.post(hurt)) return 0.0F;
            // Listeners may lower the amount but never raise it. For example, damage 8 with the
            // event set to 12 still gives 8.
            afterHurt = Math.min(hurt.getAmount(), damage);
            if (afterHurt <= 0.0F) return 0.0F;
        } else {
            afterHurt = ArcaneSuppressionHandler.dampen(attacker, damage);
            if (afterHurt <= 0.0F) return 0.0F;
        }

        LivingDamageEvent taken = new LivingDamageEvent(target, source, afterHurt);
        if (MinecraftForge.EVENT_BUS.post(taken)) return 0.0F;

        // The same cap applies after LivingDamageEvent, so finalDamage never exceeds the amount
        // that entered this method.
        float finalDamage = Math.min(taken.getAmount(), afterHurt);
        if (finalDamage <= 0.0F) return 0.0F;

        // Absorption is consumed first and only the rest reaches health. For example, absorption 4
        // and damage 10 give absorbed 4 and toHealth 6.
        float absorbed = Math.min(target.m_6103_(), finalDamage);
        if (absorbed > 0.0F) target.m_7911_(target.m_6103_() - absorbed);

        float toHealth = finalDamage - absorbed;
        // defer may change how much reaches health now. The result is still clamped so health
        // never goes below 0.
        toHealth = com.taldania.marrelics.event.LastDaySpoolEventHandler.defer(target, source, toHealth);
        // Health is set directly, so no vanilla hurt path runs. Everything that path would do is
        // repeated by hand below.
        float newHealth = Math.max(0.0F, target.m_21223_() - toHealth);
        target.m_21153_(newHealth);

        // В боевой трекер пишем только урон, дошедший до здоровья
        if (toHealth > 0.0F) {
            target.m_21231_().m_289194_(source, toHealth);
        }
        // Запоминаем атакующего, если тип урона это допускает
        if (attacker != null) {
            if (!source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268718_)) {
                target.m_6703_(attacker);
            }
            // Для игрока отдельно засчитываем удар игрока и его таймер
            if (attacker instanceof Player pl) {
                creditPlayer(target, pl);
            }
        }
        // Death runs only when the totem does not save the target. A saved target keeps the health
        // of 1 set in cheatDeath.
        if (newHealth <= 0.0F && !cheatDeath(target, source)) {
            target.m_6667_(source);
            if (target instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon dragon) {
                // The dragon is handled after m_6667_, so beginDragonDeath can reset it to 1
                // health depending on its current phase.
                beginDragonDeath(dragon);
            }
        }
        // This runs on every hit that gets this far, including one that just killed the target.
        target.f_19802_ = 0;

        // Тихий урон: только отдельный пакет цели-игроку; иначе ванильное событие урона
        if (target.m_9236_() instanceof ServerLevel level) {
            if (silent) {
                if (target instanceof ServerPlayer victim) {
                    com.taldania.marrelics.network.ModNetwork.sendSilentHurt(victim);
                }
            } else {
                level.m_269196_(target, source);
            }
        }
        return finalDamage;
    }

    /**
     * Урон по части сущности переносится на её родителя, если тот — {@link LivingEntity}.
     */
    public static float applyTrueDamageToPart(PartEntity<?> part, float damage, @Nullable LivingEntity attacker,
            net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type,
            @Nullable net.minecraft.world.entity.Entity direct) {
        // A part whose parent is not a LivingEntity takes no damage and returns 0.
        if (part.getParent() instanceof LivingEntity parent) {
            // Part damage always goes through the non-silent path.
            return applyTrueDamage(parent, damage, attacker, false, type, direct);
        }
        return 0.0F;
    }

    /**
     * Засчитывает удар игроку и через рефлексию выставляет таймер удара игрока
     * (поле {@code f_20889_}) в 100.
     */
    private static void creditPlayer(LivingEntity target, Player player) {
        target.m_6598_(player);
        var field = hurtByPlayerTimeField();
        if (field == null) return;
        try {
            // Access failures are ignored. Only the timer is skipped, and m_6598_ above has
            // already run.
            field.setInt(target, 100);
        } catch (IllegalAccessException | IllegalArgumentException ignored) {
        }
    }

    private static java.lang.reflect.Field hurtByPlayerTime;
    private static boolean hurtByPlayerTimeLookedUp;

    // Поле ищется один раз; при неудаче остаётся null
    private static java.lang.reflect.Field hurtByPlayerTimeField() {
        if (!hurtByPlayerTimeLookedUp) {
            // The flag is set before the lookup, so a failed lookup is never retried. Every later
            // call then skips the timer.
            hurtByPlayerTimeLookedUp = true;
            try {
                hurtByPlayerTime = net.minecraftforge.fml.util.ObfuscationReflectionHelper
                        .findField(LivingEntity.class, "f_20889_");
            } catch (Throwable ignored) {
                hurtByPlayerTime = null;
            }
        }
        return hurtByPlayerTime;
    }

    /**
     * Если текущая фаза дракона не возвращает true из {@code m_7080_}, оставляет ему
     * 1 здоровья и переводит его в фазу {@code EnderDragonPhase.f_31386_}.
     */
    private static void beginDragonDeath(net.minecraft.world.entity.boss.enderdragon.EnderDragon dragon) {
        // When the current phase returns true from m_7080_, nothing is changed.
        if (dragon.m_31157_().m_31415_().m_7080_()) return;
        dragon.m_21153_(1.0f);
        dragon.m_31157_().m_31416_(net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase.f_31386_);
    }

    private static DamageSource pureSource(Level level, net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type,
            @Nullable net.minecraft.world.entity.Entity direct, @Nullable net.minecraft.world.entity.Entity attacker) {
        return new DamageSource(level.m_9598_()
                .m_175515_(net.minecraft.core.registries.Registries.f_268580_).m_246971_(type), direct, attacker);
    }

    /**
     * Пытается спасти цель тотемом бессмертия из руки. Возвращает true, если смерть
     * предотвращена. Для урона с тегом {@code DamageTypeTags#f_268738_} не срабатывает.
     */
    private static boolean cheatDeath(LivingEntity target, DamageSource source) {
        // Sources with this tag can never be prevented by a totem.
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return false;

        net.minecraft.world.item.ItemStack used = null;
        // Hands are checked in enum order. Only the first totem that Forge allows is used, and
        // only one item is removed.
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            net.minecraft.world.item.ItemStack held = target.m_21120_(hand);
            if (held.m_150930_(net.minecraft.world.item.Items.f_42747_)
                    && net.minecraftforge.common.ForgeHooks.onLivingUseTotem(target, source, held, hand)) {
                // The copy is taken before the stack shrinks, so the trigger below receives the
                // stack as it was used.
                used = held.m_41777_();
                held.m_41774_(1);
                break;
            }
        }
        if (used == null) return false;

        if (target instanceof net.minecraft.server.level.ServerPlayer player) {
            player.m_6278_(net.minecraft.stats.Stats.f_12982_
                    .m_12902_(net.minecraft.world.item.Items.f_42747_), 1);
            net.minecraft.advancements.CriteriaTriggers.f_10551_.m_74431_(player, used);
        }
        // Health is restored before m_21219_ and the new effects, so the target leaves this method
        // alive at 1 health.
        target.m_21153_(1.0F);
        target.m_21219_();
        target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19605_, 900, 1));
        target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19617_, 100, 1));
        target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19607_, 800, 0));
        target.m_9236_().m_7605_(target, (byte) 35);
        return true;
    }

    /**
     * Наносит игроку отложенный урон напрямую: боевой трекер, здоровье, атакующий,
     * статистика {@code Stats#f_12931_}, тотем и смерть. Нечисловые и неположительные
     * суммы игнорируются.
     */
    public static void applyDeferredPayment(ServerPlayer player, float amount, DamageSource source) {
        // NaN, infinite, zero and negative amounts are dropped before anything changes.
        if (!Float.isFinite(amount) || amount <= 0.0F || !player.m_6084_()) return;
        if (player.m_5833_() || player.m_150110_().f_35934_ || player.m_20147_()) return;

        float before = player.m_21223_();
        // The combat tracker is updated before health changes, using the full amount. Absorption
        // is not consumed here.
        player.m_21231_().m_289194_(source, amount);
        player.m_21153_(Math.max(0.0F, before - amount));

        // Only a LivingEntity attacker is recorded. Crediting to a player also needs the entity to
        // be a Player.
        if (source.m_7639_() instanceof net.minecraft.world.entity.LivingEntity attacker) {
            player.m_6703_(attacker);
        }
        if (source.m_7639_() instanceof Player attackerPlayer) {
            creditPlayer(player, attackerPlayer);
        }
        // amount * 10 должно остаться в пределах float
        if (amount < 3.4028235E37F) {
            // The stat is stored as tenths. For example, an amount of 2.5 adds 25.
            player.m_36222_(net.minecraft.stats.Stats.f_12931_, Math.round(amount * 10.0F));
        }

        if (player.m_21223_() <= 0.0F && !cheatDeath(player, source)) {
            player.m_6667_(source);
        }
        // The packet goes out only if the player is still alive, either after a totem save or
        // because health stayed above 0.
        if (player.m_6084_()) {
            com.taldania.marrelics.network.ModNetwork.sendSilentHurt(player);
        }
    }

    /**
     * Проверяет, имеет ли источник тег {@link ModDamageTypeTags#IS_PURE_DAMAGE}.
     */
    public static boolean isPureDamage(DamageSource source) {
        return source.m_269533_(ModDamageTypeTags.IS_PURE_DAMAGE);
    }
}
