// SKELETON: stand-in not written yet.
package de.teamlapen.werewolves.client.model;

public class WerewolfSurvivalistModel {
}
