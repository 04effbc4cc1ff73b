// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.cast.misc;

/** How an active ability is cast. */
public enum CastType {
    /** One key press: the ability runs its START and END stages at once. */
    INSTANTANEOUS,
    /** One key press turns it on (START, ticking flag set), the next turns it off (END, flag cleared). */
    TOGGLEABLE
}
