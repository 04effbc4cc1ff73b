package com.taldania.marrelics.entity;

import com.taldania.marrelics.config.ModConfig;
import com.taldania.marrelics.entity.shadow.ShadowMarker;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Makes hostile mobs fight player summons:
 *
 *  - hostile mobs are handed a {@link SummonTargetGoal} as they join the level, so they go for nearby
 *    summons on sight;
 *  - a summon that strikes a mob taunts that mob onto itself ({@link #onSummonStrikes});
 *  - {@link SummonTaunt} gets a say on every target change and re-checks each mob every 10 ticks.
 *
 * The goal wiring and the strike taunt are gated by {@link ModConfig#MOBS_TARGET_SUMMONS}.
 */
@Mod.EventBusSubscriber(modid = "marrelics")
public final class SummonAggroEvents {

    /** How far the summon-hunting goal looks for a summon. */
    private static final double AGGRO_RANGE = 16.0;

    private SummonAggroEvents() {
    }

    /** Wire the summon-hunter onto every eligible mob as it joins the level. */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // The goal is wired on the server only, since the client runs no target goals.
        if (event.getLevel().f_46443_) {
            return;
        }
        if (!ModConfig.MOBS_TARGET_SUMMONS.get()) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob) || !huntsOnSight(mob)) {
            return;
        }
        for (WrappedGoal w : mob.f_21346_.m_148105_()) {
            if (w.m_26015_() instanceof SummonTargetGoal) {
                return; // already wired — entities can join a level more than once
            }
        }
        // Priority 0 ranks this goal ahead of the mob's other target goals.
        mob.f_21346_.m_25352_(0, new SummonTargetGoal(mob));
    }

    /**
     * A summon just struck a mob that is not itself a summon: taunt the mob onto it. Runs at the lowest
     * priority, after the other handlers of the hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSummonStrikes(LivingHurtEvent event) {
        if (!ModConfig.MOBS_TARGET_SUMMONS.get()) {
            return; // feature off: a summon's hit only hurts, never redirects
        }
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker.m_9236_().f_46443_) {
            return;
        }
        if (!(event.getEntity() instanceof Mob victim)) {
            return;
        }
        // A summon hitting another summon causes no taunt.
        if (isSummon(attacker) && !isSummon(victim)) {
            SummonTaunt.apply(victim, attacker);
        }
    }

    /** Every target change goes through {@link SummonTaunt#redirect}. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        SummonTaunt.redirect(event);
    }

    /** Every 10 ticks, let {@link SummonTaunt#enforce} re-check the mob on the server. */
    @SubscribeEvent
    public static void onMobTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_) {
            return;
        }
        // Each mob's own age sets its phase in the 10-tick cycle, which spreads the checks across
        // ticks.
        if (mob.f_19797_ % 10 != 0) {
            return;
        }
        SummonTaunt.enforce(mob);
    }

    /** Only hostile mobs that are neither neutral nor summons themselves hunt summons on sight. */
    private static boolean huntsOnSight(Mob mob) {
        return mob instanceof Enemy
                && !(mob instanceof NeutralMob)
                && !(mob instanceof OwnedCombatant);
    }

    /**
     * An {@link OwnedCombatant} counts as a summon while it has an owner; any other entity counts as one
     * when {@link ShadowMarker} marks it as a shadow.
     */
    public static boolean isSummon(LivingEntity entity) {
        return entity instanceof OwnedCombatant summon
                ? summon.m_21805_() != null
                : ShadowMarker.isShadow(entity);
    }

    /** Targets the nearest summon, searching no farther than {@link #AGGRO_RANGE}. */
    private static final class SummonTargetGoal extends NearestAttackableTargetGoal<Mob> {
        SummonTargetGoal(Mob mob) {
            // A 10 means a roughly 1-in-10 chance per tick to start. The summon must be visible,
            // but need not be reachable. Only entities passing isSummon qualify.
            super(mob, Mob.class, 10, true, false, SummonAggroEvents::isSummon);
        }

        @Override
        public boolean m_8036_() {
            // a mob that is itself a summon never hunts summons
            if (isSummon(f_26135_)) {
                return false;
            }
            return super.m_8036_();
        }

        /** Search only the close range even on a mob whose follow range is much larger. */
        @Override
        protected double m_7623_() {
            // Taking the min means the range is never widened past a smaller follow range.
            return Math.min(super.m_7623_(), AGGRO_RANGE);
        }
    }
}
