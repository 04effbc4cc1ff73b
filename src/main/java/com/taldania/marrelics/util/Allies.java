/*
 * Decides whether a living entity is on a player's side by testing a fixed sequence of ownership
 * and team relations and returning at the first match; isHostile is the exact negation.
 */
package com.taldania.marrelics.util;

import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.OwnedCombatant;
import com.taldania.marrelics.entity.shadow.ShadowMarker;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;

public final class Allies {
    private Allies() {}

    /**
     * A null argument gives false, so isHostile then returns true. Once the Player branch is
     * reached, another player is friendly only if the owner has a team equal to that player's, so
     * two teamless players are unfriendly there, and players never reach the final m_7307_
     * fallback.
     */
    public static boolean isFriendly(Player owner, LivingEntity other) {
        if (owner == null || other == null) return false;
        if (other == owner) return true;
        if (other instanceof TamableAnimal tame && owner.equals(tame.m_269323_())) return true;
        if (other instanceof IllusionEntity illusion && owner.equals(illusion.getOwner()))
            return true;
        if (other instanceof OwnedCombatant owned
                && owner.m_20148_().equals(owned.m_21805_()))
            return true;
        if (ShadowMarker.isOwnedBy(other, owner)) return true;
        if (other instanceof OwnableEntity ownable
                && owner.m_20148_().equals(ownable.m_21805_()))
            return true;
        if (other instanceof Player otherPlayer) {
            Team own = owner.m_5647_();
            return own != null && own.equals(otherPlayer.m_5647_());
        }
        return other.m_7307_(owner);
    }

    public static boolean isHostile(Player owner, LivingEntity other) {
        return !isFriendly(owner, other);
    }
}
