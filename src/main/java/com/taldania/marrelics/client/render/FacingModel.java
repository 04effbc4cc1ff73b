/*
 * Reads every polygon of a model part tree once, through reflection, into flat arrays for each
 * part, then draws the tree from those arrays instead of through the part's own draw call. Faces
 * are numbered depth-first: each part's own faces come first and its children's follow. Faces can
 * be chosen by a BitSet of face numbers, such as the one lit builds from texture masks, or by a
 * facing test that drops the far faces of solid boxes once the eye is solved from the projection
 * and model-view matrices. The eye and several scratch vectors are static fields shared by every
 * instance, so within one draw eye must run before placeEye, and placeEye before turned. When
 * reflection, the texture or the eye cannot be had, the calls fall back to drawing the whole part.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

/**
 * Every face of a model part, read once with the texture rectangle it covers. A worn relic can then be
 * drawn with only the faces its texels light, or with the faces of closed boxes that are turned away from
 * the eye left out.
 */
public final class FacingModel {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** A box thinner than this along any axis is flat and has no faces to leave out. */
    private static final float EDGE_ON = 1.0e-4F;

    /**
     * Reflective handles to ModelPart internals. Either all eight are set or all are null, so of
     * checks PART_CUBES alone for the whole set.
     */
    private static final Field PART_CUBES;
    private static final Field PART_CHILDREN;
    static final Field CUBE_POLYGONS;
    static final Field POLYGON_VERTICES;
    private static final Field POLYGON_NORMAL;
    static final Field VERTEX_POS;
    static final Field VERTEX_U;
    static final Field VERTEX_V;

    static {
        Field cubes = null, children = null, polygons = null, vertices = null, normal = null, pos = null, u = null, v = null;
        try {
            // Each lookup goes through field, which tries the first name and then the second. A
            // runtime exception from setAccessible is caught below as well.
            Class<?> polygon = Class.forName("net.minecraft.client.model.geom.ModelPart$Polygon");
            Class<?> vertex = Class.forName("net.minecraft.client.model.geom.ModelPart$Vertex");
            cubes = field(ModelPart.class, "cubes", "f_104212_");
            children = field(ModelPart.class, "children", "f_104213_");
            polygons = field(ModelPart.Cube.class, "polygons", "f_104341_");
            vertices = field(polygon, "vertices", "f_104359_");
            normal = field(polygon, "normal", "f_104360_");
            pos = field(vertex, "pos", "f_104371_");
            u = field(vertex, "u", "f_104372_");
            v = field(vertex, "v", "f_104373_");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.warn("Could not read model parts' faces; worn relics are drawn with every face", e);
            // Clears every handle, so a lookup that fails partway never leaves some handles set
            // and others null.
            cubes = children = polygons = vertices = normal = pos = u = v = null;
        }
        PART_CUBES = cubes;
        PART_CHILDREN = children;
        CUBE_POLYGONS = polygons;
        POLYGON_VERTICES = vertices;
        POLYGON_NORMAL = normal;
        VERTEX_POS = pos;
        VERTEX_U = u;
        VERTEX_V = v;
    }

    /**
     * first is the model-wide number of this part's first face; end is one past the last face of
     * its whole subtree; faces counts only its own faces. corners holds twenty floats a face (x,
     * y, z, u, v for four corners, in model units). centres and outward are in sixteenths. cube
     * gives, for each face, the local index of the first face of the box it came from.
     */
    private record Node(ModelPart part, Node[] children, int first, int end, int faces, float[] corners,
                        float[] normals, float[] centres, float[] outward, boolean[] closed, int[] cube) {
    }

    /** The faces read from each part. */
    private final Map<ModelPart, Node> nodes;
    /** The rectangle each face stands over, as {@code {minU, minV, maxU, maxV}}, in texture coordinates. */
    private final float[] patches;
    /** The face paired with each face, or -1 when it has none. */
    private final int[] partners;
    /** The faces belonging to solid boxes, the only ones a facing test may remove. */
    public final int closedFaces;
    /**
     * The total face count. Face numbers used by lit, facesOver and the shown sets run from 0 to
     * allFaces - 1.
     */
    public final int allFaces;

    private FacingModel(Map<ModelPart, Node> nodes, float[] patches, int[] partners, int closedFaces, int allFaces) {
        this.nodes = nodes;
        this.patches = patches;
        this.partners = partners;
        this.closedFaces = closedFaces;
        this.allFaces = allFaces;
    }

