package com.evdalix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

/**
 * Pure bolt geometry: a jagged, branching line of straight {@link Arc}
 * segments between two points.
 */
public final class Bolt {
    /** One straight segment of bolt. */
    public record Arc(Vector3f from, Vector3f to, float width, float alpha) {}

    /** Chance that a subdivided path also sprouts a branch. */
    private static final float BRANCH_CHANCE = 0.32f;
    /** Branch length relative to the length of the trunk it sprouts from. */
    private static final float BRANCH_REACH = 0.75f;
    /** Branch width relative to the trunk. */
    private static final float BRANCH_WIDTH = 0.55f;
    /** Hard cap on the number of arcs in one bolt. */
    private static final int MAX_ARCS = 900;
    /** Each recursion level keeps this fraction of the offset. */
    private static final float CHAOS_DECAY = 0.58f;

    private Bolt() {}

    /**
     * Builds a bolt from {@code start} to {@code end}.
     *
     * @param levels     subdivision depth (2^levels segments on the trunk)
     * @param chaos      initial midpoint offset, as a fraction of length
     * @param width      base width at full alpha
     * @param branches   maximum recursion budget for branches
     */
    public static void generate(List<Arc> out, Vector3f start, Vector3f end, RandomSource rng,
                                int levels, float chaos, float width, float alpha, int branches) {
        split(out, start, end, rng, levels, chaos, width, alpha, branches);
    }

    private static void split(List<Arc> out, Vector3f a, Vector3f b, RandomSource rng,
                              int levels, float chaos, float width, float alpha, int branches) {
        // The cap also counts arcs already in the caller's list, so bolts built into one shared
        // list share a single budget of 900. A leaf adds one arc only after this check, so the
        // list never grows past the cap here.
        if (out.size() >= MAX_ARCS) return;
        if (levels <= 0) {
            out.add(new Arc(new Vector3f(a), new Vector3f(b), width, alpha));
            return;
        }
        Vector3f delta = new Vector3f(b).sub(a);
        float len = delta.length();
        // Drops near-zero segments before perpendicular() would normalize a zero cross product.
        // Leaves (levels <= 0) are still added, even at zero length.
        if (len < 1.0E-4f) return;

        Vector3f mid = new Vector3f(a).add(b).mul(0.5f);
        Vector3f perp = perpendicular(delta, rng);
        // The offset lies in [-chaos, chaos) times the length: length 10 with chaos 0.3 moves the
        // midpoint up to 3 either side.
        mid.add(perp.mul(len * chaos * (rng.nextFloat() - 0.5f) * 2f));

        // Each level keeps 58% of the offset: 0.3, 0.174, 0.101, and so on.
        float childChaos = chaos * CHAOS_DECAY;
        split(out, a, mid, rng, levels - 1, childChaos, width, alpha, branches);
        split(out, mid, b, rng, levels - 1, childChaos, width, alpha, branches);

        // Branches are tried after both halves, so their arcs follow the trunk's and are the first
        // cut by the cap.
        if (branches > 0 && rng.nextFloat() < BRANCH_CHANCE) {
            Vector3f dir = new Vector3f(b).sub(mid).normalize();
            Vector3f side = perpendicular(dir, rng);
            dir.add(side.mul(0.55f + rng.nextFloat() * 0.8f)).normalize();
            // The branch is 0.75 times 0.45 to 1.15 of this segment's length, so about 0.34 to
            // 0.86 of it.
            dir.mul(len * BRANCH_REACH * (0.45f + rng.nextFloat() * 0.7f));
            Vector3f tip = new Vector3f(mid).add(dir);
            split(out, mid, tip, rng, levels - 1, chaos * 1.15f,
                    width * BRANCH_WIDTH, alpha * 0.62f, branches - 1);
        }
    }

    /** A unit vector perpendicular to {@code axis}, spun randomly around it. */
    private static Vector3f perpendicular(Vector3f axis, RandomSource rng) {
        // Switches reference when the axis is within about 26 degrees of vertical, so the cross
        // product never degenerates. Comparing against 0.9 * length lets the axis be unnormalized.
        Vector3f ref = Math.abs(axis.y) > 0.9f * axis.length()
                ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f right = new Vector3f(axis).cross(ref).normalize();
        Vector3f up = new Vector3f(axis).cross(right).normalize();
        float a = rng.nextFloat() * ((float) Math.PI * 2f);
        return right.mul(Mth.cos(a)).add(up.mul(Mth.sin(a))).normalize();
    }

    /**
     * Builds a bolt lying on a sphere's surface: the straight chord from
     * {@code start} to {@code end} is subdivided then projected radially
     * onto the sphere {@code centre}/{@code radius}.
     */
    public static void onSphere(List<Arc> out, Vector3f centre, float radius,
                                Vector3f start, Vector3f end, RandomSource rng,
                                int levels, float chaos, float width, float alpha, int branches) {
        // A fresh list gives this bolt its own 900-arc budget, so out itself can grow past the
        // cap.
        List<Arc> raw = new ArrayList<>();
        split(raw, start, end, rng, levels, chaos, width, alpha, branches);
        for (Arc s : raw) {
            out.add(new Arc(project(s.from(), centre, radius), project(s.to(), centre, radius),
                    s.width(), s.alpha()));
        }
    }

    private static Vector3f project(Vector3f p, Vector3f centre, float radius) {
        Vector3f d = new Vector3f(p).sub(centre);
        float len = d.length();
        // A point at the centre has no direction, so it collapses to the centre.
        if (len < 1.0E-4f) return new Vector3f(centre);
        return d.mul(radius / len).add(centre);
    }
}
