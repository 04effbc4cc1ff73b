// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

/** A named kind of geometry (format, mode, state); buffers are keyed by it. Nothing is drawn. */
public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    /** sortOnUpload. */
    private final boolean f_110393_;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.f_110393_ = sortOnUpload;
    }

    /** bufferSize. */
    public int m_110507_() {
        return bufferSize;
    }

    /** format. */
    public VertexFormat m_110508_() {
        return format;
    }

    /** mode. */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /** affectsCrumbling. */
    public boolean m_110405_() {
        return affectsCrumbling;
    }

    /** end: finishes the builder's batch; drawing it records its vertices (see drawn()). */
    public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
        // The sorting argument and the sortOnUpload flag are ignored here, and nothing is
        // uploaded; Minecraft ends the builder only while it is building, applies the sorting when
        // sortOnUpload is set, and draws the result with its shader between setup and clear.
        m_110185_();
        DRAWN.computeIfAbsent(this, t -> new ArrayList<>()).addAll(builder.vertices());
        builder.m_231168_();
        m_110188_();
    }

    private static final Map<RenderType, List<BufferBuilder.Vertex>> DRAWN = new LinkedHashMap<>();

    /** host: the vertices of every batch drawn through end (m_276775_) since the frame began, per type. */
    public static Map<RenderType, List<BufferBuilder.Vertex>> drawn() {
        return Collections.unmodifiableMap(DRAWN);
    }

    /** host: forgets the drawn batches (the integrated client calls it when a frame starts). */
    public static void clearDrawn() {
        DRAWN.clear();
    }

    /** create: a type made of the given state. */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode,
                                                int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                                                CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static final Map<String, RenderType> BY_TEXTURE = new HashMap<>();

    private static RenderType textured(String name, ResourceLocation texture, boolean translucent,
                                       Function<ResourceLocation, CompositeState> state) {
        return BY_TEXTURE.computeIfAbsent(name + "|" + texture, key -> m_173215_(name, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, translucent, state.apply(texture)));
    }

    private static CompositeState entityState(ShaderStateShard shader, ResourceLocation texture,
                                              TransparencyStateShard transparency, CullStateShard cull,
                                              WriteMaskStateShard mask, boolean outline) {
        return CompositeState.m_110628_().m_173292_(shader)
                .m_173290_(new TextureStateShard(texture, false, false))
                .m_110685_(transparency).m_110661_(cull).m_110671_(f_110152_).m_110677_(f_110154_)
                .m_110687_(mask).m_110691_(outline);
    }

    /** armorCutoutNoCull. */
    public static RenderType m_110431_(ResourceLocation texture) {
        // Uses the entity cutout no-cull shader and no layering here, unlike Minecraft, whose
        // armor type has its own armor shader and a view-offset layering.
        return textured("armor_cutout_no_cull", texture, false,
                t -> entityState(f_173114_, t, f_110134_, f_110110_, f_110114_, true));
    }

    /** entityCutoutNoCull. */
    public static RenderType m_110458_(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture, false,
                t -> entityState(f_173114_, t, f_110134_, f_110110_, f_110114_, true));
    }

    /** entityTranslucent. */
    public static RenderType m_110473_(ResourceLocation texture) {
        return m_110448_(texture, true);
    }

    /** entityTranslucent(texture, outline). */
    public static RenderType m_110448_(ResourceLocation texture, boolean outline) {
        return textured(outline ? "entity_translucent" : "entity_translucent_no_outline", texture, true,
                t -> entityState(f_173066_, t, f_110139_, f_110110_, f_110114_, outline));
    }

    /** eyes. */
    public static RenderType m_110488_(ResourceLocation texture) {
        // Turns culling off and adds lightmap and overlay here; Minecraft's eyes type leaves cull
        // at its default and sets no lightmap or overlay.
        return textured("eyes", texture, true,
                t -> entityState(f_173073_, t, f_110135_, f_110110_, f_110115_, false));
    }

    /**
     * No shader is set on this type, unlike Minecraft, whose lightning type uses a lightning
     * shader.
     */
    private static final RenderType LIGHTNING = m_173215_("lightning", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 256, false, true, CompositeState.m_110628_()
                    .m_110685_(f_110136_).m_110687_(f_110115_).m_110691_(false));

    /** lightning. */
    public static RenderType m_110502_() {
        return LIGHTNING;
    }

    /**
     * No shader is set here either, while Minecraft's gui overlay type has its own shader.
     */
    private static final RenderType GUI_OVERLAY = m_173215_("gui_overlay", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 256, false, false, CompositeState.m_110628_()
                    .m_110685_(f_110139_).m_110663_(f_110111_).m_110687_(f_110115_).m_110691_(false));

    /** guiOverlay. */
    public static RenderType m_285907_() {
        return GUI_OVERLAY;
    }

    /** A type built from a CompositeState. */
    private static final class CompositeRenderType extends RenderType {
        /** state. */
        private final CompositeState f_110511_;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            // Setup and clear run nothing here, so a composite type's shards are never set up; in
            // Minecraft they set up and clear each shard of the state in turn.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.f_110511_ = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + f_110133_ + ":" + f_110511_ + "]";
        }
    }

    /** The shards that make up a type. */
    public static final class CompositeState {
        /** textureState. */
        private final TextureStateShard f_110576_;
        /** shaderState. */
        private final ShaderStateShard f_173274_;
        /** transparencyState. */
        private final TransparencyStateShard f_110577_;
        /** depthTestState. */
        private final DepthTestStateShard f_110581_;
        /** cullState. */
        private final CullStateShard f_110582_;
        /** lightmapState. */
        private final LightmapStateShard f_110583_;
        /** overlayState. */
        private final OverlayStateShard f_110584_;
        /** layeringState. */
        private final LayeringStateShard f_110586_;
        /** outputState. */
        private final OutputStateShard f_110587_;
        /** texturingState. */
        private final TexturingStateShard f_110588_;
        /** writeMaskState. */
        private final WriteMaskStateShard f_110589_;
        /** lineState. */
        private final LineStateShard f_110590_;
        /** colorLogicState. */
        private final ColorLogicStateShard f_285566_;
        /** outlineProperty. */
        private final String f_110591_;

        private CompositeState(CompositeStateBuilder b, boolean outline) {
            f_110576_ = b.texture;
            f_173274_ = b.shader;
            f_110577_ = b.transparency;
            f_110581_ = b.depthTest;
            f_110582_ = b.cull;
            f_110583_ = b.lightmap;
            f_110584_ = b.overlay;
            f_110586_ = b.layering;
            f_110587_ = b.output;
            f_110588_ = b.texturing;
            f_110589_ = b.writeMask;
            f_110590_ = b.line;
            f_285566_ = b.colorLogic;
            f_110591_ = outline ? "affects_outline" : "none";
        }

        /** builder. */
        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + f_110576_ + ", " + f_173274_ + ", " + f_110577_ + ", " + f_110582_ + ", "
                    + f_110586_ + ", " + f_110589_ + ", " + f_110591_ + "]";
        }

        /** Builds a CompositeState; unset shards keep the defaults. */
        public static final class CompositeStateBuilder {
            /**
             * Fields with no initializer stay null and print as null; Minecraft's builder starts
             * each at a default shard, such as no texture, no shader, no lightmap and the main
             * target.
             */
            private TextureStateShard texture;
            private ShaderStateShard shader;
            private TransparencyStateShard transparency = f_110134_;
            private DepthTestStateShard depthTest = f_110113_;
            private CullStateShard cull = f_110158_;
            private LightmapStateShard lightmap;
            private OverlayStateShard overlay;
            private LayeringStateShard layering = f_110117_;
            private OutputStateShard output;
            private TexturingStateShard texturing;
            private WriteMaskStateShard writeMask = f_110114_;
            private LineStateShard line;
            private ColorLogicStateShard colorLogic;

            private CompositeStateBuilder() {
            }

            /** setTextureState. */
            public CompositeStateBuilder m_173290_(TextureStateShard state) {
                texture = state;
                return this;
            }

            /** setShaderState. */
            public CompositeStateBuilder m_173292_(ShaderStateShard state) {
                shader = state;
                return this;
            }

            /** setTransparencyState. */
            public CompositeStateBuilder m_110685_(TransparencyStateShard state) {
                transparency = state;
                return this;
            }

            /** setDepthTestState. */
            public CompositeStateBuilder m_110663_(DepthTestStateShard state) {
                depthTest = state;
                return this;
            }

            /** setCullState. */
            public CompositeStateBuilder m_110661_(CullStateShard state) {
                cull = state;
                return this;
            }

            /** setLightmapState. */
            public CompositeStateBuilder m_110671_(LightmapStateShard state) {
                lightmap = state;
                return this;
            }

            /** setOverlayState. */
            public CompositeStateBuilder m_110677_(OverlayStateShard state) {
                overlay = state;
                return this;
            }

            /** setLayeringState. */
            public CompositeStateBuilder m_110669_(LayeringStateShard state) {
                layering = state;
                return this;
            }

            /** setOutputState. */
            public CompositeStateBuilder m_110675_(OutputStateShard state) {
                output = state;
                return this;
            }

            /** setTexturingState. */
            public CompositeStateBuilder m_110683_(TexturingStateShard state) {
                texturing = state;
                return this;
            }

            /** setWriteMaskState. */
            public CompositeStateBuilder m_110687_(WriteMaskStateShard state) {
                writeMask = state;
                return this;
            }

            /** setLineState. */
            public CompositeStateBuilder m_110673_(LineStateShard state) {
                line = state;
                return this;
            }

            /** setColorLogicState. */
            public CompositeStateBuilder m_286027_(ColorLogicStateShard state) {
                colorLogic = state;
                return this;
            }

            /** createCompositeState(outline). */
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(this, outline);
            }
        }
    }

}
