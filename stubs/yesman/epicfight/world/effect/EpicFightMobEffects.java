// SKELETON: stand-in not written yet.
package yesman.epicfight.world.effect;

public class EpicFightMobEffects {
}
