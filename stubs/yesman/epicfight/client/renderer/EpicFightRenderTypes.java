// SKELETON: stand-in not written yet.
package yesman.epicfight.client.renderer;

public class EpicFightRenderTypes {
}
