/*
 * Decides which of the game's render types a frost layer may be drawn over, and builds the render
 * types that draw it. Surface verdicts are read from each type's private state through fields
 * resolved once, and are cached per type. A frozen twin is the original type rebuilt with only its
 * texture changed, and it is built no earlier than the frame after the type is first met. The
 * coat, dissolve and light types are cached per key, so they reuse a surface's blur, mode, culling
 * and layering. If the field lookup fails, no type is ever accepted and no twin is built.
 */
package com.taldania.marrelics.client.render.frost;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.taldania.marrelics.MARRelicsMod;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Render types built around Minecraft's own: the frost is drawn over the geometry of the thing it
 * frosts. A frozen twin is the original type with only its texture swapped; the other types here
 * copy the surface's blur, mode, cull and layering.
 */
@OnlyIn(Dist.CLIENT)
public final class FrostRenderTypes extends RenderType {
    /** The make-up of a surface the frost may be drawn over. */
    public record Surface(ResourceLocation texture, boolean blur, VertexFormat.Mode mode, boolean culled,
                          boolean blended, Object layering) {
    }

    /**
     * The verdict on each render type is made once and cached; the map is cleared once it holds
     * {@link #MAX_SURFACES} entries.
     */
    private static final Map<RenderType, Optional<Surface>> SURFACES = new IdentityHashMap<>();
    /**
     * Bounds both SURFACES and TWINS. On reaching it the whole map is dropped rather than trimmed,
     * so the 4097th distinct type clears all 4096 verdicts and each is judged again when next
     * asked for.
     */
    private static final int MAX_SURFACES = 4096;

    /** The entity shaders whose surfaces the frost may be drawn over. */
    private static final RenderStateShard.ShaderStateShard[] BODY_SHADERS = {
            RenderType.f_173112_, RenderType.f_173113_, RenderType.f_173114_, RenderType.f_173063_,
            RenderType.f_173067_, RenderType.f_173066_, RenderType.f_173065_, RenderType.f_173064_,
            RenderType.f_173070_, RenderType.f_173111_};
    /**
     * Resolved once when the class initialises. When it is null, judge and onTexture return null
     * at once, so surface() rejects every type and frozen() never builds a twin.
     */
    private static final Reflection REFLECTION = Reflection.find();

    /** The private fields of render types, looked up once; a failure is logged once and disables the frost. */
    private record Reflection(Class<?> composite, Field state,
                              Field texture, Field shader, Field transparency, Field cull, Field writeMask,
                              Field textureLocation, Field shaderSupplier,
                              Field depthTest, Field lightmap, Field overlay, Field layering, Field output,
                              Field texturing, Field line, Field colorLogic, Field outline,
                              Field blur, Field mipmap, Field name, Field sortOnUpload) {
        /**
         * Every field is resolved before the record is made, so one missing name fails the whole
         * lookup: either all fields are usable or none are.
         */
        @Nullable
        static Reflection find() {
            try {
                Class<?> composite = Class.forName("net.minecraft.client.renderer.RenderType$CompositeRenderType");
                Class<?> state = RenderType.CompositeState.class;
                // Arguments are matched to the components by position, and every component is a
                // Field, so swapping two findField calls would compile and silently read the wrong
                // field.
                return new Reflection(
                        composite, ObfuscationReflectionHelper.findField(composite, "f_110511_"),
                        ObfuscationReflectionHelper.findField(state, "f_110576_"),
                        ObfuscationReflectionHelper.findField(state, "f_173274_"),
                        ObfuscationReflectionHelper.findField(state, "f_110577_"),
                        ObfuscationReflectionHelper.findField(state, "f_110582_"),
                        ObfuscationReflectionHelper.findField(state, "f_110589_"),
                        ObfuscationReflectionHelper.findField(RenderStateShard.TextureStateShard.class, "f_110328_"),
                        ObfuscationReflectionHelper.findField(RenderStateShard.ShaderStateShard.class, "f_173136_"),
                        ObfuscationReflectionHelper.findField(state, "f_110581_"),
                        ObfuscationReflectionHelper.findField(state, "f_110583_"),
                        ObfuscationReflectionHelper.findField(state, "f_110584_"),
                        ObfuscationReflectionHelper.findField(state, "f_110586_"),
                        ObfuscationReflectionHelper.findField(state, "f_110587_"),
                        ObfuscationReflectionHelper.findField(state, "f_110588_"),
                        ObfuscationReflectionHelper.findField(state, "f_110590_"),
                        ObfuscationReflectionHelper.findField(state, "f_285566_"),
                        ObfuscationReflectionHelper.findField(state, "f_110591_"),
                        ObfuscationReflectionHelper.findField(RenderStateShard.TextureStateShard.class, "f_110329_"),
                        ObfuscationReflectionHelper.findField(RenderStateShard.TextureStateShard.class, "f_110330_"),
                        ObfuscationReflectionHelper.findField(RenderStateShard.class, "f_110133_"),
                        ObfuscationReflectionHelper.findField(RenderType.class, "f_110393_"));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Logged once, because find() runs only from the static initialiser.
                MARRelicsMod.LOGGER.error("Could not reach the make-up of render types: creatures slowed by the Rime Giant's Bracer will be drawn without rime", e);
                return null;
            }
        }
    }

