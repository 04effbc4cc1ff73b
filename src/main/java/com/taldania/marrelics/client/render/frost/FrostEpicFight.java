package com.taldania.marrelics.client.render.frost;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.VertexBuilder;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.shader.compute.ComputeShaderSetup;
import yesman.epicfight.config.ClientConfig;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/**
 * Frost on bodies drawn by Epic Fight's skinned meshes. The body's render type can be swapped before
 * the mesh draws, and after it draws the Frost passes, spikes and glints are added on top.
 */
@OnlyIn(Dist.CLIENT)
public final class FrostEpicFight {
    private FrostEpicFight() {
    }

    /** True while Frost is drawing itself, so the nested meshes it calls do not draw a second time. */
    private static boolean drawing;

    /**
     * The render type {@link #bodyType} swapped for a frozen one, so {@link #afterDraw} works from the
     * original. Null when nothing was swapped.
     */
    @Nullable
    private static RenderType asked;

    /** A tint channel below this keeps the body's own render type unless Frost covers only the skin. */
    private static final float WHITE = 0.9F;

    /** A sample standing on one mesh triangle, with its barycentric place and UV-to-edge factors. */
    private record Stand(SkinnedMesh.SkinnedMeshPart part, int first, int second, int third, float a, float b,
            boolean glint, int place, float alongU1, float alongU2, float alongV1, float alongV2) {}

    private static final Stand[] NONE = new Stand[0];
    private static final Map<SkinnedMesh, Map<FrostMaps.Set, Stand[]>> STANDS = new WeakHashMap<>();

