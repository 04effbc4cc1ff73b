// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.cast.misc;

/** The stage of a cast reported to castActiveAbility. */
public enum CastStage {
    START,
    END
}
