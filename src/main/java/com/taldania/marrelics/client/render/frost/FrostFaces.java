package com.taldania.marrelics.client.render.frost;

import java.util.Arrays;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * What was found for a face, kept in an open-addressing table keyed by the exact bits of its up to
 * four texture corners.
 */
@OnlyIn(Dist.CLIENT)
final class FrostFaces {
    /** Kept for a face where nothing was found. */
    static final int[] NOTHING = new int[0];

    /** The table stops growing at this size; faces that do not fit are simply not kept. */
    private static final int MAX_SLOTS = 4096;

    /** Two ints to a corner, four corners to a key. */
    private static final int KEY = 8;

    /** The bits a missing corner is keyed with: a quiet NaN with a payload. */
    private static final int NO_CORNER = 0x7FC00DAD;

    /**
     * Slot count stays a power of two so hash & mask picks a slot.
     */
    private int slots = 256;
    private int[] keys = new int[slots * KEY];
    private int[][] found = new int[slots][];
    /** Two floats per entry of the matching found array. */
    private float[][] along = new float[slots][];
    private int faces;
    private final int[] probe = new int[KEY];
    private int probeHash;
    private int slot;

    /**
     * What was kept for a face, or null when it has not been kept yet. The slot is remembered for
     * {@link #along} and {@link #keep}.
     */
    int[] find(float[] u, float[] v, int corners) {
        int[] probe = this.probe;
        int hash = corners;
        /* A missing corner is still part of the key. */
        for (int i = 0; i < 4; i++) {
            // Raw bits keep the key exact: 0.0 and -0.0 differ, and NaN payloads are kept.
            int a = i < corners ? Float.floatToRawIntBits(u[i]) : NO_CORNER;
            int b = i < corners ? Float.floatToRawIntBits(v[i]) : NO_CORNER;
            probe[i * 2] = a;
            probe[i * 2 + 1] = b;
            hash = (hash * 31 + a) * 31 + b;
        }
        hash ^= hash >>> 15;
        hash *= 0x85ebca6b;
        hash ^= hash >>> 13;
        this.probeHash = hash;
        int[] keys = this.keys;

        int mask = slots - 1;
        int at = hash & mask;
        // Ends because keep never lets the table fill past five eighths, so an empty slot always
        // exists.
        while (true) {
            int[] value = found[at];
            if (value == null) {
                /* Remembered so keep() writes here instead of walking the same chain again. */
                slot = at;
                return null;
            }
            int base = at * KEY;
            if (keys[base] == probe[0] && keys[base + 1] == probe[1]
                    && keys[base + 2] == probe[2] && keys[base + 3] == probe[3]
                    && keys[base + 4] == probe[4] && keys[base + 5] == probe[5]
                    && keys[base + 6] == probe[6] && keys[base + 7] == probe[7]) {
                slot = at;
                return value;
            }
            at = at + 1 & mask;
        }
    }

    /** The floats kept with the face of the last {@link #find}, two to an entry. */
    float[] along() {
        // Null for a face kept with nothing found, since only found gets NOTHING then.
        return along[slot];
    }

    /** Keeps what was found for the face of the last {@link #find} that missed. */
    void keep(int[] hits, float[] hitsAlong, int count) {
        /* Past five eighths full the table grows, and at its largest the face is not kept. */
        if (faces >= slots * 5 / 8) {
            if (slots >= MAX_SLOTS) {
                return;
            }
            grow();
        }
        int slot = this.slot;
        System.arraycopy(probe, 0, keys, slot * KEY, KEY);
        if (count == 0) {
            found[slot] = NOTHING;
        } else {
            found[slot] = Arrays.copyOf(hits, count);
            along[slot] = Arrays.copyOf(hitsAlong, count * 2);
        }
        faces++;
    }

    private void grow() {
        int[] oldKeys = keys;
        int[][] oldFound = found;
        float[][] oldAlong = along;
        int oldSlots = slots;
        // Growing by four keeps the size a power of two and leaves it at most 4096.
        slots = oldSlots * 4;
        keys = new int[slots * KEY];
        found = new int[slots][];
        along = new float[slots][];
        int mask = slots - 1;
        for (int old = 0; old < oldSlots; old++) {
            if (oldFound[old] == null) {
                continue;
            }
            /* The corner count is not stored, so it is read back from whether the last corner is missing. */
            int hash = oldKeys[old * KEY + 7] == NO_CORNER && oldKeys[old * KEY + 6] == NO_CORNER ? 3 : 4;
            for (int i = 0; i < KEY; i++) {
                hash = hash * 31 + oldKeys[old * KEY + i];
            }
            hash ^= hash >>> 15;
            hash *= 0x85ebca6b;
            hash ^= hash >>> 13;
            int at = free(hash & mask);
            System.arraycopy(oldKeys, old * KEY, keys, at * KEY, KEY);
            found[at] = oldFound[old];
            along[at] = oldAlong[old];
        }
        /* The probe kept its hash, so this is the slot it gets in the new table. */
        this.slot = free(probeHash & mask);
    }

    private int free(int at) {
        int mask = slots - 1;
        while (found[at] != null) {
            at = at + 1 & mask;
        }
        return at;
    }
}
