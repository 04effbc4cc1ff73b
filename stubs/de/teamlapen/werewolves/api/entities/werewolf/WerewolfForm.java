// SKELETON: stand-in not written yet.
package de.teamlapen.werewolves.api.entities.werewolf;

public class WerewolfForm {
}