    /** The surface behind a type, or {@code null} for anything the frost must not touch — any
     *  field that cannot be read counts against it. */
    @Nullable
    public static Surface surface(RenderType type) {
        // A null from the map means the type has never been judged. An empty Optional means it was
        // judged and refused, so refusals are cached too and are not re-read on each call.
        Optional<Surface> known = SURFACES.get(type);
        if (known == null) {
            // Cleared before inserting, so the map never holds more than MAX_SURFACES entries.
            if (SURFACES.size() >= MAX_SURFACES) SURFACES.clear();
            known = Optional.ofNullable(judge(type));
            SURFACES.put(type, known);
        }
        return known.orElse(null);
    }

    @Nullable
    private static Surface judge(RenderType type) {
        // Cheap checks come first: a usable lookup, then the type's m_110508_ compared by identity
        // with DefaultVertexFormat.f_85812_.
        if (REFLECTION == null || type.m_110508_() != DefaultVertexFormat.f_85812_) return null;
        VertexFormat.Mode mode = type.m_173186_();
        if (mode != VertexFormat.Mode.QUADS && mode != VertexFormat.Mode.TRIANGLES) return null;
        // Needed before reading the state field, which exists only on the composite class.
        if (!REFLECTION.composite().isInstance(type)) return null;
        try {
            Object state = REFLECTION.state().get(type);
            // The write mask must be the very shard RenderType.f_110114_. Any other shard,
            // including null, refuses the type.
            if (REFLECTION.writeMask().get(state) != RenderType.f_110114_) return null;
            Object transparency = REFLECTION.transparency().get(state);
            // Only these two transparency shards are accepted. f_110139_ is what later marks the
            // surface as blended.
            if (transparency != RenderType.f_110134_ && transparency != RenderType.f_110139_) return null;
            if (!isBodyShader(REFLECTION.shader().get(state))) return null;
            Object textureState = REFLECTION.texture().get(state);
            // Rejects null and every state that is not a TextureStateShard, because only that
            // class carries the location and blur fields read below.
            if (!(textureState instanceof RenderStateShard.TextureStateShard)) return null;
            Object location = REFLECTION.textureLocation().get(textureState);
            // The location field is expected to hold an Optional. An empty one, or one holding
            // anything but a ResourceLocation, refuses the type.
            if (!(location instanceof Optional<?> optional) || optional.isEmpty()
                    || !(optional.get() instanceof ResourceLocation texture)) return null;
            // A texture that this lookup returns as a TextureAtlas is refused.
            if (Minecraft.m_91087_().m_91097_().m_174786_(texture, null) instanceof TextureAtlas) return null;
            // Textures in the marrelics namespace under frost/ are refused, so a type textured
            // from them is never taken as a surface.
            if (texture.m_135827_().equals("marrelics") && texture.m_135815_().startsWith("frost/")) return null;
            // culled holds only for the exact shard f_110158_, and blended only for f_110139_. The
            // layering is kept as the raw object so Key and over() can compare it by identity.
            return new Surface(texture, REFLECTION.blur().getBoolean(textureState), mode,
                    REFLECTION.cull().get(state) == RenderType.f_110158_,
                    transparency == RenderType.f_110139_,
                    REFLECTION.layering().get(state));
        } catch (IllegalAccessException | RuntimeException e) {
            // Any failed read counts against the type. The null is cached as empty by surface(),
            // so the type is not retried until the cache is cleared.
            return null;
        }
    }

