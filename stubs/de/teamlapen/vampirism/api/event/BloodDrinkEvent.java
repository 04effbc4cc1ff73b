// SKELETON: stand-in not written yet.
package de.teamlapen.vampirism.api.event;

public class BloodDrinkEvent {
    public static class PlayerDrinkBloodEvent {
    }
}
