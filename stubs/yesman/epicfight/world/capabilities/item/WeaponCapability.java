// SKELETON: stand-in not written yet.
package yesman.epicfight.world.capabilities.item;

public class WeaponCapability {
}
