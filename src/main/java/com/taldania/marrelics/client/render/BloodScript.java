package com.taldania.marrelics.client.render;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The pixel script a Blood Sentence is written in: one glyph of 5 columns by 7 rows per letter,
 * letters set on a 6-column pitch so a blank column parts them.
 *
 * <p>The grimoire's page (GrimoireBookRenderer) and the screen overlay (BloodSentenceOverlay)
 * both write a name pixel by pixel as the sentence is read out, so the script is exposed as an
 * ordered list of pixels rather than as glyph images: letters in order, and inside a letter the
 * pixels a pen would lay down, column by column from the left, each column from the top. A
 * pixel's ordinal in that order is what the writers' "written" fraction counts.
 *
 * <p>Lower case is written in capitals; a space is an empty letter; any other character the
 * script has no glyph for is written as a blot, so every name keeps its length.
 */
public final class BloodScript {
    private static final int COLUMNS = 5;
    private static final int ROWS = 7;
    /** Columns from the start of one letter to the start of the next. */
    private static final int PITCH = 6;

    /** Each glyph as its rows, top first; '#' is a lit pixel. */
    private static final Map<Character, String[]> ROWS_OF = new HashMap<>();
    /** Each glyph's pixels in pen order, as {row, column} pairs, built on first use. */
    private static final Map<Character, int[][]> PIXELS = new HashMap<>();

    private static final String[] BLANK = rows(".....", ".....", ".....", ".....", ".....", ".....", ".....");
    /**
     * The blot lights 21 pixels (3 + 5 + 5 + 5 + 3), so an unknown character still takes writing
     * time.
     */
    private static final String[] BLOT = rows(".....", ".###.", "#####", "#####", "#####", ".###.", ".....");

