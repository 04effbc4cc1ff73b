package com.taldania.marrelics.client.render.frost;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Packed-ice crystal spikes grown across a frosted creature. Which anchors grow, the angles and the
 * heights are hashed from the creature, and the spikes rise with the cast's progress. Each medallion
 * is a central spike, plus leaning side shards when seen up close; every spike is a three-sided
 * pyramid whose faces are lit by their own outward normals.
 */
@OnlyIn(Dist.CLIENT)
final class FrostSpikes {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/block/packed_ice.png");

    /** Spike length at unit size, and spike girth as a fraction of its length. */
    private static final float LENGTH = 0.23f;
    private static final float GIRTH = 0.23f;
    /** Minimum block light applied to the spikes unless {@code packInUse}. */
    private static final int BLOCK_LIGHT_FLOOR = 144;
    /** Within this distance each medallion grows its side shards as well. */
    private static final double SIDES_WITHIN = 24.0;

    /** Per-face vertex colours: blue-tinted feet, white tips, each face a little darker than the last. */
    private static final int[] FOOT = new int[3];
    private static final int[] POINT = new int[3];

    static {
        for (int side = 0; side < 3; side++) {
            float facing = 1f - 0.09f * side;
            FOOT[side] = FrostSink.packColor(0.78f * facing, 0.90f * facing, facing, 0.96f);
            POINT[side] = FrostSink.packColor(facing, facing, facing, 1f);
        }
    }

    private FrostSpikes() {}

    static RenderType type() {
        return FrostRenderTypes.spikes(TEXTURE);
    }

    private static int creature;
    private static float size;
    private static float reach;
    private static float growth;
    private static float presence;
    private static int clusters;
    /** How many medallions may stand at all; the density cap. */
    private static int budget;
    /** Spikes per medallion: three when near, one farther out. */
    private static int crystals;
    private static boolean packInUse;

    /**
     * Scopes this creature's crystal pattern and caps how much of it stands at all. Returns whether
     * anything is visible yet.
     */
    static boolean begin(int creature, float size, float progress, float presence,
                         boolean packInUse, double distance) {
        // Multiplying by the odd constant spreads neighbouring creature ids across the whole int
        // range before they seed every hash below; the product wraps on overflow by design.
        FrostSpikes.creature = creature * 0x9E3779B9;
        // The clamp to 0.55–9 bounds only the budget; reach on the next line uses the unclamped
        // size, so huge creatures still grow longer spikes.
        FrostSpikes.size = Mth.m_14036_(size, 0.55f, 9f);
        FrostSpikes.reach = LENGTH * (float) Math.pow(size, 0.8);
        FrostSpikes.growth = progress;
        FrostSpikes.presence = presence;
        FrostSpikes.packInUse = packInUse;
        clusters = 0;
        /* Density eases off with distance, never all the way out. */
        float thin = Mth.m_14036_(1.6f - (float) distance / 20f, 0.35f, 1f);
        // Worked example: size 2 gives 4 + 9 = 13 medallions up close; at distance 30, thin is
        // 0.35, so 13 * 0.35 rounds to 5. The max of 4 keeps a few always standing.
        budget = Math.max(4, Math.round(Mth.m_14036_(4f + 4.5f * size, 7f, 36f) * thin));
        crystals = distance < SIDES_WITHIN ? 3 : 1;
        // Returns false while the cast has barely started or the creature has faded, letting
        // callers skip the whole pattern.
        return progress > 0.02f && presence > 0.05f;
    }

    /**
     * Whether this anchor should grow a medallion, capped so the plating never tiles the entity:
     * only a hashed share of anchors that fits the budget get one.
     */
    static boolean grows(int anchor, int anchors) {
        // clusters only rises in emit, so anchors that pass here but are rejected there do not use
        // up the budget.
        if (clusters >= budget) {
            return false;
        }
        // Offers about twice the budget in anchors so rejections in emit still leave enough; with
        // 10 budget and 80 anchors the share is 0.25. Max(1, anchors) guards a zero count.
        float share = Math.min(1f, budget * 2f / Math.max(1, anchors));
        return unit(creature, anchor, 1) < share;
    }

