// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/** Small helpers: clocks, memoization and the background executor. */
public class Util {
    /**
     * Daemon threads all named Worker-Main here; Minecraft's is a sized ForkJoinPool with numbered
     * workers.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    public static long m_137550_() { return System.nanoTime() / 1000000L; } // getMillis (monotonic)
    public static long m_137569_() { return System.nanoTime(); } // getNanos

    /** memoize: a function that computes each argument's result once. */
    public static <T, R> Function<T, R> m_143827_(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, function);
    }

    public static ExecutorService m_183991_() { return BACKGROUND; } // backgroundExecutor
}