    /**
     * Returned when nothing could be read: nodes is null, so lit returns null, facesOver gives
     * only empty rows and every render call falls through to the part's own drawing.
     */
    private static FacingModel unread() {
        return new FacingModel(null, new float[0], new int[0], 0, 0);
    }

    /**
     * @param texture the texture the quads sample, read only for which of its texels are see-through.
     */
    public static FacingModel of(ModelPart root, ResourceLocation texture) {
        // A missing or unreadable texture gives null holes, which the next method turns into the
        // unread model.
        return of(root, cutAway(texture));
    }

    /** Built against see-through texels already worked out. */
    static FacingModel of(ModelPart root, Holes holes) {
        if (PART_CUBES == null || holes == null) {
            return unread();
        }
        try {
            Map<ModelPart, Node> nodes = new IdentityHashMap<>();
            int[] count = new int[2]; // {closed faces, all faces}
            List<float[]> patches = new ArrayList<>();
            List<Integer> partners = new ArrayList<>();
            // read appends exactly one patch and one partner slot per face as it numbers them, so
            // each list index equals the face number.
            read(root, holes, nodes, count, patches, partners);
            // Flattened with a stride of four: face f's rectangle is p[4f] to p[4f + 3].
            float[] p = new float[count[1] * 4];
            int[] pair = new int[count[1]];
            for (int f = 0; f < count[1]; f++) {
                System.arraycopy(patches.get(f), 0, p, f * 4, 4);
                pair[f] = partners.get(f);
            }
            return new FacingModel(nodes, p, pair, count[0], count[1]);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("Could not read a worn relic's faces; it is drawn with every face", e);
            return unread();
        }
    }

