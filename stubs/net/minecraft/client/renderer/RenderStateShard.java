// SKELETON: stand-in not written yet.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class ColorLogicStateShard {
    }
    public static class CullStateShard {
    }
    public static class DepthTestStateShard {
    }
    public static class LayeringStateShard {
    }
    public static class LightmapStateShard {
    }
    public static class LineStateShard {
    }
    public static class OutputStateShard {
    }
    public static class OverlayStateShard {
    }
    public static class ShaderStateShard {
    }
    public static class TextureStateShard {
    }
    public static class TexturingStateShard {
    }
    public static class TransparencyStateShard {
    }
    public static class WriteMaskStateShard {
    }
}