    /** Whether Epic Fight draws this entity itself rather than the vanilla renderer. */
    static boolean drawsItself(LivingEntity entity) {
        try {
            RenderEngine engine = ClientEngine.getInstance().renderEngine;
            if (engine == null || !engine.hasRendererFor(entity)) {
                return false;
            }
            LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
            if (patch == null) {
                return false;
            }
            if (patch instanceof PlayerPatch<?> player) {
                // The local player in first person without the animated model is drawn the vanilla way.
                if (entity == Minecraft.m_91087_().f_91074_
                        && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()
                        && !ClientConfig.enableAnimatedFirstPersonModel) {
                    return false;
                }
                return !ClientConfig.enableOriginalModel || player.isEpicFightMode();
            }
            return patch.overrideRender();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * The render type the body is drawn with. A frozen one replaces it when the tint is near white or
     * Frost covers only the skin; the original is remembered in {@link #asked}.
     */
    public static RenderType bodyType(RenderType renderType, boolean immediate, float r, float g, float b) {
        if (drawing) {
            return renderType;
        }
        // Cleared on every call so a swap left from an earlier body is never taken for this one.
        asked = null;
        if (!FrostRender.active()) {
            return renderType;
        }
        if (!immediate && FrostRender.wrapped()) {
            return renderType;
        }
        FrostRenderTypes.Surface surface = FrostRenderTypes.surface(renderType);
        if (surface == null) {
            return renderType;
        }
        FrostMaps.Set maps = FrostMaps.ready(surface.texture());
        if (maps == null) {
            return renderType;
        }
        // Marked as showing even when the type is not swapped below, since afterDraw still adds
        // passes.
        FrostRender.showing();
        if (!FrostRender.skinned(renderType)) {
            return renderType;
        }
        if ((r < WHITE || g < WHITE || b < WHITE) && !FrostRender.skinOnly()) {
            return renderType;
        }
        RenderType painted = FrostRenderTypes.frozen(renderType, surface, maps, FrostRender.frame());
        if (painted == null) {
            return renderType;
        }
        asked = renderType;
        return painted;
    }

    /**
     * The light the body is drawn with. Raised to Frost's floor when Frost shows on this body, and
     * left alone otherwise.
     */
    public static int bodyLight(int incoming, RenderType renderType) {
        if (drawing || !FrostRender.active() || FrostRender.bodyFloor() == 0) {
            return incoming;
        }
        /* Only when something is actually being put there, the same question afterDraw asks. */
        if (asked == null) {
            FrostRenderTypes.Surface surface = FrostRenderTypes.surface(renderType);
            if (surface == null || FrostMaps.ready(surface.texture()) == null) {
                return incoming;
            }
        }
        return FrostRender.bodyLight(incoming);
    }

    /** Called after every body mesh draws, to add Frost's points and passes over it. */
    public static void afterDraw(
            SkinnedMesh mesh, boolean immediate, PoseStack poseStack, MultiBufferSource buffers,
            RenderType renderType, Mesh.DrawingFunction drawingFunction, int packedLight,
            float r, float g, float b, int packedOverlay, Armature armature, OpenMatrix4f[] poses) {
        if (drawing) {
            return;
        }
        /* When bodyType swapped the type, the original is what Frost works from. */
        boolean skinned = asked != null;
        if (skinned) {
            renderType = asked;
        }
        asked = null;
        if (!FrostRender.active()) {
            return;
        }
        if (!immediate && FrostRender.wrapped()) {
            return;
        }
        FrostRenderTypes.Surface surface = FrostRenderTypes.surface(renderType);
        if (surface == null) {
            return;
        }
        FrostMaps.Set maps = FrostMaps.ready(surface.texture());
        if (maps == null) {
            return;
        }
        FrostRender.showing();

        // Set before the nested mesh draws so bodyType, bodyLight and afterDraw pass straight
        // through for them; the finally clears it even when a pass throws.
        drawing = true;
        try {
            boolean spikes = FrostRender.spikes() && maps.anchors.length > 0;
            boolean glints = FrostRender.glints() && maps.glints.length > 0;
            if (spikes || glints) {
                points(mesh, maps, spikes, glints, poseStack, packedLight, packedOverlay, poses.length);
            }

            int count = FrostRender.passesFor(surface, maps, skinned);
            for (int i = 0; i < count; i++) {
                FrostRender.Pass pass = FrostRender.pass(i);
                RenderType type = FrostRender.typeOf(pass, maps, surface);
                int light = FrostRender.lightOf(pass, packedLight);
                int overlay = FrostRender.overlayOf(pass, packedOverlay);
                float tintR = pass.red;
                float tintG = pass.green;
                float tintB = pass.blue;
                /* Passes of kind 1 take a third of the body's tint. */
                if (pass.kind == 1) {
                    // For example a body tint of 0.4 scales the pass by (2 + 0.4) / 3 = 0.8.
                    tintR *= (2.0F + r) / 3.0F;
                    tintG *= (2.0F + g) / 3.0F;
                    tintB *= (2.0F + b) / 3.0F;
                }
                if (immediate) {
                    mesh.draw(poseStack, buffers, type, drawingFunction, light, tintR, tintG, tintB, pass.alpha,
                            overlay, armature, poses);
                } else {
                    mesh.drawPosed(poseStack,
                            FrostSink.of(EpicFightRenderTypes.getTriangulated(type), false),
                            drawingFunction, light, tintR, tintG, tintB, pass.alpha, overlay, armature, poses);
                }
            }
        } finally {
            drawing = false;
        }
    }

    /** Where each sample sits under the current pose, found by walking the body's own triangles. */
    private static void points(
            SkinnedMesh mesh, FrostMaps.Set maps, boolean spikes, boolean glints, PoseStack poseStack,
            int packedLight, int packedOverlay, int joints) {
        // The cache is per mesh and per map set, so the triangle walk in find runs once per pair
        // until clear() is called; an empty result is cached too, so a mesh with no samples is
        // never walked again.
        Stand[] stands = STANDS.computeIfAbsent(mesh, key -> new IdentityHashMap<>()).computeIfAbsent(maps, key -> find(mesh, key));
        if (stands.length == 0) {
            return;
        }
        OpenMatrix4f[] skin = ComputeShaderSetup.TOTAL_POSES;
        /* Refused rather than risk reading joints that are not there. */
        if (joints > skin.length) {
            return;
        }
        FrostSink spikeSink = null;
        FrostSink glintSink = null;
        int anchors = maps.anchors.length / 4;
        Matrix4f pose = poseStack.m_85850_().m_252922_();

        for (Stand stand : stands) {
            float[] table = stand.glint() ? maps.glints : maps.anchors;
            // Both tables hold four floats per sample: the texture coordinate first, then two
            // values passed on to the glint or spike.
            int at = stand.place() * 4;
            float intensity = 0.0F;
            if (stand.glint()) {
                if (!glints || !FrostGlints.shows(stand.place(), table.length / 4)) {
                    continue;
                }
                intensity = FrostGlints.lit(table[at + 2], table[at + 3]);
                // Glints this faint are skipped before any vertex is posed.
                if (intensity <= 0.03F) {
                    continue;
                }
            } else if (!spikes || !FrostSpikes.grows(stand.place(), anchors)) {
                continue;
            }
            /* Checked every frame, since a part can be hidden and shown again. */
            if (stand.part().isHidden()) {
                continue;
            }

            mesh.getVertexPosition(stand.first(), FIRST, skin);
            mesh.getVertexPosition(stand.second(), SECOND, skin);
            mesh.getVertexPosition(stand.third(), THIRD, skin);
            FIRST.mul(pose);
            SECOND.mul(pose);
            THIRD.mul(pose);

            float e1x = SECOND.x - FIRST.x;
            float e1y = SECOND.y - FIRST.y;
            float e1z = SECOND.z - FIRST.z;
            float e2x = THIRD.x - FIRST.x;
            float e2y = THIRD.y - FIRST.y;
            float e2z = THIRD.z - FIRST.z;
            // Barycentric place: a and b weight the two edges from the first corner, so a = 0.25,
            // b = 0.5 lands a quarter along the first edge and half along the second.
            float px = FIRST.x + stand.a() * e1x + stand.b() * e2x;
            float py = FIRST.y + stand.a() * e1y + stand.b() * e2y;
            float pz = FIRST.z + stand.a() * e1z + stand.b() * e2z;

            // The cross product of the posed edges gives the face normal, so it follows the mesh
            // as it bends.
            float nx = e1y * e2z - e1z * e2y;
            float ny = e1z * e2x - e1x * e2z;
            float nz = e1x * e2y - e1y * e2x;
            float lengthSquared = nx * nx + ny * ny + nz * nz;
            /* Degenerate after the pose. */
            if (lengthSquared < 1.0E-14F) {
                continue;
            }
            // Inverse square root, so multiplying by it normalises the vector.
            float invert = Mth.m_264536_(lengthSquared);
            nx *= invert;
            ny *= invert;
            nz *= invert;

            if (stand.glint()) {
                /* UV-to-world differentials at this point, from the same edge vectors. */
                if (glintSink == null) {
                    glintSink = FrostSink.of(FrostGlints.type(), true);
                }
                FrostGlints.emit(glintSink, px, py, pz,
                        stand.alongU1() * e1x + stand.alongU2() * e2x,
                        stand.alongU1() * e1y + stand.alongU2() * e2y,
                        stand.alongU1() * e1z + stand.alongU2() * e2z,
                        stand.alongV1() * e1x + stand.alongV2() * e2x,
                        stand.alongV1() * e1y + stand.alongV2() * e2y,
                        stand.alongV1() * e1z + stand.alongV2() * e2z,
                        nx, ny, nz, intensity);
                continue;
            }

            // The spike's sideways direction is the first edge, which must not collapse to a
            // point.
            lengthSquared = e1x * e1x + e1y * e1y + e1z * e1z;
            // The first edge here is reused as the spike's sideways direction, so it is measured
            // on its own.
            if (lengthSquared < 1.0E-10F) {
                continue;
            }
            invert = Mth.m_264536_(lengthSquared);
            if (spikeSink == null) {
                spikeSink = FrostSink.of(FrostSpikes.type(), true);
            }
            FrostSpikes.emit(spikeSink, px, py, pz, nx, ny, nz, e1x * invert, e1y * invert, e1z * invert,
                    table[at + 2], table[at + 3], packedLight, packedOverlay);
        }
    }

    /**
     * Every sample whose texture coordinate lands inside one of the mesh's triangles, with where in
     * that triangle it sits. The maps' 16 by 16 board narrows which samples each triangle is tested
     * against.
     */
    private static Stand[] find(SkinnedMesh mesh, FrostMaps.Set maps) {
        try {
            float[] uvs = mesh.uvs();
            int board = FrostMaps.BOARD;
            List<Stand> found = new ArrayList<>();
            for (SkinnedMesh.SkinnedMeshPart part : mesh.getAllParts()) {
                List<VertexBuilder> vertices = part.getVertices();
                // Vertices are taken three at a time as triangles; a trailing one or two are
                // ignored.
                for (int i = 0; i + 2 < vertices.size(); i += 3) {
                    VertexBuilder first = vertices.get(i);
                    VertexBuilder second = vertices.get(i + 1);
                    VertexBuilder third = vertices.get(i + 2);
                    float u0 = uvs[first.uv * 2];
                    float v0 = uvs[first.uv * 2 + 1];
                    float eu1 = uvs[second.uv * 2] - u0;
                    float ev1 = uvs[second.uv * 2 + 1] - v0;
                    float eu2 = uvs[third.uv * 2] - u0;
                    float ev2 = uvs[third.uv * 2 + 1] - v0;
                    float area = eu1 * ev2 - ev1 * eu2;
                    /* Degenerate in texture space. */
                    if (Math.abs(area) < 1.0E-10F) {
                        continue;
                    }
                    // The triangle's texture bounds; triangles wholly outside 0 to 1 can hold no
                    // sample.
                    float minU = u0 + Math.min(0.0F, Math.min(eu1, eu2));
                    float maxU = u0 + Math.max(0.0F, Math.max(eu1, eu2));
                    float minV = v0 + Math.min(0.0F, Math.min(ev1, ev2));
                    float maxV = v0 + Math.max(0.0F, Math.max(ev1, ev2));
                    if (maxU < 0.0F || minU > 1.0F || maxV < 0.0F || minV > 1.0F) {
                        continue;
                    }
                    // Board squares the bounds touch, clamped to the board; for example maxU 0.53
                    // gives square 8, and maxU 1.0 would give 16 and is held to 15.
                    int toX = Math.min(board - 1, (int) (maxU * board));
                    int toY = Math.min(board - 1, (int) (maxV * board));
                    for (int y = Math.max(0, (int) (minV * board)); y <= toY; y++) {
                        for (int x = Math.max(0, (int) (minU * board)); x <= toX; x++) {
                            int[] square = maps.board[y * board + x];
                            if (square == null) {
                                continue;
                            }
                            for (int entry : square) {
                                /* The low bit tells glints from anchors, the rest is the index. */
                                boolean glint = (entry & 1) != 0;
                                float[] table = glint ? maps.glints : maps.anchors;
                                float u = table[(entry >> 1) * 4] - u0;
                                float v = table[(entry >> 1) * 4 + 1] - v0;
                                // Solving the sample's offset against the two texture edges by
                                // Cramer's rule; outside the triangle when a or b is negative or
                                // they sum past 1.
                                float a = (u * ev2 - v * eu2) / area;
                                float b = (eu1 * v - ev1 * u) / area;
                                if (a < 0.0F || b < 0.0F || a + b > 1.0F) {
                                    continue;
                                }
                                // The last four factors turn a step in U or V into a step along
                                // the two edges, for the glint's differentials.
                                found.add(new Stand(part, first.position, second.position, third.position,
                                        a, b, glint, entry >> 1,
                                        maps.glintU * ev2 / area, -maps.glintU * ev1 / area,
                                        -maps.glintV * eu2 / area, maps.glintV * eu1 / area));
                            }
                        }
                    }
                }
            }
            // A sample on a shared edge can be found by both triangles and is then kept twice.
            return found.toArray(NONE);
        } catch (RuntimeException e) {
            return NONE;
        }
    }

    private static final Vector4f FIRST = new Vector4f();
    private static final Vector4f SECOND = new Vector4f();
    private static final Vector4f THIRD = new Vector4f();

    public static void clear() {
        STANDS.clear();
    }
}
