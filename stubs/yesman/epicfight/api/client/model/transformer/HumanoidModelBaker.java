// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.model.transformer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.VertexBuilder;
import yesman.epicfight.gameasset.Armatures;

/** Turns vanilla humanoid models into skinned meshes. */
public class HumanoidModelBaker {
    /** Bakes each visible part of a humanoid model onto the biped joint it belongs to. */
    public static final HumanoidModelBaker VANILLA_TRANSFORMER = new HumanoidModelBaker();

    /**
     * The model's visible parts (head, hat, body, arms, legs, with their children) as a skinned mesh:
     * their quads, drawn at rest, become triangles in model space (x' = -x, y' = 1.5 - y), each part
     * following its biped joint.
     */
    public SkinnedMesh transformArmorModel(HumanoidModel<?> model) {
        Capture capture = new Capture();
        capture.part("head", model.f_102808_, "Head");
        capture.part("hat", model.f_102809_, "Head");
        capture.part("body", model.f_102810_, "Chest");
        capture.part("rightArm", model.f_102811_, "Arm_R");
        capture.part("leftArm", model.f_102812_, "Arm_L");
        capture.part("rightLeg", model.f_102813_, "Thigh_R");
        capture.part("leftLeg", model.f_102814_, "Thigh_L");
        Map<String, float[]> arrays = new HashMap<>();
        arrays.put("positions", capture.positions.toArray());
        arrays.put("uvs", capture.uvs.toArray());
        arrays.put("normals", capture.normals.toArray());
        arrays.put("joints", capture.joints.toArray());
        return new SkinnedMesh(arrays, capture.parts, null, null);
    }

    /** A float list. */
    private static final class Floats {
        private float[] data = new float[64];
        private int size;

        void add(float value) {
            if (size == data.length) {
                data = java.util.Arrays.copyOf(data, size * 2);
            }
            data[size++] = value;
        }

        float[] toArray() {
            return java.util.Arrays.copyOf(data, size);
        }
    }

    /** Receives the vertices a model part draws; every four make a quad. */
    private static final class Capture implements VertexConsumer {
        final Floats positions = new Floats();
        final Floats uvs = new Floats();
        final Floats normals = new Floats();
        final Floats joints = new Floats();
        final Map<String, List<VertexBuilder>> parts = new LinkedHashMap<>();
        private List<VertexBuilder> current;
        private int joint;
        private final float[] vertex = new float[8];
        private int inQuad;

        void part(String name, ModelPart part, String jointName) {
            if (part == null || !part.f_104207_) {
                return;
            }
            current = new ArrayList<>();
            joint = Armatures.BIPED.get().searchJointByName(jointName).getId();
            inQuad = 0;
            part.m_104306_(new PoseStack(), this, 0, 0, 1.0F, 1.0F, 1.0F, 1.0F);
            if (!current.isEmpty()) {
                parts.put(name, current);
            }
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            vertex[0] = (float) -x;
            vertex[1] = 1.5F - (float) y;
            vertex[2] = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            vertex[3] = u;
            vertex[4] = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            vertex[5] = -x;
            vertex[6] = -y;
            vertex[7] = z;
            return this;
        }

        @Override
        public void m_5752_() {
            int index = positions.size / 3;
            positions.add(vertex[0]);
            positions.add(vertex[1]);
            positions.add(vertex[2]);
            uvs.add(vertex[3]);
            uvs.add(vertex[4]);
            normals.add(vertex[5]);
            normals.add(vertex[6]);
            normals.add(vertex[7]);
            joints.add(joint);
            if (++inQuad == 4) {
                inQuad = 0;
                int first = index - 3;
                for (int k : new int[]{0, 1, 2, 0, 2, 3}) {
                    current.add(new VertexBuilder(first + k, first + k, first + k));
                }
            }
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    }
}
