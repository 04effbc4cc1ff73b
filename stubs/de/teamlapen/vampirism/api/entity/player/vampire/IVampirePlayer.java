// SKELETON: stand-in not written yet.
package de.teamlapen.vampirism.api.entity.player.vampire;

public class IVampirePlayer {
}
