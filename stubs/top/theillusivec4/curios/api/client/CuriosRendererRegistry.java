// SKELETON: stand-in not written yet.
package top.theillusivec4.curios.api.client;

public class CuriosRendererRegistry {
}
