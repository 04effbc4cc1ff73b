// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import yesman.epicfight.api.client.animation.AnimationSubFileReader;

/**
 * Epic Fight's data of the local player. (Declared over the raw supertype, so that a patch typed
 * for any living entity can be tested against it.)
 */
@SuppressWarnings("rawtypes")
public class LocalPlayerPatch extends AbstractClientPlayerPatch {
    /** Which model parts the playing first-person animation shows, or null when it says nothing. */
    public AnimationSubFileReader.PovSettings getPovSettings() {
        return null;
    }
}
