// SKELETON: stand-in not written yet.
package yesman.epicfight.api.utils.math;

public class OpenMatrix4f {
}
