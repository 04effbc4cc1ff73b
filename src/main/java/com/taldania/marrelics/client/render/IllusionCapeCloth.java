/*
 * Loads the Illusion Cape's cloth meshes from JSON resources, builds each into a cached Shape of
 * hinged parts, and draws those parts swung about their hinges. The load path converts Blender's
 * Z-up coordinates to Y-up model units, keeps only the parts listed under cloth_info, takes each
 * part's hinge line from its zero-weight particles and its hem tips from the lowest particle in
 * each x column, and tags every triangle with a side and a part. The four shapes live in a static
 * cache that shape() fills on first use and reload() empties. At draw time, hinge() sets up each
 * part's rotation for draw, inView and hemInView, while shade() rebuilds smoothed normals into
 * arrays the caller supplies.
 */
package com.taldania.marrelics.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.MARRelicsMod;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class IllusionCapeCloth {

    /**
     * The order matches the index worked out in shape(): left 0, right 1, left bare 2, right bare
     * 3.
     */
    private static final ResourceLocation[] MESHES = {
            mesh("illusion_cape_left"),
            mesh("illusion_cape_right"),
            mesh("illusion_cape_left_bare"),
            mesh("illusion_cape_right_bare")
    };

    /**
     * READ is kept apart from SHAPES so that a failed load stays cached as null and is not retried
     * until reload().
     */
    private static final Shape[] SHAPES = new Shape[4];
    private static final boolean[] READ = new boolean[4];

    /**
     * Used twice: as a test angle of 0.2 radians when load() picks each part's outward sign, and
     * as the fraction of the swing that hinge() gives parts whose facing is -1.
     */
    private static final float FRONT_SWING = 0.2F;

    /**
     * Weight of the smoothed normal when shade() blends it with the part's mean facing; the other
     * 0.75 goes to the mean.
     */
    private static final float OWN = 0.25F;

    private IllusionCapeCloth() {
    }

    private static ResourceLocation mesh(String name) {
        return new ResourceLocation("marrelics", "animmodels/layer/" + name + ".json");
    }

    /**
     * One hinged piece of cloth: triangle ints [from, to), a hinge point and unit axis in body
     * units, outward and facing signs of +1 or -1, and the position indices of its hem tips.
     */
    static final class Part {
        final String name;
        final int from;
        final int to;
        final Vector3f hingeFrom;
        final Vector3f hingeAxis;
        final float outward;
        final float facing;
        final int[] tips;

        Part(String name, int from, int to, Vector3f hingeFrom, Vector3f hingeAxis, float outward, float facing, int[] tips) {
            this.name = name;
            this.from = from;
            this.to = to;
            this.hingeFrom = hingeFrom;
            this.hingeAxis = hingeAxis;
            this.outward = outward;
            this.facing = facing;
            this.tips = tips;
        }
    }

    /**
     * Triangles are flat ints, three per corner (position, uv and normal index), so nine per
     * triangle; sides and partOf hold one byte per triangle, and positions are in Y-up model
     * units.
     */
    public static final class Shape {
        final float[] positions;
        final float[] normals;
        final float[] uvs;
        final int[] triangles;
        final byte[] sides;
        final byte[] partOf;
        final Part[] parts;
        public final int[] hem;

        /**
         * Each corner maps to a slot; slotSide and slotPart keep the side and part of the first
         * triangle that used that slot.
         */
        final int[] cornerSlot;
        final int slots;
        final byte[] slotSide;
        final byte[] slotPart;

        /**
         * Ascending start offsets of the triangles that pass a texture mask, filled lazily.
         */
        private int[] glowTriangles;
        private int[] sparkTriangles;

        private Shape(
                float[] positions, float[] normals, float[] uvs,
                int[] triangles, byte[] sides, byte[] partOf,
                Part[] parts, int[] hem
        ) {
            this.positions = positions;
            this.normals = normals;
            this.uvs = uvs;
            this.triangles = triangles;
            this.sides = sides;
            this.partOf = partOf;
            this.parts = parts;
            this.hem = hem;

            // Corners sharing a position and a normal share one smoothed normal slot
            int corners = triangles.length / 3;
            // Each corner takes three ints, so corner c belongs to triangle c / 3.
            cornerSlot = new int[corners];
            Map<Long, Integer> slotOf = new HashMap<>();
            List<int[]> slotList = new ArrayList<>();
            boolean consistent = true;
            for (int c = 0; c < corners; c++) {
                int position = triangles[c * 3];
                int normal = triangles[c * 3 + 2];
                int triangle = c / 3;
                // Position in the high 32 bits and normal in the low ones; for example, position 5
                // with normal 7 gives the key 5 << 32 | 7.
                long key = ((long) position << 32) | normal;
                Integer slot = slotOf.get(key);
                if (slot == null) {
                    slot = slotList.size();
                    slotOf.put(key, slot);
                    slotList.add(new int[]{position, sides[triangle], partOf[triangle]});
                } else {
                    int[] first = slotList.get(slot);
                    // A mismatch is only logged; the slot keeps the side and part of the first
                    // triangle that used it.
                    consistent &= first[1] == sides[triangle] && first[2] == partOf[triangle];
                }
                cornerSlot[c] = slot;
            }
            slots = slotList.size();
            slotSide = new byte[slots];
            slotPart = new byte[slots];
            for (int s = 0; s < slots; s++) {
                slotSide[s] = (byte) slotList.get(s)[1];
                slotPart[s] = (byte) slotList.get(s)[2];
            }
            if (!consistent) {
                MARRelicsMod.LOGGER.warn("The Illusion Cape's cloth shares a normal between faces");
            }
        }

        /**
         * Model units to body units: x is negated, y is flipped about 24 and all three are divided
         * by 16, so (8, 8, 4) becomes (-0.5, 1.0, 0.25).
         */
        Vector3f body(int index) {
            int p = index * 3;
            return new Vector3f(-positions[p] / 16.0F, (24.0F - positions[p + 1]) / 16.0F, positions[p + 2] / 16.0F);
        }

        /**
         * Worked out once per Shape; reload() drops the Shape, so the next one works it out again.
         */
        public int[] glowTriangles() {
            if (glowTriangles == null) {
                glowTriangles = litTriangles(LitModel.Texels.opaque(IllusionCapeVisuals.CLOTH_GLOW));
            }
            return glowTriangles;
        }

        public int[] sparkTriangles() {
            if (sparkTriangles == null) {
                sparkTriangles = litTriangles(IllusionCapeSparks.texels());
            }
            return sparkTriangles;
        }

        /**
         * Keeps a triangle when mask.meets accepts its three corner UVs. A null mask gives an
         * empty array, which the getters above cache like any other result.
         */
        int[] litTriangles(LitModel.Texels mask) {
            if (mask == null) {
                return new int[0];
            }
            // At most one entry per triangle, trimmed to count at the end.
            int[] kept = new int[triangles.length / 9];
            int count = 0;
            float[] u = new float[3];
            float[] v = new float[3];
            for (int t = 0; t + 8 < triangles.length; t += 9) {
                for (int k = 0; k < 3; k++) {
                    // UV indices are doubled because uvs holds (u, v) pairs.
                    int uv = triangles[t + 3 * k + 1] * 2;
                    u[k] = uvs[uv];
                    v[k] = uvs[uv + 1];
                }
                if (mask.meets(u, v)) {
                    kept[count++] = t;
                }
            }
            // Offsets rise with t, and draw() depends on that order when it merges them with its
            // parts.
            return Arrays.copyOf(kept, count);
        }
    }

    /**
     * For example, onLeft false and bare true give 1 + 2 = 3, the right bare mesh.
     */
    public static Shape shape(boolean onLeft, boolean bare) {
        int index = (onLeft ? 0 : 1) + (bare ? 2 : 0);
        if (!READ[index]) {
            SHAPES[index] = load(MESHES[index]);
            READ[index] = true;
        }
        return SHAPES[index];
    }

    /**
     * Clears both arrays so the next shape() call reads every mesh from resources again.
     */
    public static void reload() {
        Arrays.fill(SHAPES, null);
        Arrays.fill(READ, false);
    }

    /**
     * Returns null when the resource is missing, no part has cloth_info, a part has no particles
     * or lacks two distinct pinned ends, or any exception is thrown.
     */
    private static Shape load(ResourceLocation location) {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(location);
        if (resource.isEmpty()) {
            MARRelicsMod.LOGGER.warn("The Illusion Cape's cloth {} is missing", location);
            return null;
        }
        try (Reader reader = new InputStreamReader(resource.get().m_215507_(), StandardCharsets.UTF_8)) {
            // Every numeric block sits under an "array" key, as read by floats() and ints().
            JsonObject vertices = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("vertices");

            // Blender is Z-up; swap to Y-up model units
            float[] blender = floats(vertices.getAsJsonObject("positions"));
            float[] positions = new float[blender.length];
            // Blender (0.5, 0.25, 1.0) becomes (8, 16, -4): x is scaled by 16, Blender z becomes
            // y, and -y becomes z.
            for (int i = 0; i + 2 < blender.length; i += 3) {
                positions[i] = blender[i] * 16.0F;
                positions[i + 1] = blender[i + 2] * 16.0F;
                positions[i + 2] = -blender[i + 1] * 16.0F;
            }
            float[] blenderNormals = floats(vertices.getAsJsonObject("normals"));
            float[] normals = new float[blenderNormals.length];
            // The same axis swap as positions, without scaling.
            for (int i = 0; i + 2 < blenderNormals.length; i += 3) {
                normals[i] = blenderNormals[i];
                normals[i + 1] = blenderNormals[i + 2];
                normals[i + 2] = -blenderNormals[i + 1];
            }
            float[] uvs = floats(vertices.getAsJsonObject("uvs"));

            JsonObject meshParts = vertices.getAsJsonObject("parts");
            JsonObject clothParts = vertices.getAsJsonObject("cloth_info");
            List<int[]> runs = new ArrayList<>();
            List<String> names = new ArrayList<>();
            int corners = 0;
            // Parts keep the key order of the parts object, and that order becomes each part's
            // index p and its place in the triangles array.
            for (String name : meshParts.keySet()) {
                if (!clothParts.has(name)) {
                    continue;
                }
                int[] run = ints(meshParts.getAsJsonObject(name));
                runs.add(run);
                names.add(name);
                // Counts ints rather than corners, so corners / 9 below is the triangle count.
                corners += run.length;
            }
            if (runs.isEmpty()) {
                return null;
            }

            int[] triangles = new int[corners];
            byte[] sides = new byte[corners / 9];
            byte[] partOf = new byte[corners / 9];
            Part[] parts = new Part[runs.size()];
            List<Integer> hem = new ArrayList<>();
            // Int offset in triangles where the current part begins.
            int at = 0;
            for (int p = 0; p < runs.size(); p++) {
                int[] run = runs.get(p);
                System.arraycopy(run, 0, triangles, at, run.length);

                JsonObject cloth = clothParts.getAsJsonObject(names.get(p));
                // Particles come in (position index, weight index) pairs.
                int[] particles = ints(cloth.getAsJsonObject("particles"));
                float[] weights = floats(cloth.getAsJsonObject("weights"));
                Set<Integer> own = new HashSet<>();
                // Keyed by x rounded to thousandths of a model unit, so 3.1416 falls in column
                // 3142. For each column it keeps the particle with the smallest model y, and the
                // TreeMap orders the tips by rising x.
                TreeMap<Integer, Integer> lowest = new TreeMap<>();
                int pinFirst = -1;
                int pinLast = -1;
                for (int k = 0; k + 1 < particles.length; k += 2) {
                    int index = particles[k];
                    own.add(index);
                    float x = positions[index * 3];
                    float y = positions[index * 3 + 1];
                    int column = Math.round(x * 1000.0F);
                    Integer current = lowest.get(column);
                    if (current == null || y < positions[current * 3 + 1]) {
                        lowest.put(column, index);
                    }
                    // Zero-weight particles are pinned and form the hinge
                    if (weights[particles[k + 1]] == 0.0F) {
                        // The pinned particles with the smallest and largest x mark the hinge
                        // ends; on a tie the first particle seen is kept.
                        if (pinFirst < 0 || x < positions[pinFirst * 3]) {
                            pinFirst = index;
                        }
                        if (pinLast < 0 || x > positions[pinLast * 3]) {
                            pinLast = index;
                        }
                    }
                }
                // When pinFirst equals pinLast, the hinge axis would have zero length, so the
                // whole mesh is rejected.
                if (lowest.isEmpty() || pinFirst < 0 || pinFirst == pinLast) {
                    return null;
                }
                // hem gathers the tips of every part, part by part.
                List<Integer> tips = new ArrayList<>(lowest.values());
                hem.addAll(tips);

                float facingSum = 0.0F;
                for (int t = 0; t < run.length; t += 9) {
                    int inOwn = 0;
                    for (int k = 0; k < 3; k++) {
                        if (own.contains(run[t + 3 * k])) {
                            inOwn++;
                        }
                    }
                    // A triangle with all three corners on own particles gets side -1, one with
                    // none gets 1, and a mixed one gets 0; for example, two of three gives 0.
                    byte side = inOwn == 3 ? (byte) -1 : inOwn == 0 ? (byte) 1 : (byte) 0;
                    sides[(at + t) / 9] = side;
                    partOf[(at + t) / 9] = (byte) p;
                    if (side == 1) {
                        // Adds the z of the first corner's normal for each side-1 triangle.
                        facingSum += normals[run[t + 2] * 3 + 2];
                    }
                }
                // A sum of exactly zero counts as +1.
                float facing = facingSum >= 0.0F ? 1.0F : -1.0F;

                Vector3f hingeFrom = body(positions, pinFirst);
                Vector3f hingeAxis = body(positions, pinLast).sub(hingeFrom).normalize();
                // The middle tip, for example index 2 of 5.
                Vector3f tip = body(positions, tips.get(tips.size() / 2));
                Vector3f turned = new Quaternionf().rotateAxis(FRONT_SWING, hingeAxis)
                        .transform(new Vector3f(tip).sub(hingeFrom)).add(hingeFrom);
                // Turns the middle tip by +0.2 rad about the hinge axis. If its z change times
                // facing is positive, outward is +1; for example, a change of 0.03 with facing -1
                // gives -0.03, so outward is -1.
                float outward = (turned.z() - tip.z()) * facing > 0.0F ? 1.0F : -1.0F;

                parts[p] = new Part(
                        names.get(p), at, at + run.length,
                        hingeFrom, hingeAxis, outward, facing,
                        tips.stream().mapToInt(Integer::intValue).toArray()
                );
                at += run.length;
            }
            return new Shape(positions, normals, uvs, triangles, sides, partOf, parts,
                    hem.stream().mapToInt(Integer::intValue).toArray());
        } catch (Exception e) {
            MARRelicsMod.LOGGER.warn("Could not read the Illusion Cape's cloth {}", location, e);
            return null;
        }
    }

    /**
     * The same conversion as Shape.body, used here before the Shape exists.
     */
    private static Vector3f body(float[] positions, int index) {
        int p = index * 3;
        return new Vector3f(-positions[p] / 16.0F, (24.0F - positions[p + 1]) / 16.0F, positions[p + 2] / 16.0F);
    }

    /**
     * Returns an angle in degrees of 6 + back / 2 + lift. Lift starts as the y offset times 10,
     * clamped to [-6, 32]. Back is the offset along the yaw direction times 100, clamped to [0,
     * 150]. For example, back 40 and lift 2 give 28.
     */
    public static float vanillaSwing(AbstractClientPlayer player, float partialTicks) {
        double dx = Mth.m_14139_(partialTicks, player.f_36102_, player.f_36105_)
                - Mth.m_14139_(partialTicks, player.f_19854_, player.m_20185_());
        double dy = Mth.m_14139_(partialTicks, player.f_36103_, player.f_36106_)
                - Mth.m_14139_(partialTicks, player.f_19855_, player.m_20186_());
        double dz = Mth.m_14139_(partialTicks, player.f_36104_, player.f_36075_)
                - Mth.m_14139_(partialTicks, player.f_19856_, player.m_20189_());
        float bodyYaw = Mth.m_14189_(partialTicks, player.f_20884_, player.f_20883_);
        // Yaw is converted from degrees to radians.
        double sin = Mth.m_14031_(bodyYaw * ((float) Math.PI / 180F));
        double cos = -Mth.m_14089_(bodyYaw * ((float) Math.PI / 180F));
        float lift = Mth.m_14036_((float) dy * 10.0F, -6.0F, 32.0F);
        float back = Mth.m_14036_((float) (dx * sin + dz * cos) * 100.0F, 0.0F, 150.0F);
        float bob = Mth.m_14179_(partialTicks, player.f_36099_, player.f_36100_);
        // Adds a bob term scaled by the interpolated bob value, up to 32 either way.
        lift += Mth.m_14031_(Mth.m_14179_(partialTicks, player.f_19867_, player.f_19787_) * 6.0F) * 32.0F * bob;
        if (player.m_6047_()) {
            lift += 25.0F;
        }
        return 6.0F + back / 2.0F + lift;
    }

    /**
     * Writes one blended normal per slot into normals. Sums needs slots * 3 floats and means needs
     * parts * 3. Returns false, leaving normals partly written, if any part has no usable side-1
     * triangle.
     */
    static boolean shade(
            Shape shape, float[] positions, float[] normals, float[] sums, float[] means
    ) {
        Arrays.fill(sums, 0.0F);
        Arrays.fill(means, 0.0F);
        int[] corners = shape.triangles;
        int[] slots = shape.cornerSlot;
        // The face normal is the cross product of edges AB and AC. Zero-area triangles are
        // skipped, so they add nothing to either sum.
        for (int t = 0; t + 8 < corners.length; t += 9) {
            int a = corners[t] * 3;
            int b = corners[t + 3] * 3;
            int c = corners[t + 6] * 3;
            float ux = positions[b] - positions[a];
            float uy = positions[b + 1] - positions[a + 1];
            float uz = positions[b + 2] - positions[a + 2];
            float vx = positions[c] - positions[a];
            float vy = positions[c + 1] - positions[a + 1];
            float vz = positions[c + 2] - positions[a + 2];
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length < 1e-12F) {
                continue;
            }
            nx /= length;
            ny /= length;
            nz /= length;
            int triangle = t / 9;
            for (int k = 0; k < 3; k++) {
                int slot = slots[triangle * 3 + k] * 3;
                sums[slot] += nx;
                sums[slot + 1] += ny;
                sums[slot + 2] += nz;
            }
            // Only side-1 triangles add to the part's mean facing.
            if (shape.sides[triangle] > 0) {
                int m = shape.partOf[triangle] * 3;
                means[m] += nx;
                means[m + 1] += ny;
                means[m + 2] += nz;
            }
        }

        for (int m = 0; m < means.length; m += 3) {
            float mean = (float) Math.sqrt(means[m] * means[m] + means[m + 1] * means[m + 1] + means[m + 2] * means[m + 2]);
            if (mean < 1e-12F) {
                return false;
            }
            means[m] /= mean;
            means[m + 1] /= mean;
            means[m + 2] /= mean;
        }

        for (int s = 0; s < shape.slots; s++) {
            int o = s * 3;
            float nx = sums[o];
            float ny = sums[o + 1];
            float nz = sums[o + 2];
            float side = shape.slotSide[s];
            int m = shape.slotPart[s] * 3;
            float mx = means[m];
            float my = means[m + 1];
            float mz = means[m + 2];

            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length > 1e-12F) {
                nx /= length;
                ny /= length;
                nz /= length;
            } else if (side != 0.0F) {
                nx = side * mx;
                ny = side * my;
                nz = side * mz;
            }

            // Blend the smoothed normal toward the part's mean facing
            if (side != 0.0F) {
                // For example, a smoothed (1, 0, 0) with side 1 and mean (0, 0, 1) gives (0.25, 0,
                // 0.75), which normalizes to about (0.316, 0, 0.949).
                nx = OWN * nx + (1.0F - OWN) * side * mx;
                ny = OWN * ny + (1.0F - OWN) * side * my;
                nz = OWN * nz + (1.0F - OWN) * side * mz;
                length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (length > 1e-12F) {
                    nx /= length;
                    ny /= length;
                    nz /= length;
                }
            }
            normals[o] = nx;
            normals[o + 1] = ny;
            normals[o + 2] = nz;
        }
        return true;
    }

    /**
     * Scratch matrix reused across calls; its contents only matter within one inView call.
     */
    private static final Matrix4f CLIP = new Matrix4f();

    /**
     * Returns true without testing during a shadow pass or when the projection's m23 is 0, as in
     * an orthographic projection.
     */
    public static boolean inView(PoseStack pose, Shape shape, float swingDegrees, boolean shadow) {
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        if (shadow || projection.m23() == 0.0F) {
            return true;
        }
        // Culled only if every vertex lies outside the same clip plane
        int outside = 0b11111;
        // Bits 1, 2, 4, 8 and 16 mark left, right, bottom, top and near; the far plane is not
        // tested. If one vertex gives 1 and another gives 2, outside becomes 0 and the cape counts
        // as visible.
        for (Part part : shape.parts) {
            pose.m_85836_();
            hinge(pose, part, swingDegrees, 0.0F);
            CLIP.set(projection).mul(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
            pose.m_85849_();
            // Steps one corner at a time and stops as soon as outside reaches 0.
            for (int t = part.from; t + 2 < part.to && outside != 0; t += 3) {
                int position = shape.triangles[t];
                float x = -shape.positions[position * 3] / 16.0F;
                float y = (24.0F - shape.positions[position * 3 + 1]) / 16.0F;
                float z = shape.positions[position * 3 + 2] / 16.0F;
                float cx = CLIP.m00() * x + CLIP.m10() * y + CLIP.m20() * z + CLIP.m30();
                float cy = CLIP.m01() * x + CLIP.m11() * y + CLIP.m21() * z + CLIP.m31();
                float cz = CLIP.m02() * x + CLIP.m12() * y + CLIP.m22() * z + CLIP.m32();
                float cw = CLIP.m03() * x + CLIP.m13() * y + CLIP.m23() * z + CLIP.m33();
                int out = 0;
                if (cx < -cw) {
                    out |= 1;
                }
                if (cx > cw) {
                    out |= 2;
                }
                if (cy < -cw) {
                    out |= 4;
                }
                if (cy > cw) {
                    out |= 8;
                }
                if (cz < -cw) {
                    out |= 0x10;
                }
                outside &= out;
            }
        }
        return outside == 0;
    }

    /**
     * Pushes and pops the pose around each part so that hinges do not add up. With only null it
     * draws every triangle; otherwise only must list ascending start offsets, for example from
     * glowTriangles().
     */
    public static void draw(PoseStack pose, VertexConsumer consumer, Shape shape,
            int[] only, float swingDegrees, float leftShift, int light, float r, float g, float b, float a) {
        int next = 0;
        for (Part part : shape.parts) {
            pose.m_85836_();
            hinge(pose, part, swingDegrees, leftShift);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            Matrix3f normal = pose.m_85850_().m_252943_();
            if (only == null) {
                for (int t = part.from; t + 8 < part.to; t += 9) {
                    triangle(consumer, matrix, normal, shape, t, light, r, g, b, a);
                }
            } else {
                // Parts are laid out in rising from order, so one forward pass over only serves
                // every part.
                while (next < only.length && only[next] < part.from) {
                    next++;
                }
                while (next < only.length && only[next] < part.to) {
                    triangle(consumer, matrix, normal, shape, only[next], light, r, g, b, a);
                    next++;
                }
            }
            pose.m_85849_();
        }
    }

    /**
     * The x and y of the normal are negated to match the body-unit flip of the positions.
     */
    private static void triangle(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Shape shape,
            int t, int light, float r, float g, float b, float a) {
        float[] pos = shape.positions;
        float[] nor = shape.normals;
        float[] uv = shape.uvs;
        int[] tri = shape.triangles;
        // Emitted as a quad with the last corner repeated
        for (int corner = 0; corner < 4; corner++) {
            // Corner 3 becomes min(3, 2) = 2, which fills the four vertices that the QUADS mode of
            // IllusionCapeGlowRenderType expects.
            int c = t + 3 * Math.min(corner, 2);
            int p = tri[c] * 3;
            int u = tri[c + 1] * 2;
            int n = tri[c + 2] * 3;
            consumer.m_252986_(matrix, -pos[p] / 16.0F, (24.0F - pos[p + 1]) / 16.0F, pos[p + 2] / 16.0F)
                    .m_85950_(r, g, b, a)
                    .m_7421_(uv[u], uv[u + 1])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light)
                    .m_252939_(normal, -nor[n], -nor[n + 1], nor[n + 2])
                    .m_5752_();
        }
    }

    /**
     * Returns each part's hem tips after its hinge rotation, transformed by the pose only, without
     * the projection.
     */
    public static List<Vector3f> hemInView(PoseStack pose, Shape shape, float swingDegrees) {
        List<Vector3f> points = new ArrayList<>();
        for (Part part : shape.parts) {
            pose.m_85836_();
            hinge(pose, part, swingDegrees, 0.0F);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            for (int tip : part.tips) {
                Vector4f view = new Vector4f(shape.body(tip), 1.0F);
                matrix.transform(view);
                points.add(new Vector3f(view.x(), view.y(), view.z()));
            }
            pose.m_85849_();
        }
        return points;
    }

    /**
     * Moves to the hinge point (plus leftShift on x), turns by outward times swing about the hinge
     * axis, then moves back. For example, a swing of 30 with facing -1 and outward 1 gives 6
     * degrees.
     */
    private static void hinge(PoseStack pose, Part part, float swingDegrees, float leftShift) {
        Vector3f from = part.hingeFrom;
        float swing = part.facing > 0.0F ? swingDegrees : swingDegrees * FRONT_SWING;
        pose.m_252880_(leftShift + from.x(), from.y(), from.z());
        pose.m_252781_(new Quaternionf().rotateAxis(part.outward * swing * ((float) Math.PI / 180F), part.hingeAxis));
        pose.m_252880_(-from.x(), -from.y(), -from.z());
    }

    /**
     * Reads the "array" member of a block as floats; ints() below does the same for ints.
     */
    private static float[] floats(JsonObject block) {
        JsonArray array = block.getAsJsonArray("array");
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsFloat();
        }
        return out;
    }

    private static int[] ints(JsonObject block) {
        JsonArray array = block.getAsJsonArray("array");
        int[] out = new int[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsInt();
        }
        return out;
    }
}
