package com.taldania.marrelics.entity.shadow;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.util.BossUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Builds a "shadow" — a copy of a defeated mob's type that inherits a share of its stats and gear and is
 * bound to the player who made it.
 */
public final class ShadowFactory {

    /** Scoreboard team every shadow joins. Created on first use. */
    private static final String TEAM = "marrelics_shadows";

    /** Fraction of the normal stolen share that a boss's shadow inherits. */
    public static final float BOSS_SHARE = 0.5f;

    /** Value the {@code self_regen} field is set to by {@link #unbindArenaGuards}. */
    private static final int REGEN_HOLD = 40;

    /** Name of a {@code float} field reset to zero on a shadow, see {@link #findArenaGuards}. */
    private static final String DAMAGE_BUCKET = "damageBucket";
    /** Name of an {@code int} field set to {@link #REGEN_HOLD} on a shadow. */
    private static final String SELF_REGEN = "self_regen";

    /**
     * Resolved {@code [damageBucket, self_regen]} field handles, cached per entity class. The fields may be
     * declared on a superclass, so the whole class chain is searched.
     */
    private static final Field[] NO_GUARDS = new Field[0];
    /**
     * A concurrent map because entity classes are resolved lazily from whichever thread creates a
     * shadow; a class with neither field maps to the shared empty array.
     */
    private static final Map<Class<?>, Field[]> GUARDS = new ConcurrentHashMap<>();

    /**
     * Zeroes a shadow's {@code damageBucket} field and sets its {@code self_regen} field to
     * {@link #REGEN_HOLD}, when the mob's class has them. Fields are matched by name through reflection;
     * a missing or inaccessible field is simply skipped.
     */
    public static void unbindArenaGuards(Mob shadow) {
        // The reflective class walk runs once per entity class; later shadows of the same type
        // reuse the cached handles.
        Field[] guards = GUARDS.computeIfAbsent(shadow.getClass(), ShadowFactory::findArenaGuards);
        if (guards.length == 0) return;
        try {
            // Either slot may be null when only one of the two fields exists or could be opened.
            if (guards[0] != null) guards[0].setFloat(shadow, 0f);
            if (guards[1] != null) guards[1].setInt(shadow, REGEN_HOLD);
        } catch (Throwable t) {
            MARRelicsMod.LOGGER.debug("Could not unbind the arena guards on a shadow of {}", shadow.m_6095_(), t);
        }
    }

