// SKELETON: stand-in not written yet.
package net.minecraft.client.renderer;

public class RenderType {
    public static class CompositeState {
        public static class CompositeStateBuilder {
        }
    }
}
