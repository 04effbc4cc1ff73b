package com.taldania.marrelics.client;

import com.taldania.marrelics.network.packet.BloodSentenceS2CPacket;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Client-side tracker of open sentence books.
 *
 * <p>A book closes in two ways, both animated here: the signal ended early,
 * or the sentence was written ({@code sealed}). {@link #accept} keeps a closed
 * book until the closing animation has played out rather than dropping it on
 * the closing packet.
 */
public final class BloodSentenceClientState {

    /** Ticks the book takes to rise to reading height. */
    public static final int RISE_TICKS = 10;
    /** Ticks between the book appearing and the pages starting to part. */
    public static final int OPEN_DELAY = 3;
    /** Ticks over which the binding breaks and the pages part. */
    public static final int OPEN_TICKS = 8;
    /** Ticks into the search at which the riffling starts. */
    public static final int RIFFLE_START = 6;
    /** Pages riffled past before the hand settles on the kept one. */
    public static final int RIFFLE_PAGES = 14;
    /** Share of the rapid-turn window spent accelerating. */
    private static final float RIFFLE_RAMP_UP = 0.22f;
    /** Share of the rapid-turn window spent slowing into the found page. */
    private static final float RIFFLE_RAMP_DOWN = 0.34f;
    /**
     * Cruising turn rate of the curve, in pages per unit of progress. One eased
     * cruise plateau between the two ramps integrates to
     * {@code RAMP_UP/2 + (1 - RAMP_UP - RAMP_DOWN) + RAMP_DOWN/2} = 0.72, so
     * this is 1 / 0.72.
     */
    private static final float RIFFLE_CRUISE = 1.388889f;
    /** Ticks to snap shut when the sentence was written. */
    public static final int SLAM_TICKS = 14;
    /** Leading part of the snap that is an eased slam (slams fast, ends soft). */
    public static final int SLAM_SHUT_TICKS = 5;
    /** Ticks to snap shut when the signal ended early. */
    public static final int TEAR_TICKS = 10;
    /** Leading part of the snap that is an eased slam (slams fast, ends soft). */
    public static final int TEAR_SHUT_TICKS = 3;
    /**
     * Share of the timer spent searching; past it the target's name is written.
     */
    public static final float SEARCH_SHARE = 0.62f;
    /** Ticks the flash takes to fade once the name part is found. */
    public static final float FLASH_TICKS = 8f;

    /**
     * Cap on tracked books. A new caster's opening packet is ignored while eight are tracked, but
     * a re-cast of an existing caster still refreshes.
     */
    private static final int MAX_BOOKS = 8;
    /**
     * Ticks past the expected resolution before a book silent-times out. Covers
     * a dropped closing packet: the book closes rather than hover forever.
     */
    private static final int EXPIRY_GRACE_TICKS = 40;

    /**
     * Keyed by caster id, so one caster has at most one book. A concurrent map because packets and
     * frames can touch it from different threads.
     */
    private static final Map<Integer, Book> BOOKS = new ConcurrentHashMap<>();

    private BloodSentenceClientState() {}

    public static void accept(BloodSentenceS2CPacket packet) {
        // Without a loaded level there is no clock to stamp the book with, so the packet is
        // dropped.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        long now = level.m_46467_();

        switch (packet.state()) {
            // State 0 opens or renews a book, 1 closes it sealed, 2 closes it early. Any other
            // state is ignored.
            case 0 -> {
                Book existing = BOOKS.get(packet.casterId());
                if (existing != null) {
                    // A re-cast: the same caster's book grows a new page span.
                    existing.refresh(now + packet.ticks());
                } else if (BOOKS.size() < MAX_BOOKS) {
                    // The first packet fixes the target. A later re-cast from the same caster
                    // keeps the stored target and only moves the end tick.
                    BOOKS.put(packet.casterId(),
                            new Book(packet.casterId(), packet.targetId(), now,
                                    now + packet.ticks()));
                }
            }
            case 1 -> {
                Book book = BOOKS.get(packet.casterId());
                // Closing packets for an unknown caster are ignored. Resolve ignores any after the
                // first, so a repeated close cannot restart the snap.
                if (book != null) book.resolve(now, true);
            }
            case 2 -> {
                Book book = BOOKS.get(packet.casterId());
                if (book != null) book.resolve(now, false);
            }
            default -> { }
        }
    }

    /** Open and closing books, for this frame's render pass. Prunes as it reads. */
    public static Collection<Book> activeBooks(long gameTime) {
        // Empty fast path skips building the removeIf iterator every frame.
        if (BOOKS.isEmpty()) return Collections.emptyList();
        // shouldDrop can also latch a silent expiry here, so each render pass moves a stale book
        // into its closing snap.
        BOOKS.values().removeIf(book -> book.shouldDrop(gameTime));
        // This is the live map view, not a copy, so it shows later packets and prunes. Callers
        // should iterate it within the frame.
        return BOOKS.values();
    }

    public static void clearAll() {
        BOOKS.clear();
    }

    /**
     * One caster's book. Immutable identity plus a closing transition, so the
     * renderer reads the same fields every frame with no setters in between.
     */
    public static final class Book {

        private final int casterId;
        private final int targetId;
        private final long startTick;
        /** Fixed per-book sway phase, from the id, decorrelating multiple books. */
        private final float phase;
        /**
         * When the signal is expected to resolve. Spans and silent expiry are
         * measured against it.
         */
        private long endTick;

        /** Latched once the signal ended. Everything below settles against it. */
        private long resolvedTick = -1L;
        /** Whether the sentence was written before the book closed. */
        private boolean sealed;
        /** Write progress frozen at the resolve tick, so a closing book holds still. */
        private float frozenProgress;

        Book(int casterId, int targetId, long startTick, long endTick) {
            this.casterId = casterId;
            this.targetId = targetId;
            this.startTick = startTick;
            this.endTick = endTick;
            // Golden-ratio fraction of the id mapped onto 0..2π. Example: id 3 gives 1.854102 % 1
            // = 0.854, about 5.37 rad. Negative ids give a negative fraction, which is still a
            // valid angle.
            this.phase = (casterId * 0.618034f % 1f) * (float) (Math.PI * 2.0);
        }

        public int casterId() { return casterId; }
        public int targetId() { return targetId; }
        public float phase() { return phase; }
        public long startTick() { return startTick; }

        /** True when the book closed because the sentence was written. */
        public boolean sealed() { return sealed; }

        /** The caster renewed the sentence: same book, lengthened writing. */
        void refresh(long endTick) {
            // Only the end moves. startTick stays, so span() grows and progress continues from the
            // same page rather than restarting.
            this.endTick = endTick;
            // The book is open again.
            resolvedTick = -1L;
        }

        /** Latches the closing transition. Only the first resolve counts. */
        void resolve(long gameTime, boolean sealed) {
            // Latch: after the first resolve, later resolves keep the first tick and outcome. A
            // refresh is the only thing that reopens the book.
            if (resolvedTick >= 0L) return;
            // Freeze wherever the page actually was: history does not rewrite
            // when the signal ends.
            this.frozenProgress = sealed
                    ? 1f
                    : Mth.m_14036_((gameTime - startTick) / span(), 0f, 1f);
            this.resolvedTick = gameTime;
            this.sealed = sealed;
        }

        public boolean closing() { return resolvedTick >= 0L; }

        /** Whether to forget this book this frame. */
        boolean shouldDrop(long gameTime) {
            // The world time went backwards, for example after a dimension or world change, so
            // every age would go negative. The book is dropped outright with no closing animation.
            if (gameTime < startTick) return true; // clock rewound
            // Expiry fires 40 ticks after the expected end. With endTick 200, a book with no
            // closing packet tears shut at tick 241.
            if (resolvedTick < 0L && gameTime > endTick + EXPIRY_GRACE_TICKS) {
                // Silent expiry: a missed closing packet must not leave a book open
                // forever. Close it exactly as an early end would.
                resolve(gameTime, false);
            }
            if (resolvedTick < 0L) return false;
            // Kept until the whole snap has played: 14 ticks after a seal, 10 after a tear.
            return gameTime - resolvedTick >= (sealed ? SLAM_TICKS : TEAR_TICKS);
        }

        /** Age in ticks, fractional, relative to the opening tick. */
        public float age(long gameTime, float partialTick) {
            return (gameTime - startTick) + partialTick;
        }

        /** Total tracked span, the basis of every progress ratio. Never zero. */
        public float span() {
            // Floored at 1 so a zero-tick or backwards packet cannot divide by zero in the
            // progress ratios.
            return Math.max(1f, endTick - startTick);
        }

        /** Ticks the search stage lasts before the sentence gets written. */
        public float searchTicks() {
            // For example, a 100-tick span searches for 62 ticks and writes for 38.
            return span() * SEARCH_SHARE;
        }

        /** Ticks the sentence is written over, at least one. */
        public float writeTicks() {
            // Floored at 1 so callers can divide by it even for the minimum 1-tick span.
            return Math.max(1f, span() - searchTicks());
        }

        /** Ticks since the book closed, fractional. Zero while it is open. */
        public float closingAge(long gameTime, float partialTick) {
            if (resolvedTick < 0L) return 0f;
            // Clamped at 0 so a frame before the resolve tick cannot produce a negative snap.
            return Math.max(0f, (gameTime - resolvedTick) + partialTick);
        }

        /** How far the snap has run, 0..1. */
        public float closingProgress(long gameTime, float partialTick) {
            float span = sealed ? SLAM_TICKS : TEAR_TICKS;
            return Mth.m_14036_(closingAge(gameTime, partialTick) / span, 0f, 1f);
        }

        /** Levitation rise, 0..1: the book rises over its first ticks. */
        public float rise(long gameTime, float partialTick) {
            return Mth.m_14036_(age(gameTime, partialTick) / RISE_TICKS, 0f, 1f);
        }

        /** Page parting, 0..1: 0 shut, 1 open. Survives a close, scaled down. */
        public float openness(long gameTime, float partialTick) {
            // For example, at age 7 the pages are (7-3)/8 = 0.5 parted, which smoothstep maps to
            // 0.5. At age 3 or earlier they are shut.
            float opening = Mth.m_14036_(
                    (age(gameTime, partialTick) - OPEN_DELAY) / (float) OPEN_TICKS,
                    0f, 1f);
            // Smoothstep the parting itself, so the binding breaks ease instead of snapping.
            float opened = opening * opening * (3f - 2f * opening);
            if (resolvedTick < 0L) return opened;
            // A torn book shuts faster than a sealed one.
            float shutTicks = sealed ? SLAM_SHUT_TICKS : TEAR_SHUT_TICKS;
            float shut = Mth.m_14036_(closingAge(gameTime, partialTick) / shutTicks, 0f, 1f);
            // The ease-out power makes the book shut slowly at first and then slam. A sealed book
            // reaches 0 at closing age 5, a torn one at 3, well before the drop at 14 or 10.
            return opened * (1f - (float) Math.pow(shut, 2.5));
        }

        /** Write progress, 0..1, frozen once the book closes. */
        public float progress(long gameTime, float partialTick) {
            if (resolvedTick >= 0L) return frozenProgress;
            return Mth.m_14036_(age(gameTime, partialTick) / span(), 0f, 1f);
        }

        /** Whether this frame is still hunting for the name page part. */
        public boolean searching(long gameTime, float partialTick) {
            // A closing book never searches, even though its progress is frozen below the split.
            return !closing() && progress(gameTime, partialTick) < SEARCH_SHARE;
        }

        /**
         * Progress through the writing stage, 0..1 (0 while still searching).
         * Derived from the shared split, so the letter draw and the caption can
         * never disagree about when writing began.
         */
        public float written(long gameTime, float partialTick) {
            float progress = progress(gameTime, partialTick);
            // 0 up to the 0.62 split. For example, progress 0.81 gives (0.81-0.62)/0.38 = 0.5
            // written.
            if (progress <= SEARCH_SHARE) return 0f;
            return Mth.m_14036_((progress - SEARCH_SHARE) / (1f - SEARCH_SHARE), 0f, 1f);
        }

        /** Ticks since the name part was reached, negative while searching. */
        public float sinceFound(long gameTime, float partialTick) {
            // Measured in ticks against the search length. For example, with a 100-tick span the
            // name is found at age 62.
            return age(gameTime, partialTick) - searchTicks();
        }

        /**
         * How alive the target's name part is: a fire that catches the instant
         * it shows and cools exponentially afterwards. Zero while searching or
         * once the book closes.
         */
        public float found(long gameTime, float partialTick) {
            if (closing()) return 0f;
            float since = sinceFound(gameTime, partialTick);
            if (since < 0f) return 0f; // not found yet
            // Decay constant of 3 ticks: about 0.37 three ticks after the find and about 0.05
            // after nine.
            return (float) Math.exp(-since / 3f);
        }

        /**
         * A short flash when the name part is reached, fading out linearly over
         * {@link #FLASH_TICKS}.
         */
        public float flash(long gameTime, float partialTick) {
            if (closing()) return 0f;
            float since = sinceFound(gameTime, partialTick);
            if (since < 0f) return 0f; // not found yet
            // Linear fade to 0 over 8 ticks. For example, 4 ticks after the find gives 0.5.
            return Mth.m_14036_(1f - since / FLASH_TICKS, 0f, 1f);
        }

        /**
         * The rapid-turn curve ({@link #riffle}) over its own window: starts at
         * {@link #RIFFLE_START} and runs to the end of the search stage, the
         * target-page slowdown taking the last slice. 0 through 1 across the window.
         */
        private float riffleShare(float age) {
            // Window from tick 6 to the end of the search, floored at 1 tick. A short span, where
            // the search ends before tick 6, jumps the riffle straight to its final page.
            float ticks = Math.max(1f, searchTicks() - RIFFLE_START);
            return Mth.m_14036_((age - RIFFLE_START) / ticks, 0f, 1f);
        }

        /**
         * Pages riffled past so far, fractional and never wrapping, so
         * {@code floor(riffle)} is the upcoming leaf.
         *
         * <p>The curve speeds up, flips pages at a steady rate, then slows near
         * the end of the window. It is normalized over that window so the riffle
         * always reaches {@link #RIFFLE_PAGES} whatever the sentence length. The
         * window is shared with {@link #riffleSpeed} through {@link #riffleShare}.
         */
        public double riffle(long gameTime, float partialTick) {
            // Trapezoidal speed profile integrated piecewise: quadratic ramp-up, linear cruise,
            // mirrored quadratic ramp-down. With CRUISE = 1/0.72 the three pieces meet at 0.1528
            // and 0.6666 and reach exactly 1 at u = 1.
            float u = riffleShare(age(gameTime, partialTick));
            double share;
            if (u < RIFFLE_RAMP_UP) {
                // Speeding up.
                share = (RIFFLE_CRUISE * u * u) / (2.0 * RIFFLE_RAMP_UP);
            } else if (u <= 1f - RIFFLE_RAMP_DOWN) {
                // Quick flipping.
                share = RIFFLE_CRUISE * (RIFFLE_RAMP_UP / 2.0 + (u - RIFFLE_RAMP_UP));
            } else {
                // Slowing into the found page.
                double left = 1.0 - u;
                // For example, at u = 0.83, left = 0.17 and the share is 1 - 1.3889·0.0289/0.68 ≈
                // 0.941, so about 13.2 of 14 pages.
                share = 1.0 - (RIFFLE_CRUISE * left * left)
                        / (2.0 * RIFFLE_RAMP_DOWN);
            }
            // Keep the share within 0..1 so the leaf geometry stays in range.
            return RIFFLE_PAGES * Math.min(1.0, Math.max(0.0, share));
        }

        /**
         * How fast the hand is moving along that curve, in pages per tick. The
         * beginning and the ending are slow, the middle of the window is fast.
         */
        public float riffleSpeed(long gameTime, float partialTick) {
            float age = age(gameTime, partialTick);
            // Zero outside the riffle window, matching riffle(), which stays flat before tick 6
            // and after the search.
            if (age < RIFFLE_START || age > searchTicks()) return 0f;
            float ticks = Math.max(1f, searchTicks() - RIFFLE_START);
            float u = riffleShare(age);        // shared with riffle(), not rederived
            float shape;
            if (u < RIFFLE_RAMP_UP) {
                shape = u / RIFFLE_RAMP_UP;
            } else if (u <= 1f - RIFFLE_RAMP_DOWN) {
                shape = 1f;
            } else {
                shape = (1f - u) / RIFFLE_RAMP_DOWN;
            }
            // Derivative of riffle(): the cruise rate is 14·1.3889/ticks. For example, a 56-tick
            // window cruises at about 0.35 pages per tick.
            return RIFFLE_PAGES * RIFFLE_CRUISE * shape / ticks;
        }

        /**
         * Which of this book's pages is showing, stable across ticks, distinct
         * between casters, unbounded.
         */
        public int pageIndex(long gameTime, float partialTick) {
            // The offset of seven pages per caster keeps books from showing the same leaf. It is
            // unbounded and can overflow or go negative for large or negative ids, so callers
            // should reduce it modulo their page set.
            return (int) Math.floor(riffle(gameTime, partialTick)) + casterId * 7;
        }

        /**
         * How turned the current leaf is, 0..1. The two card halves turn at
         * different intervals along this, the near one peeling over the
         * first half and the far one carrying across during the overlap.
         */
        public float pageTurn(long gameTime, float partialTick) {
            double pages = riffle(gameTime, partialTick);
            // Fractional part of the riffle. It stays 0 once the riffle settles on a whole page
            // count.
            return (float) (pages - Math.floor(pages));
        }

        /** Near leaf: peels over the first half of a turn. 0 flat, 1 over. */
        public static float leafA(float pageTurn) {
            return Mth.m_14036_(pageTurn / 0.5f, 0f, 1f);
        }

        /** Far leaf: opens as the near one lands and carries over the rest. */
        public static float leafB(float pageTurn) {
            // Starts at turn 0.3 and finishes at 0.8. It overlaps leafA between 0.3 and 0.5, and
            // both are flat at 0 and over at 1.
            return Mth.m_14036_((pageTurn - 0.3f) / 0.5f, 0f, 1f);
        }
    }
}
