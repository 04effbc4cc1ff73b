// Stand-in for Werewolves (not served here): only the members this mod calls.
package de.teamlapen.werewolves.api.entities.werewolf;

/** A werewolf shape; each named form is a transformation (no form at all means untransformed). */
public class WerewolfForm {
    public static final WerewolfForm HUMAN = new WerewolfForm();
    public static final WerewolfForm BEAST = new WerewolfForm();
    public static final WerewolfForm SURVIVALIST = new WerewolfForm();
    public static final WerewolfForm BEAST4L = new WerewolfForm();

    private WerewolfForm() {
    }

    /** Whether this form is a transformation. */
    public boolean isTransformed() {
        return true;
    }
}
