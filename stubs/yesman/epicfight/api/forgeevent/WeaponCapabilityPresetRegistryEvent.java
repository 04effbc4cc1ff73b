// SKELETON: stand-in not written yet.
package yesman.epicfight.api.forgeevent;

public class WeaponCapabilityPresetRegistryEvent {
}
