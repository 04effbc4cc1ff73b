// Stand-in for Blood Magic (not served here): only the members this mod calls.
package wayoftime.bloodmagic.core.data;

import java.util.UUID;

/** Who a soul network belongs to: the owner's UUID and name. */
public class Binding {
    private final UUID ownerId;

    /**
     * The owner name is dropped here, while Blood Magic's Binding keeps it.
     */
    public Binding(UUID ownerId, String ownerName) {
        this.ownerId = ownerId;
    }

    // The owner's UUID, which keys the soul network (read by NetworkHelper).
    public UUID getOwnerId() {
        return ownerId;
    }
}
