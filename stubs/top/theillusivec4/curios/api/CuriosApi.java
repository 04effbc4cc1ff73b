// SKELETON: stand-in not written yet.
package top.theillusivec4.curios.api;

public class CuriosApi {
}
