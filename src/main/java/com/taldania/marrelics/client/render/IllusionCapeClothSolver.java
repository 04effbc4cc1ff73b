/*
 * Simulates a cape mesh as cloth with position-based dynamics. build reads the mesh's cloth
 * simulation info once into a Model: particle ranges per part, their constraint lists, triangle
 * corners mapped to normal slots, and vertices placed off a root along its normals. A State holds
 * one cape's mutable positions, velocities, collision flags, hash tables and output. step runs
 * tick on each part, then SUB_STEPS substeps that integrate, solve constraints, self-collide and
 * push particles out of box Colliders placed through the Substeps callback. It then rebuilds the
 * normals and offset vertices and publishes particle positions into State.out. All states share
 * static scratch buffers.
 */
package com.taldania.marrelics.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.client.model.MeshPart;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.SoftBodyTranslatable;
import yesman.epicfight.api.client.model.VertexBuilder;
import yesman.epicfight.api.client.physics.cloth.ClothSimulator;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

/** Position-based dynamics solver for the cape. Reads the particles and constraints from the mesh's
    {@code cloth_info} and writes the simulated vertex positions. */
final class IllusionCapeClothSolver {
    /** Substeps per tick. */
    static final int SUB_STEPS = 6;

    /**
     * Holds static members and nested types; it is never instantiated.
     */
    private IllusionCapeClothSolver() {}

    /** A mesh read into its compact loop form. Nothing here is updated while stepping: it is only read. */
    static final class Model {
        /**
         * The source mesh; tick and atRest ask it for skinned vertex positions.
         */
        final SkinnedMesh mesh;
        /**
         * Vertex position count, rest.length / 3; it sizes particleOf and State.out.
         */
        final int positions;
        /** Particle count. */
        final int count;
        /** Every particle's vertex position, part by part. */
        final int[] vertex;
        /** Vertex position -> particle, or -1 when the position is no particle. */
        final int[] particleOf;
        /**
         * Per particle weight looked up from the part's weights. tick blends a particle toward its
         * skinned position by 1 - influence, so 0 pins it to the body and 1 leaves it free. The
         * constraint and collision steps also move particles in proportion to it.
         */
        final float[] influence;
        /**
         * Per particle value from the part's rootDistance array; tick scales the external force by
         * it.
         */
        final float[] rootDistance;
        /** The mesh's rest positions. */
        final float[] rest;
        /**
         * One per cloth_info entry, in the map's iteration order; their particle ranges are
         * contiguous and together cover 0 to count.
         */
        final Part[] parts;
        /** The triangles whose corners are all particles, by particle. */
        final int[] innerParticles;
        /**
         * Parallel to innerParticles: for each triangle corner, the slot whose summed normal that
         * corner contributes to.
         */
        final int[] innerSlots;
        /** Number of slots: one per position and normal pair. */
        final int slots;
        /** slot -> the normal index it is for. */
        final int[] slotNormal;
        /** Vertices placed off a root particle along its averaged normal. */
        final int[] offsetVertex;
        /**
         * The root's particle index, not its vertex position, so it indexes State.position
         * directly.
         */
        final int[] offsetRoot;
        /** Rest distance from root to offset vertex. */
        final float[] offsetLength;
        /** Offset -> the slots whose normals are averaged for it. */
        final int[][] offsetMembers;

        /**
         * Stores the arrays as given; build is the caller.
         */
        private Model(SkinnedMesh mesh, int positions, int count, int[] vertex, int[] particleOf, float[] influence,
                float[] rootDistance, float[] rest, Part[] parts, int[] innerParticles, int[] innerSlots, int slots, int[] slotNormal,
                int[] offsetVertex, int[] offsetRoot, float[] offsetLength, int[][] offsetMembers) {
            this.mesh = mesh;
            this.positions = positions;
            this.count = count;
            this.vertex = vertex;
            this.particleOf = particleOf;
            this.influence = influence;
            this.rootDistance = rootDistance;
            this.rest = rest;
            this.parts = parts;
            this.innerParticles = innerParticles;
            this.innerSlots = innerSlots;
            this.slots = slots;
            this.slotNormal = slotNormal;
            this.offsetVertex = offsetVertex;
            this.offsetRoot = offsetRoot;
            this.offsetLength = offsetLength;
            this.offsetMembers = offsetMembers;
        }
    }

    /** One cloth part: a particle range with its constraint lists. */
    static final class Part {
        /**
         * First particle index of the part, inclusive.
         */
        final int from;
        /**
         * End of the part's particle range, exclusive.
         */
        final int to;
        /**
         * Scales both the gravity drop in substep and the external force in tick.
         */
        final float mass;
        /**
         * Distance below which two particles of the part are pushed apart; half of it is the
         * particle radius against colliders.
         */
        final float selfCollision;
        /**
         * Twice the particle count. hash adds this size to its bucket, so State.hashStart is sized
         * 2 * hashTableSize + 1 to hold every bucket's start and end.
         */
        final int hashTableSize;
        /**
         * Solved in this order in each substep.
         */
        final Constraints[] lists;

        /**
         * Example: a part covering particles 40 to 100 holds 60 particles, so its hash table size
         * is 120.
         */
        Part(int from, int to, float mass, float selfCollision, Constraints[] lists) {
            this.from = from;
            this.to = to;
            this.mass = mass;
            this.selfCollision = selfCollision;
            this.hashTableSize = 2 * (to - from);
            this.lists = lists;
        }
    }

    /** One constraint list; indices are particles. */
    static final class Constraints {
        /**
         * True for SHAPING lists, false for STRETCHING. Shaping lists also pin their first
         * particle on the last substep and drive collisions against colliders.
         */
        final boolean shaping;
        /**
         * Divided by the squared substep delta to give the alpha that softens each correction.
         */
        final float compliance;
        /**
         * first[k] and second[k] are the particle indices of constraint k.
         */
        final int[] first;
        final int[] second;
        /**
         * Rest length of each pair, measured between the two vertex positions in the mesh's rest
         * pose.
         */
        final float[] rest;

        Constraints(boolean shaping, float compliance, int[] first, int[] second, float[] rest) {
            this.shaping = shaping;
            this.compliance = compliance;
            this.first = first;
            this.second = second;
            this.rest = rest;
        }
    }

