package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * A copy of a relic model cut down to the faces whose texels are lit in the given masks,
 * used for the model's light pass.
 *
 * A face is kept only if its texels reach a lit texel, and a cube is kept only if it keeps
 * a face. Parts with no lit cube stay in the copy so that their lit children keep their pose.
 *
 * If the layout could not be read, {@link #render} draws the source parts as they are.
 */
public final class LitModel {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final float EDGE = 0.01F;

    /** Null when the model's layout could not be read, which means the whole model is drawn. */
    private final Map<ModelPart, ModelPart> copies;
    /** The model's parts and their copies as identically ordered lists, so a render can
     * copy pose and visibility down with no lookup. */
    private final ModelPart[] sources;
    private final ModelPart[] targets;
    public final int keptFaces;
    public final int allFaces;

    private LitModel(Map<ModelPart, ModelPart> copies, List<ModelPart> sources,
            List<ModelPart> targets, int keptFaces, int allFaces) {
        this.copies = copies;
        this.sources = sources.toArray(new ModelPart[0]);
        this.targets = targets.toArray(new ModelPart[0]);
        this.keptFaces = keptFaces;
        this.allFaces = allFaces;
    }

    /**
     * Copies {@code source} down to the faces its texels reach. The path names the part of
     * the layer that {@code source} was baked from.
     */
    public static LitModel of(LayerDefinition layer, ModelPart source, String[] path, Texels... masks) {
        try {
            Map<ModelPart, ModelPart> copies = new IdentityHashMap<>();
            List<ModelPart> sources = new ArrayList<>();
            List<ModelPart> targets = new ArrayList<>();
            // Slot 0 counts kept faces and slot 1 counts all faces, across the whole tree.
            int[] faces = new int[2];
            copy(ModelDefinitions.read(layer, path), source, masks, copies, sources, targets, faces);
            return new LitModel(copies, sources, targets, faces[0], faces[1]);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A mismatch between our view of the layout and the game's shows up as an
            // exception here, not as a crash later. Draw the whole model.
            LOGGER.warn("Could not cut a relic's light pass down to its lit faces; it is drawn over the whole model", e);
            // With copies null, every render draws the source part.
            return new LitModel(null, List.of(), List.of(), 0, 0);
        }
    }

    /** Draws the lit faces, or everything, depending on {@code source}. */
    public void render(ModelPart source, PoseStack pose, VertexConsumer consumer,
            int light, int overlay, float red, float green, float blue, float alpha) {
        // A part that was not the one given to of, or a child of it, is drawn whole.
        ModelPart copy = copies == null ? null : copies.get(source);
        if (copy == null) {
            source.m_104306_(pose, consumer, light, overlay, red, green, blue, alpha);
            return;
        }
        // The animation writes the model's pose and its visibility every frame, and the copy
        // does not see those writes. Copy them down before every draw.
        for (int i = 0; i < sources.length; i++) {
            ModelPart from = sources[i];
            ModelPart to = targets[i];
            // Visible and skipDraw are copied too, so a part the animation hides stays hidden in
            // the light pass.
            to.m_104315_(from);
            to.f_104207_ = from.f_104207_;
            to.f_233556_ = from.f_233556_;
        }
        copy.m_104306_(pose, consumer, light, overlay, red, green, blue, alpha);
    }

    private static ModelPart copy(ModelDefinitions.Part part, ModelPart source, Texels[] masks,
            Map<ModelPart, ModelPart> copies, List<ModelPart> sources, List<ModelPart> targets, int[] faces) {
        List<ModelPart.Cube> cubes = new ArrayList<>();
        for (ModelDefinitions.Cube cube : part.cubes()) {
            Set<Direction> lit = litFaces(cube, masks);
            // Every cube counts toward allFaces, whether or not it is kept, so keptFaces over
            // allFaces is the share drawn.
            faces[0] += lit.size();
            faces[1] += cube.faces().size();
            if (!lit.isEmpty()) {
                cubes.add(cube.bake(lit));
            }
        }
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (ModelDefinitions.Part child : part.children()) {
            // Children are copied before the parent is built, so sources and targets list every
            // child ahead of its parent.
            children.put(child.name(), copy(child, source.m_171324_(child.name()),
                    masks, copies, sources, targets, faces));
        }
        ModelPart copy = new ModelPart(cubes, children);
        // A part with no lit cube still gets its pose, because a lit child may hang under it.
        copy.m_233560_(part.pose());
        copy.m_171322_(part.pose());
        // Keys are the game's parts by identity, so two parts that compare equal still get their
        // own copies.
        copies.put(source, copy);
        sources.add(source);
        targets.add(copy);
        return copy;
    }

    /**
     * The faces of {@code cube} whose texture rectangles reach a lit texel in any of the
     * masks, with the rectangles laid out as the vanilla cube layout places them.
     */
    static Set<Direction> litFaces(ModelDefinitions.Cube cube, Texels[] masks) {
        // The strips follow the vanilla box layout: for a cube at u = 0 of size 2 by 3 by 4, the
        // sides start at 0, 4, 6 and 10, the top row spans v 0 to 4 and the side row v 4 to 7.
        float u0 = cube.u();
        float u1 = u0 + cube.depth();
        float u2 = u1 + cube.width();
        float u3 = u2 + cube.width();
        float u4 = u2 + cube.depth();
        float u5 = u4 + cube.width();
        float v0 = cube.v();
        float v1 = v0 + cube.depth();
        float v2 = v1 + cube.height();
        float sx = cube.scaleU();
        float sy = cube.scaleV();

        Set<Direction> lit = EnumSet.noneOf(Direction.class);
        for (Direction face : cube.faces()) {
            boolean shows = switch (face) {
                // Dividing by the scaled texture size turns pixel offsets into 0 to 1 coordinates,
                // as the masks expect.
                case DOWN -> any(masks, u1 / sx, v0 / sy, u2 / sx, v1 / sy);
                case UP -> any(masks, u2 / sx, v1 / sy, u3 / sx, v0 / sy);
                case WEST -> any(masks, u0 / sx, v1 / sy, u1 / sx, v2 / sy);
                case NORTH -> any(masks, u1 / sx, v1 / sy, u2 / sx, v2 / sy);
                case EAST -> any(masks, u2 / sx, v1 / sy, u4 / sx, v2 / sy);
                case SOUTH -> any(masks, u4 / sx, v1 / sy, u5 / sx, v2 / sy);
            };
            if (shows) {
                lit.add(face);
            }
        }
        // If either side face is lit, both side faces are kept.
        if (lit.contains(Direction.WEST) || lit.contains(Direction.EAST)) {
            if (cube.faces().contains(Direction.WEST)) {
                lit.add(Direction.WEST);
            }
            if (cube.faces().contains(Direction.EAST)) {
                lit.add(Direction.EAST);
            }
        }
        return lit;
    }

    private static boolean any(Texels[] masks, float u0, float v0, float u1, float v1) {
        for (Texels mask : masks) {
            if (mask != null && mask.any(u0, v0, u1, v1)) {
                return true;
            }
        }
        return false;
    }

    /** A bitmap of texels, in the texture's own pixels. */
    public static final class Texels {
        final int width;
        final int height;
        private final BitSet lit;

        public Texels(int width, int height) {
            this.width = width;
            this.height = height;
            this.lit = new BitSet(width * height);
        }

        public void set(int x, int y) {
            if (x >= 0 && y >= 0 && x < width && y < height) {
                lit.set(y * width + x);
            }
        }

        public boolean isEmpty() {
            return lit.isEmpty();
        }

        public boolean any(float u0, float v0, float u1, float v1) {
            int[] span = span(width, height, u0, v0, u1, v1);
            for (int y = span[2]; y <= span[3]; y++) {
                int row = y * width;
                // nextSetBit can return a bit in a later row, so it is checked against this row's
                // end; a bit past the row's maxX means none in range here.
                int next = lit.nextSetBit(row + span[0]);
                if (next >= 0 && next <= row + span[1]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The pixel span a rectangle covers, widened by {@link #EDGE} on each side and
         * clamped to the texture, as {minX, maxX, minY, maxY}.
         */
        static int[] span(int width, int height, float u0, float v0, float u1, float v1) {
            // EDGE widens each side by a hundredth of a pixel, so a rectangle edge that lands
            // exactly on a texel boundary still counts the texel beside it. For u0 = 0.25 and u1 =
            // 0.5 on a width of 16 the span is 3 to 8, not 4 to 7.
            return new int[] {
                    Math.max(0, (int) Math.floor(Math.min(u0, u1) * width - EDGE)),
                    Math.min(width - 1, (int) Math.floor(Math.max(u0, u1) * width + EDGE)),
                    Math.max(0, (int) Math.floor(Math.min(v0, v1) * height - EDGE)),
                    Math.min(height - 1, (int) Math.floor(Math.max(v0, v1) * height + EDGE))
            };
        }

        /** Whether the triangle with these texture coordinates touches a lit texel. */
        public boolean meets(float[] u, float[] v) {
            float minU = Math.min(u[0], Math.min(u[1], u[2])) * width;
            float maxU = Math.max(u[0], Math.max(u[1], u[2])) * width;
            float minV = Math.min(v[0], Math.min(v[1], v[2])) * height;
            float maxV = Math.max(v[0], Math.max(v[1], v[2])) * height;
            // The box starts one texel lower on each axis, so texels on an edge the triangle only
            // touches still reach the exact test below.
            int xa = Math.max(0, (int) Math.floor(minU) - 1);
            int xb = Math.min(width - 1, (int) Math.floor(maxU));
            int ya = Math.max(0, (int) Math.floor(minV) - 1);
            int yb = Math.min(height - 1, (int) Math.floor(maxV));
            for (int y = ya; y <= yb; y++) {
                // Each step jumps to the next lit texel of the row, so unlit texels cost nothing;
                // x turns negative when no bit is left and leaves the loop.
                for (int x = lit.nextSetBit(y * width + xa) - y * width;
                        x >= 0 && x <= xb;
                        x = lit.nextSetBit(y * width + x + 1) - y * width) {
                    if (meets(u, v, x, y)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean meets(float[] u, float[] v, int x, int y) {
            float[] tu = {u[0] * width, u[1] * width, u[2] * width};
            float[] tv = {v[0] * height, v[1] * height, v[2] * height};
            // A texel is the unit square from (x, y) to (x + 1, y + 1) in pixels; the box test
            // throws out most texels before the edge projections run.
            if (Math.max(tu[0], Math.max(tu[1], tu[2])) < x
                    || Math.min(tu[0], Math.min(tu[1], tu[2])) > x + 1
                    || Math.max(tv[0], Math.max(tv[1], tv[2])) < y
                    || Math.min(tv[0], Math.min(tv[1], tv[2])) > y + 1) {
                return false;
            }
            // Separating axis test: the bounding boxes overlap, so only the triangle's three
            // edge normals are left to check; with no separating one found they meet.
            for (int edge = 0; edge < 3; edge++) {
                // The edge's normal is its direction turned a quarter turn; its length does not
                // matter, as both shapes are projected onto the same vector.
                float nx = -(tv[(edge + 1) % 3] - tv[edge]);
                float ny = tu[(edge + 1) % 3] - tu[edge];
                float triangleMin = Float.MAX_VALUE;
                float triangleMax = -Float.MAX_VALUE;
                for (int k = 0; k < 3; k++) {
                    float p = nx * tu[k] + ny * tv[k];
                    triangleMin = Math.min(triangleMin, p);
                    triangleMax = Math.max(triangleMax, p);
                }
                float squareMin = Float.MAX_VALUE;
                float squareMax = -Float.MAX_VALUE;
                for (int corner = 0; corner < 4; corner++) {
                    float p = nx * (x + (corner & 1)) + ny * (y + (corner >> 1));
                    squareMin = Math.min(squareMin, p);
                    squareMax = Math.max(squareMax, p);
                }
                // Touching projections count as meeting, so a triangle that only grazes a lit
                // texel keeps it.
                if (triangleMax < squareMin || squareMax < triangleMin) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Every texel of a texture that is not fully transparent, or null if the texture
         * is missing or cannot be read.
         */
        public static Texels opaque(ResourceLocation texture) {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(texture);
            if (resource.isEmpty()) {
                return null;
            }
            try (InputStream stream = resource.get().m_215507_();
                    NativeImage image = NativeImage.m_85058_(stream)) {
                Texels texels = new Texels(image.m_84982_(), image.m_85084_());
                for (int y = 0; y < image.m_85084_(); y++) {
                    for (int x = 0; x < image.m_84982_(); x++) {
                        // The top byte of the packed pixel is alpha; any alpha above zero marks
                        // the texel.
                        if (image.m_84985_(x, y) >>> 24 != 0) {
                            texels.set(x, y);
                        }
                    }
                }
                return texels;
            } catch (IOException e) {
                LOGGER.warn("Could not read {} for its lit texels", texture, e);
                return null;
            }
        }
    }
}
