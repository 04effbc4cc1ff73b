/*
 * Turns a list of wounds into a 128x128 ARGB pixel array of stitch marks laid over a
 * double-resolution skin. Four site lists are built once, for normal and slim arms and for primary
 * and accent stitches, by cutting each skin face into a grid of slots and shuffling them with a
 * fixed seed. rasterize draws four primary and two accent sites per wound, chosen by wound id and
 * skin seed, then up to three face stitches. Each mark is drawn from the wound's age rounded down
 * to an even number, so equal input always gives equal pixels.
 */
package com.taldania.marrelics.client.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Deterministic layout of the stitch pixels on a 128x128 (double resolution)
 * skin overlay. {@link #rasterize} turns a list of wounds into ARGB pixels.
 */
public final class SpoolStitchPattern {
    /**
     * Side of the square output in pixels; face UVs below are in 64-pixel skin units and are
     * doubled when sites are placed.
     */
    public static final int SIZE = 128;

    /** Primary stitches drawn per wound. */
    public static final int STITCHES_PER_WOUND = 4;
    /** Accent stitches (horizontal or leaning) drawn per wound. */
    public static final int ACCENTS_PER_WOUND = 2;
    /**
     * Built once and held as unmodifiable copies, so every rasterize call shares them.
     */
    private static final List<Site> NORMAL = sites(false, false);
    private static final List<Site> SLIM = sites(true, false);
    private static final List<Site> NORMAL_ACCENTS = sites(false, true);
    private static final List<Site> SLIM_ACCENTS = sites(true, true);

    /**
     * age is read on a 0 to 100 scale; values that are not finite or lie outside [0, 100) are
     * skipped by every drawing pass.
     */
    public record Wound(int id, double age) {
    }

    private enum Direction {
        VERTICAL,
        HORIZONTAL,
        LEAN_LEFT,
        LEAN_RIGHT,
    }

    /**
     * A stitch placement, drawn both on the base layer at (x, y) and on the
     * outer layer at (outerX, outerY).
     */
    private record Site(int x, int y, int outerX, int outerY, Direction direction, int length, int slantStep) {
    }

    /**
     * A cube face in skin UV space, with the offset to its outer-layer
     * counterpart.
     */
    private record Face(int u, int v, int width, int height, int outerU, int outerV) {
    }

    private SpoolStitchPattern() {
    }

    /**
     * Starts from all-zero, fully transparent pixels; later passes overwrite earlier ones where
     * they overlap, so face stitches lie above accents, which lie above primary stitches.
     */
    public static int[] rasterize(List<Wound> wounds, boolean slim, int skinSeed) {
        int[] pixels = new int[SIZE * SIZE];
        drawWounds(pixels, wounds, slim ? SLIM : NORMAL, STITCHES_PER_WOUND, skinSeed);
        drawWounds(pixels, wounds, slim ? SLIM_ACCENTS : NORMAL_ACCENTS, ACCENTS_PER_WOUND, skinSeed);
        drawFace(pixels, wounds, skinSeed);
        return pixels;
    }

    /**
     * Each of the three face zones takes the oldest eligible wound, with the lower id breaking
     * ties.
     */
    private static void drawFace(int[] pixels, List<Wound> wounds, int skinSeed) {
        Wound[] faceWounds = new Wound[3];
        for (Wound wound : wounds) {
            if (!Double.isFinite(wound.age()) || wound.age() < 0 || wound.age() >= 100) {
                continue;
            }
            // excluded ranges 0 to 3 while zones are 0 to 2, so a draw of 3 bars no zone and the
            // wound competes for all three.
            int excluded = new Random(faceSeed(wound, skinSeed)).nextInt(4);
            for (int zone = 0; zone < faceWounds.length; zone++) {
                if (zone == excluded) {
                    continue;
                }
                Wound current = faceWounds[zone];
                // Example: A (id 2, age 30) and B (id 5, age 30) tie on age, so A keeps the zone
                // by its lower id; a later C at age 40 would replace it.
                if (current == null || wound.age() > current.age() || wound.age() == current.age() && wound.id() < current.id()) {
                    faceWounds[zone] = wound;
                }
            }
        }

        for (int zone = 0; zone < faceWounds.length; zone++) {
            Wound wound = faceWounds[zone];
            if (wound != null) {
                // The site is rebuilt from the same seed used for the exclusion, so a wound's face
                // stitch keeps its place and direction from frame to frame.
                draw(pixels, faceSite(zone, faceSeed(wound, skinSeed)), Math.floor(wound.age() / 2) * 2);
            }
        }
    }

    private static long faceSeed(Wound wound, int skinSeed) {
        // The long literals promote the sums to long, so the products do not wrap at int range.
        return skinSeed * 2654435769L + wound.id() * 6201719L;
    }

    private static Site faceSite(int zone, long seed) {
        // Each zone draws from its own stream off the same seed, so one wound's zones differ in
        // layout.
        Random random = new Random(seed + (zone + 1) * 0x5CA17L);
        Direction direction = switch (zone) {
            case 0 -> switch (random.nextInt(3)) {
                case 0 -> Direction.HORIZONTAL;
                case 1 -> Direction.LEAN_LEFT;
                default -> Direction.LEAN_RIGHT;
            };
            case 1 -> random.nextBoolean() ? Direction.HORIZONTAL : Direction.LEAN_LEFT;
            default -> switch (random.nextInt(3)) {
                case 0 -> Direction.HORIZONTAL;
                case 1 -> Direction.VERTICAL;
                default -> Direction.LEAN_RIGHT;
            };
        };
        int length = zone == 0 || direction == Direction.VERTICAL ? 5 : 4;
        int offsetX;
        int offsetY;
        if (zone == 0) {
            int width = direction == Direction.HORIZONTAL ? length : length + 2;
            int height = direction == Direction.HORIZONTAL ? 3 : length;
            // Zone 0 keeps the stitch's bounding box in a 14x6 area from offset 1: a horizontal
            // stitch of length 5 is 5 wide and 3 tall, so offsetX is 1 to 10 and offsetY 1 to 4; a
            // leaning one is 7 wide and 5 tall, giving 1 to 8 and 1 to 2.
            offsetX = 1 + random.nextInt(14 - width + 1);
            offsetY = 1 + random.nextInt(6 - height + 1);
        } else if (direction == Direction.HORIZONTAL) {
            offsetX = zone == 1 ? 0 : 12;
            offsetY = 10 + random.nextInt(4);
        } else if (direction == Direction.VERTICAL) {
            offsetX = 12 + random.nextInt(2);
            offsetY = 10 + random.nextInt(2);
        } else {
            offsetX = zone == 1 ? 0 : 10;
            offsetY = 10 + random.nextInt(2);
        }
        // Offsets count from (16, 16) on the base layer and (80, 16) on the outer layer, so both
        // layers get the same mark; slantStep 1 shifts a leaning stitch one column per row.
        return new Site(16 + offsetX, 16 + offsetY, 80 + offsetX, 16 + offsetY, direction, length, 1);
    }

    private static void drawWounds(int[] pixels, List<Wound> wounds, List<Site> sites, int count, int skinSeed) {
        for (Wound wound : wounds) {
            // Only finite ages in [0, 100) are drawn.
            if (!Double.isFinite(wound.age()) || wound.age() < 0 || wound.age() >= 100) {
                continue;
            }
            // Ages round down to even values, for example 37.6 becomes 36, matching the texture
            // signature that only changes every two units.
            double age = Math.floor(wound.age() / 2) * 2;
            for (int set = 0; set < count; set++) {
                // Each wound takes count consecutive slots: id 1 starts at slot skinSeed, id 2 at
                // skinSeed + count, and so on, wrapped by floorMod, which also keeps the index
                // non-negative for a negative seed.
                int start = Math.floorMod((wound.id() - 1L) * count + set + skinSeed, sites.size());
                draw(pixels, sites.get(start), age);
            }
        }
    }

    /**
     * Sews a site row by row as it ages, unravels it again from age 15 on,
     * and darkens the threads past age 84.
     */
    private static void draw(int[] pixels, Site site, double age) {
        // sewn grows one row per age unit up to the full length; opened starts at age 15 and
        // reaches the full length at 100. Example: length 7, age 50 gives sewn = min(7, 51) = 7
        // and opened = 35 * 7 / 85 = 2.88, cut to 2, so rows 2 to 6 are drawn.
        int sewn = Math.min(site.length, 1 + (int) age);
        int opened = Math.max(0, (int) ((age - 15) * site.length / 85.0));
        for (int row = opened; row < sewn; row++) {
            put(pixels, site, 1, row, 0xFF481C28); // perforation hole
            // Even rows place threads on the two outer columns; odd rows cross over the middle
            // hole just drawn.
            if ((row & 1) == 0) {
                put(pixels, site, 0, row, age > 84 ? 0xFF702333 : 0xFFA83748); // left thread
                put(pixels, site, 2, row, age > 84 ? 0xFF963544 : 0xFFD4616A); // right thread
            } else {
                put(pixels, site, 1, row, age > 84 ? 0xFF702333 : 0xFFB34150); // crossing thread
            }
        }

        // Only while sewing: at age 3 on a length-7 site sewn is 4, so row 3 gets the bright tip.
        if (age < site.length) {
            put(pixels, site, 1, sewn - 1, 0xFFFFC3A5); // tip of the active stroke
        }
    }

    /**
     * side is the column across the stitch (0 to 2) and row runs along it; horizontal sites swap
     * the two. With length 7 and slantStep 3, LEAN_RIGHT shifts rows 0-2 by 0, rows 3-5 by 1 and
     * row 6 by 2, and LEAN_LEFT mirrors that from 2 down to 0.
     */
    private static void put(int[] pixels, Site site, int side, int row, int color) {
        int dx;
        int dy;
        if (site.direction == Direction.HORIZONTAL) {
            dx = row;
            dy = side;
        } else {
            dx = side;
            dy = row;
            if (site.direction == Direction.LEAN_RIGHT) {
                dx += row / site.slantStep;
            } else if (site.direction == Direction.LEAN_LEFT) {
                dx += (site.length - 1) / site.slantStep - row / site.slantStep;
            }
        }

        // The index is computed without checks, so every site must keep its whole footprint inside
        // the 128x128 grid.
        pixels[(site.y + dy) * SIZE + site.x + dx] = color;
        pixels[(site.outerY + dy) * SIZE + site.outerX + dx] = color;
    }

    /**
     * Collects the faces of five box cubes and four single faces; slim narrows the two cubes at u
     * 40 and u 32 from 4 to 3 wide.
     */
    private static List<Site> sites(boolean slim, boolean horizontal) {
        List<Site> sites = new ArrayList<>();
        List<Face> faces = new ArrayList<>();

        sides(faces, 16, 16, 8, 12, 4, 0, 16);
        sides(faces, 40, 16, slim ? 3 : 4, 12, 4, 0, 16);
        sides(faces, 32, 48, slim ? 3 : 4, 12, 4, 16, 0);
        sides(faces, 0, 16, 4, 12, 4, 0, 16);
        sides(faces, 16, 48, 4, 12, 4, -16, 0);
        faces.add(new Face(0, 8, 8, 8, 32, 0));
        faces.add(new Face(16, 8, 8, 8, 32, 0));
        faces.add(new Face(24, 8, 8, 8, 32, 0));
        faces.add(new Face(8, 0, 8, 8, 32, 0));

        for (Face face : faces) {
            if (horizontal) {
                // Accent lists hold horizontal 7x3 slots plus leaning slots 5 wide and 7 tall on
                // every face; primary lists hold only vertical 3x7 slots.
                face(sites, face, Direction.HORIZONTAL, 7, 3);
                face(sites, face, Direction.LEAN_LEFT, 5, 7);
                face(sites, face, Direction.LEAN_RIGHT, 5, 7);
            } else {
                face(sites, face, Direction.VERTICAL, 3, 7);
            }
        }

        // Fixed-seed shuffle, so the order is the same every time.
        Collections.shuffle(sites, new Random(6201719L));
        return List.copyOf(sites);
    }

    /** The four side faces of a box-UV cube. */
    private static void sides(List<Face> faces, int u, int v, int width, int height, int depth, int outerU, int outerV) {
        faces.add(new Face(u, v + depth, depth, height, outerU, outerV));
        faces.add(new Face(u + depth, v + depth, width, height, outerU, outerV));
        faces.add(new Face(u + depth + width, v + depth, depth, height, outerU, outerV));
        faces.add(new Face(u + depth * 2 + width, v + depth, width, height, outerU, outerV));
    }

    private static void face(List<Site> sites, Face face, Direction direction, int width, int height) {
        // Slots are packed in doubled coordinates with a one-pixel margin and gap. Example: a 4x12
        // face is 8x24 doubled, so vertical 3x7 slots fit only at x 1 and at y 1 and 9, giving two
        // slots.
        for (int y = 1; y + height <= face.height * 2 - 1; y += height + 1) {
            for (int x = 1; x + width <= face.width * 2 - 1; x += width + 1) {
                // Every body slot gets length 7 and slantStep 3, whatever its footprint.
                sites.add(new Site(
                        face.u * 2 + x, face.v * 2 + y,
                        (face.u + face.outerU) * 2 + x, (face.v + face.outerV) * 2 + y,
                        direction, 7, 3));
            }
        }
    }
}