    /** Reads the mesh's cloth_info into a model. */
    static Model build(SkinnedMesh mesh) {
        // A mesh with no cloth info, or an empty map, is rejected with IllegalArgumentException.
        Map<String, SoftBodyTranslatable.ClothSimulationInfo> cloth = mesh.getSoftBodySimulationInfo();
        if (cloth == null || cloth.isEmpty())
            throw new IllegalArgumentException("no cloth_info");
        // Flat x, y, z array; vertex position v occupies entries 3v to 3v + 2.
        float[] rest = mesh.positions();
        int positions = rest.length / 3;
        int count = 0;
        // Each part lists its particles as pairs (vertex position, weight index), so a part
        // contributes half its array length.
        for (SoftBodyTranslatable.ClothSimulationInfo part : cloth.values())
            count += part.particles().length / 2;
        int[] vertex = new int[count];
        int[] particleOf = new int[positions];
        // -1 marks vertex positions that are not particles; the same check rejects a position
        // listed by two parts.
        Arrays.fill(particleOf, -1);
        float[] influence = new float[count];
        float[] rootDistance = new float[count];
        Part[] parts = new Part[cloth.size()];
        List<int[]> offsetPairs = new ArrayList<>();
        // at is the next particle index to fill and p the next part slot.
        int at = 0;
        int p = 0;
        for (SoftBodyTranslatable.ClothSimulationInfo part : cloth.values()) {
            int from = at;
            int[] particles = part.particles();
            // Reads pairs; an odd trailing entry is ignored.
            for (int i = 0; i + 1 < particles.length; i += 2) {
                int position = particles[i];
                if (particleOf[position] >= 0)
                    throw new IllegalArgumentException("position " + position + " in two parts");
                vertex[at] = position;
                particleOf[position] = at;
                // The weight is found through the pair's second number, while rootDistance is
                // indexed by the pair number i / 2.
                influence[at] = part.weights()[particles[i + 1]];
                rootDistance[at] = part.rootDistance()[i / 2];
                at++;
            }
            List<int[]> lists = part.constraints();
            Constraints[] built = new Constraints[lists.size()];
            for (int k = 0; k < lists.size(); k++) {
                // Only SHAPING and STRETCHING lists are accepted; any other type throws.
                ClothSimulator.ClothObject.ClothPart.ConstraintType type = part.constraintTypes()[k];
                if (type != ClothSimulator.ClothObject.ClothPart.ConstraintType.SHAPING
                        && type != ClothSimulator.ClothObject.ClothPart.ConstraintType.STRETCHING)
                    throw new IllegalArgumentException("constraint type " + type);
                int[] pairs = lists.get(k);
                int n = pairs.length / 2;
                int[] first = new int[n];
                int[] second = new int[n];
                float[] lengths = new float[n];
                for (int i = 0; i < n; i++) {
                    // Constraint pairs name vertex positions; they are turned into particle
                    // indices, and a pair touching a non-particle throws.
                    first[i] = particleOf[pairs[i * 2]];
                    second[i] = particleOf[pairs[i * 2 + 1]];
                    if (first[i] < 0 || second[i] < 0)
                        throw new IllegalArgumentException("constraint on a non-particle");
                    lengths[i] = distance(rest, pairs[i * 2], pairs[i * 2 + 1]);
                }
                built[k] = new Constraints(type == ClothSimulator.ClothObject.ClothPart.ConstraintType.SHAPING,
                        part.compliances()[k], first, second, lengths);
            }
            // The part covers particles from its first one up to at, exclusive.
            parts[p++] = new Part(from, at, part.particleMass(), part.selfCollision(), built);
            // Pairs of (root vertex position, offset vertex position) from every part; they are
            // resolved after the slots exist, because choosing an offset's normals needs its
            // root's slots.
            int[] mapping = part.normalOffsetMapping();
            if (mapping != null)
                for (int i = 0; i + 1 < mapping.length; i += 2)
                    offsetPairs.add(new int[]{mapping[i], mapping[i + 1]});
        }

        // -- For each particle the normals its triangle corners carry: at a sharp edge a particle has one
        //    slot per distinct normal. --------------------------------------------------------------------
        List<TreeMap<Integer, Integer>> slotsOf = new ArrayList<>(positions);
        // Indexed by vertex position; stays null for positions that no particle vertex uses.
        for (int i = 0; i < positions; i++) slotsOf.add(null);
        int slots = 0;
        List<int[]> inner = new ArrayList<>();
        // Gives each particle position one slot per distinct normal index among its vertices.
        // Slots are numbered in the order they are first met across mesh parts. Example: a
        // particle at a sharp crease whose vertices carry normals 5 and 9 gets two slots.
        for (MeshPart meshPart : mesh.getAllParts()) {
            List<VertexBuilder> vertices = meshPart.getVertices();
            for (VertexBuilder v : vertices) {
                if (particleOf[v.position] < 0) continue;   // not a particle
                TreeMap<Integer, Integer> of = slotsOf.get(v.position);
                if (of == null) slotsOf.set(v.position, of = new TreeMap<>());
                if (!of.containsKey(v.normal)) of.put(v.normal, slots++);
            }
            // Vertices are read as consecutive triangles of three; triangles with any non-particle
            // corner are skipped, and one or two leftover vertices are ignored.
            for (int t = 0; t + 2 < vertices.size(); t += 3) {
                VertexBuilder a = vertices.get(t), b = vertices.get(t + 1), c = vertices.get(t + 2);
                if (particleOf[a.position] < 0 || particleOf[b.position] < 0 || particleOf[c.position] < 0) continue;
                // The row holds the three particle indices, then the three slot indices. The
                // lookups cannot miss because the loop above has just given these vertices their
                // slots.
                inner.add(new int[]{particleOf[a.position], particleOf[b.position], particleOf[c.position],
                        slotsOf.get(a.position).get(a.normal), slotsOf.get(b.position).get(b.normal),
                        slotsOf.get(c.position).get(c.normal)});
            }
        }
        // Flattens the rows into two parallel arrays, three entries per triangle.
        int[] innerParticles = new int[inner.size() * 3];
        int[] innerSlots = new int[inner.size() * 3];
        for (int t = 0; t < inner.size(); t++) {
            System.arraycopy(inner.get(t), 0, innerParticles, t * 3, 3);
            System.arraycopy(inner.get(t), 3, innerSlots, t * 3, 3);
        }
        // Inverts the per-position maps so each slot knows its normal index.
        int[] slotNormal = new int[slots];
        for (TreeMap<Integer, Integer> of : slotsOf)
            if (of != null) of.forEach((normal, slot) -> slotNormal[slot] = normal);

        // -- The normal offsets, resolved once: which of the root's normals are averaged never changes. ----
        int offsets = offsetPairs.size();
        int[] offsetVertex = new int[offsets];
        int[] offsetRoot = new int[offsets];
        float[] offsetLength = new float[offsets];
        int[][] offsetMembers = new int[offsets][];
        Vector3f declared = new Vector3f();
        for (int k = 0; k < offsets; k++) {
            int root = offsetPairs.get(k)[0], offset = offsetPairs.get(k)[1];
            // The root must be a particle and the offset vertex must not be; otherwise the build
            // throws.
            if (particleOf[root] < 0 || particleOf[offset] >= 0) throw new IllegalArgumentException("offset " + offset);
            offsetVertex[k] = offset;
            offsetRoot[k] = particleOf[root];
            // Rest vector from root to offset vertex; its length is kept as the offset length, and
            // the vector is then normalized for the direction test.
            Vec3f direction = new Vec3f(rest[offset * 3] - rest[root * 3], rest[offset * 3 + 1] - rest[root * 3 + 1],
                    rest[offset * 3 + 2] - rest[root * 3 + 2]);
            offsetLength[k] = direction.length();
            direction.normalize();
            TreeMap<Integer, Integer> of = slotsOf.get(root);
            // A root that no mesh vertex uses has no slots and is rejected.
            if (of == null) throw new IllegalArgumentException("offset of a particle in no triangle");
            // Picks the subset of the root's normals whose reversed average points closest to the
            // offset direction.
            Integer[] normalIndices = of.keySet().toArray(new Integer[0]);
            Vec3f[] normals = new Vec3f[normalIndices.length];
            for (int i = 0; i < normals.length; i++) {
                mesh.getVertexNormal(normalIndices[i], declared);
                normals[i] = new Vec3f(declared.x, declared.y, declared.z);
            }
            // Tries every nonempty subset of the root's normals, 2^n - 1 of them, keeping the
            // first subset with the highest dot. Example: normals (0,0,1) and (0,1,0) with
            // direction (0,-0.707,-0.707); subset 3 averages to (0,0.5,0.5), reversed and
            // normalized to (0,-0.707,-0.707), dot 1, so both normals are chosen.
            int best = -1;
            float bestDot = -10000f;
            Vec3f average = new Vec3f();
            for (int subset = 1; subset < (1 << normals.length); subset++) {
                List<Vec3f> members = new ArrayList<>();
                for (int i = 0; i < normals.length; i++)
                    if ((subset & (1 << i)) != 0 && !members.contains(normals[i])) members.add(normals[i]);
                Vec3f.average(members, average);
                average.scale(-1f);
                average.normalize();
                float dot = Vec3f.dot(direction, average);
                if (bestDot < dot) {
                    bestDot = dot;
                    best = subset;
                }
            }
            // Turns the chosen bits into the slot numbers of those normals at the root.
            int[] members = new int[Integer.bitCount(best)];
            int m = 0;
            for (int i = 0; i < normals.length; i++)
                if ((best & (1 << i)) != 0) members[m++] = of.get(normalIndices[i]);
            offsetMembers[k] = members;
        }
        return new Model(mesh, positions, count, vertex, particleOf, influence, rootDistance, rest, parts,
                innerParticles, innerSlots, slots, slotNormal, offsetVertex, offsetRoot, offsetLength, offsetMembers);
    }

