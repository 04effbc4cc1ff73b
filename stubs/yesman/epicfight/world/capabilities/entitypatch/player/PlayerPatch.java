// SKELETON: stand-in not written yet.
package yesman.epicfight.world.capabilities.entitypatch.player;

public class PlayerPatch<T> {
}