    /**
     * Numbers this part's own faces before recursing into its children, registers the node by
     * identity and returns it to the caller for its children array.
     */
    private static Node read(ModelPart part, Holes holes, Map<ModelPart, Node> nodes, int[] count,
                             List<float[]> patches, List<Integer> partners) throws ReflectiveOperationException {
        int first = count[1];
        List<float[]> quads = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        List<float[]> centres = new ArrayList<>();
        List<float[]> outward = new ArrayList<>();
        List<Boolean> closed = new ArrayList<>();
        List<Integer> cube = new ArrayList<>();
        // All polygons of one box are appended back to back. The second compile relies on this
        // when it treats a closed face as the start of a run of six.
        for (ModelPart.Cube box : (List<ModelPart.Cube>) PART_CUBES.get(part)) {
            Object[] polys = (Object[]) CUBE_POLYGONS.get(box);
            float[][] pieces = new float[polys.length][];
            // begin is an index local to this part, and it is stored in cube for every face of
            // this box.
            int begin = quads.size();
            int xFacing = 0;
            // Holds the model-wide numbers of the first two X-facing faces of the box.
            int[] pair = new int[2];
            // Sums every corner of the box, so that after dividing below it is the box centre that
            // outward is measured from.
            float ox = 0, oy = 0, oz = 0;
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
            // Only a six-sided box of quads with nothing see-through under any face hides its own far side.
            boolean box3D = polys.length == 6;
            for (int i = 0; i < polys.length; i++) {
                Object[] vs = (Object[]) POLYGON_VERTICES.get(polys[i]);
                float[] a = new float[vs.length * 5];
                float minU = Float.MAX_VALUE, maxU = -Float.MAX_VALUE, minV = Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
                for (int k = 0; k < vs.length; k++) {
                    Vector3f p = (Vector3f) VERTEX_POS.get(vs[k]);
                    float u = VERTEX_U.getFloat(vs[k]);
                    float v = VERTEX_V.getFloat(vs[k]);
                    a[k * 5] = p.x();
                    a[k * 5 + 1] = p.y();
                    a[k * 5 + 2] = p.z();
                    a[k * 5 + 3] = u;
                    a[k * 5 + 4] = v;
                    ox += p.x();
                    oy += p.y();
                    oz += p.z();
                    minX = Math.min(minX, p.x());
                    minY = Math.min(minY, p.y());
                    minZ = Math.min(minZ, p.z());
                    maxX = Math.max(maxX, p.x());
                    maxY = Math.max(maxY, p.y());
                    maxZ = Math.max(maxZ, p.z());
                    minU = Math.min(minU, u);
                    maxU = Math.max(maxU, u);
                    minV = Math.min(minV, v);
                    maxV = Math.max(maxV, v);
                }
                // A triangle, or a face whose patch has a hole texel or covers no whole texel,
                // clears box3D and leaves all six faces of the box open.
                box3D &= vs.length == 4 && !holes.under(minU, minV, maxU, maxV);
                pieces[i] = a;
                patches.add(new float[]{minU, minV, maxU, maxV});
                partners.add(-1);
            }
            // Counts four corners per polygon, matching a six-quad box.
            int corners = polys.length * 4;
            if (corners > 0) {
                ox /= corners;
                oy /= corners;
                oz /= corners;
            }
            // A flat box has no inside, so none of its faces can be turned away.
            boolean sealed = box3D && (maxX - minX) > EDGE_ON && (maxY - minY) > EDGE_ON && (maxZ - minZ) > EDGE_ON;
            for (int i = 0; i < polys.length; i++) {
                float[] a = pieces[i];
                Vector3f nv = (Vector3f) POLYGON_NORMAL.get(polys[i]);
                int vn = a.length / 5;
                float cx = 0, cy = 0, cz = 0;
                for (int k = 0; k < vn; k++) {
                    cx += a[k * 5];
                    cy += a[k * 5 + 1];
                    cz += a[k * 5 + 2];
                }
                cx /= vn;
                cy /= vn;
                cz /= vn;
                quads.add(a);
                normals.add(new float[]{nv.x(), nv.y(), nv.z()});
                // Divided by sixteen to match the scale put applies to corners, which is also the
                // space placeEye moves the eye into.
                centres.add(new float[]{cx / 16F, cy / 16F, cz / 16F});
                // The offset from box centre to face centre, which turned uses as the face's
                // outward direction. For a box from -8 to 8, the +X face gives (0.5, 0, 0).
                outward.add(new float[]{(cx - ox) / 16F, (cy - oy) / 16F, (cz - oz) / 16F});
                closed.add(sealed);
                cube.add(begin);
                // When exactly two faces of the box look along X they are paired, so lighting one lights both.
                if (Math.abs(nv.x()) > 0.5F) {
                    if (xFacing < 2) {
                        // count[1] is still this face's own number here, because it is only
                        // incremented below.
                        pair[xFacing] = count[1];
                    }
                    xFacing++;
                }
                count[1]++;
                if (sealed) {
                    count[0]++;
                }
            }
            // A box with one or three X-facing faces gets no pair.
            if (xFacing == 2) {
                partners.set(pair[0], pair[1]);
                partners.set(pair[1], pair[0]);
            }
        }
        // Children are read after the part's own faces, so their numbers follow, and count[1]
        // afterwards marks the end of the subtree.
        Map<String, ModelPart> children = (Map<String, ModelPart>) PART_CHILDREN.get(part);
        List<Node> kids = new ArrayList<>();
        for (ModelPart child : children.values()) {
            kids.add(read(child, holes, nodes, count, patches, partners));
        }
        int faces = quads.size();
        // Arrays hold only this part's own faces; each child node keeps its own arrays.
        float[] cornerArray = new float[faces * 20];
        float[] normalArray = new float[faces * 3];
        float[] centreArray = new float[faces * 3];
        float[] outwardArray = new float[faces * 3];
        boolean[] closedArray = new boolean[faces];
        int[] solid = new int[faces];
        for (int i = 0; i < faces; i++) {
            // Copies exactly twenty floats a face, so a face with fewer than four corners throws
            // here, and of turns that into the unread model.
            System.arraycopy(quads.get(i), 0, cornerArray, i * 20, 20);
            System.arraycopy(normals.get(i), 0, normalArray, i * 3, 3);
            System.arraycopy(centres.get(i), 0, centreArray, i * 3, 3);
            System.arraycopy(outward.get(i), 0, outwardArray, i * 3, 3);
            closedArray[i] = closed.get(i);
            solid[i] = cube.get(i);
        }
        Node node = new Node(part, kids.toArray(new Node[0]), first, count[1], faces, cornerArray, normalArray,
                centreArray, outwardArray, closedArray, solid);
        // An identity map keeps parts that compare equal apart, so render finds a node only for
        // the exact instance that was read.
        nodes.put(part, node);
        return node;
    }

