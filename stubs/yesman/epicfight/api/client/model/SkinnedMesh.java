// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.shader.compute.ComputeShaderSetup;

/**
 * A mesh bound to an armature. Arrays: "positions" (x, y, z in model space), "uvs" (u, v),
 * "normals" (x, y, z) and "joints" (the joint id each position follows); parts are triangle lists
 * of {@link VertexBuilder}s. Drawing skins every position by its joint's pose times to-origin
 * matrix, then writes the triangles to the consumer (nothing is drawn on screen here).
 */
public class SkinnedMesh implements Mesh, SoftBodyTranslatable {
    private final float[] positions;
    private final float[] uvs;
    private final float[] normals;
    private final float[] joints;
    private final Map<String, SkinnedMeshPart> parts = new LinkedHashMap<>();
    private final Map<String, SoftBodyTranslatable.ClothSimulationInfo> cloth;

    /** Arrays missing from {@code arrays} are taken from {@code parent}. */
    public SkinnedMesh(Map<String, float[]> arrays, Map<String, List<VertexBuilder>> parts, SkinnedMesh parent,
            Map<String, SoftBodyTranslatable.ClothSimulationInfo> cloth) {
        this.positions = array(arrays, "positions", parent == null ? null : parent.positions);
        this.uvs = array(arrays, "uvs", parent == null ? null : parent.uvs);
        this.normals = array(arrays, "normals", parent == null ? null : parent.normals);
        this.joints = array(arrays, "joints", parent == null ? null : parent.joints);
        parts.forEach((name, vertices) -> this.parts.put(name, new SkinnedMeshPart(vertices)));
        this.cloth = cloth;
    }

    private static float[] array(Map<String, float[]> arrays, String name, float[] inherited) {
        float[] array = arrays.get(name);
        return array != null ? array : inherited != null ? inherited : new float[0];
    }

    /** A part of a skinned mesh. */
    public static class SkinnedMeshPart extends MeshPart {
        public SkinnedMeshPart(List<VertexBuilder> vertices) {
            super(vertices);
        }
    }

    /** Makes every part shown again, ready for a draw. */
    public void initialize() {
        parts.values().forEach(part -> part.setHidden(false));
    }

    public Collection<SkinnedMeshPart> getAllParts() {
        return Collections.unmodifiableCollection(parts.values());
    }

    // The parts by name (read by HumanoidMesh).
    protected Map<String, SkinnedMeshPart> parts() {
        return parts;
    }

    /** Model-space positions, three floats each. */
    public float[] positions() {
        return positions;
    }

    /** Texture coordinates, two floats each. */
    public float[] uvs() {
        return uvs;
    }

    @Override
    public Map<String, SoftBodyTranslatable.ClothSimulationInfo> getSoftBodySimulationInfo() {
        return cloth;
    }

    /** The position skinned by {@code skinning} (per joint: pose times to-origin), into {@code dest}. */
    public Vector4f getVertexPosition(int position, Vector4f dest, OpenMatrix4f[] skinning) {
        dest.set(positions[position * 3], positions[position * 3 + 1], positions[position * 3 + 2], 1.0F);
        int joint = position < joints.length ? (int) joints[position] : -1;
        if (joint >= 0 && joint < skinning.length && skinning[joint] != null) {
            OpenMatrix4f.toJoml(skinning[joint]).transform(dest);
        }
        return dest;
    }

    /** The declared normal {@code normal}, into {@code dest}. */
    public Vector3f getVertexNormal(int normal, Vector3f dest) {
        return dest.set(normals[normal * 3], normals[normal * 3 + 1], normals[normal * 3 + 2]);
    }

    /** Draws with the entity vertex layout into the triangle version of {@code renderType}. */
    public void draw(PoseStack poseStack, MultiBufferSource buffers, RenderType renderType, int packedLight,
            float r, float g, float b, float a, int overlay, Armature armature, OpenMatrix4f[] poses) {
        draw(poseStack, buffers, renderType, Mesh.DrawingFunction.NEW_ENTITY, packedLight, r, g, b, a, overlay,
                armature, poses);
    }

    /** Draws into the triangle version of {@code renderType}. */
    public void draw(PoseStack poseStack, MultiBufferSource buffers, RenderType renderType,
            Mesh.DrawingFunction drawingFunction, int packedLight, float r, float g, float b, float a, int overlay,
            Armature armature, OpenMatrix4f[] poses) {
        drawPosed(poseStack, buffers.m_6299_(EpicFightRenderTypes.getTriangulated(renderType)), drawingFunction,
                packedLight, r, g, b, a, overlay, armature, poses);
    }

    /**
     * Writes every shown part's triangles to {@code consumer}: positions skinned by
     * {@code poses[joint]} times the joint's to-origin matrix (kept in ComputeShaderSetup.TOTAL_POSES),
     * then placed by the pose stack.
     */
    public void drawPosed(PoseStack poseStack, VertexConsumer consumer, Mesh.DrawingFunction drawingFunction,
            int packedLight, float r, float g, float b, float a, int overlay, Armature armature, OpenMatrix4f[] poses) {
        OpenMatrix4f[] skinning = ComputeShaderSetup.TOTAL_POSES;
        int count = Math.min(skinning.length, Math.min(poses.length, armature.getJointNumber()));
        for (int j = 0; j < count; j++) {
            Joint joint = armature.searchJointById(j);
            OpenMatrix4f.mul(poses[j], joint.getToOrigin(), skinning[j]);
        }
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        Vector4f position = new Vector4f();
        Vector3f normal = new Vector3f();
        for (SkinnedMeshPart part : parts.values()) {
            if (part.isHidden()) {
                continue;
            }
            for (VertexBuilder vertex : part.getVertices()) {
                getVertexPosition(vertex.position, position, skinning);
                pose.transform(position);
                getVertexNormal(vertex.normal, normal);
                int joint = vertex.position < joints.length ? (int) joints[vertex.position] : -1;
                if (joint >= 0 && joint < count) {
                    new Matrix3f(OpenMatrix4f.toJoml(skinning[joint])).transform(normal);
                }
                normalMatrix.transform(normal).normalize();
                drawingFunction.draw(consumer, position.x, position.y, position.z, normal.x, normal.y, normal.z,
                        packedLight, r, g, b, a, uvs[vertex.uv * 2], uvs[vertex.uv * 2 + 1], overlay);
            }
        }
    }
}
