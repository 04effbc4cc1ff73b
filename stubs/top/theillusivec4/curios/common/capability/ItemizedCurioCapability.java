// SKELETON: stand-in not written yet.
package top.theillusivec4.curios.common.capability;

public class ItemizedCurioCapability {
}