    /**
     * Euclidean distance between vertex positions a and b in a flat xyz array.
     */
    private static float distance(float[] positions, int a, int b) {
        float sqr = (float) (Math.pow(positions[a * 3] - positions[b * 3], 2)
                + Math.pow(positions[a * 3 + 1] - positions[b * 3 + 1], 2)
                + Math.pow(positions[a * 3 + 2] - positions[b * 3 + 2], 2));
        return (float) Math.sqrt(sqr);
    }

    // -- State: the whole simulation state, apart from the model ---------------------------------------
    static final class State {
        /**
         * Shared and only read while stepping.
         */
        final Model model;
        /** Object space. */
        final float[] position;
        /**
         * Per particle, flat xyz. tick damps and pushes it once per tick, and each substep adds a
         * sixth of it to the position.
         */
        final float[] velocity;
        /** Positions in model space. */
        final float[] modelPosition;
        /**
         * Set by collide for a shaping list's second particles. A set flag makes tick restore the
         * particle from modelPosition, and lets shape move it as a first particle on the last
         * substep.
         */
        final boolean[] collided;
        /** The summed normals by slot. */
        final float[] sums;
        /** Output positions by vertex position. */
        final float[] out;
        final Quaternionf rotationO = new Quaternionf();
        final Vec3f centrifugalO = new Vec3f();
        /**
         * Per part bucket offsets: entry b is the first index into hashItems of bucket b and entry
         * b + 1 its end.
         */
        private final int[][] hashStart;
        /**
         * Per part particle indices grouped by bucket, rebuilt by buildHash.
         */
        private final int[][] hashItems;

        /**
         * Arrays start at zero, so atMesh or atRest should place the particles before the first
         * step.
         */
        State(Model model) {
            this.model = model;
            position = new float[model.count * 3];
            velocity = new float[model.count * 3];
            modelPosition = new float[model.count * 3];
            collided = new boolean[model.count];
            sums = new float[model.slots * 3];
            out = new float[model.positions * 3];
            hashStart = new int[model.parts.length][];
            hashItems = new int[model.parts.length][];
            for (int p = 0; p < model.parts.length; p++) {
                Part part = model.parts[p];
                hashStart[p] = new int[part.hashTableSize * 2 + 1];
                hashItems[p] = new int[part.to - part.from];
            }
        }

        /** Resets every particle to the mesh's rest position, at rest. */
        void atMesh() {
            // Copies the rest pose into both the object-space and the model-space arrays, so the
            // two spaces are taken as equal. It does not write out.
            for (int i = 0; i < model.count; i++) {
                int v = model.vertex[i] * 3;
                for (int k = 0; k < 3; k++) {
                    position[i * 3 + k] = model.rest[v + k];
                    modelPosition[i * 3 + k] = model.rest[v + k];
                    velocity[i * 3 + k] = 0;
                }
                collided[i] = false;
            }
            rotationO.identity();
            centrifugalO.set(0, 0, 0);
        }

        /** Resets every particle to its skinned position under the current pose. */
        void atRest(OpenMatrix4f objectTransform, OpenMatrix4f inverted, OpenMatrix4f[] bound) {
            // atMesh first clears velocities and collision flags; the positions are overwritten
            // below.
            atMesh();
            for (int i = 0; i < model.count; i++) {
                // The vertex is skinned with the bound joint matrices, moved into object space,
                // then mapped back through inverted for modelPosition.
                model.mesh.getVertexPosition(model.vertex[i], SKINNED, bound);
                transform(objectTransform, SKINNED.x, SKINNED.y, SKINNED.z, position, i * 3);
                transform(inverted, position[i * 3], position[i * 3 + 1], position[i * 3 + 2], modelPosition, i * 3);
            }
            // Leaves out consistent with the new positions, as step does after a step.
            normalsAndOffsets(this);
            publish(this);
        }
    }