    /**
     * Checks by shard identity first. Only on a miss does it compare the programs the shards
     * supply, which evaluates the supplier of each body shader again on every such call.
     */
    private static boolean isBodyShader(Object shard) throws IllegalAccessException {
        for (RenderStateShard.ShaderStateShard body : BODY_SHADERS) {
            if (shard == body) return true;
        }
        // A type can carry one of these programs under a shard of its own —
        // recognised by what it runs rather than by the shard.
        ShaderInstance program = program(shard);
        // A shard whose supplier yields no ShaderInstance can never match.
        if (program == null) return false;
        for (RenderStateShard.ShaderStateShard body : BODY_SHADERS) {
            if (program(body) == program) return true;
        }
        return false;
    }

    @Nullable
    private static ShaderInstance program(Object shard) throws IllegalAccessException {
        // The supplier field is expected to be an Optional of a Supplier. Any other shape yields
        // null rather than an exception.
        Object supplier = REFLECTION.shaderSupplier().get(shard);
        if (supplier instanceof Optional<?> optional && optional.isPresent()
                && optional.get() instanceof Supplier<?> source
                && source.get() instanceof ShaderInstance program) return program;
        return null;
    }

    /**
     * Per-type state for frozen(): met is the frame the type was first seen, type and skin are the
     * last built twin and the texture it was built for, and failed is set once a build returns
     * null.
     */
    private static final class Twin {
        final long met;
        @Nullable RenderType type;
        @Nullable ResourceLocation skin;
        boolean failed;
        Twin(long met) { this.met = met; }
    }

    /**
     * Keyed by identity and bounded like SURFACES. Only this map is emptied by clear().
     */
    private static final Map<RenderType, Twin> TWINS = new IdentityHashMap<>();

    /** The frozen twin of a type, or {@code null}: when the set has no frozen skin, on the frame the
     *  type is first met, and once building its twin has failed. */
    @Nullable
    public static RenderType frozen(RenderType type, Surface surface, FrostMaps.Set set, long frame) {
        // The skin is chosen by the surface's blended flag. Without one there is no twin, and
        // nothing is recorded for the type.
        ResourceLocation skin = set.frozenFor(surface.blended());
        if (skin == null) return null;
        Twin twin = TWINS.get(type);
        // The first meeting only records the frame. For example, a type first seen on frame 10
        // gets null for every call on frame 10, and its twin is built on the first call from frame
        // 11 on.
        if (twin == null) {
            if (TWINS.size() >= MAX_SURFACES) TWINS.clear();
            TWINS.put(type, new Twin(frame));
            return null;
        }
        // failed is never reset here, so a type whose build failed stays twinless until its entry
        // is dropped by clear() or by the size bound.
        if (twin.failed || frame == twin.met) return null;
        // Rebuilt when the set's skin changes, so each entry holds one twin, for the most recent
        // skin only.
        if (twin.type == null || !skin.equals(twin.skin)) {
            twin.type = onTexture(type, skin);
            twin.skin = skin;
            twin.failed = twin.type == null;
        }
        return twin.type;
    }

    /**
     * Rebuilds the type's composite state shard by shard, with a new texture shard in place of the
     * old one, and keeps the type's own name and settings.
     */
    @Nullable
    private static RenderType onTexture(RenderType type, ResourceLocation texture) {
        if (REFLECTION == null || !REFLECTION.composite().isInstance(type)) return null;
        try {
            Object state = REFLECTION.state().get(type);
            Object old = REFLECTION.texture().get(state);
            // An exact class match rules out subclasses, whose blur and mipmap fields might not
            // describe the texture they apply.
            if (old == null || old.getClass() != RenderStateShard.TextureStateShard.class) return null;
            // Each cast throws ClassCastException if a field holds another type. That exception is
            // a RuntimeException and ends in a null return.
            RenderType.CompositeState.CompositeStateBuilder builder = RenderType.CompositeState.m_110628_()
                    .m_173290_(new RenderStateShard.TextureStateShard(texture,
                            REFLECTION.blur().getBoolean(old), REFLECTION.mipmap().getBoolean(old)))
                    .m_173292_((RenderStateShard.ShaderStateShard) REFLECTION.shader().get(state))
                    .m_110685_((RenderStateShard.TransparencyStateShard) REFLECTION.transparency().get(state))
                    .m_110663_((RenderStateShard.DepthTestStateShard) REFLECTION.depthTest().get(state))
                    .m_110661_((RenderStateShard.CullStateShard) REFLECTION.cull().get(state))
                    .m_110671_((RenderStateShard.LightmapStateShard) REFLECTION.lightmap().get(state))
                    .m_110677_((RenderStateShard.OverlayStateShard) REFLECTION.overlay().get(state))
                    .m_110669_((RenderStateShard.LayeringStateShard) REFLECTION.layering().get(state))
                    .m_110675_((RenderStateShard.OutputStateShard) REFLECTION.output().get(state))
                    .m_110683_((RenderStateShard.TexturingStateShard) REFLECTION.texturing().get(state))
                    .m_110687_((RenderStateShard.WriteMaskStateShard) REFLECTION.writeMask().get(state))
                    .m_110673_((RenderStateShard.LineStateShard) REFLECTION.line().get(state))
                    .m_286027_((RenderStateShard.ColorLogicStateShard) REFLECTION.colorLogic().get(state));
            // The outline state is recognised only by its string form. Any other text, null
            // included, builds the twin without the outline flag.
            boolean outlined = "affects_outline".equals(String.valueOf(REFLECTION.outline().get(state)));
            // The name, the accessor results and the sort flag all come from the original, so the
            // twin differs from it only in texture.
            return m_173215_((String) REFLECTION.name().get(type), type.m_110508_(),
                    type.m_173186_(), type.m_110507_(), type.m_110405_(),
                    REFLECTION.sortOnUpload().getBoolean(type), builder.m_110691_(outlined));
        } catch (IllegalAccessException | RuntimeException e) {
            // A null here makes frozen() mark the twin as failed.
            return null;
        }
    }

