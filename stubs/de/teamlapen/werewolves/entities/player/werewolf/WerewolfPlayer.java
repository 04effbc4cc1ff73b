// SKELETON: stand-in not written yet.
package de.teamlapen.werewolves.entities.player.werewolf;

public class WerewolfPlayer {
}
