// SKELETON: stand-in not written yet.
package yesman.epicfight.gameasset;

public class Animations {
}