    /** The faces any of the masks lights, with their paired faces; {@code null} when the model could not be read. */
    public BitSet lit(LitModel.Texels... bright) {
        if (nodes == null) {
            return null;
        }
        BitSet lit = new BitSet(allFaces);
        // Each face is tested against the masks in order. The first non-null mask with texels
        // under its patch lights it and its partner, and the break skips the rest. For example,
        // with faces 3 and 5 paired, a mask lighting face 3 also sets face 5, even where face 5's
        // own patch is dark.
        for (int f = 0; f < allFaces; f++) {
            for (LitModel.Texels texels : bright) {
                if (texels != null
                        && texels.any(patches[f * 4], patches[f * 4 + 1], patches[f * 4 + 2], patches[f * 4 + 3])) {
                    lit.set(f);
                    if (partners[f] >= 0) {
                        lit.set(partners[f]);
                    }
                    break;
                }
            }
        }
        return lit;
    }

    /**
     * The faces that cover each marked pixel, by position in {@code xs}.
     */
    public int[][] facesOver(int width, int height, int[] xs, int[] ys) {
        // mark maps each pixel to its position in xs. Pixels out of range are dropped, and when
        // two positions name one pixel the later wins, leaving the earlier with an empty row.
        int[] mark = new int[width * height];
        Arrays.fill(mark, -1);
        for (int i = 0; i < xs.length; i++) {
            if (xs[i] >= 0 && ys[i] >= 0 && xs[i] < width && ys[i] < height) {
                mark[ys[i] * width + xs[i]] = i;
            }
        }
        // Each row starts empty and grows by one entry for each face found over its pixel, so
        // faces appear in face-number order.
        int[][] over = new int[xs.length][0];
        for (int f = 0; f < allFaces; f++) {
            // The result of span is read as inclusive {x0, x1, y0, y1} in pixels of this width and
            // height.
            int[] box = LitModel.Texels.span(width, height, patches[f * 4], patches[f * 4 + 1],
                    patches[f * 4 + 2], patches[f * 4 + 3]);
            for (int y = box[2]; y <= box[3]; y++) {
                for (int x = box[0]; x <= box[1]; x++) {
                    int i = mark[y * width + x];
                    if (i >= 0) {
                        over[i] = Arrays.copyOf(over[i], over[i].length + 1);
                        over[i][over[i].length - 1] = f;
                    }
                }
            }
        }
        return over;
    }

    /**
     * The part drawn with only the faces set in {@code shown}, tinted; the whole part when the model
     * could not be read or {@code shown} is null.
     */
    public void render(ModelPart source, PoseStack pose, VertexConsumer consumer, int light, int overlay,
                       float r, float g, float b, float a, BitSet shown) {
        // Takes the matrices from RenderSystem at the moment of the call.
        render(source, pose, consumer, light, overlay, r, g, b, a, shown,
                RenderSystem.getProjectionMatrix(), RenderSystem.getModelViewMatrix());
    }

    void render(ModelPart source, PoseStack pose, VertexConsumer consumer, int light, int overlay,
                float r, float g, float b, float a, BitSet shown, Matrix4f projection, Matrix4f modelView) {
        Node node = nodes == null ? null : nodes.get(source);
        // When eye cannot be solved the flag is false: the shown faces are still drawn, but none
        // are removed by facing.
        if (node != null && shown != null) {
            render(node, pose, consumer, light, overlay, r, g, b, a, shown, eye(projection, modelView));
            return;
        }
        // The part's own m_104306_ with the tint draws every face.
        source.m_104306_(pose, consumer, light, overlay, r, g, b, a);
    }

    private void render(Node node, PoseStack pose, VertexConsumer consumer, int light, int overlay,
                        float r, float g, float b, float a, BitSet shown, boolean eye) {
        ModelPart part = node.part();
        // A part whose f_104207_ is false is skipped together with all of its children.
        if (!part.f_104207_) {
            return;
        }
        // The next shown face at or after first. If it lies at or past end, nothing in this
        // subtree is shown, so the pose work and the children are skipped.
        int lit = shown.nextSetBit(node.first());
        if (lit < 0 || lit >= node.end()) {
            return;
        }

        pose.m_85836_();
        part.m_104299_(pose);
        // Own faces are compiled only when f_233556_ is false and a shown face falls in the part's
        // own range. A subtree whose only shown faces belong to children still recurses.
        if (!part.f_233556_ && lit < node.first() + node.faces()) {
            compile(node, pose.m_85850_(), consumer, light, overlay, r, g, b, a, shown, eye);
        }
        for (Node child : node.children()) {
            render(child, pose, consumer, light, overlay, r, g, b, a, shown, eye);
        }
        pose.m_85849_();
    }

