// SKELETON: stand-in not written yet.
package yesman.epicfight.world.damagesource;

public class StunType {
}
