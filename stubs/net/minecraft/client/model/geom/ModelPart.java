// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Direction;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** A posed part of a model: boxes, children, offset (pixels), rotation (radians) and scale. */
public final class ModelPart {
    /** x. */
    public float f_104200_;
    /** y. */
    public float f_104201_;
    /** z. */
    public float f_104202_;
    /** xRot. */
    public float f_104203_;
    /** yRot. */
    public float f_104204_;
    /** zRot. */
    public float f_104205_;
    /** xScale. */
    public float f_233553_ = 1.0F;
    /** yScale. */
    public float f_233554_ = 1.0F;
    /** zScale. */
    public float f_233555_ = 1.0F;
    /** visible. */
    public boolean f_104207_ = true;
    /** skipDraw: children are drawn, own boxes are not. */
    public boolean f_233556_;
    /** cubes. */
    private final List<Cube> f_104212_;
    /** children. */
    private final Map<String, ModelPart> f_104213_;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.f_104212_ = cubes;
        this.f_104213_ = children;
    }

    /** getChild. */
    public ModelPart m_171324_(String name) {
        ModelPart child = f_104213_.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** hasChild. */
    public boolean m_233562_(String name) {
        return f_104213_.containsKey(name);
    }

    /** getAllParts: this part and every descendant. */
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), f_104213_.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** loadPose. */
    public void m_171322_(PartPose pose) {
        f_104200_ = pose.x;
        f_104201_ = pose.y;
        f_104202_ = pose.z;
        f_104203_ = pose.xRot;
        f_104204_ = pose.yRot;
        f_104205_ = pose.zRot;
        f_233553_ = 1.0F;
        f_233554_ = 1.0F;
        f_233555_ = 1.0F;
    }

    /** setInitialPose. */
    public void m_233560_(PartPose pose) {
        initialPose = pose;
    }

    /** resetPose: back to the initial pose. */
    public void m_233569_() {
        m_171322_(initialPose);
    }

    /** copyFrom: takes the other part's offset, rotation and scale. */
    public void m_104315_(ModelPart other) {
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
        f_233553_ = other.f_233553_;
        f_233554_ = other.f_233554_;
        f_233555_ = other.f_233555_;
    }

    /** translateAndRotate: applies this part's offset, rotation and scale to the stack. */
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            poseStack.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    /** render in white. */
    public void m_104301_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        m_104306_(poseStack, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** render: writes every visible box's faces into the consumer. */
    public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                          float red, float green, float blue, float alpha) {
        if (!f_104207_ || f_104212_.isEmpty() && f_104213_.isEmpty()) {
            return;
        }
        poseStack.m_85836_();
        m_104299_(poseStack);
        if (!f_233556_) {
            PoseStack.Pose pose = poseStack.m_85850_();
            for (Cube cube : f_104212_) {
                cube.compile(pose, consumer, light, overlay, red, green, blue, alpha);
            }
        }
        for (ModelPart child : f_104213_.values()) {
            child.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    /** visit: calls the visitor for every box with the pose it is drawn at. */
    public void m_171309_(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (f_104212_.isEmpty() && f_104213_.isEmpty()) {
            return;
        }
        poseStack.m_85836_();
        m_104299_(poseStack);
        PoseStack.Pose pose = poseStack.m_85850_();
        for (int i = 0; i < f_104212_.size(); i++) {
            visitor.m_171341_(pose, path, i, f_104212_.get(i));
        }
        String prefix = path + "/";
        f_104213_.forEach((name, child) -> child.visit(poseStack, visitor, prefix + name));
        poseStack.m_85849_();
    }

    /** Receives each box of a part tree. */
    @FunctionalInterface
    public interface Visitor {
        /** visit. */
        void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box made of six textured quads. */
    public static final class Cube {
        /** polygons. */
        private final Polygon[] f_104341_;

        /**
         * Minecraft's Cube also stores the box's bounds, before growth, in public minX to maxZ
         * fields; this stub keeps only the face polygons.
         */
        public Cube(int u, int v, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight,
                    Set<Direction> faces) {
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = x + width + growX, y1 = y + height + growY, z1 = z + depth + growZ;
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            Vertex a = new Vertex(x0, y0, z0, 0, 0), b = new Vertex(x1, y0, z0, 0, 8);
            Vertex c = new Vertex(x1, y1, z0, 8, 8), d = new Vertex(x0, y1, z0, 8, 0);
            Vertex e = new Vertex(x0, y0, z1, 0, 0), f = new Vertex(x1, y0, z1, 0, 8);
            Vertex g = new Vertex(x1, y1, z1, 8, 8), h = new Vertex(x0, y1, z1, 8, 0);
            float u0 = u, u1 = u + depth, u2 = u + depth + width, u3 = u + depth + width + width;
            float u4 = u + depth + width + depth, u5 = u + depth + width + depth + width;
            float v0 = v, v1 = v + depth, v2 = v + depth + height;
            java.util.List<Polygon> list = new java.util.ArrayList<>();
            if (faces.contains(Direction.DOWN)) {
                list.add(new Polygon(new Vertex[] {f, e, a, b}, u1, v0, u2, v1, texWidth, texHeight, mirror, Direction.DOWN));
            }
            if (faces.contains(Direction.UP)) {
                list.add(new Polygon(new Vertex[] {c, d, h, g}, u2, v1, u3, v0, texWidth, texHeight, mirror, Direction.UP));
            }
            if (faces.contains(Direction.WEST)) {
                list.add(new Polygon(new Vertex[] {a, e, h, d}, u0, v1, u1, v2, texWidth, texHeight, mirror, Direction.WEST));
            }
            if (faces.contains(Direction.NORTH)) {
                list.add(new Polygon(new Vertex[] {b, a, d, c}, u1, v1, u2, v2, texWidth, texHeight, mirror, Direction.NORTH));
            }
            if (faces.contains(Direction.EAST)) {
                list.add(new Polygon(new Vertex[] {f, b, c, g}, u2, v1, u4, v2, texWidth, texHeight, mirror, Direction.EAST));
            }
            if (faces.contains(Direction.SOUTH)) {
                list.add(new Polygon(new Vertex[] {e, f, g, h}, u4, v1, u5, v2, texWidth, texHeight, mirror, Direction.SOUTH));
            }
            this.f_104341_ = list.toArray(new Polygon[0]);
        }

        /**
         * This method is package-private here, while Minecraft's Cube.compile is public, so code
         * outside this package can call it in the game but not against this stub.
         */
        void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                     float red, float green, float blue, float alpha) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            for (Polygon polygon : f_104341_) {
                Vector3f n = normalMatrix.transform(new Vector3f(polygon.f_104360_));
                for (Vertex vertex : polygon.f_104359_) {
                    Vector4f p = matrix.transform(new Vector4f(vertex.f_104371_.x() / 16.0F,
                            vertex.f_104371_.y() / 16.0F, vertex.f_104371_.z() / 16.0F, 1.0F));
                    consumer.m_5954_(p.x(), p.y(), p.z(), red, green, blue, alpha, vertex.f_104372_, vertex.f_104373_,
                            overlay, light, n.x(), n.y(), n.z());
                }
            }
        }
    }

    /** One face: four vertices and a normal. */
    static final class Polygon {
        /** vertices. */
        final Vertex[] f_104359_;
        /** normal. */
        final Vector3f f_104360_;

        /**
         * Polygon and its vertices and normal fields are package-private in this stub, whereas
         * Minecraft declares the class and both fields public.
         */
        Polygon(Vertex[] corners, float u0, float v0, float u1, float v1, float texWidth, float texHeight,
                boolean mirror, Direction direction) {
            Vertex[] vertices = new Vertex[] {
                    corners[0].remap(u1 / texWidth, v0 / texHeight), corners[1].remap(u0 / texWidth, v0 / texHeight),
                    corners[2].remap(u0 / texWidth, v1 / texHeight), corners[3].remap(u1 / texWidth, v1 / texHeight)};
            Vector3f normal = switch (direction) {
                case DOWN -> new Vector3f(0, -1, 0);
                case UP -> new Vector3f(0, 1, 0);
                case NORTH -> new Vector3f(0, 0, -1);
                case SOUTH -> new Vector3f(0, 0, 1);
                case WEST -> new Vector3f(-1, 0, 0);
                case EAST -> new Vector3f(1, 0, 0);
            };
            if (mirror) {
                for (int i = 0; i < vertices.length / 2; i++) {
                    Vertex t = vertices[i];
                    vertices[i] = vertices[vertices.length - 1 - i];
                    vertices[vertices.length - 1 - i] = t;
                }
                normal.mul(-1.0F, 1.0F, 1.0F);
            }
            this.f_104359_ = vertices;
            this.f_104360_ = normal;
        }
    }

    /** A face corner: position (pixels) and texture coordinates. */
    static final class Vertex {
        /** pos. */
        final Vector3f f_104371_;
        /** u. */
        final float f_104372_;
        /** v. */
        final float f_104373_;

        /**
         * Vertex and its pos, u and v fields are package-private in this stub, whereas Minecraft
         * makes the class and all three fields public.
         */
        Vertex(float x, float y, float z, float u, float v) {
            this.f_104371_ = new Vector3f(x, y, z);
            this.f_104372_ = u;
            this.f_104373_ = v;
        }

        Vertex remap(float u, float v) {
            return new Vertex(f_104371_.x(), f_104371_.y(), f_104371_.z(), u, v);
        }
    }
}
