package com.evdalix.client;

import com.evdalix.entity.Terrain;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Quad primitives written straight into a {@link VertexConsumer}. The ground
 * primitives take a {@link com.evdalix.entity.Terrain} and add its
 * {@link com.evdalix.entity.Terrain#lift} to the height, so they follow a
 * sloping surface; the rest are placed freely in the matrix's space.
 */
public final class Geo {

    private Geo() {
    }

    /** Length of each piece a ground stroke is cut into. */
    private static final float STROKE_STEP = 1.5f;

    /**
     * Surface-following annulus between {@code rIn} and {@code rOut}, swept by
     * {@code fraction} of a circle from {@code angle0} (0 draws nothing, 1 a
     * full ring). The inner edge has alpha {@code aIn}, the outer edge
     * {@code aOut}.
     */
    public static void band(Matrix4f m, VertexConsumer vc, Terrain ground, float y, float rIn, float rOut,
            int segments, float angle0, float fraction, float r, float g, float b, float aIn, float aOut) {
        // At least one step: segments 64 and fraction 0.3 give ceil(19.2) = 20 steps across 0.3 of
        // a turn. Fraction 0 still writes one quad, but with zero span it has no area.
        int steps = Math.max(1, Mth.ceil(segments * Mth.clamp(fraction, 0, 1)));
        float span = (float) (Math.PI * 2.0) * Mth.clamp(fraction, 0, 1);
        for (int i = 0; i < steps; i++) {
            float a0 = angle0 + span * ((float) i / steps);
            float a1 = angle0 + span * ((float) (i + 1) / steps);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            ground(m, vc, ground, y, c0 * rIn, s0 * rIn, r, g, b, aIn);
            ground(m, vc, ground, y, c1 * rIn, s1 * rIn, r, g, b, aIn);
            ground(m, vc, ground, y, c1 * rOut, s1 * rOut, r, g, b, aOut);
            ground(m, vc, ground, y, c0 * rOut, s0 * rOut, r, g, b, aOut);
        }
    }

    /** Solid disk: a fan from the centre (alpha {@code aCentre}) to the rim (alpha {@code aEdge}). */
    public static void disc(Matrix4f m, VertexConsumer vc, Terrain ground, float y,
            float radius, int segments, float r, float g, float b, float aCentre, float aEdge) {
        // The centre sits at the ground height sampled at the centre; the rim
        // follows the ground per vertex.
        float centreY = y + ground.lift(0, 0);
        // The centre vertex is written twice, so each wedge is a triangle drawn as a quad.
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / segments);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / segments);
            vertex(m, vc, 0, centreY, 0, r, g, b, aCentre);
            vertex(m, vc, 0, centreY, 0, r, g, b, aCentre);
            ground(m, vc, ground, y, Mth.cos(a1) * radius, Mth.sin(a1) * radius, r, g, b, aEdge);
            ground(m, vc, ground, y, Mth.cos(a0) * radius, Mth.sin(a0) * radius, r, g, b, aEdge);
        }
    }

    /** Radial tick marks between two radii, every {@code emphasis}th one reaching {@code rOutLong}. */
    public static void ticks(Matrix4f m, VertexConsumer vc, Terrain ground, float y,
            float rIn, float rOut, float rOutLong, int count, int emphasis,
            float angle0, float halfWidth, float fraction, float r, float g, float b, float a) {
        // Ticks keep their count-spaced angles and fraction reveals the first ones: count 60 at
        // fraction 0.5 draws ticks 0 to 29. Fraction 0 draws none.
        int drawn = Math.max(0, Mth.ceil(count * Mth.clamp(fraction, 0, 1)));
        for (int i = 0; i < drawn; i++) {
            float ang = angle0 + (float) (Math.PI * 2.0 * i / count);
            float dx = Mth.cos(ang), dz = Mth.sin(ang);
            // Tangential half-width, so each tick keeps the same thickness
            // along its length.
            float px = -dz * halfWidth, pz = dx * halfWidth;
            // emphasis of 0 or less gives no long ticks; otherwise tick 0 is always long. count 60
            // with emphasis 5 gives 12 long ticks.
            float far = (emphasis > 0 && i % emphasis == 0) ? rOutLong : rOut;

            ground(m, vc, ground, y, dx * rIn - px, dz * rIn - pz, r, g, b, a);
            ground(m, vc, ground, y, dx * far - px, dz * far - pz, r, g, b, a);
            ground(m, vc, ground, y, dx * far + px, dz * far + pz, r, g, b, a);
            ground(m, vc, ground, y, dx * rIn + px, dz * rIn + pz, r, g, b, a);
        }
    }

    /** A stroke along the ground between two points. */
    public static void stroke(Matrix4f m, VertexConsumer vc, Terrain ground, float y,
            float x1, float z1, float x2, float z2, float halfWidth, float r, float g, float b, float a) {
        float dx = x2 - x1, dz = z2 - z1;
        float len = Mth.sqrt(dx * dx + dz * dz);
        // Shorter strokes are dropped before the division by len.
        if (len < 1e-4f) {
            return;
        }
        // Perpendicular in the ground plane, so the stroke keeps its width
        // whatever way it runs.
        float px = -dz / len * halfWidth, pz = dx / len * halfWidth;
        // Cut the stroke into pieces, each sampling the ground at its ends, so
        // it follows the surface between the endpoints.
        int steps = Math.max(1, Mth.ceil(len / STROKE_STEP));
        float ax = x1, az = z1, ay = y + ground.lift(x1, z1);
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            float bx = x1 + dx * t, bz = z1 + dz * t;
            float by = y + ground.lift(bx, bz);
            vertex(m, vc, ax - px, ay, az - pz, r, g, b, a);
            vertex(m, vc, bx - px, by, bz - pz, r, g, b, a);
            vertex(m, vc, bx + px, by, bz + pz, r, g, b, a);
            vertex(m, vc, ax + px, ay, az + pz, r, g, b, a);
            // Each piece starts where the last ended, with the same sampled height, so neighbours
            // meet with no gap.
            ax = bx;
            az = bz;
            ay = by;
        }
    }

    /** The skip-{@code step} star polygon, surface-following. */
    public static void star(Matrix4f m, VertexConsumer vc, Terrain ground, float y,
            float radius, int points, int step, float angle0, float halfWidth, float fraction,
            float r, float g, float b, float a) {
        // Edges are revealed in index order; fraction 0 draws none.
        int drawn = Math.max(0, Mth.ceil(points * Mth.clamp(fraction, 0, 1)));
        for (int i = 0; i < drawn; i++) {
            float a0 = angle0 + (float) (Math.PI * 2.0 * i / points);
            // The edge joins point i to point i + step, wrapping round. points 5 with step 2 gives
            // a pentagram, points 6 with step 2 two triangles, and step 1 the plain polygon
            // outline.
            float a1 = angle0 + (float) (Math.PI * 2.0 * ((i + step) % points) / points);
            stroke(m, vc, ground, y, Mth.cos(a0) * radius, Mth.sin(a0) * radius,
                    Mth.cos(a1) * radius, Mth.sin(a1) * radius, halfWidth, r, g, b, a);
        }
    }

    /**
     * A flat textured square centred on {@code (cx,cz)}, rotated to
     * {@code facing}, lying at one height: the ground height under its centre.
     * {@code half} is half its side length.
     */
    public static void seat(Matrix4f m, VertexConsumer vc, Terrain ground, float y,
            float cx, float cz, float half, float facing, float u0, float v0, float u1, float v1,
            float r, float g, float b, float a) {
        float fx = Mth.cos(facing), fz = Mth.sin(facing);
        // The side axis is facing turned a quarter circle in the ground plane.
        float sx = -fz, sz = fx;
        // One height for all four corners, so the square stays flat instead of bending over a
        // slope.
        float sy = y + ground.lift(cx, cz);

        vertex(m, vc, cx - fx * half - sx * half, sy, cz - fz * half - sz * half, r, g, b, a, u0, v1);
        vertex(m, vc, cx + fx * half - sx * half, sy, cz + fz * half - sz * half, r, g, b, a, u0, v0);
        vertex(m, vc, cx + fx * half + sx * half, sy, cz + fz * half + sz * half, r, g, b, a, u1, v0);
        vertex(m, vc, cx - fx * half + sx * half, sy, cz - fz * half + sz * half, r, g, b, a, u1, v1);
    }

    /**
     * A surface-following annulus carrying a texture strip, swept by
     * {@code fraction} of a circle (0 draws nothing, 1 a whole ring). U runs
     * round the ring, {@code repeats} times over the swept part and offset by
     * {@code scroll}.
     */
    public static void script(Matrix4f m, VertexConsumer vc, Terrain ground, float y,
            float rIn, float rOut, int segments, float angle0, float fraction,
            float repeats, float scroll, float r, float g, float b, float a) {
        int steps = Math.max(1, Mth.ceil(segments * Mth.clamp(fraction, 0, 1)));
        float span = (float) (Math.PI * 2.0) * Mth.clamp(fraction, 0, 1);
        for (int i = 0; i < steps; i++) {
            float f0 = (float) i / steps, f1 = (float) (i + 1) / steps;
            float a0 = angle0 + span * f0, a1 = angle0 + span * f1;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // U follows the ring; V is 1 on the inner edge and 0 on the outer.
            float u0 = f0 * repeats + scroll, u1 = f1 * repeats + scroll;
            ground(m, vc, ground, y, c0 * rIn, s0 * rIn, r, g, b, a, u0, 1);
            ground(m, vc, ground, y, c1 * rIn, s1 * rIn, r, g, b, a, u1, 1);
            ground(m, vc, ground, y, c1 * rOut, s1 * rOut, r, g, b, a, u1, 0);
            ground(m, vc, ground, y, c0 * rOut, s0 * rOut, r, g, b, a, u0, 0);
        }
    }

    /** A textured square spanned by the given {@code right} and {@code up} axes, e.g. a camera-facing quad. */
    public static void billboard(Matrix4f m, VertexConsumer vc, float cx, float cy, float cz,
            org.joml.Vector3f right, org.joml.Vector3f up, float half,
            float u0, float v0, float u1, float v1, float r, float g, float b, float a) {
        // right and up are scaled only by half, so a square of side 2 * half needs them unit
        // length and perpendicular.
        float rx = right.x * half, ry = right.y * half, rz = right.z * half;
        float ux = up.x * half, uy = up.y * half, uz = up.z * half;
        vertex(m, vc, cx - rx - ux, cy - ry - uy, cz - rz - uz, r, g, b, a, u0, v1);
        vertex(m, vc, cx + rx - ux, cy + ry - uy, cz + rz - uz, r, g, b, a, u1, v1);
        vertex(m, vc, cx + rx + ux, cy + ry + uy, cz + rz + uz, r, g, b, a, u1, v0);
        vertex(m, vc, cx - rx + ux, cy - ry + uy, cz - rz + uz, r, g, b, a, u0, v0);
    }

    /**
     * A textured frustum between two heights, radius {@code r0} at the bottom
     * and {@code r1} at the top. U runs round the column; V spans
     * {@code vSpan} from bottom to top, offset by {@code vScroll}.
     */
    public static void column(Matrix4f m, VertexConsumer vc, float x, float z,
            float y0, float y1, float r0, float r1, int segments, float angle0, float vSpan,
            float vScroll, float r, float g, float b, float aBottom, float aTop) {
        for (int i = 0; i < segments; i++) {
            float a0 = angle0 + (float) (Math.PI * 2.0 * i / segments);
            float a1 = angle0 + (float) (Math.PI * 2.0 * (i + 1) / segments);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // U advances with each segment, so the texture wraps once round
            // the column.
            float u0 = (float) i / segments, u1 = (float) (i + 1) / segments;
            // The bottom edge takes the larger V, the top edge vScroll.
            vertex(m, vc, x + c0 * r0, y0, z + s0 * r0, r, g, b, aBottom, u0, vScroll + vSpan);
            vertex(m, vc, x + c1 * r0, y0, z + s1 * r0, r, g, b, aBottom, u1, vScroll + vSpan);
            vertex(m, vc, x + c1 * r1, y1, z + s1 * r1, r, g, b, aTop, u1, vScroll);
            vertex(m, vc, x + c0 * r1, y1, z + s0 * r1, r, g, b, aTop, u0, vScroll);
        }
    }

    /**
     * An untextured frustum between two heights: the same lathe as
     * {@link #column} with a fixed UV, fading from {@code aBottom} to
     * {@code aTop}.
     */
    public static void columnPlain(Matrix4f m, VertexConsumer vc, float x, float z,
            float y0, float y1, float r0, float r1, int segments, float angle0,
            float r, float g, float b, float aBottom, float aTop) {
        for (int i = 0; i < segments; i++) {
            float a0 = angle0 + (float) (Math.PI * 2.0 * i / segments);
            float a1 = angle0 + (float) (Math.PI * 2.0 * (i + 1) / segments);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            vertex(m, vc, x + c0 * r0, y0, z + s0 * r0, r, g, b, aBottom);
            vertex(m, vc, x + c1 * r0, y0, z + s1 * r0, r, g, b, aBottom);
            vertex(m, vc, x + c1 * r1, y1, z + s1 * r1, r, g, b, aTop);
            vertex(m, vc, x + c0 * r1, y1, z + s0 * r1, r, g, b, aTop);
        }
    }

    /**
     * A filament: a ribbon between two points that turns to face the viewer.
     * The ends may differ in alpha ({@code aFrom}, {@code aTo}).
     */
    public static void strand(Matrix4f m, VertexConsumer vc, org.joml.Vector3f from,
            org.joml.Vector3f to, org.joml.Vector3f viewer,
            float halfWidth, float r, float g, float b, float aFrom, float aTo) {
        org.joml.Vector3f run = new org.joml.Vector3f(to).sub(from);
        float len = run.length();
        // Too short to normalize; nothing is drawn.
        if (len < 1e-4f) {
            return;
        }
        org.joml.Vector3f mid = new org.joml.Vector3f(from).add(to).mul(0.5f);
        org.joml.Vector3f toViewer = new org.joml.Vector3f(viewer).sub(mid);
        // Perpendicular to both the run and the line from the midpoint to the viewer, so the
        // ribbon's flat side points at the viewer.
        org.joml.Vector3f side = new org.joml.Vector3f(run).cross(toViewer);
        if (side.lengthSquared() < 1e-8f) {
            // Viewer on the line itself: fall back to the world up axis.
            side = new org.joml.Vector3f(run).cross(new org.joml.Vector3f(0, 1, 0));
        }
        side.normalize().mul(halfWidth);

        vertex(m, vc, from.x - side.x, from.y - side.y, from.z - side.z, r, g, b, aFrom);
        vertex(m, vc, to.x - side.x, to.y - side.y, to.z - side.z, r, g, b, aTo);
        vertex(m, vc, to.x + side.x, to.y + side.y, to.z + side.z, r, g, b, aTo);
        vertex(m, vc, from.x + side.x, from.y + side.y, from.z + side.z, r, g, b, aFrom);
    }

    /**
     * Per-vertex alpha factor for {@link #sphere} and {@link #blob}, given the
     * unit-sphere direction and the vertex's texture coordinates.
     */
    public interface Shade {
        /** Alpha multiplier at sphere-direction {@code (nx,ny,nz)} and texture coordinate {@code (u,v)}. */
        float at(float nx, float ny, float nz, float u, float v);
    }

    /** A textured lat/long sphere whose per-vertex alpha is scaled by {@code shade}. */
    public static void sphere(Matrix4f m, VertexConsumer vc, float cx, float cy, float cz,
            float radius, int segments, int rings, float uRepeat, float uScroll, float vScroll,
            float r, float g, float b, float a, Shade shade) {
        for (int ring = 0; ring < rings; ring++) {
            float v0 = (float) ring / rings, v1 = (float) (ring + 1) / rings;
            // phi runs 0 to π and ny = cos phi, so ring 0 is the top pole and V grows downwards.
            // At the poles two corners coincide and the quad draws as a triangle.
            float phi0 = (float) (Math.PI * v0), phi1 = (float) (Math.PI * v1);
            float sp0 = Mth.sin(phi0), cp0 = Mth.cos(phi0);
            float sp1 = Mth.sin(phi1), cp1 = Mth.cos(phi1);
            for (int seg = 0; seg < segments; seg++) {
                // U runs 0 to 1 once round before uRepeat and uScroll; the last segment's u1 of 1
                // closes the seam.
                float u0 = (float) seg / segments, u1 = (float) (seg + 1) / segments;
                float th0 = (float) (Math.PI * 2.0 * u0), th1 = (float) (Math.PI * 2.0 * u1);
                float st0 = Mth.sin(th0), ct0 = Mth.cos(th0);
                float st1 = Mth.sin(th1), ct1 = Mth.cos(th1);

                shaded(m, vc, cx, cy, cz, radius, ct0 * sp0, cp0, st0 * sp0,
                        u0 * uRepeat + uScroll, v0 + vScroll, r, g, b, a, shade);
                shaded(m, vc, cx, cy, cz, radius, ct1 * sp0, cp0, st1 * sp0,
                        u1 * uRepeat + uScroll, v0 + vScroll, r, g, b, a, shade);
                shaded(m, vc, cx, cy, cz, radius, ct1 * sp1, cp1, st1 * sp1,
                        u1 * uRepeat + uScroll, v1 + vScroll, r, g, b, a, shade);
                shaded(m, vc, cx, cy, cz, radius, ct0 * sp1, cp1, st0 * sp1,
                        u0 * uRepeat + uScroll, v1 + vScroll, r, g, b, a, shade);
            }
        }
    }

    private static void shaded(Matrix4f m, VertexConsumer vc, float cx, float cy, float cz,
            float radius, float nx, float ny, float nz, float u, float v,
            float r, float g, float b, float a, Shade shade) {
        // shade receives the unit-sphere direction and the final UV; its result multiplies the
        // alpha.
        float k = shade.at(nx, ny, nz, u, v);
        vertex(m, vc, cx + nx * radius, cy + ny * radius, cz + nz * radius,
                r, g, b, a * k, u, v);
    }

    /**
     * A quadratic bezier filament from {@code from} to {@code to} through the
     * pull of {@code control}, built as a row of {@link #strand}s so each
     * segment turns to the viewer.
     *
     * {@code taper} thins the ends relative to the middle (0 keeps an even
     * width, 1 draws the ends to nothing). {@code aFrom} and {@code aTo} fade
     * the alpha along the arc.
     */
    public static void arc(Matrix4f m, VertexConsumer vc, org.joml.Vector3f from,
            org.joml.Vector3f control, org.joml.Vector3f to, org.joml.Vector3f viewer,
            int steps, float halfWidth, float taper, float r, float g, float b,
            float aFrom, float aTo) {
        org.joml.Vector3f previous = new org.joml.Vector3f(from);
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            float s = 1f - t;
            // At t = 1 the weights are 0, 0, 1, so the last point is to exactly.
            org.joml.Vector3f point = new org.joml.Vector3f(
                    s * s * from.x + 2 * s * t * control.x + t * t * to.x,
                    s * s * from.y + 2 * s * t * control.y + t * t * to.y,
                    s * s * from.z + 2 * s * t * control.z + t * t * to.z);
            // Triangular weight: 1 at the middle of the arc, 0 at both ends.
            float mid = 1f - Math.abs(t - 0.5f) * 2f;
            // With taper 1 the ends reach width 0; with taper 0.5 they keep half of halfWidth.
            // Width and alpha are taken at each segment's far end, so every strand has one alpha
            // and the first uses t = 1/steps. steps of 0 or less draws nothing.
            float width = halfWidth * (1f - taper + taper * mid);
            float alpha = Mth.lerp(t, aFrom, aTo);
            strand(m, vc, previous, point, viewer, width, r, g, b, alpha, alpha);
            previous = point;
        }
    }

    /**
     * A flat ribbon from {@code from} to {@code to} that turns to face the
     * viewer: {@link #strand} with its own half-width at each end.
     */
    public static void taper(Matrix4f m, VertexConsumer vc, org.joml.Vector3f from,
            org.joml.Vector3f to, org.joml.Vector3f viewer, float halfFrom, float halfTo,
            float r, float g, float b, float aFrom, float aTo) {
        org.joml.Vector3f run = new org.joml.Vector3f(to).sub(from);
        // A zero-length ribbon is dropped before normalizing.
        if (run.lengthSquared() < 1e-6f) {
            return;
        }
        org.joml.Vector3f mid = new org.joml.Vector3f(from).add(to).mul(0.5f);
        org.joml.Vector3f side = new org.joml.Vector3f(run)
                .cross(new org.joml.Vector3f(viewer).sub(mid));
        if (side.lengthSquared() < 1e-8f) {
            side = new org.joml.Vector3f(run).cross(new org.joml.Vector3f(0, 1, 0));
        }
        side.normalize();
        org.joml.Vector3f a = new org.joml.Vector3f(side).mul(halfFrom);
        org.joml.Vector3f c = new org.joml.Vector3f(side).mul(halfTo);
        vertex(m, vc, from.x - a.x, from.y - a.y, from.z - a.z, r, g, b, aFrom);
        vertex(m, vc, to.x - c.x, to.y - c.y, to.z - c.z, r, g, b, aTo);
        vertex(m, vc, to.x + c.x, to.y + c.y, to.z + c.z, r, g, b, aTo);
        vertex(m, vc, from.x + a.x, from.y + a.y, from.z + a.z, r, g, b, aFrom);
    }

    /**
     * An ellipsoid with radii {@code rx, ry, rz} whose upper part is shifted
     * horizontally along {@code (leanX, leanZ)} by an amount scaled by
     * {@code lean}.
     */
    public static void blob(Matrix4f m, VertexConsumer vc, float cx, float cy, float cz,
            float rx, float ry, float rz, float leanX, float leanZ, float lean,
            int segments, int rings, float uRepeat, float uScroll, float vScroll,
            float r, float g, float b, float a, Shade shade) {
        for (int ring = 0; ring < rings; ring++) {
            float v0 = (float) ring / rings, v1 = (float) (ring + 1) / rings;
            float phi0 = (float) (Math.PI * v0), phi1 = (float) (Math.PI * v1);
            float sp0 = Mth.sin(phi0), cp0 = Mth.cos(phi0);
            float sp1 = Mth.sin(phi1), cp1 = Mth.cos(phi1);
            for (int seg = 0; seg < segments; seg++) {
                float u0 = (float) seg / segments, u1 = (float) (seg + 1) / segments;
                float th0 = (float) (Math.PI * 2.0 * u0), th1 = (float) (Math.PI * 2.0 * u1);
                float st0 = Mth.sin(th0), ct0 = Mth.cos(th0);
                float st1 = Mth.sin(th1), ct1 = Mth.cos(th1);

                leaned(m, vc, cx, cy, cz, rx, ry, rz, leanX, leanZ, lean,
                        ct0 * sp0, cp0, st0 * sp0, u0 * uRepeat + uScroll, v0 + vScroll, r, g, b, a, shade);
                leaned(m, vc, cx, cy, cz, rx, ry, rz, leanX, leanZ, lean,
                        ct1 * sp0, cp0, st1 * sp0, u1 * uRepeat + uScroll, v0 + vScroll, r, g, b, a, shade);
                leaned(m, vc, cx, cy, cz, rx, ry, rz, leanX, leanZ, lean,
                        ct1 * sp1, cp1, st1 * sp1, u1 * uRepeat + uScroll, v1 + vScroll, r, g, b, a, shade);
                leaned(m, vc, cx, cy, cz, rx, ry, rz, leanX, leanZ, lean,
                        ct0 * sp1, cp1, st0 * sp1, u0 * uRepeat + uScroll, v1 + vScroll, r, g, b, a, shade);
            }
        }
    }

    /** A unit-sphere point scaled to {@code r[xyz]} and shifted along the lean direction. */
    private static void leaned(Matrix4f m, VertexConsumer vc, float cx, float cy, float cz,
            float rx, float ry, float rz, float leanX, float leanZ, float lean,
            float nx, float ny, float nz, float u, float v, float r, float g, float b, float a,
            Shade shade) {
        // shade sees the unscaled, unshifted unit direction, as in sphere.
        float k = shade.at(nx, ny, nz, u, v);
        // The shift grows with height: none at the bottom pole, full at the top.
        float slide = (ny * 0.5f + 0.5f) * lean * ry;
        vertex(m, vc, cx + nx * rx + leanX * slide, cy + ny * ry, cz + nz * rz + leanZ * slide,
                r, g, b, a * k, u, v);
    }

    /**
     * A tube along a world-space path: a ring of {@code sides} is swept along
     * it, following the path's bends.
     *
     * {@code bright} scales the alpha per path point; {@code radius} sizes
     * each ring. V advances by {@code uScale} per path point, offset by
     * {@code uScroll}.
     */
    public static void tube(Matrix4f m, VertexConsumer vc, org.joml.Vector3f[] path,
            float[] radius, float[] bright, int sides,
            float uScale, float uScroll, float r, float g, float b, float a) {
        // Fewer than two points draws nothing. radius and bright need at least path.length
        // entries.
        if (path.length < 2) {
            return;
        }
        // Parallel-transport the ring: carry the previous side vector forward,
        // flattened against the new tangent, so the tube does not twist as it
        // bends.
        org.joml.Vector3f[] side = new org.joml.Vector3f[path.length];
        org.joml.Vector3f[] out = new org.joml.Vector3f[path.length];
        org.joml.Vector3f carried = null;
        for (int i = 0; i < path.length; i++) {
            // Forward difference for every point but the last, which looks back. Coincident points
            // get world up as their tangent so normalize never sees zero.
            org.joml.Vector3f ahead = i + 1 < path.length
                    ? new org.joml.Vector3f(path[i + 1]).sub(path[i])
                    : new org.joml.Vector3f(path[i]).sub(path[i - 1]);
            if (ahead.lengthSquared() < 1e-8f) {
                ahead.set(0, 1, 0);
            }
            ahead.normalize();
            if (carried == null) {
                org.joml.Vector3f axis = Math.abs(ahead.y) > 0.9f
                        ? new org.joml.Vector3f(1, 0, 0) : new org.joml.Vector3f(0, 1, 0);
                carried = new org.joml.Vector3f(ahead).cross(axis).normalize();
            } else {
                // sub changes carried in place; that is harmless because carried is replaced at
                // the end of this branch. Removing the tangent component keeps the side vector
                // perpendicular to the new tangent.
                org.joml.Vector3f fixed = carried.sub(new org.joml.Vector3f(ahead).mul(carried.dot(ahead)));
                // The carried side vector lies along the new tangent (the path doubled back), so
                // it is rebuilt from a fixed axis as for the first point.
                if (fixed.lengthSquared() < 1e-6f) {
                    org.joml.Vector3f axis = Math.abs(ahead.y) > 0.9f
                            ? new org.joml.Vector3f(1, 0, 0) : new org.joml.Vector3f(0, 1, 0);
                    fixed = new org.joml.Vector3f(ahead).cross(axis);
                }
                carried = fixed.normalize();
            }
            side[i] = new org.joml.Vector3f(carried);
            // Tangent, side and out are unit and mutually perpendicular, so each ring is a true
            // circle of the given radius.
            out[i] = new org.joml.Vector3f(ahead).cross(carried).normalize();
        }

        for (int i = 0; i < path.length - 1; i++) {
            // V grows by uScale per path point; uScale 0.25 repeats the texture every four points.
            float v0 = i * uScale + uScroll, v1 = (i + 1) * uScale + uScroll;
            for (int f = 0; f < sides; f++) {
                float a0 = (float) (Math.PI * 2.0 * f / sides);
                float a1 = (float) (Math.PI * 2.0 * (f + 1) / sides);
                // U runs 0 to 1 once round the tube; at f + 1 = sides the angle reaches 2π and
                // closes the ring.
                float u0 = (float) f / sides, u1 = (float) (f + 1) / sides;
                ring(m, vc, path[i], side[i], out[i], a0, radius[i], u0, v0, r, g, b, a * bright[i]);
                ring(m, vc, path[i + 1], side[i + 1], out[i + 1], a0, radius[i + 1], u0, v1, r, g, b, a * bright[i + 1]);
                ring(m, vc, path[i + 1], side[i + 1], out[i + 1], a1, radius[i + 1], u1, v1, r, g, b, a * bright[i + 1]);
                ring(m, vc, path[i], side[i], out[i], a1, radius[i], u1, v0, r, g, b, a * bright[i]);
            }
        }
    }

    /** One ring point: the circle position at {@code angle} and {@code radius}, in the transported frame. */
    private static void ring(Matrix4f m, VertexConsumer vc, org.joml.Vector3f at,
            org.joml.Vector3f side, org.joml.Vector3f out, float angle, float radius, float u, float v,
            float r, float g, float b, float a) {
        float c = Mth.cos(angle) * radius, s = Mth.sin(angle) * radius;
        vertex(m, vc, at.x + side.x * c + out.x * s, at.y + side.y * c + out.y * s, at.z + side.z * c + out.z * s,
                r, g, b, a, u, v);
    }

    /**
     * A quadratic bezier between two world points, sampled at
     * {@code stations + 1} points: the control point is the midpoint pushed
     * {@code sag} downward, so the curve hangs rather than lying straight.
     */
    public static Vector3f[] curve(Vector3f from, Vector3f to, float sag, int stations) {
        // The bezier midpoint is a quarter of each end plus half the control, so the middle sample
        // hangs sag/2 below the chord's midpoint: sag 2 drops it by 1. Only an even stations count
        // samples that exact middle.
        Vector3f control = new Vector3f(from).add(to).mul(0.5f).add(0, -sag, 0);
        // stations + 1 points; the first equals from and the last equals to. stations must be at
        // least 1, since t divides by it.
        Vector3f[] path = new Vector3f[stations + 1];
        for (int i = 0; i <= stations; i++) {
            float t = (float) i / stations;
            float k = 1f - t;
            path[i] = new Vector3f(
                    k * k * from.x + 2 * k * t * control.x + t * t * to.x,
                    k * k * from.y + 2 * k * t * control.y + t * t * to.y,
                    k * k * from.z + 2 * k * t * control.z + t * t * to.z);
        }
        return path;
    }

    /**
     * A faceted crystal along {@code axis}: {@code sides} facets run from a
     * base ring of {@code radius} up to a narrower shoulder ring at
     * {@code shoulder * height}, turned by {@code twist}. Unless the shoulder
     * is at the top, each facet is capped by a triangle to the tip.
     */
    public static void prism(Matrix4f m, VertexConsumer vc, org.joml.Vector3f base,
            org.joml.Vector3f axis, float height, float radius, float shoulder, int sides,
            float twist, float r, float g, float b, float aBase, float aTip) {
        org.joml.Vector3f up = new org.joml.Vector3f(axis);
        if (up.lengthSquared() < 1e-8f) {
            return;
        }
        up.normalize();
        org.joml.Vector3f u = sideways(up);
        org.joml.Vector3f v = new org.joml.Vector3f(up).cross(u).normalize();
        float waist = radius * 0.74f;
        float lift = height * shoulder;
        org.joml.Vector3f tip = new org.joml.Vector3f(base).add(new org.joml.Vector3f(up).mul(height));
        // Alpha at the shoulder follows its height: shoulder 0.7 with aBase 1 and aTip 0 gives
        // 0.3.
        float aMid = Mth.lerp(shoulder, aBase, aTip);
        // A shoulder of 0.985 or more counts as the top, and no cap is drawn.
        boolean pointed = shoulder < 0.985f;
        for (int i = 0; i < sides; i++) {
            float t0 = (float) (Math.PI * 2.0 * i / sides);
            float t1 = (float) (Math.PI * 2.0 * (i + 1) / sides);
            org.joml.Vector3f b0 = ring(base, u, v, t0, radius, up, 0f);
            org.joml.Vector3f b1 = ring(base, u, v, t1, radius, up, 0f);
            org.joml.Vector3f s0 = ring(base, u, v, t0 + twist, waist, up, lift);
            org.joml.Vector3f s1 = ring(base, u, v, t1 + twist, waist, up, lift);
            vertex(m, vc, b0.x, b0.y, b0.z, r, g, b, aBase);
            vertex(m, vc, b1.x, b1.y, b1.z, r, g, b, aBase);
            vertex(m, vc, s1.x, s1.y, s1.z, r, g, b, aMid);
            vertex(m, vc, s0.x, s0.y, s0.z, r, g, b, aMid);
            if (pointed) {
                vertex(m, vc, s0.x, s0.y, s0.z, r, g, b, aMid);
                vertex(m, vc, s1.x, s1.y, s1.z, r, g, b, aMid);
                // The tip is written twice, turning the cap quad into a triangle.
                vertex(m, vc, tip.x, tip.y, tip.z, r, g, b, aTip);
                vertex(m, vc, tip.x, tip.y, tip.z, r, g, b, aTip);
            }
        }
    }

    /**
     * The edges of the same crystal as {@link #prism}, each struck as a
     * {@link #taper} ribbon facing the viewer: base to shoulder, round the
     * shoulder ring, and shoulder to tip.
     */
    public static void prismEdges(Matrix4f m, VertexConsumer vc, org.joml.Vector3f base,
            org.joml.Vector3f axis, float height, float radius, float shoulder, int sides,
            float twist, org.joml.Vector3f viewer, float halfWidth, float r, float g, float b, float aBase, float aTip) {
        org.joml.Vector3f up = new org.joml.Vector3f(axis);
        if (up.lengthSquared() < 1e-8f) {
            return;
        }
        up.normalize();
        org.joml.Vector3f u = sideways(up);
        org.joml.Vector3f v = new org.joml.Vector3f(up).cross(u).normalize();
        // The frame, the 0.74 waist and the shoulder lift repeat those in prism, so the edges land
        // on the faces prism draws. Change both together.
        float waist = radius * 0.74f;
        float lift = height * shoulder;
        float step = (float) (Math.PI * 2.0 / sides);
        org.joml.Vector3f tip = new org.joml.Vector3f(base).add(new org.joml.Vector3f(up).mul(height));
        float aMid = Mth.lerp(shoulder, aBase, aTip);
        for (int i = 0; i < sides; i++) {
            float t = (float) (Math.PI * 2.0 * i / sides);
            org.joml.Vector3f b0 = ring(base, u, v, t, radius, up, 0f);
            org.joml.Vector3f s0 = ring(base, u, v, t + twist, waist, up, lift);
            org.joml.Vector3f s1 = ring(base, u, v, t + twist + step, waist, up, lift);
            // Half-widths narrow from the base (full) to the shoulder (0.8) to the tip (0.25).
            taper(m, vc, b0, s0, viewer, halfWidth, halfWidth * 0.8f, r, g, b, aBase, aMid);
            taper(m, vc, s0, s1, viewer, halfWidth * 0.8f, halfWidth * 0.8f, r, g, b, aMid, aMid);
            taper(m, vc, s0, tip, viewer, halfWidth * 0.8f, halfWidth * 0.25f, r, g, b, aMid, aTip);
        }
    }

    /** Direction of the light used to flat-shade bergs. */
    private static final org.joml.Vector3f LIGHT = new org.joml.Vector3f(0.42f, 0.80f, 0.28f).normalize();
    private static final float AMBIENT = 0.38f;
    private static final float DIFFUSE = 0.72f;

    /**
     * Flat-shading factor for the triangle {@code (a,b,c)} against
     * {@link #LIGHT}: ambient plus two-sided lambert, blended in from 1 by
     * {@code shade}. A degenerate triangle gets the ambient level.
     */
    private static float light(org.joml.Vector3f a, org.joml.Vector3f b, org.joml.Vector3f c, float shade) {
        org.joml.Vector3f normal = new org.joml.Vector3f(b).sub(a).cross(new org.joml.Vector3f(c).sub(a));
        // A zero-area triangle has no normal to normalize, so it gets the ambient level.
        if (normal.lengthSquared() < 1e-9f) {
            return AMBIENT;
        }
        // The absolute value makes the lighting two-sided, so winding does not matter. The lit
        // level runs from 0.38 (edge-on) to 1.10 (facing the light); shade 0 gives a flat 1, shade
        // 1 full lighting.
        float lit = Math.abs(normal.normalize().dot(LIGHT));
        return Mth.lerp(shade, 1f, AMBIENT + DIFFUSE * lit);
    }

    /** Deterministic hash of seed and index into [0,1]: the same seed always gives the same berg. */
    private static float wobble(long seed, int index) {
        // Two multiply and xor-shift rounds, then 16 bits from the upper part divided by 65535, so
        // the result is in [0,1] with both ends reachable.
        long h = seed * 6364136223846793005L + index * 1442695040888963407L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return ((h >>> 40) & 0xFFFFL) / 65535f;
    }

    /** One quad, each corner with its own colour, in winding order. */
    private static void quad(Matrix4f m, VertexConsumer vc,
            org.joml.Vector3f p0, float r0, float g0, float b0, float a0,
            org.joml.Vector3f p1, float r1, float g1, float b1, float a1,
            org.joml.Vector3f p2, float r2, float g2, float b2, float a2,
            org.joml.Vector3f p3, float r3, float g3, float b3, float a3) {
        vertex(m, vc, p0.x, p0.y, p0.z, r0, g0, b0, a0);
        vertex(m, vc, p1.x, p1.y, p1.z, r1, g1, b1, a1);
        vertex(m, vc, p2.x, p2.y, p2.z, r2, g2, b2, a2);
        vertex(m, vc, p3.x, p3.y, p3.z, r3, g3, b3, a3);
    }

    /**
     * A low-poly berg: a foot ring of {@code sides} seeded radii joined to a
     * narrower head ring at {@code height} (tilted by {@code tilt}), with the
     * head closed by a fan to its centre. Each face is flat-shaded by
     * {@link #light}.
     */
    public static void berg(Matrix4f m, VertexConsumer vc, org.joml.Vector3f base,
            org.joml.Vector3f axis, float height, float radius, int sides,
            float tilt, long seed, float r, float g, float b, float alpha, float shade) {
        org.joml.Vector3f up = new org.joml.Vector3f(axis);
        // A zero axis or a non-positive height or radius draws nothing.
        if (up.lengthSquared() < 1e-8f || height <= 0 || radius <= 0) {
            return;
        }
        up.normalize();
        org.joml.Vector3f u = sideways(up);
        org.joml.Vector3f v = new org.joml.Vector3f(up).cross(u).normalize();

        // Each corner gets its own seeded reach, and the head ring sits
        // inside the foot by its own seeded factor.
        float[] reach = new float[sides];
        float[] rise = new float[sides];
        for (int i = 0; i < sides; i++) {
            // Reach lies in 0.72..1.28 of radius; radius 10 gives 7.2 to 12.8. The rise is the
            // head ring's radius, 0.62..0.92 of that corner's own reach, not a height.
            reach[i] = radius * (0.72f + 0.56f * wobble(seed, i * 2));
            rise[i] = reach[i] * (0.62f + 0.30f * wobble(seed, i * 2 + 1));
        }
        org.joml.Vector3f[] base1 = new org.joml.Vector3f[sides];
        org.joml.Vector3f[] top1 = new org.joml.Vector3f[sides];
        for (int i = 0; i < sides; i++) {
            float t = (float) (Math.PI * 2.0 * i / sides);
            base1[i] = ring(base, u, v, t, reach[i], up, 0);
            // The head is tilted in a seeded direction by up to `tilt`.
            float fromCentre = tilt * (Mth.cos(t) * (wobble(seed, 90) - 0.5f) * 2f
                    + Mth.sin(t) * (wobble(seed, 91) - 0.5f) * 2f);
            top1[i] = ring(base, u, v, t, rise[i], up, height + fromCentre);
        }

        for (int i = 0; i < sides; i++) {
            int j = (i + 1) % sides;
            // Corner order is foot i, foot j, head j, head i, round the outside of the wall.
            org.joml.Vector3f b0 = base1[i], b1 = base1[j], tb = top1[j], tb0 = top1[i];
            // The foot edge is darker (and slightly bluer) than the head edge.
            float lit = light(b0, b1, tb, shade);
            // With lit 1 the foot edge gets 0.66 on red and green and 0.76 on blue.
            float dark = lit * 0.66f;
            quad(m, vc, b0, r * dark, g * dark, b * (dark + 0.10f), alpha,
                    b1, r * dark, g * dark, b * (dark + 0.10f), alpha,
                    tb, r * lit, g * lit, b * lit, alpha,
                    tb0, r * lit, g * lit, b * lit, alpha);
        }

        // Close the head with a fan of degenerate quads to its centroid.
        org.joml.Vector3f crown = new org.joml.Vector3f();
        for (org.joml.Vector3f point : top1) {
            crown.add(point);
        }
        crown.mul(1f / sides);
        for (int i = 0; i < sides; i++) {
            int j = (i + 1) % sides;
            float lit = light(crown, top1[i], top1[j], shade);
            // The crown is written twice, turning the quad into the triangle crown, i, j.
            quad(m, vc, crown, r * lit, g * lit, b * lit, alpha,
                    top1[i], r * lit, g * lit, b * lit, alpha,
                    top1[j], r * lit, g * lit, b * lit, alpha,
                    crown, r * lit, g * lit, b * lit, alpha);
        }
    }

    /**
     * The outline of a {@link #berg}'s head ring, each edge struck as a
     * ribbon of half-width {@code weight} turned towards the viewer.
     */
    public static void bergRim(Matrix4f m, VertexConsumer vc, org.joml.Vector3f base,
            org.joml.Vector3f axis, float height, float radius, int sides,
            float tilt, long seed, org.joml.Vector3f viewer, float weight,
            float r, float g, float b, float alpha) {
        org.joml.Vector3f up = new org.joml.Vector3f(axis);
        // Rims with alpha at or below 0.002 are skipped.
        if (up.lengthSquared() < 1e-8f || alpha <= 0.002f) {
            return;
        }
        up.normalize();
        org.joml.Vector3f u = sideways(up);
        org.joml.Vector3f v = new org.joml.Vector3f(up).cross(u).normalize();
        org.joml.Vector3f[] crest = new org.joml.Vector3f[sides];
        for (int i = 0; i < sides; i++) {
            float t = (float) (Math.PI * 2.0 * i / sides);
            // This must reproduce berg's rise[i] exactly (same seed indices, same 0.72/0.56 and
            // 0.62/0.30 factors) and the same fromCentre, or the rim no longer sits on the head
            // ring. Change both together.
            float reach = radius * (0.72f + 0.56f * wobble(seed, i * 2))
                    * (0.62f + 0.30f * wobble(seed, i * 2 + 1));
            float fromCentre = tilt * (Mth.cos(t) * (wobble(seed, 90) - 0.5f) * 2f
                    + Mth.sin(t) * (wobble(seed, 91) - 0.5f) * 2f);
            crest[i] = ring(base, u, v, t, reach, up, height + fromCentre);
        }
        for (int i = 0; i < sides; i++) {
            org.joml.Vector3f a = crest[i];
            org.joml.Vector3f c = crest[(i + 1) % sides];
            org.joml.Vector3f along = new org.joml.Vector3f(c).sub(a);
            if (along.lengthSquared() < 1e-8f) {
                continue;
            }
            // The offset is perpendicular to the edge and to the line from the edge's start to the
            // viewer, so the ribbon faces the viewer.
            org.joml.Vector3f out = along.cross(new org.joml.Vector3f(viewer).sub(a)).normalize().mul(weight);
            quad(m, vc,
                    new org.joml.Vector3f(a).sub(out), r, g, b, alpha,
                    new org.joml.Vector3f(c).sub(out), r, g, b, alpha,
                    new org.joml.Vector3f(c).add(out), r, g, b, alpha,
                    new org.joml.Vector3f(a).add(out), r, g, b, alpha);
        }
    }

    /** A point at angle {@code t} and distance {@code reach} in the {@code (u,v)} plane, raised {@code rise} along {@code up}. */
    private static org.joml.Vector3f ring(org.joml.Vector3f base, org.joml.Vector3f u, org.joml.Vector3f v,
            float t, float reach, org.joml.Vector3f up, float rise) {
        float c = Mth.cos(t) * reach, s = Mth.sin(t) * reach;
        return new org.joml.Vector3f(
                base.x + u.x * c + v.x * s + up.x * rise,
                base.y + u.y * c + v.y * s + up.y * rise,
                base.z + u.z * c + v.z * s + up.z * rise);
    }

    private static org.joml.Vector3f sideways(org.joml.Vector3f up) {
        // Within about 26 degrees of vertical (|y| > 0.9) cross with X instead of Y, so the cross
        // product never shrinks towards zero before normalizing.
        org.joml.Vector3f axis = Math.abs(up.y) > 0.9f
                ? new org.joml.Vector3f(1, 0, 0) : new org.joml.Vector3f(0, 1, 0);
        return new org.joml.Vector3f(up).cross(axis).normalize();
    }

    /**
     * An annulus in the plane spanned by {@code right} and {@code up} around
     * {@code centre}: the same sweep as {@link #band}, but free-standing
     * instead of laid on the ground.
     */
    public static void ringIn(Matrix4f m, VertexConsumer vc, org.joml.Vector3f centre,
            org.joml.Vector3f right, org.joml.Vector3f up, float rIn, float rOut,
            int segments, float angle0, float fraction, float r, float g, float b, float aIn, float aOut) {
        // Same step count and span as band. right and up set the scale, so the radii are measured
        // in their units.
        int steps = Math.max(1, Mth.ceil(segments * Mth.clamp(fraction, 0, 1)));
        float span = (float) (Math.PI * 2.0) * Mth.clamp(fraction, 0, 1);
        for (int i = 0; i < steps; i++) {
            float a0 = angle0 + span * ((float) i / steps), a1 = angle0 + span * ((float) (i + 1) / steps);
            planar(m, vc, centre, right, up, a0, rIn, r, g, b, aIn);
            planar(m, vc, centre, right, up, a1, rIn, r, g, b, aIn);
            planar(m, vc, centre, right, up, a1, rOut, r, g, b, aOut);
            planar(m, vc, centre, right, up, a0, rOut, r, g, b, aOut);
        }
    }

    /** Disc in an arbitrary plane, centre to rim. */
    public static void discIn(Matrix4f m, VertexConsumer vc, org.joml.Vector3f centre,
            org.joml.Vector3f right, org.joml.Vector3f up, float radius, int segments,
            float r, float g, float b, float aCentre, float aEdge) {
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / segments), a1 = (float) (Math.PI * 2.0 * (i + 1) / segments);
            // The centre is written twice, so each wedge is a triangle drawn as a quad.
            vertex(m, vc, centre.x, centre.y, centre.z, r, g, b, aCentre);
            vertex(m, vc, centre.x, centre.y, centre.z, r, g, b, aCentre);
            planar(m, vc, centre, right, up, a1, radius, r, g, b, aEdge);
            planar(m, vc, centre, right, up, a0, radius, r, g, b, aEdge);
        }
    }

    /**
     * Ragged spokes in an arbitrary plane: each spoke's length and width vary
     * by a fixed per-index pattern scaled by {@code jitter}.
     */
    public static void spokesIn(Matrix4f m, VertexConsumer vc, org.joml.Vector3f centre,
            org.joml.Vector3f right, org.joml.Vector3f up, float rIn, float rOut,
            int count, float angle0, float halfWidth, float jitter,
            float r, float g, float b, float aIn, float aOut) {
        for (int i = 0; i < count; i++) {
            float a = angle0 + (float) (Math.PI * 2.0 * i / count);
            // The length factor lies between 1 - jitter and 1: jitter 0.3 gives spokes from 0.7 to
            // 1.0 of rOut.
            float far = rOut * (1f - jitter + jitter * Mth.abs(Mth.sin(i * 2.399963f)));
            // Width lies between 0.6 and 1.4 of halfWidth.
            float w = halfWidth * (0.6f + 0.8f * Mth.abs(Mth.cos(i * 1.7f)));
            // The width offset is a quarter turn from the spoke in the plane's own coordinates, so
            // it is truly sideways only when right and up are perpendicular and of equal length.
            float pa = a + (float) (Math.PI * 0.5), px = Mth.cos(pa) * w, py = Mth.sin(pa) * w;
            offset(m, vc, centre, right, up, a, rIn, px, py, r, g, b, aIn);
            offset(m, vc, centre, right, up, a, far, px, py, r, g, b, aOut);
            offset(m, vc, centre, right, up, a, far, -px, -py, r, g, b, aOut);
            offset(m, vc, centre, right, up, a, rIn, -px, -py, r, g, b, aIn);
        }
    }

    private static void planar(Matrix4f m, VertexConsumer vc, org.joml.Vector3f centre,
            org.joml.Vector3f right, org.joml.Vector3f up, float angle, float radius,
            float r, float g, float b, float a) {
        float c = Mth.cos(angle) * radius, s = Mth.sin(angle) * radius;
        vertex(m, vc, centre.x + right.x * c + up.x * s, centre.y + right.y * c + up.y * s,
                centre.z + right.z * c + up.z * s, r, g, b, a);
    }

    private static void offset(Matrix4f m, VertexConsumer vc, org.joml.Vector3f centre,
            org.joml.Vector3f right, org.joml.Vector3f up, float angle, float radius,
            float ox, float oy, float r, float g, float b, float a) {
        float c = Mth.cos(angle) * radius + ox, s = Mth.sin(angle) * radius + oy;
        vertex(m, vc, centre.x + right.x * c + up.x * s, centre.y + right.y * c + up.y * s,
                centre.z + right.z * c + up.z * s, r, g, b, a);
    }

    private static void ground(Matrix4f m, VertexConsumer vc, Terrain ground, float y, float x, float z,
            float r, float g, float b, float a) {
        // Each vertex takes the ground lift at its own x and z.
        vertex(m, vc, x, y + ground.lift(x, z), z, r, g, b, a);
    }

    private static void ground(Matrix4f m, VertexConsumer vc, Terrain ground, float y, float x, float z,
            float r, float g, float b, float a, float u, float v) {
        vertex(m, vc, x, y + ground.lift(x, z), z, r, g, b, a, u, v);
    }

    /**
     * Untextured primitives still give every vertex a UV, fixed at 0.5,0.5, so they all sample one
     * and the same texture point. Every public method writes vertices in groups of four; a
     * triangle is written as a quad with one corner repeated.
     */
    private static void vertex(Matrix4f m, VertexConsumer vc, float x, float y, float z, float r, float g, float b, float a) {
        vc.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(0.5f, 0.5f);
    }

    private static void vertex(Matrix4f m, VertexConsumer vc, float x, float y, float z, float r, float g, float b, float a, float u, float v) {
        vc.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(u, v);
    }
}