    /**
     * Only the twins are dropped. Surface verdicts and the keyed types are kept.
     */
    static void clear() {
        TWINS.clear();
    }

    /** The shape of the types built here — one type per key. */
    private record Key(ResourceLocation texture, boolean blur, VertexFormat.Mode mode, boolean culled,
                       Object layering) {
        /**
         * Key leaves out Surface.blended, so two surfaces that differ only in blending share the
         * same built type.
         */
        static Key of(ResourceLocation texture, Surface surface) {
            return new Key(texture, surface.blur(), surface.mode(), surface.culled(), surface.layering());
        }

        /**
         * For example, kind coat on a culled, blurred surface with the default layering gives
         * marrelics_frost_coat_cull_blur. Any other layering appends an underscore and its
         * toString.
         */
        String name(String kind) {
            StringBuilder name = new StringBuilder("marrelics_frost_").append(kind);
            if (culled) name.append("_cull");
            if (blur) name.append("_blur");
            if (layering != RenderType.f_110117_) name.append('_').append(layering);
            return name.toString();
        }
    }

    /**
     * Each kind has its own cache, so one key can hold a coat, a light and two dissolves at once.
     * Nothing in this class removes their entries.
     */
    private static final Map<Key, RenderType> COATS = new HashMap<>();
    private static final Map<Key, RenderType> LIGHTS = new HashMap<>();
    private static final Map<Key, RenderType> DISSOLVES = new HashMap<>();
    private static final Map<Key, RenderType> PACK_DISSOLVES = new HashMap<>();
    /**
     * Keyed by texture alone, since every spike type has the same mode, culling and layering.
     */
    private static final Map<ResourceLocation, RenderType> SPIKES = new HashMap<>();
    /** Combined layerings, keyed by the identity of the surface's own layering. */
    private static final Map<Object, RenderStateShard.LayeringStateShard> LAYERINGS = new IdentityHashMap<>();

    /** The offset layering, wrapped around the surface's own layering where it has one other than
     *  the default or the offset itself. */
    private static RenderStateShard.LayeringStateShard over(Object layering) {
        // The default layering, the offset itself, and anything that is not a RenderStateShard all
        // fall back to plain f_110118_.
        if (layering == RenderType.f_110117_ || layering == RenderType.f_110118_
                || !(layering instanceof RenderStateShard own)) return RenderType.f_110118_;
        // One combined shard per distinct layering object, so repeated keys reuse it.
        return LAYERINGS.computeIfAbsent(layering, key -> new RenderStateShard.LayeringStateShard(
                "marrelics_frost_over_" + key,
                () -> {
                    // The surface's own layering is set up first and the offset second.
                    own.m_110185_();
                    RenderType.f_110118_.m_110185_();
                },
                () -> {
                    // Cleared in reverse order of setup, so the two states unwind like a stack.
                    RenderType.f_110118_.m_110188_();
                    own.m_110188_();
                }));
    }

