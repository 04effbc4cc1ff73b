package com.taldania.marrelics.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

/**
 * Common API for player-owned combat entities.
 */
public interface OwnedCombatant {
    /**
     * Owner lookup may give null while the owner is offline or on the client side.
     */
    @Nullable
    Player getOwner();
    @Nullable
    UUID m_21805_();
}
