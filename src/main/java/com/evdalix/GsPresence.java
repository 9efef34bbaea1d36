/*
 * Keeps one live counter for each kind of effect, indexed by the int constants. Effects call enter
 * and leave as they appear and go, and any or anyAtAll read the counts. All access locks on the
 * counter array.
 */
package com.evdalix;

/**
 * Counts the live instances of each kind of spell effect, so code can ask
 * whether one, or any, is in play.
 */
public final class GsPresence {
    public static final int SIGIL = 0, SUN = 1, BOLT = 2, TREE = 3, GATE = 4;
    public static final int GAZE = 6;

    public static final int ARENA = 7;
    public static final int GRIP = 8;
    public static final int FIELD = 9;
    public static final int RECKONING = 10;
    public static final int COFFIN = 11;
    public static final int ARSENAL = 12;
    public static final int BLADE = 13;
    public static final int PHOENIX = 14;
    public static final int THUNDER_DRAGON = 15;
    public static final int BLOOM = 16;

    public static final int ICE_AGE = 17;
    public static final int THREADS = 18;
    public static final int CLEAVE = 19;
    public static final int STILL = 20;

    /**
     * KINDS must stay above the largest constant, which is 20. Index 5 has no name and is never
     * counted. An index outside 0 to 20 throws ArrayIndexOutOfBoundsException.
     */
    private static final int KINDS = 21;
    private static final int[] LIVE = new int[KINDS];

    private GsPresence() {}

    public static void enter(int kind) { synchronized (LIVE) { LIVE[kind]++; } }

    /**
     * A count never goes below zero, so an extra leave cannot hide a later enter.
     */
    public static void leave(int kind) {
        synchronized (LIVE) { if (LIVE[kind] > 0) LIVE[kind]--; }
    }

    public static boolean any(int kind) {
        synchronized (LIVE) { return LIVE[kind] > 0; }
    }

    public static boolean anyAtAll() {
        synchronized (LIVE) {
            for (int n : LIVE) if (n > 0) return true;
            return false;
        }
    }
}
