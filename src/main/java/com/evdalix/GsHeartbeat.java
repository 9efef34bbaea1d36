package com.evdalix;

import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Are we still here?
 *
 * <p>Each {@link #beat()} records the time. A daemon thread checks once a
 * second; if no beat has arrived for six seconds it logs the stacks of the
 * main game threads, at most once a minute.
 */
public final class GsHeartbeat {

    /**
     * Six seconds in nanoseconds.
     */
    private static final long SILENCE = 6_000_000_000L;
    /**
     * Sixty seconds in nanoseconds.
     */
    private static final long COOLDOWN = 60_000_000_000L;

    /**
     * Zero means no beat yet, and the watcher stays quiet until the first one.
     */
    private static volatile long beat;
    private static volatile long reported;
    private static volatile boolean watching;

    private GsHeartbeat() {}

    /**
     * Records a beat and starts the watcher thread on first use.
     */
    public static void beat() {
        beat = System.nanoTime();
        // Unlocked fast check; start() checks again under the lock, so only one watcher thread is
        // ever started.
        if (!watching) start();
    }

    private static synchronized void start() {
        if (watching) return;
        watching = true;
        Thread t = new Thread(GsHeartbeat::watch, "evdalix-heartbeat");
        // Daemon, so the watcher never keeps the JVM alive at exit.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void watch() {
        while (true) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the watcher. watching stays true, so no new
                // watcher starts after that.
                Thread.currentThread().interrupt();
                return;
            }
            long last = beat;
            long now = System.nanoTime();
            // Times are compared by subtraction, which is how nanoTime values must be compared.
            if (last == 0L || now - last < SILENCE || now - reported < COOLDOWN) continue;
            // No world loaded or a window in the background beats nothing, and
            // that is not a lockup.
            if (!owed()) {
                // Resetting beat restarts the count, so a dump needs six fresh silent seconds
                // after play resumes.
                beat = now;
                continue;
            }
            reported = now;
            dump(now - last);
        }
    }

    private static boolean owed() {
        try {
            var mc = Minecraft.getInstance();
            return mc != null && mc.level != null && mc.isWindowActive();
        } catch (Throwable t) {
            // Any failure, an Error included, counts as owed, so the dump still happens.
            return true;
        }
    }

    private static void dump(long silentNanos) {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("\n================ evdalix: the game has not drawn a frame in ")
                .append(silentNanos / 1_000_000L).append(" ms ================\n")
                .append("Every thread in the process follows. The one that is stuck is almost\n")
                .append("certainly \"Render thread\" or \"Server thread\".\n");
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            String name = t.getName();
            // Only threads whose names contain one of these words are written.
            boolean interesting = name.contains("Render") || name.contains("Server")
                    || name.contains("Client") || name.contains("main");
            if (!interesting) continue;
            sb.append("\n--- ").append(name).append("  [").append(t.getState()).append("]\n");
            for (StackTraceElement f : e.getValue()) {
                sb.append("      at ").append(f).append('\n');
                // Flags frames from this mod's package so they stand out in the dump.
                if (f.getClassName().startsWith("com.evdalix")) {
                    sb.append("        ^^^^ evdalix\n");
                }
            }
        }
        sb.append("\n=========================================================================\n");
        EvdaLix.LOGGER.error(sb.toString());
    }
}