    // -- The colliders ---------------------------------------------------------------------------------
    static final class Collider {
        /**
         * Joint index kept for callers that pick this collider's transform.
         */
        final int joint;
        /**
         * Four corners on the box's +y face, combining plus or minus halfWidth on x and halfDepth
         * on z. The box's other four corners are their negations through the center, so four are
         * enough.
         */
        private final double[] modelVertices;
        /**
         * Box center at along on the joint's local y axis.
         */
        private final double[] modelCenter;
        /** Four corners, relative to the center. */
        final double[] vertices = new double[4 * 3];
        /** The transformed local x, y, z axes. */
        final double[] axes = new double[3 * 3];
        /**
         * World-space center, the only value that takes the matrix's translation.
         */
        double centerX;
        double centerY;
        double centerZ;
        /**
         * Axis-aligned bounds from outer, grown by the particle radius.
         */
        private double minX, minY, minZ, maxX, maxY, maxZ;
        /**
         * Per local axis, the distance from the center to the box face along that axis, in world
         * units.
         */
        private final double[] reach = new double[3];
        private final float[] faceX = new float[3];
        private final float[] faceY = new float[3];
        private final float[] faceZ = new float[3];
        private final float[] faceLength = new float[3];
        private final float[] axisX = new float[3];
        private final float[] axisY = new float[3];
        private final float[] axisZ = new float[3];
        private final float[] axisScale = new float[3];
        /**
         * 1 / |axis|^2 per axis, used to project offsets onto that axis.
         */
        private final double[] axisScaleD = new double[3];

        /**
         * The box spans plus or minus the three half sizes around its center.
         */
        Collider(int joint, double halfWidth, double halfLength, double halfDepth, double along) {
            this.joint = joint;
            modelVertices = new double[]{halfWidth, halfLength, -halfDepth, halfWidth, halfLength, halfDepth,
                    -halfWidth, halfLength, halfDepth, -halfWidth, halfLength, -halfDepth};
            modelCenter = new double[]{0, along, 0};
        }

        /** Places the box under the joint transform. */
        void transform(OpenMatrix4f m) {
            // Corners use only the linear part, with translation 0, so they stay relative to the
            // center.
            for (int k = 0; k < 4; k++) {
                double x = modelVertices[k * 3], y = modelVertices[k * 3 + 1], z = modelVertices[k * 3 + 2];
                vertices[k * 3] = m.m00 * x + m.m10 * y + m.m20 * z + 0;
                vertices[k * 3 + 1] = m.m01 * x + m.m11 * y + m.m21 * z + 0;
                vertices[k * 3 + 2] = m.m02 * x + m.m12 * y + m.m22 * z + 0;
            }
            // Images of unit x, y and z; they carry any scale in the matrix.
            for (int k = 0; k < 3; k++) {
                double x = k == 0 ? 1 : 0, y = k == 1 ? 1 : 0, z = k == 2 ? 1 : 0;
                axes[k * 3] = m.m00 * x + m.m10 * y + m.m20 * z + 0;
                axes[k * 3 + 1] = m.m01 * x + m.m11 * y + m.m21 * z + 0;
                axes[k * 3 + 2] = m.m02 * x + m.m12 * y + m.m22 * z + 0;
            }
            double x = modelCenter[0], y = modelCenter[1], z = modelCenter[2];
            // Full point transform with translation m30 to m32.
            centerX = m.m00 * x + m.m10 * y + m.m20 * z + m.m30;
            centerY = m.m01 * x + m.m11 * y + m.m21 * z + m.m31;
            centerZ = m.m02 * x + m.m12 * y + m.m22 * z + m.m32;
            // For each axis, flips each corner to the axis's positive side and keeps the one with
            // the largest projection. Its projected length is the face distance. Example: identity
            // matrix, half sizes 0.2, 0.5 and 0.1 give reach 0.2, 0.5 and 0.1. With axis (2,0,0)
            // the dot doubles to 0.4 but the scale 1/4 brings the length back to 0.2.
            for (int a = 0; a < 3; a++) {
                double sx = axes[a * 3], sy = axes[a * 3 + 1], sz = axes[a * 3 + 2];
                double bx = 0, by = 0, bz = 0, maxDot = -1000000;
                boolean none = true;
                for (int k = 0; k < 4; k++) {
                    double vx = vertices[k * 3], vy = vertices[k * 3 + 1], vz = vertices[k * 3 + 2];
                    // The negated test also flips corners with a zero or NaN dot, and none makes
                    // the first corner win even when dots are NaN.
                    if (!(sx * vx + sy * vy + sz * vz > 0)) {
                        vx *= -1;
                        vy *= -1;
                        vz *= -1;
                    }
                    double dot = sx * vx + sy * vy + sz * vz;
                    if (dot > maxDot || none) {
                        maxDot = dot;
                        bx = vx;
                        by = vy;
                        bz = vz;
                        none = false;
                    }
                }
                // Projection of a vector onto axis s is (dot with s) * s / |s|^2.
                double scale = 1.0 / (sx * sx + sy * sy + sz * sz);
                axisScaleD[a] = scale;
                double cornerDot = sx * bx + sy * by + sz * bz;
                double rx = cornerDot * sx * scale, ry = cornerDot * sy * scale, rz = cornerDot * sz * scale;
                reach[a] = Math.sqrt(rx * rx + ry * ry + rz * rz);
                // The same face extents in float, used by push.
                float fx = (float) sx, fy = (float) sy, fz = (float) sz;
                float fMax = -10000f, mx = 0, my = 0, mz = 0;
                for (int k = 0; k < 4; k++) {
                    float vx = (float) vertices[k * 3], vy = (float) vertices[k * 3 + 1], vz = (float) vertices[k * 3 + 2];
                    if (fx * vx + fy * vy + fz * vz < 0) {
                        vx *= -1;
                        vy *= -1;
                        vz *= -1;
                    }
                    float dot = fx * vx + fy * vy + fz * vz;
                    if (dot > fMax) {
                        fMax = dot;
                        mx = vx;
                        my = vy;
                        mz = vz;
                    }
                }
                // Unlike the loop above, corners with a zero dot stay unflipped here and are
                // picked only if their dot beats -10000.
                float fScale = 1f / (fx * fx + fy * fy + fz * fz);
                float fCornerDot = fx * mx + fy * my + fz * mz;
                float px = fCornerDot * fx * fScale, py = fCornerDot * fy * fScale, pz = fCornerDot * fz * fScale;
                axisX[a] = fx;
                axisY[a] = fy;
                axisZ[a] = fz;
                axisScale[a] = fScale;
                faceX[a] = px;
                faceY[a] = py;
                faceZ[a] = pz;
                faceLength[a] = (float) Math.sqrt(px * px + py * py + pz * pz);
            }
        }

