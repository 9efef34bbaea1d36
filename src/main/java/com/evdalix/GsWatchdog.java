package com.evdalix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stopwatch around the things we do to the game's own threads, so that a freeze
 * leaves a name behind.
 *
 * <p>Cheap and quiet: silent when fast, logs at most once per {@link #COOLDOWN}
 * for each thing that has been slow, so a recurring stall does not become a
 * flood. {@code System.nanoTime} is the cost, twice.
 */
public final class GsWatchdog {

    /** Slower than this is a stall, not a task. A 20 Hz tick is fifty. */
    private static final long BUDGET = 40_000_000L;

    /** What we say about one subject before we say nothing again. */
    private static final long COOLDOWN = 5_000_000_000L;

    /**
     * Time of the last warning for each subject. Concurrent, because end can run on several
     * threads.
     */
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    private GsWatchdog() {}

    /** The moment before the thing we are timing. */
    public static long start() {
        return System.nanoTime();
    }

    /** The moment after. Names it if it is slow. */
    public static void end(String subject, long startedAt) {
        // startedAt comes from start(). A task of 85_000_000 ns logs as 85 ms.
        long took = System.nanoTime() - startedAt;
        // Anything under 40 ms returns here without a lookup.
        if (took < BUDGET) return;
        long now = System.nanoTime();
        Long last = LAST.get(subject);
        // A subject already warned about within the last five seconds stays silent; the first
        // stall for a subject always logs.
        if (last != null && now - last < COOLDOWN) return;
        LAST.put(subject, now);
        EvdaLix.LOGGER.warn("STALL {} took {} ms on the {}",
                subject, took / 1_000_000L, Thread.currentThread().getName());
    }
}