    static {
        // Keys must be capitals: key() upper-cases every lookup, so a lower-case entry would never
        // be found.
        glyph('A', ".###.", "#...#", "#...#", "#####", "#...#", "#...#", "#...#");
        glyph('B', "####.", "#...#", "#...#", "####.", "#...#", "#...#", "####.");
        glyph('C', ".###.", "#...#", "#....", "#....", "#....", "#...#", ".###.");
        glyph('D', "###..", "#..#.", "#...#", "#...#", "#...#", "#..#.", "###..");
        glyph('E', "#####", "#....", "#....", "####.", "#....", "#....", "#####");
        glyph('F', "#####", "#....", "#....", "####.", "#....", "#....", "#....");
        glyph('G', ".###.", "#...#", "#....", "#.###", "#...#", "#...#", ".####");
        glyph('H', "#...#", "#...#", "#...#", "#####", "#...#", "#...#", "#...#");
        glyph('I', ".###.", "..#..", "..#..", "..#..", "..#..", "..#..", ".###.");
        glyph('J', "..###", "...#.", "...#.", "...#.", "...#.", "#..#.", ".##..");
        glyph('K', "#...#", "#..#.", "#.#..", "##...", "#.#..", "#..#.", "#...#");
        glyph('L', "#....", "#....", "#....", "#....", "#....", "#....", "#####");
        glyph('M', "#...#", "##.##", "#.#.#", "#.#.#", "#...#", "#...#", "#...#");
        glyph('N', "#...#", "#...#", "##..#", "#.#.#", "#..##", "#...#", "#...#");
        glyph('O', ".###.", "#...#", "#...#", "#...#", "#...#", "#...#", ".###.");
        glyph('P', "####.", "#...#", "#...#", "####.", "#....", "#....", "#....");
        glyph('Q', ".###.", "#...#", "#...#", "#...#", "#.#.#", "#..#.", ".##.#");
        glyph('R', "####.", "#...#", "#...#", "####.", "#.#..", "#..#.", "#...#");
        glyph('S', ".####", "#....", "#....", ".###.", "....#", "....#", "####.");
        glyph('T', "#####", "..#..", "..#..", "..#..", "..#..", "..#..", "..#..");
        glyph('U', "#...#", "#...#", "#...#", "#...#", "#...#", "#...#", ".###.");
        glyph('V', "#...#", "#...#", "#...#", "#...#", "#...#", ".#.#.", "..#..");
        glyph('W', "#...#", "#...#", "#...#", "#.#.#", "#.#.#", "#.#.#", ".#.#.");
        glyph('X', "#...#", "#...#", ".#.#.", "..#..", ".#.#.", "#...#", "#...#");
        glyph('Y', "#...#", "#...#", ".#.#.", "..#..", "..#..", "..#..", "..#..");
        glyph('Z', "#####", "....#", "...#.", "..#..", ".#...", "#....", "#####");
        glyph('0', ".###.", "#...#", "#..##", "#.#.#", "##..#", "#...#", ".###.");
        glyph('1', "..#..", ".##..", "..#..", "..#..", "..#..", "..#..", ".###.");
        glyph('2', ".###.", "#...#", "....#", "...#.", "..#..", ".#...", "#####");
        glyph('3', "####.", "....#", "....#", ".###.", "....#", "....#", "####.");
        glyph('4', "...#.", "..##.", ".#.#.", "#..#.", "#####", "...#.", "...#.");
        glyph('5', "#####", "#....", "####.", "....#", "....#", "#...#", ".###.");
        glyph('6', "..##.", ".#...", "#....", "####.", "#...#", "#...#", ".###.");
        glyph('7', "#####", "....#", "...#.", "..#..", ".#...", ".#...", ".#...");
        glyph('8', ".###.", "#...#", "#...#", ".###.", "#...#", "#...#", ".###.");
        glyph('9', ".###.", "#...#", "#...#", ".####", "....#", "...#.", ".##..");
        glyph('-', ".....", ".....", ".....", ".###.", ".....", ".....", ".....");
        glyph('_', ".....", ".....", ".....", ".....", ".....", ".....", "#####");
        glyph('.', ".....", ".....", ".....", ".....", ".....", ".##..", ".##..");
        glyph(',', ".....", ".....", ".....", ".....", ".##..", "..#..", ".#...");
        glyph('\'', "..#..", "..#..", ".#...", ".....", ".....", ".....", ".....");
        glyph('!', "..#..", "..#..", "..#..", "..#..", "..#..", ".....", "..#..");
        glyph('?', ".###.", "#...#", "....#", "...#.", "..#..", ".....", "..#..");
        glyph(':', ".....", ".##..", ".##..", ".....", ".##..", ".##..", ".....");
        glyph('(', "...#.", "..#..", ".#...", ".#...", ".#...", "..#..", "...#.");
        glyph(')', ".#...", "..#..", "...#.", "...#.", "...#.", "..#..", ".#...");
    }

    /**
     * A writer's callback for one pixel.
     */
    @FunctionalInterface
    public interface PixelVisitor {
        /**
         * @param letter  index of the letter in the name
         * @param row     row in the glyph, 0 at the top
         * @param column  column in the glyph, 0 at the left
         * @param ordinal the pixel's place in writing order over the whole name, from 0
         */
        void pixel(int letter, int row, int column, int ordinal);
    }

    private BloodScript() {
    }

    /**
     * The name's width in pixel columns: six per letter, less the gap after the last one, so a
     * writer can centre the block on it. An empty name is 0 wide.
     */
    public static int width(String name) {
        // For example, "ABC" is 3 × 6 - 1 = 17 columns wide.
        return name.isEmpty() ? 0 : name.length() * PITCH - 1;
    }

    /** How many pixels writing the whole name lays down. */
    public static int pixelCount(String name) {
        int count = 0;
        for (int i = 0; i < name.length(); i++) {
            // For example, "L" and "I" each lay 11 pixels, so "LI" counts 22.
            count += pixelCount(name.charAt(i));
        }
        return count;
    }

    /** How many pixels one letter lays down; a space lays none. */
    public static int pixelCount(char letter) {
        return pixels(letter).length;
    }

