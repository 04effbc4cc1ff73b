/*
 * Applies Damon's Blessing lifesteal. When a living attacker deals damage, findOwnerNearby locates
 * a player whose equipped relic covers that attacker, and the attacker heals by a percentage of
 * the damage. That percentage is boosted for the owner during Wrath when the relic is at level 5
 * or above. Wrath is a timed flag in the player's persistent data: it is reset to false at login
 * and cleared by onPlayerTick once "damons_wrath_end_time" is reached. Each heal also grants relic
 * experience and spawns dark red dust around the attacker.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.items.DamonsBlessingItem;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.Allies;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Обработчик событий для реликвии "Благословение Демона"
 * Управляет эффектом Ярости, вампиризмом и особыми бонусами 5 уровня
 */
@Mod.EventBusSubscriber
public class DamonsBlessingEventHandler {
    /**
     * Dark red dust with RGB 0.6/0/0 at scale 1.0, shared by all heals.
     */
    private static final DustParticleOptions BLOOD_PARTICLE = new DustParticleOptions(new Vector3f(0.6f, 0.0f, 0.0f), 1.0f);

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }

        // Only the flag is reset, so a flag left in persistent data cannot carry Wrath over into a
        // new login. The stored end time is left untouched.
        event.getEntity().getPersistentData().m_128379_("damons_wrath_active", false);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Player player = event.player;

        if (player.m_9236_().f_46443_) {
            return;
        }

        if (!player.getPersistentData().m_128471_("damons_wrath_active")) {
            return;
        }

        long endTime = player.getPersistentData().m_128454_("damons_wrath_end_time");

        // Expiry is checked only here. onLivingHurt reads only the flag, so the bonus lasts until
        // this check clears it.
        if (player.m_9236_().m_46467_() >= endTime) {
            player.getPersistentData().m_128379_("damons_wrath_active", false);
        }
    }

    // Обработка вампиризма при нанесении урона
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }

        DamageSource source = event.getSource();
        if (source == null) return;

        // Игнорируем урон от умений
        if (source.m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE)) {
            return;
        }

        // Prefers m_7639_ and falls back to m_7640_ when it is null. The result must be a
        // LivingEntity for any heal to happen.
        Entity attacker = source.m_7639_();
        if (attacker == null) {
            attacker = source.m_7640_();
        }

        if (!(attacker instanceof LivingEntity)) return;
        LivingEntity ally = (LivingEntity) attacker;

        // An attacker under SHADOW_VOID gets no lifesteal, the same exclusion the Crimson Shield
        // handler applies to victims.
        if (ally.m_21023_(ModEffects.SHADOW_VOID.get())) return;

        LivingEntity target = event.getEntity();
        float damage = event.getAmount();
        if (damage <= 0) return;

        Player owner = findOwnerNearby(ally);
        if (owner == null) return;

        // The percentages and level come from the owner's relic, even when the healer is a pet or
        // another ally.
        ItemStack stack = EntityUtils.findEquippedCurio(owner, ModItems.DAMONS_BLESSING.get());
        if (stack.m_41619_()) return;

        if (!(stack.m_41720_() instanceof DamonsBlessingItem relic)) return;

        boolean isOwner = (ally == owner);
        boolean wrathActive = owner.getPersistentData().m_128471_("damons_wrath_active");

        // Checked after the owner lookup, so an attacker matched through ownership must still pass
        // Allies.isFriendly.
        if (!isAlly(owner, ally)) return;

        double lifesteal = DamonsBlessingItem.getLifestealPercent(stack);

        // Если владелец наносит урон во время Ярости (уровень 5+) -> добавляем бонусное хилилово
        if (isOwner && wrathActive && relic.getLevel(stack) >= 5) {
            lifesteal += DamonsBlessingItem.getBonusLifestealPercent(stack);
        }

        // Example: 10 damage with a lifesteal of 0.15 heals 1.5. During Wrath at level 5 with a
        // bonus of 0.10, it heals 2.5.
        float healAmount = (float) (damage * lifesteal);

        if (healAmount <= 0) return;

        // Исцеление не может превышать оставшееся ХП жертвы
        float maxHeal = Math.min(target.m_21223_(), healAmount);

        // The cap uses the victim's m_21223_ value, so a victim at 0 yields no heal.
        if (maxHeal <= 0) return;

        ally.m_5634_(maxHeal);

        // Начисляем опыт реликвии за исцеление
        int xp = Math.max(1, (int) Math.ceil(maxHeal));
        relic.spreadExperience(owner, stack, xp);

        // Спавним частицы крови от того, на ком проходит вампиризм
        if (owner.m_9236_() instanceof ServerLevel serverLevel) {
            // Больше частиц во время Ярости
            int particleCount = (wrathActive && isOwner) ? 12 : 6;

            for (int i = 0; i < particleCount; i++) {
                // Random offsets span 1.5 times the attacker's m_20205_ value horizontally and up
                // to its m_20206_ value vertically, with one particle per call.
                double ox = (serverLevel.f_46441_.m_188500_() - 0.5) * ally.m_20205_() * 1.5;
                double oy = serverLevel.f_46441_.m_188500_() * ally.m_20206_();
                double oz = (serverLevel.f_46441_.m_188500_() - 0.5) * ally.m_20205_() * 1.5;

                serverLevel.m_8767_(
                        BLOOD_PARTICLE,
                        ally.m_20185_() + ox,
                        ally.m_20186_() + oy,
                        ally.m_20189_() + oz,
                        1, // Count
                        0.0, 0.05, 0.0, // Дельта
                        0.02 // Скорость
                );
            }
        }
    }


    /**
     * Checks in order: the attacker carrying the relic itself, with no range limit; the Player
     * owner of a TamableAnimal; the owner of an IllusionEntity; then any player in a box inflated
     * by 9.0. The last three branches require the attacker to be within that bearer's getRadius.
     * The first match wins, so a pet whose owner lacks the relic or is out of range can still fall
     * through to a nearby friendly bearer.
     */
    private static Player findOwnerNearby(LivingEntity entity) {
        // Сам игрок несет реликвию
        if (entity instanceof Player) {
            Player player = (Player) entity;
            ItemStack stack = EntityUtils.findEquippedCurio(player, ModItems.DAMONS_BLESSING.get());
            if (!stack.m_41619_() && stack.m_41720_() instanceof DamonsBlessingItem) {
                return player;
            }
        }

        // Прирученные экземпляры (TamableAnimal) - проверяем хозяина
        if (entity instanceof TamableAnimal) {
            TamableAnimal tameable = (TamableAnimal) entity;

            if (tameable.m_269323_() instanceof Player) {
                Player owner = (Player) tameable.m_269323_();
                ItemStack stack = EntityUtils.findEquippedCurio(owner, ModItems.DAMONS_BLESSING.get());
                if (!stack.m_41619_() && stack.m_41720_() instanceof DamonsBlessingItem) {
                    // У экземпляров использует РАДИУС (а не бесконечную зону)
                    double radius = DamonsBlessingItem.getRadius(stack);
                    // Squared distances are compared to avoid a square root: a radius of 6 accepts
                    // any squared distance up to 36.
                    if (entity.m_20280_(owner) <= radius * radius) {
                        return owner;
                    }
                }
            }
        }

        // Иллюзии
        if (entity instanceof IllusionEntity) {
            IllusionEntity illusion = (IllusionEntity) entity;
            Player owner = illusion.getOwner();
            if (owner != null) {
                ItemStack stack = EntityUtils.findEquippedCurio(owner, ModItems.DAMONS_BLESSING.get());
                if (!stack.m_41619_() && stack.m_41720_() instanceof DamonsBlessingItem) {
                    double radius = DamonsBlessingItem.getRadius(stack);
                    if (entity.m_20280_(owner) <= radius * radius) {
                        return owner;
                    }
                }
            }
        }

        // Players outside this box are never found by this last branch, even if their getRadius is
        // larger than 9.
        AABB searchBox = entity.m_20191_().m_82400_(9.0);
        List<Player> nearbyPlayers = entity.m_9236_().m_45976_(Player.class, searchBox);

        for (Player nearbyPlayer : nearbyPlayers) {
            ItemStack stack = EntityUtils.findEquippedCurio(nearbyPlayer, ModItems.DAMONS_BLESSING.get());
            if (!stack.m_41619_() && stack.m_41720_() instanceof DamonsBlessingItem) {
                double radius = DamonsBlessingItem.getRadius(stack);

                // Проверяем, что именно находится В РАДИУСЕ владельца
                if (entity.m_20280_(nearbyPlayer) <= radius * radius) {
                    if (isAlly(nearbyPlayer, entity)) {
                        return nearbyPlayer;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Both the final-branch check and onLivingHurt's check go through this, so one friendliness
     * rule applies to both.
     */
    private static boolean isAlly(Player owner, LivingEntity entity) {
        return Allies.isFriendly(owner, entity);
    }
}
