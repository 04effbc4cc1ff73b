// SKELETON: stand-in not written yet.
package top.theillusivec4.curios.api.type.capability;

public class ICuriosItemHandler {
}
