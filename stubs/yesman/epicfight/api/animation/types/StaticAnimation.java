// SKELETON: stand-in not written yet.
package yesman.epicfight.api.animation.types;

public class StaticAnimation {
}
