/*
 * Picks a target for an OwnedCombatant summon that defends its player owner. m_8036_ first tries
 * the owner's last attacker, which the nested static ThreatTracker stores as a map from player
 * UUID to attacker UUID. If that fails, it scans a 14.0 radius around the summon for the nearest
 * entity that counts as a threat. The choice waits in the target field until m_8056_ passes it to
 * f_26135_ and starts a short cooldown. m_8045_ keeps a target only while it is alive and within
 * the same 1024.0 limit used for the attacker.
 */
package com.taldania.marrelics.entity;

import com.taldania.marrelics.entity.shadow.ShadowMarker;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * Target priority for {@link OwnedCombatant}:
 * 1) Last attacker of the player
 * 2) Nearest hostile threat near the summon
 */
public class ProtectOwnerGoal extends TargetGoal {

    private final OwnedCombatant summon;
    /**
     * Written by m_8036_ just before it returns true and read by m_8056_; it is never cleared, so
     * it only holds a fresh choice right after m_8036_ succeeds.
     */
    private LivingEntity target;

    // Короткий кулдаун после назначения цели,
    // чтобы goal не искал цель заново каждый тик.
    private int cooldown = 0;

    public ProtectOwnerGoal(OwnedCombatant summon) {
        // The cast means every OwnedCombatant given to this goal must also be a Mob, or
        // construction throws ClassCastException.
        super((Mob) summon, true, false);
        this.summon = summon;
    }

    @Override
    public boolean m_8036_() {
        // After m_8056_ sets 4, the next four calls count down 4→3→2→1→0 and return false without
        // searching; the fifth call searches again.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }

        Player owner = summon.getOwner();
        if (owner == null || !owner.m_6084_()) return false;

        // A scattered illusion keeps its current live target.
        if (summon instanceof IllusionEntity ill && ill.isScattered()) {
            LivingEntity cur = ((Mob) summon).m_5448_();
            // A scattered illusion whose target is missing or dead falls through to the normal
            // search below.
            if (cur != null && cur.m_6084_()) return false;
        }

        // 1) player's last attacker
        LivingEntity lastAtk = null;
        // The attacker UUID is resolved only through a ServerLevel, so on any other level lastAtk
        // stays null and only the scan runs.
        UUID attacker = ThreatTracker.getLastAttackerUUID(owner.m_20148_());
        if (attacker != null && owner.m_9236_() instanceof ServerLevel sl) {
            Entity e = sl.m_8791_(attacker);
            if (e instanceof LivingEntity le && le.m_6084_()) lastAtk = le;
        }

        // 1024.0 equals 32.0 squared, the value m_7623_ returns; an attacker past that limit, or
        // one that is the owner's own summon, falls through to the scan.
        if (lastAtk != null && ((Mob) summon).m_20280_(lastAtk) < 1024.0D) {
            if (!isOwnSummon(lastAtk, owner)) {
                this.target = lastAtk;
                return true;
            }
        }

        // 2) nearest hostile threat around the summon
        final double radius = 14.0D;
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;

        Mob me = (Mob) summon;
        List<LivingEntity> list = me.m_9236_().m_6443_(
                LivingEntity.class,
                me.m_20191_().m_82400_(radius),
                e -> e.m_6084_()
        );

        for (LivingEntity e : list) {
            if (e == owner || e == summon) continue;
            if (isOwnSummon(e, owner)) continue;
            // Alliance is checked both ways, so an entity is skipped if either side reports the
            // other as allied.
            if (e.m_7307_(owner) || owner.m_7307_(e)) continue;

            // игроки в креативе и наблюдатели не цели
            if (e instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) continue;

            // A threat is another owner's combatant, any Monster, or a Mob whose live target is
            // the owner, an ally of the owner or one of the owner's summons; any other entity,
            // including players, is skipped.
            boolean isThreat = false;

            // чужой призванный - угроза
            if (e instanceof OwnedCombatant) isThreat = true;

            // монстры - угроза
            if (!isThreat && e instanceof Monster) isThreat = true;

            // мобы, атакующие владельца или его союзников, - угроза
            if (!isThreat && e instanceof Mob mob) {
                LivingEntity t = mob.m_5448_();
                if (t != null && t.m_6084_() && (t == owner || t.m_7307_(owner) || isOwnSummon(t, owner))) {
                    isThreat = true;
                }
            }

            // игроки сами по себе не угроза
            if (!isThreat && e instanceof Player) isThreat = false;

            if (!isThreat) continue;

            // Strict < means that on equal distances the entity that comes first in the list wins.
            double d = me.m_20280_(e);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }

        if (best != null) {
            this.target = best;
            return true;
        }

        return false;
    }

    /**
     * The OwnedCombatant UUID check runs first; if m_21805_ is null or differs,
     * ShadowMarker.isOwnedBy has the final say.
     */
    private static boolean isOwnSummon(LivingEntity entity, Player owner) {
        if (entity instanceof OwnedCombatant oc) {
            if (oc.m_21805_() != null && oc.m_21805_().equals(owner.m_20148_())) return true;
        }
        return ShadowMarker.isOwnedBy(entity, owner);
    }

    @Override
    public void m_8056_() {
        // The cooldown of 4 set here is what makes m_8036_ return false for its next four calls.
        this.f_26135_.m_6710_(this.target);
        this.cooldown = 4;
        super.m_8056_();
    }

    @Override
    public boolean m_8045_() {
        LivingEntity cur = this.f_26135_.m_5448_();
        // Unlike m_8036_, this re-checks neither ownership nor alliance: any live target within
        // the 1024.0 limit is kept.
        return cur != null && cur.m_6084_() && ((Mob) summon).m_20280_(cur) < 1024.0D;
    }

    @Override
    protected double m_7623_() {
        return 32.0D;
    }

    /** Tracks the last attacker of each player. */
    public static class ThreatTracker {
        /**
         * Each player has at most one entry, and setLastAttacker replaces it. ConcurrentHashMap
         * rejects null keys and values, so a null player UUID or attacker throws.
         */
        private static final Map<UUID, UUID> LAST_ATTACKER = new ConcurrentHashMap<>();

        public static void setLastAttacker(UUID playerUUID, LivingEntity attacker) {
            LAST_ATTACKER.put(playerUUID, attacker.m_20148_());
        }

        public static UUID getLastAttackerUUID(UUID playerUUID) {
            return LAST_ATTACKER.get(playerUUID);
        }

        public static void clear(UUID playerUUID) {
            LAST_ATTACKER.remove(playerUUID);
        }

        public static void clearAll() {
            LAST_ATTACKER.clear();
        }
    }
}