    /**
     * One medallion rooted at the anchor position: a central spike plus, when near, offset shards
     * leaning away from it. The normal is the carrier's and the tangent lies in that surface.
     */
    static void emit(FrostSink sink,
                     float ax, float ay, float az,
                     float nx, float ny, float nz,
                     float tx, float ty, float tz,
                     float spread, float maturity, int packedLight, int overlay) {
        /* Skip anchors whose normal points steeply along their own position. */
        float onSurface = nx * ax + ny * ay + nz * az;
        // Rejects anchors whose normal makes less than about 70 degrees with their position
        // vector, i.e. cos squared above 0.12; inward-facing normals are never rejected.
        if (onSurface > 0f && onSurface * onSurface > 0.12f * (ax * ax + ay * ay + az * az)) {
            return;
        }
        // Each anchor starts late by its spread: with spread 0 it begins at growth 0.12 and is
        // full by 0.32, so the plating creeps outward over the cast.
        float bloom = Mth.m_14036_((growth - 0.12f - spread * 0.7f) / 0.2f, 0f, 1f);
        if (bloom <= 0f) {
            return;
        }
        /* The whole point stands up at once on an overshooting ease: it erupts, then settles. */
        float pop = spring(bloom);
        float length = reach * (0.7f + 0.6f * maturity) * pop * presence;
        // Stops near-invisible slivers from counting toward the budget or emitting geometry.
        if (length < 0.012f) {
            return;
        }
        // Counted only once the medallion actually emits, which is the cap grows checks against.
        clusters++;

        /* Bitangent completing the surface frame with the normal and tangent. */
        float sx = ny * tz - nz * ty;
        float sy = nz * tx - nx * tz;
        float sz = nx * ty - ny * tx;
        // Hashing maturity's bits with the creature seed gives each medallion its own angles while
        // staying stable frame to frame.
        int pattern = Float.floatToIntBits(maturity) ^ creature;
        /* Raise the block light to the floor, keeping the sky light as given. */
        int blockLight = packedLight;
        if (!packInUse) {
            // The low 16 bits hold block light, the high 16 sky light; only the block half is
            // raised to the floor.
            blockLight = packedLight & ~0xffff | Math.max(packedLight & 0xffff, BLOCK_LIGHT_FLOOR);
        }

        for (int part = 0; part < crystals; part++) {
            float turn = unit(pattern, part, 2) * 6.2831855f;
            float u = Mth.m_14089_(turn);
            float v = Mth.m_14031_(turn);
            float lean;
            float foot;
            // Part 0 is the unshifted centre spike at full height; parts 1 and 2 lean harder, are
            // shorter and stand off the anchor.
            if (part == 0) {
                /* Centre spike broken by a slight pitch so it is not staring straight up. */
                lean = 0.10f + 0.22f * unit(pattern, part, 3);
                foot = 1f;
            } else {
                lean = 0.55f + 0.35f * unit(pattern, part, 3);
                foot = 0.42f + 0.26f * unit(pattern, part, 4);
            }
            float gx = nx + (tx * u + sx * v) * lean;
            float gy = ny + (ty * u + sy * v) * lean;
            float gz = nz + (tz * u + sz * v) * lean;
            // Renormalises the leaned direction so height is measured along a unit axis.
            float inverse = Mth.m_264536_(gx * gx + gy * gy + gz * gz);
            gx *= inverse;
            gy *= inverse;
            gz *= inverse;

            /* Side shards stand out from the anchor; every spike sinks a little into the surface. */
            float height = length * foot;
            float girth = height * GIRTH * (0.55f + 0.45f * bloom);
            float shift = part == 0 ? 0f : length * GIRTH * 0.9f;
            // Sinking the foot by 14% of height hides the seam on curved surfaces; the length
            // passed on is 1.14 times height so the visible part stays at height.
            float bx = ax + (tx * u + sx * v) * shift - gx * height * 0.14f;
            float by = ay + (ty * u + sy * v) * shift - gy * height * 0.14f;
            float bz = az + (tz * u + sz * v) * shift - gz * height * 0.14f;
            spike(sink, bx, by, bz, gx, gy, gz, tx, ty, tz,
                    height * 1.14f, girth, pattern + part * 31, blockLight, overlay);
        }
    }