        /**
         * Bounds the box grown by radius. Because the box's corners are the four vertices and
         * their negations, the largest absolute coordinate per axis plus radius gives the half
         * extent around the center. Example: corners up to 0.3 in x with radius 0.05 give x from
         * centerX - 0.35 to centerX + 0.35.
         */
        private void outer(float radius) {
            double mx = -1000000, my = -1000000, mz = -1000000;
            for (int k = 0; k < 4; k++) {
                double ax = Math.abs(vertices[k * 3]);
                if (ax > mx) mx = ax;
                double ay = Math.abs(vertices[k * 3 + 1]);
                if (ay > my) my = ay;
                double az = Math.abs(vertices[k * 3 + 2]);
                if (az > mz) mz = az;
            }
            mx += radius;
            my += radius;
            mz += radius;
            double x1 = Math.min(-mx, mx), x2 = Math.max(-mx, mx), y1 = Math.min(-my, my), y2 = Math.max(-my, my);
            double z1 = Math.min(-mz, mz), z2 = Math.max(-mz, mz);
            minX = Math.min(x1 + centerX, x2 + centerX);
            maxX = Math.max(x1 + centerX, x2 + centerX);
            minY = Math.min(y1 + centerY, y2 + centerY);
            maxY = Math.max(y1 + centerY, y2 + centerY);
            minZ = Math.min(z1 + centerZ, z2 + centerZ);
            maxZ = Math.max(z1 + centerZ, z2 + centerZ);
        }

        /**
         * Half-open test against the grown bounds from outer.
         */
        private boolean nearby(double x, double y, double z) {
            return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
        }

        /**
         * Treats the point as inside when its offset from the center projects no farther than
         * reach + radius on each of the three axes. Example: reach 0.2 on x, radius 0.05; an
         * offset of 0.24 along x passes, 0.26 fails.
         */
        boolean contains(double px, double py, double pz, float radius) {
            double ox = px - centerX, oy = py - centerY, oz = pz - centerZ;
            for (int a = 0; a < 3; a++) {
                double sx = axes[a * 3], sy = axes[a * 3 + 1], sz = axes[a * 3 + 2];
                double scale = axisScaleD[a];
                double pointDot = sx * ox + sy * oy + sz * oz;
                double qx = pointDot * sx * scale, qy = pointDot * sy * scale, qz = pointDot * sz * scale;
                if (Math.sqrt(qx * qx + qy * qy + qz * qz) > reach[a] + radius) return false;
            }
            return true;
        }

        /** Adds up to six candidate destinations that push the particle out of this box through its faces,
            skipping any that lie inside another collider. */
        int push(float px, float py, float pz, float radius, Collider[] others, int othersCount,
                float[] destinations, int count) {
            // The w terms are zero; wv is the center in float.
            float wx = 0, wy = 0, wz = 0, wvx = (float) centerX, wvy = (float) centerY, wvz = (float) centerZ;
            float ox = px - wvx, oy = py - wvy, oz = pz - wvz;
            float p1x = 0, p1y = 0, p1z = 0, p2x = 0, p2y = 0, p2z = 0, p3x = 0, p3y = 0, p3z = 0;
            float t1x = 0, t1y = 0, t1z = 0, t2x = 0, t2y = 0, t2z = 0, t3x = 0, t3y = 0, t3z = 0;
            // For each axis, q is the point's offset projected onto it, and r is the face vector
            // on the point's side. If the point lies beyond a face plus radius on any axis it is
            // outside, and no candidates are added.
            for (int a = 0; a < 3; a++) {
                float sx = axisX[a], sy = axisY[a], sz = axisZ[a], scale = axisScale[a];
                float pointDot = sx * ox + sy * oy + sz * oz;
                boolean turned = pointDot < 0;
                float qx = pointDot * sx * scale, qy = pointDot * sy * scale, qz = pointDot * sz * scale;
                float rx = turned ? -faceX[a] : faceX[a], ry = turned ? -faceY[a] : faceY[a];
                float rz = turned ? -faceZ[a] : faceZ[a];
                float toOpponent = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
                float toFace = faceLength[a];
                if (toOpponent > toFace + radius) return count;
                // Stretches the face vector to reach radius beyond the face. Example: face length
                // 0.2 and radius 0.05 give 1.25, a target 0.25 from the center.
                float out = (toFace + radius) / toFace;
                if (a == 0) {
                    p1x = qx;
                    p1y = qy;
                    p1z = qz;
                    t1x = rx * out;
                    t1y = ry * out;
                    t1z = rz * out;
                } else if (a == 1) {
                    p2x = qx;
                    p2y = qy;
                    p2z = qz;
                    t2x = rx * out;
                    t2y = ry * out;
                    t2z = rz * out;
                } else {
                    p3x = qx;
                    p3y = qy;
                    p3z = qz;
                    t3x = rx * out;
                    t3y = ry * out;
                    t3z = rz * out;
                }
            }
            // Six candidates: for each axis, keep the point's projections on the other two axes
            // and set the third to the grown face vector, on the point's side (+) or the opposite
            // side (-). Example: identity axes, offset (0.05,0.1,0.02), z face 0.1, radius 0.05
            // give center + (0.05,0.1,0.15), and the fourth candidate gives center +
            // (0.05,0.1,-0.15).
            count = destination(wx + p1x + p2x + t3x + wvx, wy + p1y + p2y + t3y + wvy, wz + p1z + p2z + t3z + wvz,
                    radius, others, othersCount, destinations, count);
            count = destination(wx + p2x + p3x + t1x + wvx, wy + p2y + p3y + t1y + wvy, wz + p2z + p3z + t1z + wvz,
                    radius, others, othersCount, destinations, count);
            count = destination(wx + p3x + p1x + t2x + wvx, wy + p3y + p1y + t2y + wvy, wz + p3z + p1z + t2z + wvz,
                    radius, others, othersCount, destinations, count);
            count = destination(wx + p1x + p2x - t3x + wvx, wy + p1y + p2y - t3y + wvy, wz + p1z + p2z - t3z + wvz,
                    radius, others, othersCount, destinations, count);
            count = destination(wx + p2x + p3x - t1x + wvx, wy + p2y + p3y - t1y + wvy, wz + p2z + p3z - t1z + wvz,
                    radius, others, othersCount, destinations, count);
            count = destination(wx + p3x + p1x - t2x + wvx, wy + p3y + p1y - t2y + wvy, wz + p3z + p1z - t2z + wvz,
                    radius, others, othersCount, destinations, count);
            return count;
        }

        /**
         * Appends the point to destinations unless it lies inside another listed collider, tested
         * with half the radius, or is not finite. It returns the new count. destinations holds six
         * points per collider.
         */
        private int destination(float x, float y, float z, float radius, Collider[] others, int othersCount,
                float[] destinations, int count) {
            for (int m = 0; m < othersCount; m++) {
                Collider other = others[m];
                if (other != this && other.contains(x, y, z, radius * 0.5f)) return count;
            }
            // Non-finite destinations are not candidates.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return count;
            destinations[count * 3] = x;
            destinations[count * 3 + 1] = y;
            destinations[count * 3 + 2] = z;
            return count + 1;
        }
    }

    /**
     * step calls place with indices 0 to SUB_STEPS - 1, before each substep's solving, and only
     * when colliders is not null.
     */
    interface Substeps {
        /** Places the colliders for the substep. */
        void place(int sub);
    }

