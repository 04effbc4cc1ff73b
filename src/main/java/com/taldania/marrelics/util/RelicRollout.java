/*
 * Gates relics by a fixed held-back set, so any id not in it counts as released.
 */
package com.taldania.marrelics.util;

import java.util.Set;

import net.minecraftforge.registries.RegistryObject;

public final class RelicRollout {

    private static final Set<String> HELD_BACK =
            Set.of("last_day_spool", "last_pack_vertebra", "armlet_of_pain");

    private RelicRollout() {}

    public static boolean isReleased(String id) {
        return !HELD_BACK.contains(id);
    }

    public static boolean isReleased(RegistryObject<?> relic) {
        // Checks the string m_135815_ gives for the object's id against the same set.
        return isReleased(relic.getId().m_135815_());
    }
}
