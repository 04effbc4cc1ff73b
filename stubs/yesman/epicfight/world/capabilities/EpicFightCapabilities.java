// SKELETON: stand-in not written yet.
package yesman.epicfight.world.capabilities;

public class EpicFightCapabilities {
}