    /** The dissolving frost over a surface, translucent, writing colour only. */
    public static RenderType dissolve(ResourceLocation skin, Surface surface, boolean pack) {
        // pack selects the cache, the name suffix and the shader. Separate maps keep a pack and a
        // plain dissolve with the same key from colliding.
        return (pack ? PACK_DISSOLVES : DISSOLVES).computeIfAbsent(Key.of(skin, surface), key ->
                m_173215_(key.name(pack ? "dissolve_pack" : "dissolve"), DefaultVertexFormat.f_85812_,
                        key.mode(), 256 * 6, false, false,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(pack ? RenderType.f_173114_ : RenderType.f_173065_)
                                .m_173290_(new RenderStateShard.TextureStateShard(key.texture(), key.blur(), false))
                                .m_110685_(RenderType.f_110139_)
                                .m_110661_(key.culled() ? RenderType.f_110158_ : RenderType.f_110110_)
                                .m_110671_(RenderType.f_110152_)
                                .m_110677_(RenderType.f_110154_)
                                .m_110669_(over(key.layering()))
                                .m_110687_(RenderType.f_110115_)
                                .m_110691_(false)));
    }

    /** The frost coat over a surface, writing colour only. */
    public static RenderType coat(ResourceLocation overlay, Surface surface) {
        // Shaped like dissolve, but with shader f_173066_ and a single cache.
        return COATS.computeIfAbsent(Key.of(overlay, surface), key ->
                m_173215_(key.name("coat"), DefaultVertexFormat.f_85812_,
                        key.mode(), 256 * 6, false, false,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(RenderType.f_173066_)
                                .m_173290_(new RenderStateShard.TextureStateShard(key.texture(), key.blur(), false))
                                .m_110685_(RenderType.f_110139_)
                                .m_110661_(key.culled() ? RenderType.f_110158_ : RenderType.f_110110_)
                                .m_110671_(RenderType.f_110152_)
                                .m_110677_(RenderType.f_110154_)
                                .m_110669_(over(key.layering()))
                                .m_110687_(RenderType.f_110115_)
                                .m_110691_(false)));
    }

    /** The frost's own spikes, lit and overlaid like an entity, drawn from both sides. */
    public static RenderType spikes(ResourceLocation texture) {
        // Every spike type shares one name. Mode, culling and layering are fixed here rather than
        // copied, and this is the only type here built with m_110691_(true).
        return SPIKES.computeIfAbsent(texture, key ->
                m_173215_("marrelics_frost_spikes", DefaultVertexFormat.f_85812_,
                        VertexFormat.Mode.QUADS, 256 * 6, false, false,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(RenderType.f_173066_)
                                .m_173290_(new RenderStateShard.TextureStateShard(key, false, false))
                                .m_110685_(RenderType.f_110139_)
                                .m_110661_(RenderType.f_110110_)
                                .m_110671_(RenderType.f_110152_)
                                .m_110677_(RenderType.f_110154_)
                                .m_110691_(true)));
    }

    /** The light pass over a surface, shaped like the surface's own type. */
    public static RenderType light(ResourceLocation overlay, Surface surface) {
        // The key copies the surface's blur, mode, culling and layering, with the overlay as
        // texture.
        return light(Key.of(overlay, surface));
    }

    /** The light pass for anything without a surface: quads, unculled, default layering. */
    public static RenderType light(ResourceLocation texture) {
        // The key with the default layering makes over() return plain f_110118_.
        return light(new Key(texture, false, VertexFormat.Mode.QUADS, false, RenderType.f_110117_));
    }

    /**
     * Unlike coat and dissolve, this uses transparency f_110135_ and sets no lightmap or overlay
     * shard.
     */
    private static RenderType light(Key which) {
        return LIGHTS.computeIfAbsent(which, key ->
                m_173215_(key.name("light"), DefaultVertexFormat.f_85812_,
                        key.mode(), 256 * 6, false, false,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(RenderType.f_173073_)
                                .m_173290_(new RenderStateShard.TextureStateShard(key.texture(), key.blur(), false))
                                .m_110685_(RenderType.f_110135_)
                                .m_110661_(key.culled() ? RenderType.f_110158_ : RenderType.f_110110_)
                                .m_110669_(over(key.layering()))
                                .m_110687_(RenderType.f_110115_)
                                .m_110691_(false)));
    }

    /**
     * Exists only so the class can extend RenderType. Nothing in this class calls it.
     */
    private FrostRenderTypes() {
        super("marrelics_unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
                false, false, () -> {}, () -> {});
    }
}
