// SKELETON: stand-in not written yet.
package yesman.epicfight.api.model;

public class Armature {
}
