// Stand-in for Blood Magic (not served here): only the members this mod calls.
package wayoftime.bloodmagic.core.data;

/** A player's pool of life essence (LP). */
public class SoulNetwork {
    private int currentEssence;

    /** LP currently in the network. */
    public int getCurrentEssence() {
        return currentEssence;
    }

    /** Sets the LP in the network. */
    public void setCurrentEssence(int currentEssence) {
        this.currentEssence = currentEssence;
    }
}
