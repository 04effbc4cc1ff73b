// SKELETON: stand-in not written yet.
package de.teamlapen.vampirism.entity.vampire;

public class DrinkBloodContext {
}