    private static Field[] findArenaGuards(Class<?> type) {
        // Walk the superclass chain: getDeclaredFields on the concrete class alone never sees inherited fields.
        Field bucket = null;
        Field regen = null;
        // Search stops at Object; the first match walking upward is kept, so a field in a subclass
        // wins over one with the same name higher up.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (bucket == null && DAMAGE_BUCKET.equals(field.getName()) && field.getType() == float.class) {
                    bucket = open(field);
                } else if (regen == null && SELF_REGEN.equals(field.getName()) && field.getType() == int.class) {
                    regen = open(field);
                }
            }
        }
        // A non-empty result always has length 2 in the order bucket, regen, which the index
        // access in unbindArenaGuards relies on.
        return bucket == null && regen == null ? NO_GUARDS : new Field[]{bucket, regen};
    }

    @Nullable
    private static Field open(Field field) {
        try {
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null; // Inaccessible — this field simply stays a no-op.
        }
    }

    /**
     * Hides and empties every {@link ServerBossEvent} held in an instance field of the shadow's class
     * hierarchy. Fields are found by type rather than by name; a field that cannot be read is skipped.
     */
    private static void silenceBossBar(Mob copy) {
        for (Class<?> c = copy.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!ServerBossEvent.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(copy);
                    if (value instanceof ServerBossEvent bar) {
                        // Hidden and emptied rather than removed, so the boss's own code can keep
                        // using the bar without showing it to anyone.
                        bar.m_8321_(false);
                        bar.m_7706_(); // remove any player who already started tracking it
                    }
                } catch (Throwable t) {
                    MARRelicsMod.LOGGER.debug("Could not silence the boss bar on a shadow of {}", copy.m_6095_(), t);
                }
            }
        }
    }

    private ShadowFactory() {}

    private static void joinShadowTeam(ServerLevel level, Mob copy) {
        try {
            Scoreboard scoreboard = level.m_6188_();
            PlayerTeam team = scoreboard.m_83489_(TEAM);
            if (team == null) {
                // The team is created only once per scoreboard and then reused by every later
                // shadow.
                team = scoreboard.m_83492_(TEAM);
                team.m_83355_(true);          // allow hitting your own teammates
                team.m_83362_(false);         // teammates don't see each other while invisible
            }
            // Scoreboard membership is by the entity's string UUID.
            scoreboard.m_6546_(copy.m_20149_(), team);
        } catch (Throwable t) {
            MARRelicsMod.LOGGER.debug("Could not put a shadow of {} on its team", copy.m_6095_(), t);
        }
    }

    /** Takes the shadow off the shadow team. */
    public static void leaveShadowTeam(Entity shadow) {
        if (!(shadow.m_9236_() instanceof ServerLevel level)) return;
        try {
            Scoreboard scoreboard = level.m_6188_();
            PlayerTeam team = scoreboard.m_83489_(TEAM);
            // Nothing happens if the team was never created.
            if (team != null) scoreboard.m_6519_(shadow.m_20149_(), team);
        } catch (Throwable t) {
            MARRelicsMod.LOGGER.debug("Could not take a shadow off its team", t);
        }
    }

    /**
     * Creates a shadow copy of {@code victim}, bound to {@code owner}. Returns {@code null} for players and
     * for victims whose type cannot be created as a {@link Mob}.
     *
     * @param stolenPercent  fraction of the victim's max health, armor and attack the copy inherits
     * @param chainsLeft     how far this shadow may still cascade on kill
     * @param inheritedBonus bonus stored on the shadow's marker
     */
    @Nullable
    public static Mob create(ServerLevel level, Player owner, LivingEntity victim,
                             float stolenPercent, int chainsLeft, float inheritedBonus,
                             int lifespanTicks) {
        // Players cannot be copied; only their entity type could be spawned, not the player.
        if (victim instanceof Player) return null;

        EntityType<?> type = victim.m_6095_();
        Entity raw;
        try {
            // Creating some types can throw; a failure is logged and gives no shadow.
            raw = type.m_20615_(level);
        } catch (Exception e) {
            MARRelicsMod.LOGGER.warn("Could not create a shadow copy of {}", type, e);
            return null;
        }
        if (!(raw instanceof Mob copy)) return null;

        // Bosses inherit only part of the share — see BOSS_SHARE — and get their boss bar silenced.
        boolean boss = BossUtils.isBoss(victim);
        // With stolenPercent 0.4 a boss's shadow gets 0.4 * 0.5 = 0.2 of its stats.
        float share = boss ? stolenPercent * BOSS_SHARE : stolenPercent;
        copyGear(victim, copy);
        // Stats come after gear so the health read from the victim already reflects what it wore.
        applyStolenStats(victim, copy, share);
        // AI is replaced after the stats so the attack-damage check in replaceAi sees the final
        // attributes.
        replaceAi(copy);

        copy.m_21530_();                 // persistent: never despawns
        copy.m_21553_(false);            // cannot pick up loot
        copy.m_6593_(Component.m_237115_("entity.marrelics.shadow"));

        // The marker stores the unhalved stolenPercent, not the reduced boss share.
        ShadowMarker.mark(copy, owner.m_20148_(), lifespanTicks, chainsLeft, stolenPercent,
                inheritedBonus);
        // record what this shadow is the copy of
        ShadowMarker.setQuarry(copy, victim.m_20148_());
        joinShadowTeam(level, copy);
        // Silenced after team join; only bosses hold a boss bar worth hiding.
        if (boss) silenceBossBar(copy);
        return copy;
    }

    private static void copyGear(LivingEntity victim, Mob copy) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack worn = victim.m_6844_(slot);
            if (!worn.m_41619_()) copy.m_8061_(slot, worn.m_41777_());
            // Drop chance is zeroed for every slot, including empty ones, so killing the shadow
            // never yields copied gear.
            copy.m_21409_(slot, 0f);   // never drop the copied gear
        }
    }

    private static void applyStolenStats(LivingEntity victim, Mob copy, float percent) {
        // Max health is set first and current health filled to it, so a copy never starts above or
        // below its new maximum.
        setBase(copy, Attributes.f_22276_, victim.m_21133_(Attributes.f_22276_) * percent);
        // Health at 0.5 share of a 40-health victim: base max 20, current health set to 20.
        copy.m_21153_(copy.m_21233_());

        // only copy attributes the victim actually has *and* the shadow's type actually declares
        if (victim.m_21051_(Attributes.f_22284_) != null) {
            setBase(copy, Attributes.f_22284_, victim.m_21133_(Attributes.f_22284_) * percent);
        }
        if (victim.m_21051_(Attributes.f_22281_) != null) {
            setBase(copy, Attributes.f_22281_, victim.m_21133_(Attributes.f_22281_) * percent);
        }
    }

    private static void setBase(Mob copy, Attribute attribute, double value) {
        // a missing attribute on the shadow type is skipped
        AttributeInstance instance = copy.m_21051_(attribute);
        // Absolute base value rather than a modifier, so the copy's own type defaults are
        // overwritten.
        if (instance != null) instance.m_22100_(value);
    }

    private static void replaceAi(Mob copy) {
        // The brain is emptied first so brain-run behaviour cannot fight the goals added below.
        silenceBrain(copy);
        // drop every inherited target goal
        copy.f_21346_.m_262460_(goal -> true);
        // drop passive goals that would pull the shadow away from fighting and following
        copy.f_21345_.m_262460_(goal -> goal instanceof PanicGoal
            || goal instanceof AvoidEntityGoal
            || goal instanceof TemptGoal
            || goal instanceof BreedGoal
            || goal instanceof FollowParentGoal);

        // only add a melee attacker if the mob has none yet and has an attack damage attribute
        boolean canAlreadyAttack = copy.f_21345_.m_148105_().stream()
                .anyMatch(w -> w.m_26015_() instanceof MeleeAttackGoal);
        // A PathfinderMob is required because MeleeAttackGoal needs path navigation.
        if (!canAlreadyAttack && copy instanceof PathfinderMob pathfinder
                && copy.m_21051_(Attributes.f_22281_) != null) {
            // Priority 4 sits below following (2), so an owner far away is chased before
            // continuing a melee.
            copy.f_21345_.m_25352_(4, new MeleeAttackGoal(pathfinder, 1.2D, true));
        }
        // stay with the owner instead of wandering off
        if (copy instanceof PathfinderMob pathfinder) {
            // Follows once the owner is beyond 3 blocks, until within 1.5.
            copy.f_21345_.m_25352_(2, new ShadowFollowOwnerGoal(pathfinder, 1.0D, 3.0F));
        }
        // target hostiles around the owner
        copy.f_21346_.m_25352_(1, new ShadowProtectOwnerGoal(copy));
    }

    private static void silenceBrain(Mob copy) {
        try {
            copy.m_6274_().m_147343_();
        } catch (Throwable t) {
            MARRelicsMod.LOGGER.debug("Could not empty the brain of a shadow of {}", copy.m_6095_(), t);
        }
    }
}
