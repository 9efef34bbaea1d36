/*
 * Builds a phoenix out of procedural geometry. The geometry hangs on a shared pose rig, and every
 * emitted vertex goes to a caller-supplied matrix and vertex consumer. A Bird bundles the pose, a
 * world offset, a time value and an alpha. Its at and along helpers turn body-local or
 * wing-fraction coordinates into world points. The spine helper turns tables of stations into
 * oriented rings, which the public passes hand to Sculpt as lofts, energy lofts or rims. Feathers,
 * plumes, ribbons, glints and flame sprites are placed directly from the rig axes, and their
 * motion is driven by the Bird's time value.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.entity.PhoenixEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PhoenixSculpt {

    public static final ResourceLocation BODY = EvdaLix.id("textures/entity/phoenix_body.png");
    public static final ResourceLocation FEATHER = EvdaLix.id("textures/entity/phoenix_feather.png");
    public static final ResourceLocation PLUME = EvdaLix.id("textures/entity/phoenix_plume.png");
    public static final ResourceLocation FLAME = EvdaLix.id("textures/entity/flame.png");
    public static final ResourceLocation WHITE = EvdaLix.id("textures/entity/white.png");

    public static final ResourceLocation FIRE_FLOW =
            EvdaLix.id("textures/entity/fire_flow.png");

    public static final ResourceLocation FLAME_FEATHER =
            EvdaLix.id("textures/entity/flame_feather.png");

    private PhoenixSculpt() {
    }

    /** One bird: the shared rig offset by a base position. */
    public record Bird(PhoenixPose p, Vector3f base, float t, float alpha,
                PhoenixEntity phoenix, boolean ghost) {
        /**
         * Maps body-local coordinates onto the rig: pose origin plus base, plus forward, up and
         * right each scaled by their coordinate times the pose scale. For example, f=1, u=0, s=0
         * at scale 2 gives origin + base + 2·fwd. Each term is built on a fresh vector, so the
         * pose axes are not modified.
         */
        Vector3f at(float f, float u, float s) {
            float sc = p.scale;
            return new Vector3f(p.at).add(base)
                    .add(new Vector3f(p.fwd).mul(f * sc))
                    .add(new Vector3f(p.up).mul(u * sc))
                    .add(new Vector3f(p.right).mul(s * sc));
        }

        /**
         * Offsets the point returned by the pose's own along for wing w at fraction k by the
         * bird's base, applied in place on that returned vector.
         */
        Vector3f along(int w, float k) {
            return p.along(w, k).add(base);
        }
    }

    // Body stations: {along, up, width, height}, in body lengths scaled by
    // the pose scale.
    private static final float[][] SPINE = {
            {-2.6f, 0.05f, 0.22f, 0.20f},
            {-1.9f, 0.12f, 0.46f, 0.42f},
            {-1.2f, 0.12f, 0.72f, 0.66f},
            {-0.4f, 0.04f, 0.88f, 0.84f},
            {0.4f, 0.05f, 0.92f, 0.92f},
            {1.0f, 0.20f, 0.80f, 0.84f},
            {1.45f, 0.55f, 0.56f, 0.60f}, // withers
            {1.80f, 0.95f, 0.42f, 0.46f}, // neck base
            {2.10f, 1.30f, 0.44f, 0.46f},
            {2.45f, 1.50f, 0.50f, 0.48f}, // nape
            {2.85f, 1.55f, 0.42f, 0.40f},
            {3.10f, 1.52f, 0.28f, 0.26f},
            {3.20f, 1.50f, 0.14f, 0.13f}, // maw base
    };

    // --- spines ---------------------------------------------------------

    /** Catmull-Rom station list to world rings on the pose rig. */
    private static Sculpt.Ring[] spine(Bird b, float[][] stations, int sub, float swell) {
        // Centres and the raw interpolated station values are collected in parallel lists, so
        // index i of c and r describe the same ring.
        List<Vector3f> c = new ArrayList<>();
        List<float[]> r = new ArrayList<>();
        for (int i = 0; i + 1 < stations.length; i++) {
            // The neighbour indices are clamped, so the first and last segments reuse their end
            // station as the missing outer control point.
            float[] s0 = stations[Math.max(0, i - 1)];
            float[] s1 = stations[i];
            float[] s2 = stations[i + 1];
            float[] s3 = stations[Math.min(stations.length - 1, i + 2)];
            for (int k = 0; k < sub; k++) {
                // t runs over [0, 1) and never reaches 1. Each shared station is therefore emitted
                // once, as the start of the next segment. For the 13-station SPINE with sub 3,
                // this yields 36 points, and the final station appended below makes 37.
                float t = (float) k / sub;
                float[] q = new float[4];
                for (int j = 0; j < 4; j++) q[j] = catmull(s0[j], s1[j], s2[j], s3[j], t);
                c.add(b.at(q[0], q[1], 0f));
                r.add(q);
            }
        }
        // The loop stops one short of the end, so the final station is added here unchanged to
        // close the curve exactly on it.
        float[] last = stations[stations.length - 1];
        c.add(b.at(last[0], last[1], 0f));
        r.add(last);
        Sculpt.Ring[] rings = new Sculpt.Ring[c.size()];
        float sc = b.p.scale;
        float v = 0f;
        for (int i = 0; i < rings.length; i++) {
            // Central-difference tangent through the neighbouring centres, falling back to
            // one-sided differences at either end.
            Vector3f t = new Vector3f(c.get(Math.min(rings.length - 1, i + 1)))
                    .sub(c.get(Math.max(0, i - 1)));
            // Coincident neighbours would give a zero tangent, so the rig forward axis stands in
            // for it.
            if (t.lengthSquared() < 1e-8f) t.set(b.p.fwd);
            t.normalize();
            // Removes the tangent component from the rig's right axis. This keeps each ring's side
            // axis aligned with the bird's right while making it perpendicular to the curve.
            Vector3f side = new Vector3f(b.p.right)
                    .sub(new Vector3f(t).mul(t.dot(b.p.right)));
            // If the tangent is almost parallel to right, the projection collapses, and the
            // unprojected right axis is used instead.
            if (side.lengthSquared() < 1e-6f) side.set(b.p.right);
            side.normalize();
            Vector3f up = new Vector3f(side).cross(t).normalize();
            // v accumulates arc length in units of 1.1 pose scales, to be used as the texture
            // coordinate along the loft. For example, centres 0.55 apart at scale 0.5 advance v by
            // 1.
            if (i > 0) v += c.get(i).distance(c.get(i - 1)) / (1.1f * sc);
            float[] q = r.get(i);
            // Width and height come from the interpolated stations, times pose scale and swell.
            // The ring carries the bird's alpha.
            rings[i] = new Sculpt.Ring(c.get(i), side, up,
                    q[2] * sc * swell, q[3] * sc * swell, v, b.alpha);
        }
        return rings;
    }

    /**
     * Uniform Catmull-Rom interpolation. At t=0 it returns start, and at t=1 the terms cancel to
     * exactly end, so consecutive segments meet without gaps.
     */
    private static float catmull(float before, float start, float end, float after, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        return 0.5f * ((2f * start)
                + (-before + end) * t
                + (2f * before - 5f * start + 4f * end - after) * t2
                + (-before + 3f * start - 3f * end + after) * t3);
    }

    // --- body frame -----------------------------------------------------

    /** Solid torso loft plus a tapered outline along each wing. */
    public static void body(Matrix4f m, VertexConsumer vc, Bird b) {
        // The torso is the SPINE table subdivided three times per gap.
        Sculpt.loft(m, vc, spine(b, SPINE, 3, 1f), 18, 3f, 1f, 1f, 1f, 0.5f);
        float sc = b.p.scale;
        // Each wing gets a three-ring tube from root to tip. Radii taper from 0.20 through 0.13 to
        // 0.05 pose scales, and heights are 70% of width.
        for (int w = 0; w < 2; w++) {
            Vector3f[] pts = {b.along(w, 0f), b.along(w, 0.5f), b.along(w, 1f)};
            float[] rad = {0.20f * sc, 0.13f * sc, 0.05f * sc};
            Vector3f n = wingNormal(b, w);
            Sculpt.Ring[] rings = new Sculpt.Ring[3];
            float v = 0f;
            for (int i = 0; i < 3; i++) {
                // The tangent is one-sided at the first and last ring, as in spine.
                Vector3f t = new Vector3f(pts[Math.min(2, i + 1)])
                        .sub(pts[Math.max(0, i - 1)]).normalize();
                // Up is the wing normal with its tangent component removed, so the flattened tube
                // lies in the wing's plane rather than the body's.
                Vector3f up = new Vector3f(n).sub(new Vector3f(t).mul(t.dot(n))).normalize();
                Vector3f side = new Vector3f(t).cross(up).normalize();
                // The same 1.1-scale arc-length v as the torso.
                if (i > 0) v += pts[i].distance(pts[i - 1]) / (1.1f * sc);
                rings[i] = new Sculpt.Ring(pts[i], side, up, rad[i], rad[i] * 0.7f, v, b.alpha);
            }
            Sculpt.loft(m, vc, rings, 10, 1f, 1f, 1f, 1f, 0.5f);
        }
    }

    /** Torso and upper beak as energy lofts; colour, alpha and shaping come
        from the caller. */
    public static void energyBody(Matrix4f m, VertexConsumer vc, Bird b,
                                  float swell, float r, float g, float bl,
                                  float aFacing, float aEdge,
                                  float power, float scroll, float wobble) {
        // The energy torso uses the same rings as the solid torso, so the two line up when drawn
        // together.
        Sculpt.energy(m, vc, spine(b, SPINE, 3, 1f), 18, 2f,
                scroll, swell, r, g, bl, aFacing, aEdge, power, wobble, b.t);
        // Upper beak only.
        float[][] upper = {
                {3.05f, 1.56f, 0.25f, 0.20f}, {3.45f, 1.46f, 0.18f, 0.14f},
                {3.80f, 1.28f, 0.10f, 0.08f}, {4.02f, 1.02f, 0.03f, 0.03f},
        };
        // The upper-beak stations match the first four of beak(), without its closing tip station.
        Sculpt.energy(m, vc, spine(b, upper, 3, 1f), 12, 1f,
                scroll, swell, r, g, bl, aFacing, aEdge, power, wobble, b.t);
    }

    /** Upper and lower beak as solid lofts. */
    public static void beak(Matrix4f m, VertexConsumer vc, Bird b) {
        // The last upper station shrinks to almost nothing and turns back slightly, which closes
        // the beak to a point.
        float[][] upper = {
                {3.05f, 1.56f, 0.25f, 0.20f}, {3.45f, 1.46f, 0.18f, 0.14f},
                {3.80f, 1.28f, 0.10f, 0.08f}, {4.02f, 1.02f, 0.03f, 0.03f},
                {4.00f, 0.92f, 0.005f, 0.005f},
        };
        float[][] lower = {
                {3.00f, 1.38f, 0.20f, 0.11f}, {3.40f, 1.30f, 0.13f, 0.07f},
                {3.70f, 1.24f, 0.03f, 0.02f},
        };
        // The two beak lofts differ only in their stations, ring segment count and the trailing
        // numeric arguments passed to Sculpt.
        Sculpt.loft(m, vc, spine(b, upper, 3, 1f), 12, 1f, 1f, 0.8f, 0.32f, 0.25f);
        Sculpt.loft(m, vc, spine(b, lower, 3, 1f), 10, 1f, 0.85f, 0.62f, 0.22f, 0.2f);
    }

    /**
     * Flips a wing normal that points against the rig's up, so both wings' normals face the same
     * side. A dot product of exactly zero leaves it as is.
     */
    private static Vector3f wingNormal(Bird b, int w) {
        Vector3f n = new Vector3f(b.p.normal[w]);
        return n.dot(b.p.up) < 0f ? n.negate() : n;
    }

    // --- feathers -------------------------------------------------------

    private static float flicker(float t, int j, int w, float depth) {
        // Length multiplier around 1 built from two sines, ranging over 1 ± 1.5·depth. With depth
        // 0.05, feather lengths vary between 0.925 and 1.075 of nominal.
        return 1f + depth * Mth.sin(t * 0.5f + j * 1.91f + w * 2.7f)
                + depth * 0.5f * Mth.sin(t * 1.3f + j * 0.77f);
    }

    /**
     * Wing feather ranks and the tail fan. The halo variant draws only the two
     * main wing ranks and the tail, slightly enlarged.
     */
    public static void feathers(Matrix4f m, VertexConsumer vc, Bird b, boolean halo,
                                float r, float g, float bl, float a) {
        PhoenixPose p = b.p;
        float sc = p.scale;
        // The halo variant enlarges lengths and widths by 10%.
        float grow = halo ? 1.1f : 1f;
        Vector3f back = new Vector3f(p.fwd).mul(-1f);
        for (int w = 0; w < 2; w++) {
            final int wing = w;
            Vector3f n = wingNormal(b, w);
            Vector3f arm = p.arm[w];
            Vector3f hand = p.hand[w];
            // Two main ranks along the arm and the hand, each feather wavering.
            rank(16, (j, k) -> {
                // The arm rank points mostly backward, tilted toward the arm by up to 0.10 of its
                // vector at the outer end.
                Vector3f dir = new Vector3f(back).add(new Vector3f(arm).mul(0.10f * k));
                // sin(j·0.9) gives each feather a fixed length offset of up to ±0.35, separate
                // from the animated flicker.
                float len = (3.3f + 0.35f * Mth.sin(j * 0.9f)) * sc
                        * flicker(b.t, j, wing, 0.05f) * grow;
                Sculpt.feather(m, vc, b.along(wing, 0.07f + 0.43f * k),
                        waver(dir, n, b.t, j, wing), n, back,
                        len, 0.90f * sc * grow, 0.07f, 0.05f, 0f, r, g, bl, a, 0.90f);
            });
            rank(12, (j, k) -> {
                // The exponent 1.4 keeps inner hand feathers close to straight back and swings
                // only the outer ones toward the hand. For example, k=0 lerps 0.18 of the way, and
                // k=1 lerps fully to the hand direction.
                Vector3f dir = new Vector3f(back).lerp(hand, 0.18f + 0.82f * (float) Math.pow(k, 1.4));
                // Offsetting the index by 20 gives this rank flicker and waver phases distinct
                // from the arm rank.
                float len = (3.5f + 2.6f * k) * sc
                        * flicker(b.t, j + 20, wing, 0.07f) * grow;
                Sculpt.feather(m, vc, b.along(wing, 0.50f + 0.48f * k),
                        waver(dir, n, b.t, j + 20, wing), n, back,
                        len, 0.82f * sc * grow, 0.10f, 0.06f, 0.01f * sc, r, g, bl, a, 0.90f);
            });
            if (!halo) {
                // Short feathers near the shoulder.
                rank(5, (j, k) -> {
                    Vector3f dir = new Vector3f(back).sub(new Vector3f(arm).mul(0.28f));
                    Sculpt.feather(m, vc, b.along(wing, 0.01f + 0.07f * k),
                            dir, n, back, 2.8f * sc, 0.85f * sc, 0.05f, 0.03f,
                            0.02f * sc, r, g, bl, a, 0.90f);
                });
                rank(24, (j, k) -> {
                    // The covert rank changes rule at fraction 0.52. The inner part follows the
                    // arm direction, and the outer part rescales k to 0..1 and swings toward the
                    // hand.
                    Vector3f dir = k < 0.52f
                            ? new Vector3f(back).add(new Vector3f(arm).mul(0.08f))
                            : new Vector3f(back).lerp(hand, 0.18f + 0.60f * (k - 0.52f) / 0.48f);
                    float len = (1.9f + 0.5f * k) * sc;
                    Sculpt.feather(m, vc, b.along(wing, 0.04f + 0.90f * k),
                            waver(dir, n, b.t, j + 40, wing), n, back, len,
                            0.78f * sc, 0.05f, 0.03f, 0.05f * sc, r, g, bl, a, 0.90f);
                });
                // Small coverts set slightly back along the wing.
                rank(28, (j, k) -> {
                    // Root moved 0.1 pose scales backward from the wing line.
                    Vector3f root = b.along(wing, 0.02f + 0.86f * k).add(new Vector3f(back).mul(0.1f * sc));
                    Vector3f dir = new Vector3f(back).add(new Vector3f(arm).mul(0.05f));
                    Sculpt.feather(m, vc, root, dir, n, back, 1.25f * sc, 0.66f * sc,
                            0.04f, 0.02f, 0.1f * sc, r, g, bl, a, 0.90f);
                });
                // Three feathers from the wing midpoint, pointing along the hand.
                rank(3, (j, k) -> Sculpt.feather(m, vc, b.along(wing, 0.50f),
                        new Vector3f(hand).mul(0.7f).add(new Vector3f(back).mul(0.3f + 0.2f * k)),
                        n, back, (1.3f + 0.3f * k) * sc, 0.5f * sc, 0.05f, 0.02f, 0.12f * sc, r, g, bl, a, 0.90f));
            }
        }
        // Tail fan.
        Vector3f root = b.at(-2.4f, 0.1f, 0f);
        // A copy of the rig up serves as both the fan's tilt axis and the feathers' normal.
        Vector3f up = new Vector3f(p.up);
        rank(11, (j, k) -> {
            // Angles spread evenly over ±0.625 radians. For example, k=0 gives -0.625, and the
            // middle feather (k=0.5) points straight back.
            float ang = (k - 0.5f) * 1.25f;
            Vector3f dir = new Vector3f(back).mul(Mth.cos(ang))
                    .add(new Vector3f(p.right).mul(Mth.sin(ang)))
                    .add(new Vector3f(up).mul(-0.12f));
            // A triangular profile makes the middle feather longest, at 5.8 scale units before
            // flicker, and the outer ones 4.4.
            float len = (4.4f + 1.4f * (1f - Math.abs(2f * k - 1f)))
                    * sc * flicker(b.t, j + 50, 0, 0.06f) * grow;
            // The small per-index offset, 0.002·j scales, staggers the fan feathers so they do not
            // share one exact surface.
            Sculpt.feather(m, vc, root, dir, up, back, len,
                    0.95f * sc * grow, 0.06f, 0.05f, 0.002f * j * sc, r, g, bl, a, 0.30f);
        });
    }

    /**
     * Pushes the normalized direction along the wing normal by up to ±0.24. The sum is not
     * renormalized afterward.
     */
    private static Vector3f waver(Vector3f dir, Vector3f n, float t, int j, int w) {
        float a = 0.16f * Mth.sin(t * 0.55f + j * 1.37f + w * 2.1f)
                + 0.08f * Mth.sin(t * 1.3f + j * 0.61f);
        return new Vector3f(dir).normalize().add(new Vector3f(n).mul(a));
    }

    /**
     * Callback receiving a feather's index and its evenly spaced fraction along the rank.
     */
    private interface Rank { void each(int index, float fraction); }

    /**
     * Fractions run from 0 to 1 inclusive. For example, a count of 5 gives 0, 0.25, 0.5, 0.75 and
     * 1. A count of 1 yields 0 to avoid dividing by zero, and a count of 0 makes no calls.
     */
    private static void rank(int count, Rank rank) {
        for (int j = 0; j < count; j++) {
            rank.each(j, count == 1 ? 0.0f : j / (count - 1.0f));
        }
    }

    // --- plumes ---------------------------------------------------------

    /** Three head plumes, plus three trailing ribbons along the flight path
        when a live phoenix is attached. */
    public static void plumes(Matrix4f m, VertexConsumer vc, Bird b) {
        PhoenixPose p = b.p;
        float sc = p.scale;
        // i = -1, 0, 1 places the plumes left, centre and right. The centre plume is longer, 4.6
        // against 3.6 scales.
        for (int i = -1; i <= 1; i++) {
            Vector3f start = b.at(2.35f, 1.85f, 0.18f * i);
            Vector3f dir = new Vector3f(p.fwd).mul(-0.72f)
                    .add(new Vector3f(p.up).mul(0.72f))
                    .add(new Vector3f(p.right).mul(0.28f * i)).normalize();
            float len = (i == 0 ? 4.6f : 3.6f) * sc * flicker(b.t, 60 + i, 0, 0.06f);
            int n = 7;
            Vector3f[] pts = new Vector3f[n];
            float[] half = new float[n];
            Vector3f at = new Vector3f(start);
            Vector3f h = new Vector3f(dir);
            for (int k = 0; k < n; k++) {
                pts[k] = new Vector3f(at);
                float u = k / (n - 1f);
                // Half-width swells along a sine bump and adds 0.18 past u = 0.75. For example,
                // u=0 gives 0.16 and u=0.5 gives about 0.496, times scale.
                half[k] = (0.16f + 0.34f * (float) Math.sin(Math.PI * Math.min(1f, u * 1.1f))
                        + (u > 0.75f ? 0.18f : 0f)) * sc;
                // The heading is bent back and down before each step, so the plume curls
                // progressively.
                h.add(new Vector3f(p.fwd).mul(-0.08f)).add(new Vector3f(p.up).mul(-0.03f)).normalize();
                // Six equal steps of len/6 make the polyline's total length equal len however much
                // it curls.
                at.add(new Vector3f(h).mul(len / (n - 1)));
            }
            Sculpt.ribbon(m, vc, pts, half, 1f, 1f, 1f, b.alpha, b.alpha);
        }
        // Ghost birds and birds without an entity get only the head plumes.
        if (!b.ghost && b.phoenix != null) {
            PhoenixEntity e = b.phoenix;
            Vector3f s = e.start();
            float entry = e.entry();
            float turn = e.turn();
            int steps = 20;
            float span = 9f;
            // Three lanes: left, centre, right.
            float[] lanes = {-0.7f, 0f, 0.7f};
            for (int lane = 0; lane < lanes.length; lane++) {
                float o = lanes[lane];
                Vector3f[] pts = new Vector3f[steps + 1];
                float[] half = new float[steps + 1];
                Vector3f right = new Vector3f(p.right);
                for (int k = 0; k <= steps; k++) {
                    // Sample times reach 9 time units into the past over 20 steps, clamped so they
                    // never go below zero.
                    float tk = Math.max(0f, b.t - span * k / steps);
                    // The first point is the bird's own position; later points
                    // follow the flight path back in time.
                    Vector3f here = k == 0
                            ? new Vector3f(p.at)
                            : PhoenixEntity.at(tk, s, entry, turn);
                    // Local travel direction from a central difference over ±0.5 time units, with
                    // the lower bound clamped at zero.
                    Vector3f d = PhoenixEntity.at(tk + 0.5f, s, entry, turn)
                            .sub(PhoenixEntity.at(Math.max(0f, tk - 0.5f), s, entry, turn));
                    if (d.lengthSquared() < 1e-6f) d.set(p.fwd);
                    d.normalize();
                    // The right vector is carried from step to step and re-projected against each
                    // new direction, giving a smoothly twisting frame along the path.
                    right.sub(new Vector3f(d).mul(d.dot(right)));
                    if (right.lengthSquared() < 1e-6f) right.set(p.right);
                    right.normalize();
                    float u = (float) k / steps;
                    // Each point sits 2.6 scales behind the path point. Its sideways spread grows
                    // from 0.4 to 2.6 times the lane offset, a travelling sine adds sway, and a u²
                    // term makes it droop downward.
                    Vector3f q = new Vector3f(here)
                            .add(new Vector3f(d).mul(-2.6f * sc))
                            .add(new Vector3f(right).mul(
                                    o * sc * (0.4f + 2.2f * u)
                                            + 0.5f * sc * u * Mth.sin(b.t * 0.33f - k * 0.45f + lane * 1.3f)))
                            .add(0f, -0.35f * sc * u * u, 0f);
                    // The bird's base is added last, so the ribbons shift with the rest of the
                    // bird.
                    pts[k] = q.add(b.base);
                    // Ribbons widen towards the end; the centre lane is a bit wider.
                    half[k] = (0.26f + 0.20f * u) * sc * (lane == 1 ? 1.15f : 1f);
                }
                Sculpt.ribbon(m, vc, pts, half, 1f, 1f, 1f, b.alpha, b.alpha);
            }
        }
    }

    // --- emphasis garnish ------------------------------------------------

    /** Outline rim along the spine. */
    public static void rims(Matrix4f m, VertexConsumer vc, Bird b, float dim) {
        // The rim reuses the torso rings. Its alpha is the 0.45 constant scaled by both dim and
        // the bird's alpha.
        Sculpt.rim(m, vc, spine(b, SPINE, 3, 1f), 18, 1.02f,
                1f, 0.72f, 0.25f, 0.45f * dim * b.alpha, 3.2f);
    }

    /** A small bright diamond on each side of the head. */
    public static void glints(Matrix4f m, VertexConsumer vc, Bird b, float dim) {
        float sc = b.p.scale;
        for (int s = -1; s <= 1; s += 2) {
            // Centred 0.40 scales to either side of the head, with corners placed back, up,
            // forward and down in the bird's forward-up plane.
            Vector3f c = b.at(2.78f, 1.64f, 0.40f * s);
            Vector3f f = new Vector3f(b.p.fwd).mul(0.16f * sc);
            Vector3f u = new Vector3f(b.p.up).mul(0.07f * sc);
            Vector3f a = new Vector3f(c).sub(f);
            Vector3f bb = new Vector3f(c).add(u);
            Vector3f cc = new Vector3f(c).add(f).add(new Vector3f(u).mul(0.3f));
            Vector3f d = new Vector3f(c).sub(u);
            float al = b.alpha * dim;
            Sculpt.vertex(m, vc, a, 1f, 0.95f, 0.7f, al, 0.5f, 0.5f);
            Sculpt.vertex(m, vc, bb, 1f, 0.95f, 0.7f, al, 0.5f, 0.5f);
            // The forward corner is given a paler, whiter colour than the other three.
            Sculpt.vertex(m, vc, cc, 1f, 1f, 0.9f, al, 0.5f, 0.5f);
            Sculpt.vertex(m, vc, d, 1f, 0.95f, 0.7f, al, 0.5f, 0.5f);
        }
    }

    /**
     * Flame sprites along the wings, back and tail. The hot variant uses
     * smaller flames whose alpha is scaled by {@code dim}.
     */
    public static void fire(Matrix4f m, VertexConsumer vc, Bird b,
                            boolean hot, float dim) {
        PhoenixPose p = b.p;
        float sc = p.scale;
        Vector3f back = new Vector3f(p.fwd).mul(-1f);
        // Flames lean backward and upward rather than following the rig up axis.
        Vector3f stream = new Vector3f(back).mul(0.85f).add(new Vector3f(p.up).mul(0.45f)).normalize();
        // The hot variant shrinks flames to 60%, and its alpha depends on dim.
        float k = hot ? 0.6f : 1f;
        float al = (hot ? 0.75f * dim : 0.9f) * b.alpha;
        // seed increases across every flame drawn here, 92 in all, so each sprite gets its own
        // breathing, sway and frame phase.
        int seed = 0;
        // Flames out at the wing feather tips.
        for (int w = 0; w < 2; w++) {
            // Fourteen flames per wing, split at u = 0.5 between the arm and the hand. For
            // example, j=7 gives u≈0.538, which falls in the hand half.
            for (int j = 0; j < 14; j++) {
                float u = j / 13f;
                Vector3f root;
                if (u < 0.5f) {
                    // The arm half maps u to wing fractions 0.07..0.47, pushed 3 scales straight
                    // back near the arm rank's tips.
                    root = b.along(w, 0.07f + 0.43f * (u / 0.5f)).add(new Vector3f(back).mul(3f * sc));
                } else {
                    float kk = (u - 0.5f) / 0.5f;
                    // Reproduces the hand rank's direction formula so the flames sit near those
                    // feathers' tips.
                    Vector3f dir = new Vector3f(back).lerp(p.hand[w], 0.18f + 0.82f * (float) Math.pow(kk, 1.4)).normalize();
                    root = b.along(w, 0.5f + 0.48f * kk).add(dir.mul((3.2f + 2.4f * kk) * sc));
                }
                flame(m, vc, root, stream, 2.4f * sc * k, 1.5f * sc * k, b.t, seed++, al);
            }
        }
        // Two fainter rows behind each wing.
        for (int w = 0; w < 2; w++) {
            for (int j = 0; j < 12; j++) {
                float kk = j / 11f;
                for (int d = 1; d <= 2; d++) {
                    // Two rows per wing position, 1.1 and 2.2 scales back, at 80% alpha.
                    Vector3f root = b.along(w, 0.05f + 0.9f * kk).add(new Vector3f(back).mul(1.1f * d * sc));
                    flame(m, vc, root, stream, 2.2f * sc * k, 1.9f * sc * k, b.t, seed++, al * 0.8f);
                }
            }
        }
        // A row along the back.
        for (int j = 0; j < 7; j++) {
            // Seven flames stepping back 0.55 body units each, from 1.0 to -2.3.
            float f = 1.0f - j * 0.55f;
            flame(m, vc, b.at(f, 0.7f, 0f), stream, 2.0f * sc * k, 1.6f * sc * k, b.t, seed++, al);
        }
        // Around the tail fan.
        for (int j = 0; j < 9; j++) {
            // The same ±0.625-radian spread as the tail fan, placed 5.2 scales out from its root.
            float ang = (j / 8f - 0.5f) * 1.25f;
            Vector3f dir = new Vector3f(back).mul(Mth.cos(ang)).add(new Vector3f(p.right).mul(Mth.sin(ang)));
            Vector3f root = b.at(-2.4f, 0.1f, 0f).add(dir.mul(5.2f * sc));
            flame(m, vc, root, stream, 2.6f * sc * k, 1.6f * sc * k, b.t, seed++, al);
        }
    }

    private static void flame(Matrix4f m, VertexConsumer vc,
                              Vector3f root, Vector3f up, float h, float w,
                              float t, int seed, float a) {
        // Height pulses between 0.45 and 1.15 of nominal.
        float breathe = 0.8f + 0.35f * Mth.sin(t * 0.7f + seed * 2.1f);
        // Frame index advances with time and is offset per seed. The cast truncates it.
        int frame = (int) (t * 0.45f + seed * 1.7f);
        // The up axis tilts by up to 0.15 in world x and z before normalizing, swaying the flame.
        Vector3f u = new Vector3f(up).add(0.15f * Mth.sin(t * 0.3f + seed), 0f,
                0.15f * Mth.cos(t * 0.27f + seed)).normalize();
        Sculpt.flame(m, vc, root, u, h * breathe, w, frame, 1f, 1f, 1f, a);
    }
}
