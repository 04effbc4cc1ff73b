// SKELETON: stand-in not written yet.
package de.teamlapen.werewolves.core;

public class ModEffects {
}