    private static void compile(Node node, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                                float r, float g, float b, float a, BitSet shown, boolean eye) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();
        boolean[] closed = node.closed();
        int[] solid = node.cube();
        int first = node.first();
        int end = first + node.faces();
        // The eye is placed in this part's space the first time a closed face needs it.
        boolean placed = false;
        // at remembers which box the mask in turned belongs to, so turned runs once per box while
        // walking its consecutive faces.
        int at = -1, turned = 0;
        for (int f = shown.nextSetBit(first); f >= 0 && f < end; f = shown.nextSetBit(f + 1)) {
            int i = f - first;
            // With eye false the facing test is off, and every shown face is drawn.
            if (eye && closed[i]) {
                if (!placed) {
                    placed = true;
                    placeEye(matrix);
                }
                if (solid[i] != at) {
                    at = solid[i];
                    turned = turned(node, at);
                }
                // The bit index is the face's place within its box, 0 to 5, in the same order
                // turned tests them.
                if (((turned >> (i - at)) & 1) != 0) {
                    continue;
                }
            }
            put(node, i, matrix, normals, consumer, light, overlay, r, g, b, a);
        }
    }

    /**
     * Every face of the part when {@code whole}; otherwise the closed boxes' faces turned away from the
     * eye are left out.
     */
    public void render(ModelPart source, PoseStack pose, VertexConsumer consumer, int light, int overlay,
                       boolean whole) {
        if (whole) {
            source.m_104301_(pose, consumer, light, overlay);
        } else {
            render(source, pose, consumer, light, overlay);
        }
    }

    /** The part with each closed box's faces turned away from the eye left out. */
    public void render(ModelPart source, PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(source, pose, consumer, light, overlay,
                RenderSystem.getProjectionMatrix(), RenderSystem.getModelViewMatrix());
    }

    void render(ModelPart source, PoseStack pose, VertexConsumer consumer, int light, int overlay,
                Matrix4f projection, Matrix4f modelView) {
        Node node = nodes == null ? null : nodes.get(source);
        // With no node or no solvable eye, the part is drawn whole by m_104301_.
        if (node == null || !eye(projection, modelView)) {
            source.m_104301_(pose, consumer, light, overlay);
            return;
        }
        render(node, pose, consumer, light, overlay);
    }

    private void render(Node node, PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        ModelPart part = node.part();
        if (!part.f_104207_) {
            return;
        }
        // A part with no faces, no children and no cubes has nothing to draw.
        if (node.faces() == 0 && node.children().length == 0 && !hasCubes(part)) {
            return;
        }
        pose.m_85836_();
        part.m_104299_(pose);
        if (!part.f_233556_) {
            // Faces here are drawn untinted: put is called with 1, 1, 1, 1.
            compile(node, pose.m_85850_(), consumer, light, overlay);
        }
        for (Node child : node.children()) {
            render(child, pose, consumer, light, overlay);
        }
        pose.m_85849_();
    }

    /**
     * An IllegalAccessException counts as having cubes, so the part is still walked.
     */
    private static boolean hasCubes(ModelPart part) {
        try {
            return !((List<?>) PART_CUBES.get(part)).isEmpty();
        } catch (IllegalAccessException e) {
            return true;
        }
    }

    private static void compile(Node node, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();
        boolean placed = false;
        boolean[] closed = node.closed();
        // Open faces are drawn one at a time. A closed face starts six faces of one box, which
        // holds because read adds a box's faces together and closes only six-sided boxes.
        for (int i = 0; i < node.faces(); ) {
            if (!closed[i]) {
                put(node, i++, matrix, normals, consumer, light, overlay, 1, 1, 1, 1);
                continue;
            }
            if (!placed) {
                placed = true;
                placeEye(matrix);
            }
            int hidden = turned(node, i);
            for (int f = 0; f < 6; f++) {
                if (((hidden >> f) & 1) == 0) {
                    put(node, i + f, matrix, normals, consumer, light, overlay, 1, 1, 1, 1);
                }
            }
            // Steps past the whole box, whichever faces were drawn.
            i += 6;
        }
    }

    /**
     * Scratch objects shared by every instance and call. Each is overwritten when used, so a value
     * holds only until the next call that writes it.
     */
    private static final Matrix4f LOCAL = new Matrix4f();
    private static final Vector4f EYE_LOCAL = new Vector4f();
    private static final Vector4f POSITION = new Vector4f();
    private static final Vector3f NORMAL = new Vector3f();
    private static final Vector3f EYE = new Vector3f();

    /**
     * The eye in the current part's space, written by placeEye and read by turned.
     */
    private static float eyeX, eyeY, eyeZ;

    /** Where the eye stands, in the space a part's cubes are measured in, ready for every face to ask. */
    private static void placeEye(Matrix4f pose) {
        // The pose matrix takes part space, in sixteenths, to the space eye solved EYE in, so its
        // inverse brings EYE into part space. The division by w allows for a projective last row.
        LOCAL.set(pose).invert();
        EYE_LOCAL.set(EYE.x(), EYE.y(), EYE.z(), 1).mul(LOCAL);
        eyeX = EYE_LOCAL.x() / EYE_LOCAL.w();
        eyeY = EYE_LOCAL.y() / EYE_LOCAL.w();
        eyeZ = EYE_LOCAL.z() / EYE_LOCAL.w();
    }

    /** Which of a box's six faces are turned away from the eye. */
    private static int turned(Node node, int face) {
        float[] centres = node.centres();
        float[] out = node.outward();
        int turned = 0;
        // If the eye sits at the box centre, each towards equals minus the squared length of
        // outward. No face is then reachable, and 0 is returned.
        boolean reachable = false;
        for (int f = 0; f < 6; f++) {
            int k = (face + f) * 3;
            float ox = out[k], oy = out[k + 1], oz = out[k + 2];
            // The vector from the face centre to the eye.
            float nx = eyeX - centres[k], ny = eyeY - centres[k + 1], nz = eyeZ - centres[k + 2];
            float towards = ox * nx + oy * ny + oz * nz;
            if (towards > 0) {
                reachable = true;
            }
            // Drops only faces clearly turned away: the squared cosine between outward and the eye
            // vector must exceed about 1e-8, so faces seen almost edge-on are kept. For a box from
            // -0.5 to 0.5 seen from (2, 0, 0): +X gives 0.5·1.5 = 0.75 and is kept; -X gives
            // -0.5·2.5 = -1.25 and +Y gives 0.5·-0.5 = -0.25, so both are dropped.
            if (towards < 0 && towards * towards > 9.999999e-9F * (ox * ox + oy * oy + oz * oz) * (nx * nx + ny * ny + nz * nz)) {
                turned |= 1 << f;
            }
        }
        // When no face points at the eye, the eye is inside the box and every face is kept.
        return reachable ? turned : 0;
    }

    private static void put(Node node, int i, Matrix4f matrix, Matrix3f normals, VertexConsumer consumer,
                            int light, int overlay, float r, float g, float b, float a) {
        float[] corners = node.corners();
        // The stored normal goes through the pose's normal matrix and is not renormalised here.
        NORMAL.set(node.normals()[i * 3], node.normals()[i * 3 + 1], node.normals()[i * 3 + 2]);
        normals.transform(NORMAL);
        float nx = NORMAL.x(), ny = NORMAL.y(), nz = NORMAL.z();

        // Always emits four corners, matching the twenty floats stored per face.
        for (int v = 0; v < 4; v++) {
            int c = i * 20 + v * 5;
            // Corners are divided by sixteen before the pose matrix, the same scale as centres and
            // the placed eye.
            POSITION.set(corners[c] / 16F, corners[c + 1] / 16F, corners[c + 2] / 16F, 1);
            matrix.transform(POSITION);
            // Arguments go in this order: position, colour, u and v, overlay, light and the
            // transformed normal.
            consumer.m_5954_(POSITION.x(), POSITION.y(), POSITION.z(),
                    r, g, b, a,
                    corners[c + 3], corners[c + 4],
                    overlay, light, nx, ny, nz);
        }
    }

    /**
     * Works out where the eye stands from the projection and model-view matrices and keeps it in
     * {@code EYE}; false when there is no eye to find or it cannot be solved for.
     */
    private static boolean eye(Matrix4f projection, Matrix4f modelView) {
        if (projection.m23() == 0) {
            return false; // An orthographic projection has no eye to stand behind.
        }
        // Clip coordinates are projection times model-view times the point.
        Matrix4f view = new Matrix4f(projection).mul(modelView);
        // The Matrix3f constructor fills columns, so this takes rows 0, 1 and 3 of the first three
        // columns, the rows that give clip x, y and w.
        Matrix3f rotation = new Matrix3f(
                view.m00(), view.m01(), view.m03(),
                view.m10(), view.m11(), view.m13(),
                view.m20(), view.m21(), view.m23()
        );
        // A determinant near zero means those three rows do not fix a single point.
        float det = rotation.determinant();
        if (!Float.isFinite(det) || Math.abs(det) < 1.0e-12F) {
            return false;
        }
        rotation.invert();
        // The eye is the one point those rows send to zero, so it solves rotation·E = -(m30, m31,
        // m33).
        EYE.set(-view.m30(), -view.m31(), -view.m33());
        rotation.transform(EYE);
        return Float.isFinite(EYE.x()) && Float.isFinite(EYE.y()) && Float.isFinite(EYE.z());
    }

    /**
     * The see-through texels of a texture, one bit each at y * width + x.
     */
    static final class Holes {
        final int width, height;
        private final BitSet cut;

        Holes(int width, int height) {
            this.width = width;
            this.height = height;
            cut = new BitSet(width * height);
        }

        void set(int x, int y) {
            // Coordinates outside the texture are ignored.
            if (x >= 0 && y >= 0 && x < width && y < height) {
                cut.set(y * width + x);
            }
        }

        /**
         * Whether a see-through texel lies under a face over {@code [minU, maxU]×[minV, maxV]}, or the
         * face covers no whole texel.
         */
        boolean under(float minU, float minV, float maxU, float maxV) {
            // The 0.01 nudge makes edges that sit on texel boundaries round inward. With width 64,
            // minU 0.125 and maxU 0.25 give x0 = floor(8.01) = 8 and x1 = ceil(15.99) - 1 = 15, so
            // texels 8 to 15. With minU equal to maxU at 0.125, x1 is 7, below x0, and the method
            // returns true.
            int x0 = Math.max(0, (int) Math.floor(minU * width + 0.01F));
            int x1 = Math.min(width - 1, (int) Math.ceil(maxU * width - 0.01F) - 1);
            int y0 = Math.max(0, (int) Math.floor(minV * height + 0.01F));
            int y1 = Math.min(height - 1, (int) Math.ceil(maxV * height - 0.01F) - 1);
            if (x1 < x0 || y1 < y0) {
                return true;
            }
            for (int y = y0; y <= y1; y++) {
                // One nextSetBit per row finds the first hole at or after x0. It counts only if it
                // lies no further than x1 on the same row.
                int hole = cut.nextSetBit(y * width + x0);
                if (hole >= 0 && hole <= y * width + x1) {
                    return true;
                }
            }
            return false;
        }
    }

    private static Holes cutAway(ResourceLocation texture) {
        // A texture missing from the resources gives null, which the caller turns into the unread
        // model.
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(texture);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream stream = resource.get().m_215507_();
             NativeImage image = NativeImage.m_85058_(stream)) {
            Holes holes = new Holes(image.m_84982_(), image.m_85084_());
            for (int y = 0; y < image.m_85084_(); y++) {
                for (int x = 0; x < image.m_84982_(); x++) {
                    // Texels below about a tenth opacity count as holes.
                    if ((image.m_84985_(x, y) >>> 24) < 26) {
                        holes.set(x, y);
                    }
                }
            }
            return holes;
        } catch (Exception e) {
            LOGGER.warn("Could not read {} for its holes; it is drawn with every face", texture, e);
            return null;
        }
    }

    /**
     * Tries mojmap and then srg. If neither exists, the exception for srg is thrown.
     */
    private static Field field(Class<?> owner, String mojmap, String srg) throws NoSuchFieldException {
        NoSuchFieldException last = null;
        for (String name : new String[]{mojmap, srg}) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                last = e;
            }
        }
        throw last;
    }
}
