// SKELETON: stand-in not written yet.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

public class AbstractClientPlayerPatch<T> {
}
