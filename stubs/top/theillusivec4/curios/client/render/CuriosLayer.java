// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.client.render;

/** The render layer that draws worn curios; only named as a parameter type by this mod. */
public class CuriosLayer<T, M> {
}