    // -- Stepping ------------------------------------------------------------------------------------
    private static final Vector4f SKINNED = new Vector4f(0, 0, 0, 1);
    /**
     * Single-point scratch for tick's skinned targets.
     */
    private static final float[] TRANSFORMED = new float[3];
    // Collision scratch, grown to the collider count.
    private static Collider[] candidates = new Collider[16];
    /**
     * Colliders whose grown bounds overlap the particles' bounds; candidates then holds those that
     * apply to one constraint.
     */
    private static Collider[] reachable = new Collider[16];
    /**
     * Six candidate points of three floats per collider, matching push's six per call.
     */
    private static float[] destinations = new float[3 * 6 * candidates.length];

    /** One step: the tick, the substeps, then the normals, offsets and output. */
    static void step(
            State s,
            OpenMatrix4f objectTransform, OpenMatrix4f inverted, Vec3f externalForce, OpenMatrix4f[] bound,
            float gravity, float substepDelta, Collider[] colliders, Substeps substeps) {
        // Order matters: tick runs once per part, then each substep places the colliders and
        // solves every part with stepCount 1 to SUB_STEPS. Step 1 builds the hash and the last
        // step pins shaping roots.
        Model model = s.model;
        for (Part part : model.parts)
            tick(s, part, objectTransform, externalForce, bound);
        for (int i = 0; i < SUB_STEPS; ++i) {
            if (colliders != null) substeps.place(i);
            for (int p = 0; p < model.parts.length; p++)
                substep(s, p, gravity, substepDelta, i + 1, colliders);
        }
        // Offset vertices go into out first; publish then writes the particles, and other vertex
        // positions in out are left as they were.
        normalsAndOffsets(s);
        // Fresh model-space positions let tick restore collided particles under the next step's
        // object transform.
        for (int i = 0; i < model.count; i++)
            transform(inverted, s.position[i * 3], s.position[i * 3 + 1], s.position[i * 3 + 2], s.modelPosition, i * 3);
        publish(s);
    }

    // -- The stepping phases, one at a time. ----------------------------------------------------------
    static void tick(State s, Part part, OpenMatrix4f objectTransform, Vec3f externalForce, OpenMatrix4f[] bound) {
        Model model = s.model;
        float[] position = s.position, velocity = s.velocity;
        // Visits the particles of this part only; other parts are ticked by their own calls.
        for (int i = part.from; i < part.to; i++) {
            int o = i * 3;
            float influence = model.influence[i], rootDistance = model.rootDistance[i];
            // Loses 8% of the velocity each tick.
            velocity[o] *= 0.92f;
            velocity[o + 1] *= 0.92f;
            velocity[o + 2] *= 0.92f;
            // The push grows with rootDistance, influence and mass; a pinned particle with
            // influence 0 gets none.
            velocity[o] += externalForce.x * rootDistance * influence * part.mass;
            velocity[o + 1] += externalForce.y * rootDistance * influence * part.mass;
            velocity[o + 2] += externalForce.z * rootDistance * influence * part.mass;
            // A collided particle is put back where it sat in model space, under the new object
            // transform, so it moves with the body.
            if (s.collided[i])
                transform(objectTransform, s.modelPosition[o], s.modelPosition[o + 1], s.modelPosition[o + 2], position, o);
            else {
                // Example: influence 0.25 closes 75% of the gap to the skinned position; influence
                // 1 leaves the particle untouched.
                float influenceInv = 1f - influence;
                if (influenceInv > 0) {
                    model.mesh.getVertexPosition(model.vertex[i], SKINNED, bound);
                    transform(objectTransform, SKINNED.x, SKINNED.y, SKINNED.z, TRANSFORMED, 0);
                    position[o] += (TRANSFORMED[0] - position[o]) * influenceInv;
                    position[o + 1] += (TRANSFORMED[1] - position[o + 1]) * influenceInv;
                    position[o + 2] += (TRANSFORMED[2] - position[o + 2]) * influenceInv;
                }
            }
        }
    }

    static void substep(State s, int partIndex, float gravity, float delta, int stepCount, Collider[] colliders) {
        Model model = s.model;
        Part part = model.parts[partIndex];
        float[] position = s.position, velocity = s.velocity;
        // Gravity lowers y by a fixed amount per substep, not scaled by delta. Each substep adds a
        // sixth of the velocity, so a full tick adds it once.
        for (int i = part.from; i < part.to; i++) {
            int o = i * 3;
            position[o + 1] -= gravity * part.mass * model.influence[i];
            position[o] += velocity[o] * (1f / SUB_STEPS);
            position[o + 1] += velocity[o + 1] * (1f / SUB_STEPS);
            position[o + 2] += velocity[o + 2] * (1f / SUB_STEPS);
        }
        for (Constraints list : part.lists) {
            // Example: compliance 0.0001 and delta 0.01 give alpha 1, which halves a correction
            // between two free particles.
            float alpha = list.compliance / (delta * delta);
            if (list.shaping) shape(s, list, alpha, stepCount);
            else stretch(s, list, alpha);
        }
        // The hash is built after the first substep's constraints and reused by the later
        // substeps. Lookups hash current positions, so a particle that has since left its cell is
        // found only through its old bucket.
        if (stepCount == 1) buildHash(s, partIndex);
        selfCollide(s, partIndex);
        // Only shaping lists drive collisions, each testing its second particles.
        if (colliders != null)
            for (Constraints list : part.lists)
                if (list.shaping) collide(s, part, list, colliders);
    }

    private static void shape(State s, Constraints list, float alpha, int stepCount) {
        float[] position = s.position;
        float[] influence = s.model.influence;
        // Visits pairs in list order, so later pairs see the corrections of earlier ones.
        for (int k = 0; k < list.first.length; k++) {
            int p1 = list.first[k], p2 = list.second[k];
            // On the last substep the first particle is held in place unless it collided.
            float p1Influence = stepCount == SUB_STEPS && !s.collided[p1] ? 0 : influence[p1];
            float p2Influence = influence[p2];
            float influenceSum = p1Influence + p2Influence;
            // Pairs whose particles are both pinned are skipped.
            if (influenceSum < 1e-5) continue;
            int a = p1 * 3, b = p2 * 3;
            float tx = position[b] - position[a], ty = position[b + 1] - position[a + 1],
                    tz = position[b + 2] - position[a + 2];
            float distanceLength = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            // Coincident particles have no direction and are skipped, avoiding a division by zero.
            if (distanceLength == 0) continue;
            float inverse = 1f / distanceLength;
            tx *= inverse;
            ty *= inverse;
            tz *= inverse;
            // The first particle moves toward the second by force * its influence and the second
            // back by force * its own. Example: length 1.2, rest 1, influences 1 and 1, alpha 0
            // give force 0.1 and a new length of 1.0; with alpha 2, force 0.05 leaves 1.1.
            float force = (distanceLength - list.rest[k]) / (influenceSum + alpha);
            float p1Move = force * p1Influence, p2Move = -force * p2Influence;
            position[a] += tx * p1Move;
            position[a + 1] += ty * p1Move;
            position[a + 2] += tz * p1Move;
            position[b] += tx * p2Move;
            position[b + 1] += ty * p2Move;
            position[b + 2] += tz * p2Move;
        }
    }

