// SKELETON: stand-in not written yet.
package de.teamlapen.vampirism.api;

public class VampirismAPI {
}
