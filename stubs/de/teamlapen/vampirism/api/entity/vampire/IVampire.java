// Stand-in for Vampirism (not served here): only the members this mod calls.
package de.teamlapen.vampirism.api.entity.vampire;

/** Any vampire (player or creature): what a blood drink event reports as the drinker. */
public interface IVampire {
}
