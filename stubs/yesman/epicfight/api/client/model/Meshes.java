// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.client.mesh.HumanoidMesh;
import yesman.epicfight.gameasset.Armatures;

/** The meshes, each named by an accessor and built on first use. */
public class Meshes {
    /** The player shape with 4-pixel arms (the "default" skin model). */
    public static final MeshAccessor<HumanoidMesh> BIPED = new MeshAccessor<>(() -> biped(false));
    /** The player shape with 3-pixel arms (the "slim" skin model). */
    public static final MeshAccessor<HumanoidMesh> ALEX = new MeshAccessor<>(() -> biped(true));

    /** Names a mesh and builds it once. */
    public static final class MeshAccessor<M extends Mesh> implements MeshProvider<M> {
        private final Supplier<M> factory;
        private M mesh;

        private MeshAccessor(Supplier<M> factory) {
            this.factory = factory;
        }

        /** A mesh read from {@code assets/<modid>/animmodels/<path>.json} by {@code loader}. */
        public static <M extends Mesh> MeshAccessor<M> create(String modid, String path,
                Function<JsonAssetLoader, M> loader) {
            ResourceLocation location = new ResourceLocation(modid, "animmodels/" + path + ".json");
            return new MeshAccessor<>(() -> loader.apply(new JsonAssetLoader(location)));
        }

        @Override
        public synchronized M get() {
            if (mesh == null) {
                mesh = factory.get();
            }
            return mesh;
        }
    }

    // ---- the biped, built from boxes like the player model (sizes in pixels, 64x64 skin) ----

    private static HumanoidMesh biped(boolean slim) {
        // Built in code from boxes shaped like vanilla's player model, while Epic Fight reads its
        // biped meshes from model files, so vertices, parts and joint weights differ from the real
        // mesh.
        Builder b = new Builder();
        int arm = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2.0F;
        b.box("head", "Head", null, 0, 0, 0, -4, -8, -4, 8, 8, 8, 0, 0, 0.0F);
        b.box("hat", "Head", null, 0, 0, 0, -4, -8, -4, 8, 8, 8, 32, 0, 0.5F);
        b.box("body", "Chest", "Torso", 0, 0, 0, -4, 0, -2, 8, 12, 4, 16, 16, 0.0F);
        b.box("jacket", "Chest", "Torso", 0, 0, 0, -4, 0, -2, 8, 12, 4, 16, 32, 0.25F);
        b.box("rightArm", "Arm_R", "Hand_R", -5, armY, 0, -arm + 1, -2, -2, arm, 12, 4, 40, 16, 0.0F);
        b.box("rightSleeve", "Arm_R", "Hand_R", -5, armY, 0, -arm + 1, -2, -2, arm, 12, 4, 40, 32, 0.25F);
        b.box("leftArm", "Arm_L", "Hand_L", 5, armY, 0, -1, -2, -2, arm, 12, 4, 32, 48, 0.0F);
        b.box("leftSleeve", "Arm_L", "Hand_L", 5, armY, 0, -1, -2, -2, arm, 12, 4, 48, 48, 0.25F);
        b.box("rightLeg", "Thigh_R", "Leg_R", -1.9F, 12, 0, -2, 0, -2, 4, 12, 4, 0, 16, 0.0F);
        b.box("rightPants", "Thigh_R", "Leg_R", -1.9F, 12, 0, -2, 0, -2, 4, 12, 4, 0, 32, 0.25F);
        b.box("leftLeg", "Thigh_L", "Leg_L", 1.9F, 12, 0, -2, 0, -2, 4, 12, 4, 16, 48, 0.0F);
        b.box("leftPants", "Thigh_L", "Leg_L", 1.9F, 12, 0, -2, 0, -2, 4, 12, 4, 0, 48, 0.25F);
        return new HumanoidMesh(b.arrays(), b.parts, null, null);
    }

