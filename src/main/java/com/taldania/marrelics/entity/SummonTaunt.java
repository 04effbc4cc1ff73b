package com.taldania.marrelics.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Holds a taunted mob's attention on a summon. The taunt is kept in several layers:
 *
 * <ol>
 *   <li><strong>Brain memory</strong> (attack target) for brain-based mobs.</li>
 *   <li><strong>{@link Mob#setTarget}</strong> for goals that read the target field directly.</li>
 *   <li><strong>{@link LivingChangeTargetEvent} redirect</strong> (server only), which turns any other
 *       target change back onto the taunter.</li>
 *   <li><strong>Enforcement</strong> ({@link #enforce}), which re-forces the taunter as target and memory
 *       if they have drifted apart.</li>
 * </ol>
 *
 * State lives in the mob's persistent NBT, so any {@link Mob} can be taunted.
 */
public final class SummonTaunt {

    /**
     * Both keys live in the mob's persistent NBT; clear removes them together, so a taunt is
     * either fully present or fully absent.
     */
    private static final String TAUNTER = "marrelics:taunted_by";
    private static final String UNTIL = "marrelics:taunted_until";
    /**
     * Duration in game ticks: 120 ticks at 20 ticks per second is 6 seconds.
     */
    private static final int DURATION = 120; // 6s
    /**
     * Compared against squared distance, so no square root is needed: 32 * 32 = 1024.
     */
    private static final double RANGE_SQR = 1024.0; // 32 blocks

    private SummonTaunt() {}

    /** Taunts the struck mob onto the summon. */
    public static void apply(Mob struck, LivingEntity summon) {
        CompoundTag tag = struck.getPersistentData();
        tag.m_128362_(TAUNTER, summon.m_20148_());
        // Stores an absolute expiry game time rather than a countdown, so nothing has to tick it
        // down; a taunt applied at time 1000 ends after time 1120.
        tag.m_128356_(UNTIL, struck.m_9236_().m_46467_() + DURATION);
        struck.m_6703_(summon);
        // The expiry is written before force so the redirect hook already sees an active taunt if
        // force triggers a target-change event.
        force(struck, summon);
    }

    /** The live taunter still holding this mob's attention, or {@code null} once it has expired/died/left range. */
    @Nullable
    public static LivingEntity taunterOf(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        // Cheap early exit for untaunted mobs before any entity lookup.
        if (!tag.m_128441_(UNTIL)) return null;
        // The taunter can only be resolved by UUID on a server level, so client-side mobs never
        // report a taunter.
        if (!(mob.m_9236_() instanceof ServerLevel level)) return null;
        if (mob.m_9236_().m_46467_() > tag.m_128454_(UNTIL) || !tag.m_128403_(TAUNTER)) {
            // Expiry and a missing UUID both clear the tags, so later calls exit at the first
            // check.
            clear(mob);
            return null;
        }
        Entity taunter = level.m_8791_(tag.m_128342_(TAUNTER));
        // A dead, unloaded or distant taunter ends the taunt for good instead of leaving it
        // waiting.
        if (!(taunter instanceof LivingEntity living) || !living.m_6084_() || mob.m_20280_(living) > RANGE_SQR) {
            clear(mob);
            return null;
        }
        return living;
    }

    /** Redirects any target change that isn't already the taunter. */
    public static void redirect(LivingChangeTargetEvent event) {
        Entity entity = event.getEntity();
        // Only server-side mobs are redirected; client copies are left alone.
        if (!(entity instanceof Mob mob) || entity.m_9236_().f_46443_) return;
        if (!mob.getPersistentData().m_128441_(UNTIL)) return;
        LivingEntity taunter = taunterOf(mob);
        // Comparing with the current new target avoids rewriting an event that already points at
        // the taunter.
        if (taunter != null && event.getNewTarget() != taunter) {
            event.setNewTarget(taunter);
        }
    }

    /** Re-forces the taunter as target/memory if the mob's target has drifted. */
    public static void enforce(Mob mob) {
        if (!mob.getPersistentData().m_128441_(UNTIL)) return;
        LivingEntity taunter = taunterOf(mob);
        // Only re-forces when the target has drifted, so an already correct mob is not reset every
        // call.
        if (taunter != null && mob.m_5448_() != taunter) {
            force(mob, taunter);
        }
    }

    private static void force(Mob mob, LivingEntity target) {
        mob.m_6710_(target);
        // The brain memory is set as well as the target field, so brain-driven mobs and
        // goal-driven mobs both follow the taunter.
        mob.m_6274_().m_21879_(MemoryModuleType.f_26372_, target);
    }

    public static void clear(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        tag.m_128473_(TAUNTER);
        tag.m_128473_(UNTIL);
    }

    public static boolean isTauntedBy(Mob mob, Entity summon) {
        CompoundTag tag = mob.getPersistentData();
        // Unlike taunterOf this neither checks range or liveness nor clears stale tags; it only
        // compares the stored UUID and expiry time.
        return tag.m_128403_(TAUNTER) && tag.m_128342_(TAUNTER).equals(summon.m_20148_())
                && mob.m_9236_().m_46467_() <= tag.m_128454_(UNTIL);
    }
}
