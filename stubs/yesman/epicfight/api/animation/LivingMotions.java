// SKELETON: stand-in not written yet.
package yesman.epicfight.api.animation;

public class LivingMotions {
}