    /**
     * One spike: three triangular side faces rising from a triangular foot of circumradius
     * {@code girth} to a shared tip, each face coloured by its index and lit by its own outward normal.
     */
    private static void spike(FrostSink sink,
                              float bx, float by, float bz,
                              float ax, float ay, float az,
                              float tx, float ty, float tz,
                              float length, float girth, int pattern, int blockLight, int overlay) {
        /* Frame across the axis, built from the tangent projected off it. */
        float dot = tx * ax + ty * ay + tz * az;
        float ox = tx - ax * dot;
        float oy = ty - ay * dot;
        float oz = tz - az * dot;
        float reach = ox * ox + oy * oy + oz * oz;
        // The tangent is nearly parallel to the axis, so no cross frame can be built; the spike is
        // dropped rather than divided by zero.
        if (reach < 1e-6f) {
            return;
        }
        reach = Mth.m_264536_(reach);
        ox *= reach;
        oy *= reach;
        oz *= reach;
        float px = ay * oz - az * oy;
        float py = az * ox - ax * oz;
        float pz = ax * oy - ay * ox;

        float wx = bx + ax * length;
        float wy = by + ay * length;
        float wz = bz + az * length;
        float step = girth * 1.7321f; /* side length of an equilateral triangle with circumradius girth */

        /* A random window of the ice texture: three face strips across, the spike's length down. */
        float warp = Math.min(step, 0.28f);
        float coil = Math.min(length, 0.9f);
        // Three strips of width warp must fit inside 0.04–0.96, hence the 3x span; warp is capped
        // at 0.28 so this range stays non-negative.
        float warpU0 = 0.04f + unit(pattern, 0, 5) * (0.92f - warp * 3f);
        // The same bound down the texture: coil is capped at 0.9 so the window stays inside the
        // margins.
        float coilV0 = 0.04f + unit(pattern, 0, 6) * (0.92f - coil);
        /* A random spin about the axis, so no two spikes present the same edge. */
        float twist = unit(pattern, 0, 7) * 6.2831855f;

        for (int face = 0; face < 3; face++) {
            float a0 = twist + face * (2f * (float) Math.PI / 3f);
            float a1 = a0 + (2f * (float) Math.PI / 3f);
            float c0 = Mth.m_14089_(a0);
            float s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1);
            float s1 = Mth.m_14031_(a1);

            float x0 = bx + (ox * c0 + px * s0) * girth;
            float y0 = by + (oy * c0 + py * s0) * girth;
            float z0 = bz + (oz * c0 + pz * s0) * girth;
            float x1 = bx + (ox * c1 + px * s1) * girth;
            float y1 = by + (oy * c1 + py * s1) * girth;
            float z1 = bz + (oz * c1 + pz * s1) * girth;

            /* Face normal, flipped to point away from the axis; the floor keeps degenerate faces from dividing by zero. */
            float e1x = x1 - x0, e1y = y1 - y0, e1z = z1 - z0;
            float e2x = wx - x0, e2y = wy - y0, e2z = wz - z0;
            float fnx = e1y * e2z - e1z * e2y;
            float fny = e1z * e2x - e1x * e2z;
            float fnz = e1x * e2y - e1y * e2x;
            // Dotting with the face's midpoint offset from the foot centre tells whether the cross
            // product points inward; winding flips with the twist.
            float out = fnx * (x0 + x1 - 2f * bx)
                    + fny * (y0 + y1 - 2f * by)
                    + fnz * (z0 + z1 - 2f * bz);
            float flip = fnx * fnx + fny * fny + fnz * fnz;
            flip = Mth.m_264536_(Math.max(1e-12f, flip)) * (out < 0f ? -1f : 1f);
            fnx *= flip;
            fny *= flip;
            fnz *= flip;

            float warp0 = warpU0 + warp * face;
            float warp1 = warp0 + warp;
            int packed = FrostSink.packNormal(fnx, fny, fnz);
            float mid = (warp0 + warp1) * 0.5f;
            sink.put(x0, y0, z0, FOOT[face], warp0, coilV0 + coil, overlay, blockLight, packed);
            sink.put(x1, y1, z1, FOOT[face], warp1, coilV0 + coil, overlay, blockLight, packed);
            sink.put(wx, wy, wz, POINT[face], mid, coilV0, overlay, blockLight, packed);
            /* The tip is repeated to fill out the quad. */
            sink.put(wx, wy, wz, POINT[face], mid, coilV0, overlay, blockLight, packed);
        }
    }

    /** The spawn ease: rises past target and settles back, so a point erupts rather than grows. */
    private static float spring(float k) {
        float over = k - 1f;
        // Ease-out-back: 0 at k=0, 1 at k=1, peaking near 1.1 around k≈0.58 before settling.
        return 1f + 2.70158f * over * over * over + 1.70158f * over * over;
    }

    /** Per-triple hash in [0, 1): {@code salt} separates call sites so their draws differ. */
    private static float unit(int base, int step, int salt) {
        int h = base * 0x27d4eb2d ^ step * 0x165667b1 ^ salt * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        // Keeps the top 24 bits so the float division is exact and the result is below 1.
        return (h >>> 8) / 16777216f;
    }
}