    /** Collects boxes as skinned triangles. */
    private static final class Builder {
        private final List<Float> positions = new ArrayList<>();
        private final List<Float> uvs = new ArrayList<>();
        private final List<Float> normals = new ArrayList<>();
        private final List<Float> joints = new ArrayList<>();
        private final Map<String, List<VertexBuilder>> parts = new LinkedHashMap<>();

        /**
         * A box of the vanilla model (pixels, y down, pivot + origin, size, texture offset, inflate),
         * turned into model space (blocks, y up, x mirrored: x' = -x/16, y' = 1.5 - y/16). Corners in
         * the upper half follow {@code upper}, the lower half {@code lower} (or upper when null).
         */
        void box(String part, String upper, String lower, float px, float py, float pz, float x0, float y0, float z0,
                float w, float h, float d, int u, int v, float inflate) {
            int upperId = Armatures.BIPED.get().searchJointByName(upper).getId();
            int lowerId = lower == null ? upperId : Armatures.BIPED.get().searchJointByName(lower).getId();
            float[] lo = {px + x0 - inflate, py + y0 - inflate, pz + z0 - inflate};
            float[] hi = {px + x0 + w + inflate, py + y0 + h + inflate, pz + z0 + d + inflate};
            float midY = (lo[1] + hi[1]) / 2.0F;
            int first = positions.size() / 3;
            for (int i = 0; i < 8; i++) {
                float x = (i & 1) == 0 ? lo[0] : hi[0];
                float y = (i & 2) == 0 ? lo[1] : hi[1];
                float z = (i & 4) == 0 ? lo[2] : hi[2];
                positions.add(-x / 16.0F);
                positions.add(1.5F - y / 16.0F);
                positions.add(z / 16.0F);
                joints.add((float) (y < midY ? upperId : lowerId));
            }
            List<VertexBuilder> vertices = parts.computeIfAbsent(part, key -> new ArrayList<>());
            // Faces: corner indices (bits: x, y, z), outward normal (model space), texture rectangle.
            face(vertices, first, new int[]{0, 1, 5, 4}, 0, 1, 0, u + d, v, w, d);             // top (vanilla y-)
            face(vertices, first, new int[]{2, 3, 7, 6}, 0, -1, 0, u + d + w, v, w, d);        // bottom
            face(vertices, first, new int[]{0, 1, 3, 2}, 0, 0, -1, u + d, v + d, w, h);        // front (z-)
            face(vertices, first, new int[]{5, 4, 6, 7}, 0, 0, 1, u + d + w + d, v + d, w, h); // back (z+)
            face(vertices, first, new int[]{4, 0, 2, 6}, 1, 0, 0, u, v + d, d, h);             // vanilla x- side
            face(vertices, first, new int[]{1, 5, 7, 3}, -1, 0, 0, u + d + w, v + d, d, h);    // vanilla x+ side
        }

        private void face(List<VertexBuilder> vertices, int first, int[] corners, float nx, float ny, float nz,
                float u, float v, float w, float h) {
            int normal = normals.size() / 3;
            normals.add(nx);
            normals.add(ny);
            normals.add(nz);
            int uv = uvs.size() / 2;
            float[][] rect = {{u, v}, {u + w, v}, {u + w, v + h}, {u, v + h}};
            for (float[] corner : rect) {
                uvs.add(corner[0] / 64.0F);
                uvs.add(corner[1] / 64.0F);
            }
            for (int k : new int[]{0, 1, 2, 0, 2, 3}) {
                vertices.add(new VertexBuilder(first + corners[k], uv + k, normal));
            }
        }

        Map<String, float[]> arrays() {
            Map<String, float[]> arrays = new HashMap<>();
            arrays.put("positions", toArray(positions));
            arrays.put("uvs", toArray(uvs));
            arrays.put("normals", toArray(normals));
            arrays.put("joints", toArray(joints));
            return arrays;
        }

        private static float[] toArray(List<Float> list) {
            float[] array = new float[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = list.get(i);
            }
            return array;
        }
    }
}
