/*
 * Passes a Crimson Guard visual update, made of the entity id, UUID and visual type byte,
 * unchanged to CrimsonGuardClientVisuals.set on the client.
 */
package com.taldania.marrelics.client;

import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class CrimsonGuardClientPacketHandler {

    private CrimsonGuardClientPacketHandler() {}

    public static void handle(int entityId, UUID entityUuid, byte visualType) {
        CrimsonGuardClientVisuals.set(entityId, entityUuid, visualType);
    }

}