    /**
     * Calls the visitor for the first {@code count} pixels of the name in writing order, which
     * is how much of the name the pen has written so far.
     */
    public static void visit(String name, int count, PixelVisitor visitor) {
        int ordinal = 0;
        // A count of 0 or less visits nothing. A count past the total visits the whole name.
        for (int letter = 0; letter < name.length() && ordinal < count; letter++) {
            for (int[] pixel : pixels(name.charAt(letter))) {
                if (ordinal >= count) return;
                visitor.pixel(letter, pixel[0], pixel[1], ordinal++);
            }
        }
    }

    /**
     * The n-th pixel of the name in writing order, counted from 1, as {letter, row, column}:
     * where the pen stands once n pixels are written. Null when n is below 1 or past the last
     * pixel.
     */
    public static int[] pixelAt(String name, int n) {
        if (n < 1) return null;
        int left = n;
        // Spaces have no pixels and are stepped over, since left never drops below 1. For example,
        // pixelAt("LI", 12) skips L's 11 pixels and returns {1, 0, 1}, the top of I's second
        // column.
        for (int letter = 0; letter < name.length(); letter++) {
            int[][] pixels = pixels(name.charAt(letter));
            if (left <= pixels.length) {
                int[] pixel = pixels[left - 1];
                return new int[] {letter, pixel[0], pixel[1]};
            }
            left -= pixels.length;
        }
        return null;
    }

    /** The lowest lit row of one column of a letter, where a drip can start; -1 when it is empty. */
    public static int lowestPixel(char letter, int column) {
        // A column outside 0 to 4 is reported as empty rather than read.
        if (column < 0 || column >= COLUMNS) return -1;
        String[] rows = rowsOf(letter);
        for (int row = ROWS - 1; row >= 0; row--) {
            if (rows[row].charAt(column) == '#') return row;
        }
        return -1;
    }

    /** The letter's pixels in pen order: column by column from the left, each from the top. */
    private static int[][] pixels(char letter) {
        // The cache is keyed by the upper-cased character, so 'a' and 'A' share one entry. Each
        // character without a glyph also gets its own entry.
        char key = key(letter);
        int[][] cached = PIXELS.get(key);
        if (cached != null) return cached;
        String[] rows = rowsOf(key);
        // Lit pixels are counted first so the array is sized exactly.
        int lit = 0;
        for (String row : rows) {
            for (int column = 0; column < COLUMNS; column++) {
                if (row.charAt(column) == '#') lit++;
            }
        }
        int[][] pixels = new int[lit][];
        int next = 0;
        // Column-major order is the pen order. Swapping these loops would change every ordinal the
        // writers count.
        for (int column = 0; column < COLUMNS; column++) {
            for (int row = 0; row < ROWS; row++) {
                if (rows[row].charAt(column) == '#') pixels[next++] = new int[] {row, column};
            }
        }
        PIXELS.put(key, pixels);
        return pixels;
    }

    private static String[] rowsOf(char letter) {
        char key = key(letter);
        String[] rows = ROWS_OF.get(key);
        if (rows != null) return rows;
        // Any whitespace, a tab for instance, writes blank. Every other character without a glyph
        // writes a blot.
        return Character.isWhitespace(key) ? BLANK : BLOT;
    }

    /** Capitals stand for both cases. */
    private static char key(char letter) {
        // Locale.ROOT keeps the mapping the same on every system locale. Upper-casing can lengthen
        // a string ('ß' becomes "SS"), and only the first character is kept.
        return String.valueOf(letter).toUpperCase(Locale.ROOT).charAt(0);
    }

    private static void glyph(char letter, String... rows) {
        ROWS_OF.put(letter, rows(rows));
    }

    private static String[] rows(String... rows) {
        // Glyphs are checked as the class loads, so a malformed glyph stops the class from
        // initialising instead of failing at draw time.
        if (rows.length != ROWS) throw new IllegalArgumentException("a glyph has " + ROWS + " rows");
        for (String row : rows) {
            if (row.length() != COLUMNS) throw new IllegalArgumentException("a glyph row has " + COLUMNS + " columns");
        }
        return rows;
    }
}
