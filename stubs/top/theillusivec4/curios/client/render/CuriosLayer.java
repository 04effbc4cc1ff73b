// SKELETON: stand-in not written yet.
package top.theillusivec4.curios.client.render;

public class CuriosLayer<T, U> {
}
