/*
 * Decides each frame which top-level pieces of a model can be skipped because none of their cubes,
 * nor any cube of their descendants, falls inside the camera's clip volume. of reads the layer
 * definition's part at the given path and mirrors its children as a Node tree: padded cube bounds
 * paired with the live ModelPart objects, found by name. judge must run before shows or draw. It
 * walks that tree under the current pose and matrices and fills shown and all, which the other two
 * read. The root is drawn whole when reading fails, when the path's part holds cubes itself, or
 * when the projection's m23 is zero.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;

public final class ViewCull {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Padding in model pixels widened onto each side of every box before it is tested; 0.25 pixels
     * is one sixty-fourth of a block.
     */
    private static final float MARGIN = 0.25F;
    /**
     * Shared static scratch for the combined clip matrix and one transformed corner; every
     * instance writes them, so judge calls must not overlap across threads.
     */
    private static final Matrix4f CLIP = new Matrix4f();
    private static final Vector4f CORNER = new Vector4f();

    private final ModelPart root;
    /**
     * One Node per child of the part at the path, each tested and drawn on its own; shown holds
     * each one's latest result by the same index.
     */
    private final Node[] pieces;
    private final boolean[] shown;
    /**
     * True when nothing is culled; draw then hands over the root whole, and shows answers true for
     * every piece.
     */
    private boolean all = true;

    /**
     * boxes holds six floats per cube: minimum x, y, z, then maximum x, y, z, in model pixels.
     */
    private record Node(ModelPart part, float[] boxes, Node[] children) {}

    private ViewCull(ModelPart root, Node[] pieces) {
        this.root = root;
        this.pieces = pieces;
        shown = new boolean[pieces.length];
    }

    public static ViewCull of(LayerDefinition layer, ModelPart root, String... path) {
        try {
            ModelDefinitions.Part part = ModelDefinitions.read(layer, path);
            // A part at the path with cubes of its own can't be split into pieces, so an empty
            // piece list makes judge keep everything.
            if (!part.cubes().isEmpty()) {
                return new ViewCull(root, new Node[0]);
            }
            Node[] pieces = new Node[part.children().size()];
            for (int i = 0; i < pieces.length; i++) {
                ModelDefinitions.Part child = part.children().get(i);
                // Each definition child is matched to the live part by name through
                // root.m_171324_, so the Node tree and the ModelPart tree line up.
                pieces[i] = node(child, root.m_171324_(child.name()));
            }
            return new ViewCull(root, pieces);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.warn("Could not read a relic's model for view culling; it is always drawn", e);
            return new ViewCull(root, new Node[0]);
        }
    }

    private static Node node(ModelDefinitions.Part part, ModelPart source) {
        List<ModelDefinitions.Cube> cubes = part.cubes();
        float[] boxes = new float[cubes.size() * 6];
        for (int c = 0; c < cubes.size(); c++) {
            ModelDefinitions.Cube cube = cubes.get(c);
            int o = c * 6;
            // Offsets o, o+1 and o+2 receive the minimums, and box writes each maximum three slots
            // later.
            box(boxes, o, cube.x(), cube.width(), cube.growX());
            box(boxes, o + 1, cube.y(), cube.height(), cube.growY());
            box(boxes, o + 2, cube.z(), cube.depth(), cube.growZ());
        }
        Node[] children = new Node[part.children().size()];
        for (int i = 0; i < children.length; i++) {
            ModelDefinitions.Part child = part.children().get(i);
            children[i] = node(child, source.m_171324_(child.name()));
        }
        return new Node(source, boxes, children);
    }

    private static void box(float[] boxes, int at, float from, float size, float grow) {
        // grow widens both ends, and min and max are taken so that a negative size still yields
        // ordered bounds. Example: from 2, size 4 and grow 0.5 give 1.5 and 6.5, which padding
        // turns into 1.25 and 6.75.
        float a = from - grow;
        float b = from + size + grow;
        boxes[at] = Math.min(a, b) - MARGIN;
        boxes[at + 3] = Math.max(a, b) + MARGIN;
    }

    public void showAll() {
        all = true;
    }

    public boolean judge(PoseStack pose) {
        return judge(pose, RenderSystem.getProjectionMatrix(), RenderSystem.getModelViewMatrix());
    }

    boolean judge(PoseStack pose, Matrix4f projection, Matrix4f modelView) {
        // A zero m23 marks a projection without perspective, and with no pieces there is nothing
        // to split; in both cases the root is drawn whole.
        if (projection.m23() == 0.0F || pieces.length == 0) {
            all = true;
            return true;
        }
        all = true;
        boolean any = false;
        // With the root's f_104207_ false, false is returned without testing any piece, and all
        // stays true.
        if (!root.f_104207_) {
            return false;
        }
        pose.m_85836_();
        // Pieces are tested under the root's own m_104299_, the same transform draw applies before
        // handing pieces out.
        root.m_104299_(pose);
        for (int i = 0; i < pieces.length; i++) {
            shown[i] = !hidden(pieces[i], pose, projection, modelView);
            // all ends true only if every piece is shown, and any if at least one is; a false
            // result tells the caller nothing needs drawing.
            all &= shown[i];
            any |= shown[i];
        }
        pose.m_85849_();
        return any;
    }

    /**
     * Looks the piece up by identity. A part that is not one of the pieces counts as shown, and so
     * does any part while all is true.
     */
    public boolean shows(ModelPart piece) {
        if (all) {
            return true;
        }
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].part() == piece) {
                return shown[i];
            }
        }
        return true;
    }

    /**
     * Uses the result of the last judge call: either the root in a single call, or each shown
     * piece separately after the root's transform.
     */
    public void draw(PoseStack pose, Consumer<ModelPart> drawer) {
        if (all) {
            drawer.accept(root);
            return;
        }
        if (!root.f_104207_) {
            return;
        }
        pose.m_85836_();
        root.m_104299_(pose);
        for (int i = 0; i < pieces.length; i++) {
            if (shown[i]) {
                drawer.accept(pieces[i].part());
            }
        }
        pose.m_85849_();
    }

    /**
     * A node is hidden only when its f_104207_ is false, or when each of its own boxes and every
     * descendant is outside. The loops stop at the first box or child found visible.
     */
    private static boolean hidden(Node node, PoseStack pose, Matrix4f projection, Matrix4f modelView) {
        ModelPart part = node.part();
        if (!part.f_104207_) {
            return true;
        }
        pose.m_85836_();
        part.m_104299_(pose);
        boolean hidden = true;
        float[] boxes = node.boxes();
        // A node's own boxes count only while f_233556_ is false; otherwise its visibility rests
        // on its children alone.
        if (!part.f_233556_ && boxes.length > 0) {
            // Model-space corners go straight to clip space through projection times model view
            // times the pose's current matrix.
            CLIP.set(projection).mul(modelView).mul(pose.m_85850_().m_252922_());
            for (int o = 0; o < boxes.length && hidden; o += 6) {
                hidden = outside(CLIP, boxes, o);
            }
        }
        for (int i = 0; i < node.children().length && hidden; i++) {
            hidden = hidden(node.children()[i], pose, projection, modelView);
        }
        pose.m_85849_();
        return hidden;
    }

    // A box is outside when all eight corners share at least one clip plane they lie beyond.
    static boolean outside(Matrix4f clip, float[] boxes, int o) {
        // One bit per plane: 1 left, 2 right, 4 bottom, 8 top, 16 near; no far plane is tested.
        int common = 0b11111;
        for (int corner = 0; corner < 8; corner++) {
            // Bits 0, 1 and 2 of corner pick the minimum or the maximum on x, y and z; dividing by
            // 16 turns model pixels into block units.
            float x = boxes[o + ((corner & 1) == 0 ? 0 : 3)] / 16.0F;
            float y = boxes[o + ((corner & 2) == 0 ? 1 : 4)] / 16.0F;
            float z = boxes[o + ((corner & 4) == 0 ? 2 : 5)] / 16.0F;
            CORNER.set(x, y, z, 1.0F).mul(clip);
            float w = CORNER.w;
            int out = 0;
            if (CORNER.x < -w) {
                out |= 1;
            }
            if (CORNER.x > w) {
                out |= 2;
            }
            if (CORNER.y < -w) {
                out |= 4;
            }
            if (CORNER.y > w) {
                out |= 8;
            }
            if (CORNER.z < -w) {
                out |= 16;
            }
            // Example: outcodes 1, 5 and 9 keep common at 1, so all three lie beyond the left
            // plane; a single corner with outcode 0 ends the test as possibly visible.
            common &= out;
            if (common == 0) {
                return false;
            }
        }
        return true;
    }
}