    /**
     * The same correction as shape, without pinning the first particle on the last substep and
     * with smaller skip thresholds.
     */
    private static void stretch(State s, Constraints list, float alpha) {
        float[] position = s.position;
        float[] influence = s.model.influence;
        for (int k = 0; k < list.first.length; k++) {
            int p1 = list.first[k], p2 = list.second[k];
            float p1Influence = influence[p1];
            float p2Influence = influence[p2];
            float influenceSum = p1Influence + p2Influence;
            if (influenceSum < 1e-8) continue;
            int a = p1 * 3, b = p2 * 3;
            float gx = position[b] - position[a], gy = position[b + 1] - position[a + 1],
                    gz = position[b + 2] - position[a + 2];
            float currentLength = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
            if (currentLength < 1e-8) continue;
            float inverse = 1f / currentLength;
            gx *= inverse;
            gy *= inverse;
            gz *= inverse;
            float force = (currentLength - list.rest[k]) / (influenceSum + alpha);
            float p1Move = force * p1Influence, p2Move = -force * p2Influence;
            position[a] += gx * p1Move;
            position[a + 1] += gy * p1Move;
            position[a + 2] += gz * p1Move;
            position[b] += gx * p2Move;
            position[b + 1] += gy * p2Move;
            position[b + 2] += gz * p2Move;
        }
    }

    /**
     * Floors each coordinate into cells of edge 0.05, mixes the three cell indices with multiplies
     * and xor, and adds size to the remainder so buckets fall in the upper half of hashStart.
     * Example: x = 0.12 gives cell 2.
     */
    private static int hash(float x, float y, float z, int size) {
        int xi = (int) Math.floor(x / 0.05000000074505806);
        int yi = (int) Math.floor(y / 0.05000000074505806);
        int zi = (int) Math.floor(z / 0.05000000074505806);
        int hash = (xi * 92837111) ^ (yi * 689287499) ^ (zi * 283923481);
        return Math.abs(hash) % size + size;
    }

    // Scratch: each particle's bucket while a hash is built.
    private static int[] buckets = new int[]{};

    /**
     * Counting sort of the part's particles by bucket. Counts go in at bucket + 1 and are
     * prefix-summed into bucket ends. A backward fill then decrements those ends, leaving bucket
     * starts and items in ascending order. The final shift makes start[b] the first item of bucket
     * b and start[b + 1] its end.
     */
    private static void buildHash(State s, int partIndex) {
        Part part = s.model.parts[partIndex];
        int size = part.hashTableSize;
        int[] start = s.hashStart[partIndex], items = s.hashItems[partIndex];
        if (buckets.length < part.to - part.from) buckets = new int[part.to - part.from];
        Arrays.fill(start, 0);
        for (int i = part.from; i < part.to; i++) {
            int bucket = hash(s.position[i * 3], s.position[i * 3 + 1], s.position[i * 3 + 2], size);
            buckets[i - part.from] = bucket;
            start[bucket + 1]++;
        }
        for (int b = 1; b < start.length; b++) start[b] += start[b - 1];
        // Filling backward with pre-decrement keeps each bucket's particles in ascending order.
        for (int i = part.to - 1; i >= part.from; i--) items[--start[buckets[i - part.from] + 1]] = i;
        System.arraycopy(start, 1, start, 0, start.length - 1);
        // The shift leaves the last entry stale, so it is set to the item total.
        start[start.length - 1] = part.to - part.from;
    }

    private static void selfCollide(State s, int partIndex) {
        Part part = s.model.parts[partIndex];
        int size = part.hashTableSize;
        int[] start = s.hashStart[partIndex], items = s.hashItems[partIndex];
        float[] position = s.position;
        float[] influence = s.model.influence;
        float selfCollision = part.selfCollision;
        // Each particle checks only the particles in its own current bucket. A pair in the same
        // bucket is corrected twice, once from each side.
        for (int p1 = part.from; p1 < part.to; p1++) {
            int a = p1 * 3;
            int bucket = hash(position[a], position[a + 1], position[a + 2], size);
            for (int k = start[bucket], end = start[bucket + 1]; k < end; k++) {
                int p2 = items[k];
                if (p1 == p2) continue;
                float influenceSum = influence[p1] + influence[p2];
                // Two pinned particles never move each other.
                if (influenceSum == 0) continue;
                int b = p2 * 3;
                float dx = position[a] - position[b], dy = position[a + 1] - position[b + 1],
                        dz = position[a + 2] - position[b + 2];
                float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // The negated test also skips a NaN length.
                if (!(length < selfCollision)) continue;
                // Pushes the pair apart along their difference, scaled by the fraction of overlap
                // and split by influence share. Example: selfCollision 0.1 and length 0.04 give
                // scale 0.6, a push of 0.024 split between the two.
                float scale = (selfCollision - length) / selfCollision;
                float p1Move = influence[p1] / influenceSum, p2Move = influence[p2] / influenceSum;
                dx *= scale;
                dy *= scale;
                dz *= scale;
                position[a] += dx * p1Move;
                position[a + 1] += dy * p1Move;
                position[a + 2] += dz * p1Move;
                position[b] -= dx * p2Move;
                position[b + 1] -= dy * p2Move;
                position[b + 2] -= dz * p2Move;
            }
        }
    }

