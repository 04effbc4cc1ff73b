// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A named piece of render state with setup and clear actions (GL state is not touched here). */
public abstract class RenderStateShard {
    /** name. */
    protected final String f_110133_;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /** setupRenderState. */
    public void m_110185_() {
        setupState.run();
    }

    /** clearRenderState. */
    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    private static final Runnable NONE = () -> { };

    /** NO_TRANSPARENCY. */
    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency", NONE, NONE);
    /** ADDITIVE_TRANSPARENCY. */
    protected static final TransparencyStateShard f_110135_ = new TransparencyStateShard("additive_transparency", NONE, NONE);
    /** LIGHTNING_TRANSPARENCY. */
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", NONE, NONE);
    /** TRANSLUCENT_TRANSPARENCY. */
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", NONE, NONE);
    /** NO_DEPTH_TEST. */
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always");
    /** LEQUAL_DEPTH_TEST. */
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=");
    /** CULL. */
    protected static final CullStateShard f_110158_ = new CullStateShard(true);
    /** NO_CULL. */
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    /** LIGHTMAP. */
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    /** OVERLAY. */
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    /** NO_LAYERING. */
    protected static final LayeringStateShard f_110117_ = new LayeringStateShard("no_layering", NONE, NONE);
    /** POLYGON_OFFSET_LAYERING. */
    protected static final LayeringStateShard f_110118_ = new LayeringStateShard("polygon_offset_layering", NONE, NONE);
    /** COLOR_DEPTH_WRITE. */
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    /** COLOR_WRITE. */
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);

    /** RENDERTYPE_ENTITY_SOLID_SHADER. */
    protected static final ShaderStateShard f_173112_ = shader("rendertype_entity_solid");
    /** RENDERTYPE_ENTITY_CUTOUT_SHADER. */
    protected static final ShaderStateShard f_173113_ = shader("rendertype_entity_cutout");
    /** RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER. */
    protected static final ShaderStateShard f_173114_ = shader("rendertype_entity_cutout_no_cull");
    /** RENDERTYPE_ENTITY_CUTOUT_NO_CULL_Z_OFFSET_SHADER. */
    protected static final ShaderStateShard f_173063_ = shader("rendertype_entity_cutout_no_cull_z_offset");
    /** RENDERTYPE_ITEM_ENTITY_TRANSLUCENT_CULL_SHADER. */
    protected static final ShaderStateShard f_173064_ = shader("rendertype_item_entity_translucent_cull");
    /** RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER. */
    protected static final ShaderStateShard f_173065_ = shader("rendertype_entity_translucent_cull");
    /** RENDERTYPE_ENTITY_TRANSLUCENT_SHADER. */
    protected static final ShaderStateShard f_173066_ = shader("rendertype_entity_translucent");
    /** RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER. */
    protected static final ShaderStateShard f_173067_ = shader("rendertype_entity_translucent_emissive");
    /** RENDERTYPE_ENTITY_DECAL_SHADER. */
    protected static final ShaderStateShard f_173070_ = shader("rendertype_entity_decal");
    /** RENDERTYPE_ENTITY_NO_OUTLINE_SHADER. */
    protected static final ShaderStateShard f_173111_ = shader("rendertype_entity_no_outline");
    /** RENDERTYPE_EYES_SHADER. */
    protected static final ShaderStateShard f_173073_ = shader("rendertype_eyes");

    /**
     * Each shard gets its own new ShaderInstance here, so it is not the object GameRenderer hands
     * out for the same name; in Minecraft these shards supply the game's loaded programs through
     * GameRenderer's getters.
     */
    private static ShaderStateShard shader(String name) {
        ShaderInstance program = new ShaderInstance(name);
        return new ShaderStateShard(() -> program);
    }

    /** Which shader program draws. */
    public static class ShaderStateShard extends RenderStateShard {
        /** shader. */
        private final Optional<Supplier<ShaderInstance>> f_173136_;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            // Setup does nothing here, unlike Minecraft, where it passes the supplier to
            // RenderSystem.setShader so that program is used for the next draw.
            super("shader", NONE, NONE);
            this.f_173136_ = Optional.of(shader);
        }
    }

    /** Which texture is bound. */
    public static class TextureStateShard extends RenderStateShard {
        /** texture. */
        private final Optional<ResourceLocation> f_110328_;
        /** blur. */
        private final boolean f_110329_;
        /** mipmap. */
        private final boolean f_110330_;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", NONE, NONE);
            this.f_110328_ = Optional.of(texture);
            this.f_110329_ = blur;
            this.f_110330_ = mipmap;
        }

        @Override
        public String toString() {
            return f_110133_ + "[" + f_110328_.get() + "(blur=" + f_110329_ + ", mipmap=" + f_110330_ + ")]";
        }
    }

    /** Blending. */
    public static class TransparencyStateShard extends RenderStateShard {
        private TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    /** Depth test function. */
    public static class DepthTestStateShard extends RenderStateShard {
        /**
         * Only the function's name is kept here; Minecraft also takes the GL depth function and
         * sets it on setup.
         */
        private DepthTestStateShard(String function) {
            super("depth_test[" + function + "]", NONE, NONE);
        }
    }

    /** Face culling on or off. */
    public static class CullStateShard extends RenderStateShard {
        /**
         * Named cull or no_cull here; Minecraft names every cull shard cull and prints the flag,
         * as cull[true] or cull[false], and its lightmap and overlay shards follow the same
         * pattern.
         */
        private CullStateShard(boolean cull) {
            super(cull ? "cull" : "no_cull", NONE, NONE);
        }
    }

    /** Light map on or off. */
    public static class LightmapStateShard extends RenderStateShard {
        private LightmapStateShard(boolean lightmap) {
            super(lightmap ? "lightmap" : "no_lightmap", NONE, NONE);
        }
    }

    /** Overlay texture on or off. */
    public static class OverlayStateShard extends RenderStateShard {
        private OverlayStateShard(boolean overlay) {
            super(overlay ? "overlay" : "no_overlay", NONE, NONE);
        }
    }

    /** Depth offset layering. */
    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    /** Render target. */
    public static class OutputStateShard extends RenderStateShard {
        private OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    /** Texture matrix effects. */
    public static class TexturingStateShard extends RenderStateShard {
        private TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    /** Colour and depth write masks. */
    public static class WriteMaskStateShard extends RenderStateShard {
        private WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask[color=" + writeColor + ", depth=" + writeDepth + "]", NONE, NONE);
        }
    }

    /** Line width. */
    public static class LineStateShard extends RenderStateShard {
        /**
         * This shard carries no width, unlike Minecraft, whose line shard takes an optional width
         * and applies it on setup.
         */
        private LineStateShard() {
            super("line_width", NONE, NONE);
        }
    }

    /** Colour logic op. */
    public static class ColorLogicStateShard extends RenderStateShard {
        private ColorLogicStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }
}