    private static void collide(State s, Part part, Constraints list, Collider[] colliders) {
        // Half the self-collision distance is the particle's radius against boxes.
        float radius = part.selfCollision * 0.5f;
        // Grows the shared scratch to the collider count, keeping six destinations per collider.
        if (candidates.length < colliders.length) {
            candidates = new Collider[colliders.length];
            destinations = new float[3 * 6 * colliders.length];
            reachable = new Collider[colliders.length];
        }
        Collider[] inPlay = candidates;
        float[] places = destinations;
        float[] position = s.position;
        float[] influence = s.model.influence;
        // Bounds of the second particles, to skip colliders out of reach; with a NaN position every
        // collider is kept.
        float loX = Float.POSITIVE_INFINITY, loY = Float.POSITIVE_INFINITY, loZ = Float.POSITIVE_INFINITY;
        float hiX = Float.NEGATIVE_INFINITY, hiY = Float.NEGATIVE_INFINITY, hiZ = Float.NEGATIVE_INFINITY;
        boolean numbers = true;
        for (int p2 : list.second) {
            float x = position[p2 * 3], y = position[p2 * 3 + 1], z = position[p2 * 3 + 2];
            numbers &= !Float.isNaN(x) && !Float.isNaN(y) && !Float.isNaN(z);
            loX = Math.min(loX, x);
            hiX = Math.max(hiX, x);
            loY = Math.min(loY, y);
            hiY = Math.max(hiY, y);
            loZ = Math.min(loZ, z);
            hiZ = Math.max(hiZ, z);
        }
        int boxes = 0;
        for (Collider collider : colliders) {
            // outer is recomputed here because the bounds depend on this part's radius and the
            // colliders moved in place.
            collider.outer(radius);
            if (!numbers || !(hiX < collider.minX) && !(loX >= collider.maxX)
                    && !(hiY < collider.minY) && !(loY >= collider.maxY)
                    && !(hiZ < collider.minZ) && !(loZ >= collider.maxZ))
                reachable[boxes++] = collider;
        }
        // With no collider in reach, clears the collided flags of second particles in pairs that
        // have any influence.
        if (boxes == 0) {
            for (int k = 0; k < list.first.length; k++)
                if (influence[list.first[k]] != 0 || influence[list.second[k]] != 0)
                    s.collided[list.second[k]] = false;
            return;
        }
        // Per constraint, only the second particle is moved; a collider counts if its grown bounds
        // hold that particle.
        for (int k = 0; k < list.first.length; k++) {
            int p1 = list.first[k], p2 = list.second[k];
            if (influence[p1] == 0 && influence[p2] == 0) continue;
            int a = p1 * 3, b = p2 * 3;
            double x2 = position[b], y2 = position[b + 1], z2 = position[b + 2];
            int n = 0;
            for (int c = 0; c < boxes; c++) {
                Collider collider = reachable[c];
                if (!collider.nearby(x2, y2, z2)) continue;
                // Only colliders the first particle is not itself inside.
                if (!collider.contains(position[a], position[a + 1], position[a + 2], radius)) inPlay[n++] = collider;
            }
            // No collider applies, so the particle is no longer marked collided.
            if (n == 0) {
                s.collided[p2] = false;
                continue;
            }
            int count = 0;
            float px = position[b], py = position[b + 1], pz = position[b + 2];
            // Each collider adds its face exits, dropping those inside the other in-play
            // colliders.
            for (int m = 0; m < n; m++)
                count = inPlay[m].push(px, py, pz, radius, inPlay, n, places, count);
            // Picks the candidate nearest the particle by squared distance. Example: candidates
            // 0.03 and 0.2 away choose the first.
            int nearest = -1;
            float min = Float.MAX_VALUE;
            for (int d = 0; d < count; d++) {
                float sqr = (float) (Math.pow(px - places[d * 3], 2) + Math.pow(py - places[d * 3 + 1], 2)
                        + Math.pow(pz - places[d * 3 + 2], 2));
                if (sqr < min) {
                    min = sqr;
                    nearest = d;
                }
            }
            // If every candidate was rejected, the particle stays where it is and is not marked
            // collided.
            s.collided[p2] = nearest != -1;
            if (nearest != -1) {
                position[b] = places[nearest * 3];
                position[b + 1] = places[nearest * 3 + 1];
                position[b + 2] = places[nearest * 3 + 2];
            }
        }
    }

    /** Sums the face normals by slot and places the offset vertices along their roots' averaged normals. */
    static void normalsAndOffsets(State s) {
        // sums is cleared, then accumulates unit face normals per slot.
        Model model = s.model;
        float[] position = s.position;
        float[] sums = s.sums;
        Arrays.fill(sums, 0);
        int[] corners = model.innerParticles;
        int[] slots = model.innerSlots;
        // Computes each all-particle triangle's unit normal from (b - a) x (c - a) and adds it to
        // each corner's slot, so a slot sums the normals of the triangles meeting at that corner.
        for (int t = 0; t + 2 < corners.length; t += 3) {
            int a = corners[t] * 3, b = corners[t + 1] * 3, c = corners[t + 2] * 3;
            float ux = position[b] - position[a], uy = position[b + 1] - position[a + 1], uz = position[b + 2] - position[a + 2];
            float vx = position[c] - position[a], vy = position[c + 1] - position[a + 1], vz = position[c + 2] - position[a + 2];
            float nx = uy * vz - uz * vy, ny = vx * uz - vz * ux, nz = ux * vy - uy * vx;
            float norm = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (norm > 1e-5f) {
                nx /= norm;
                ny /= norm;
                nz /= norm;
            } else nx = ny = nz = 0; // degenerate triangle
            for (int k = 0; k < 3; k++) {
                int slot = slots[t + k] * 3;
                sums[slot] += nx;
                sums[slot + 1] += ny;
                sums[slot + 2] += nz;
            }
        }
        // The offset vertices, at the model's own offset lengths.
        float[] out = s.out;
        // For each offset, normalizes the member slots' sums in place, adds them, scales the total
        // to the rest offset length and places the vertex at root minus that vector. The reversal
        // matches the choice made in build.
        for (int k = 0; k < model.offsetVertex.length; k++) {
            float ox = 0, oy = 0, oz = 0;
            for (int slot : model.offsetMembers[k]) {
                int o = slot * 3;
                float x = sums[o], y = sums[o + 1], z = sums[o + 2];
                float norm = (float) Math.sqrt(x * x + y * y + z * z);
                if (norm > 1e-5f) {
                    x /= norm;
                    y /= norm;
                    z /= norm;
                } else x = y = z = 0; // the summed normals cancel
                sums[o] = x;
                sums[o + 1] = y;
                sums[o + 2] = z;
                ox += x;
                oy += y;
                oz += z;
            }
            float scale = model.offsetLength[k] / (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
            ox *= scale;
            oy *= scale;
            oz *= scale;
            int root = model.offsetRoot[k] * 3, v = model.offsetVertex[k] * 3;
            out[v] = position[root] - ox;
            out[v + 1] = position[root + 1] - oy;
            out[v + 2] = position[root + 2] - oz;
        }
    }

    /**
     * Copies each particle's position to its vertex position in out.
     */
    private static void publish(State s) {
        Model model = s.model;
        for (int i = 0; i < model.count; i++) {
            int v = model.vertex[i] * 3;
            s.out[v] = s.position[i * 3];
            s.out[v + 1] = s.position[i * 3 + 1];
            s.out[v + 2] = s.position[i * 3 + 2];
        }
    }

    /**
     * Transforms point (x, y, z, 1) with m30 to m32 as the translation row. All three results are
     * computed before writing, so dest may be the array the inputs came from.
     */
    static void transform(OpenMatrix4f m, float x, float y, float z, float[] dest, int at) {
        float rx = m.m00 * x + m.m10 * y + m.m20 * z + m.m30 * 1f;
        float ry = m.m01 * x + m.m11 * y + m.m21 * z + m.m31 * 1f;
        float rz = m.m02 * x + m.m12 * y + m.m22 * z + m.m32 * 1f;
        dest[at] = rx;
        dest[at + 1] = ry;
        dest[at + 2] = rz;
    }
}
