package com.evdalix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Organic shapes built from plain position/colour/uv quads: lofted tubes, energy and rim shells,
 * feathers, ribbons, flames and single shaded quads.
 */
public final class Sculpt {
    private Sculpt() {}

    /** A fixed key light — the same direction for every surface. */
    private static final Vector3f KEY = new Vector3f(0.35f, 1.0f, 0.25f).normalize();

    /**
     * Brightness for a surface facing {@code n}, on top of its authored tint. Independent of where
     * the viewer is: no specular, no distance term.
     */
    public static float shade(Vector3f n, float emissive) {
        // Example: facing the key light with no emissive gives 0.42 + 0.62 = 1.04. Facing straight
        // down gives 0.42 + 0.18 fill = 0.60. Emissive 1 always gives 1.
        float lambert = Math.max(0f, n.dot(KEY));
        float fill = Math.max(0f, -n.y) * 0.18f; // a little light wraps underneath
        // Capped at 1.15. The tint is multiplied by this and each channel is then clamped to 1 in
        // vertex, so strong light saturates instead of overflowing.
        return Math.min(1.15f, emissive + (1f - emissive) * (0.42f + 0.62f * lambert + fill));
    }

    /**
     * Two-sided brightness: the facing is taken through its absolute value, so both sides of a
     * flat piece are lit alike.
     */
    public static float shadeTwoSided(Vector3f n, float emissive) {
        float lambert = Math.abs(n.dot(KEY));
        // Ranges from 0.50 edge-on to 1.05 facing the light, when emissive is 0.
        return Math.min(1.15f, emissive + (1f - emissive) * (0.50f + 0.55f * lambert));
    }

    /**
     * An elliptical cross-section around {@code centre}, in the plane spanned by {@code side/up},
     * with semi-axes {@code a} and {@code b}, texture {@code v} and alpha.
     */
    public record Ring(Vector3f centre, Vector3f side, Vector3f up, float a, float b, float v, float alpha) {}

    /**
     * Loft a closed tube through the rings, one quad per side between neighbouring rings. The
     * {@code u} axis runs from 0 to {@code uWrap} around the tube.
     */
    public static void loft(Matrix4f m, VertexConsumer vc, Ring[] rings, int sides,
                            float uWrap, float r, float g, float b, float emissive) {
        // Needs at least two rings; with fewer, or with sides of 0, nothing is drawn.
        for (int i = 0; i + 1 < rings.length; i++) {
            Ring p = rings[i], q = rings[i + 1];
            for (int s = 0; s < sides; s++) {
                float t0 = Mth.TWO_PI * s / sides, t1 = Mth.TWO_PI * (s + 1) / sides;
                float u0 = uWrap * s / sides, u1 = uWrap * (s + 1) / sides;
                // Corner order p→q along t0, then q→p along t1 keeps one winding for every quad.
                corner(m, vc, p, t0, u0, r, g, b, emissive);
                corner(m, vc, q, t0, u0, r, g, b, emissive);
                corner(m, vc, q, t1, u1, r, g, b, emissive);
                corner(m, vc, p, t1, u1, r, g, b, emissive);
            }
        }
    }

    /** One lofted corner: position on the ellipse, shaded by the ellipse's normal there. */
    private static void corner(Matrix4f m, VertexConsumer vc, Ring ring, float t,
                               float u, float r, float g, float b, float emissive) {
        float cs = Mth.cos(t);
        float sn = Mth.sin(t);
        Vector3f p = new Vector3f(ring.centre)
                .add(new Vector3f(ring.side).mul(ring.a * cs))
                .add(new Vector3f(ring.up).mul(ring.b * sn));
        // The normal of an ellipse at angle t lies along (cos/a, sin/b), not (cos, sin). The 0.001
        // floor keeps a flat ring from dividing by zero.
        Vector3f n = new Vector3f(ring.side).mul(cs / Math.max(0.001f, ring.a))
                .add(new Vector3f(ring.up).mul(sn / Math.max(0.001f, ring.b)));
        // Falls back to up when side and up give no direction at all.
        if (n.lengthSquared() < 1e-8f) n.set(ring.up);
        n.normalize();
        float k = shade(n, emissive);
        vertex(m, vc, p, r * k, g * k, b * k, ring.alpha, u, ring.v);
    }

    /**
     * Emissive energy shell: alpha blends from {@code aFacing} where the surface faces the eye to
     * {@code aEdge} at the silhouette, shaped by {@code power}. Texture {@code v} is offset by
     * {@code vScroll}.
     */
    public static void energy(Matrix4f m, VertexConsumer vc, Ring[] rings, int sides,
                              float uWrap, float vScroll, float swell,
                              float r, float g, float b,
                              float aFacing, float aEdge, float power) {
        // Passing wobble 0 also resets the shared wobble state, so a previous call's wobble does
        // not carry over.
        energy(m, vc, rings, sides, uWrap, vScroll, swell, r, g, b, aFacing, aEdge, power, 0f, 0f);
    }

    /** As above, with every ring's radius wobbling around the tube over time. */
    public static void energy(Matrix4f m, VertexConsumer vc, Ring[] rings, int sides,
                              float uWrap, float vScroll, float swell,
                              float r, float g, float b,
                              float aFacing, float aEdge, float power,
                              float wobble, float time) {
        // Shared static state read by energyCorner, so two energy calls must not run at the same
        // time.
        WOBBLE = wobble;
        TIME = time;
        for (int i = 0; i + 1 < rings.length; i++) {
            Ring p = rings[i], q = rings[i + 1];
            for (int s = 0; s < sides; s++) {
                float t0 = Mth.TWO_PI * s / sides, t1 = Mth.TWO_PI * (s + 1) / sides;
                float u0 = uWrap * s / sides, u1 = uWrap * (s + 1) / sides;
                energyCorner(m, vc, p, t0, u0, vScroll, swell, r, g, b, aFacing, aEdge, power);
                energyCorner(m, vc, q, t0, u0, vScroll, swell, r, g, b, aFacing, aEdge, power);
                energyCorner(m, vc, q, t1, u1, vScroll, swell, r, g, b, aFacing, aEdge, power);
                energyCorner(m, vc, p, t1, u1, vScroll, swell, r, g, b, aFacing, aEdge, power);
            }
        }
    }

    /** Wobble amount and time of the current {@link #energy} call, read by its corners. */
    private static float WOBBLE, TIME;

    private static void energyCorner(Matrix4f m, VertexConsumer vc, Ring ring, float t,
                                     float u, float vScroll, float swell,
                                     float r, float g, float b,
                                     float aFacing, float aEdge, float power) {
        float cs = Mth.cos(t), sn = Mth.sin(t);
        float bulge = 1f;
        // The two amplitudes sum to 1, so the radius stays within 1 ± wobble. Example: wobble 0.1
        // gives 0.9× to 1.1×.
        if (WOBBLE > 0f) {
            // Two sine waves at different frequencies and speeds, so the pattern does not visibly repeat.
            bulge += WOBBLE * (0.6f * Mth.sin(t * 3f + ring.v * 4f + TIME * 0.25f)
                    + 0.4f * Mth.sin(t * 5f - ring.v * 7f + TIME * 0.41f));
        }
        Vector3f p = new Vector3f(ring.centre)
                .add(new Vector3f(ring.side).mul(ring.a * swell * bulge * cs))
                .add(new Vector3f(ring.up).mul(ring.b * swell * bulge * sn));
        // Uses the circular normal (cos, sin) whatever a and b are, so the edge fade follows the
        // circle's facing.
        Vector3f n = new Vector3f(ring.side).mul(cs).add(new Vector3f(ring.up).mul(sn)).normalize();
        // The origin is taken as the eye, so points must already be given relative to the camera.
        Vector3f toEye = new Vector3f(p).negate();
        if (toEye.lengthSquared() > 1e-6f) toEye.normalize();
        // 0 where the surface faces the eye, 1 at the silhouette. Example: dot 0.5 with power 2
        // gives 0.25.
        float edge = (float) Math.pow(1f - Math.abs(n.dot(toEye)), power);
        float a = Mth.lerp(edge, aFacing, aEdge) * ring.alpha;
        vertex(m, vc, p, r, g, b, a, u, ring.v + vScroll);
    }

    /**
     * Silhouette glow — a Fresnel rim: alpha rises toward the edges as seen from the eye, scaled
     * by {@code strength}.
     */
    public static void rim(Matrix4f m, VertexConsumer vc, Ring[] rings, int sides,
                           float swell, float r, float g, float b, float strength, float power) {
        for (int i = 0; i + 1 < rings.length; i++) {
            Ring p = rings[i], q = rings[i + 1];
            for (int s = 0; s < sides; s++) {
                float t0 = Mth.TWO_PI * s / sides, t1 = Mth.TWO_PI * (s + 1) / sides;
                rimCorner(m, vc, p, t0, swell, r, g, b, strength, power);
                rimCorner(m, vc, q, t0, swell, r, g, b, strength, power);
                rimCorner(m, vc, q, t1, swell, r, g, b, strength, power);
                rimCorner(m, vc, p, t1, swell, r, g, b, strength, power);
            }
        }
    }

    private static void rimCorner(Matrix4f m, VertexConsumer vc, Ring ring, float t,
                                  float swell, float r, float g, float b,
                                  float strength, float power) {
        float cs = Mth.cos(t), sn = Mth.sin(t);
        Vector3f p = new Vector3f(ring.centre)
                .add(new Vector3f(ring.side).mul(ring.a * swell * cs))
                .add(new Vector3f(ring.up).mul(ring.b * swell * sn));
        Vector3f n = new Vector3f(ring.side).mul(cs).add(new Vector3f(ring.up).mul(sn)).normalize();
        Vector3f toEye = new Vector3f(p).negate();
        if (toEye.lengthSquared() > 1e-6f) toEye.normalize();
        float edge = (float) Math.pow(1f - Math.abs(n.dot(toEye)), power);
        // A fixed UV at the texture's centre: the rim is a plain colour with no texture detail.
        vertex(m, vc, p, r, g, b, strength * edge * ring.alpha, 0.5f, 0.5f);
    }

    /**
     * A feather: a strip of three quads from {@code root}, lifted along the normal by
     * {@code lift}, whose heading curls toward {@code curlDir} and droops against the normal as it
     * goes. The whole feather is shaded once from its normal.
     */
    public static void feather(Matrix4f m, VertexConsumer vc,
                               Vector3f root, Vector3f dir, Vector3f normal, Vector3f curlDir,
                               float length, float width, float curl, float droop,
                               float lift, float r, float g, float b, float alpha,
                               float emissive) {
        Vector3f d = new Vector3f(dir);
        // A zero direction, or a normal parallel to it, leaves no plane to build the feather in,
        // so nothing is drawn.
        if (d.lengthSquared() < 1e-8f) return;
        d.normalize();
        Vector3f n = new Vector3f(normal).sub(new Vector3f(d).mul(d.dot(normal)));
        if (n.lengthSquared() < 1e-8f) return;
        n.normalize();                                  // perpendicular to the direction
        Vector3f side = new Vector3f(d).cross(n).normalize();
        // Shaded once from the root normal; the curl and droop do not change the brightness.
        float k = shadeTwoSided(n, emissive);

        // Three segments need four spine points.
        Vector3f[] pts = new Vector3f[3 + 1];
        Vector3f cur = new Vector3f(root).add(new Vector3f(n).mul(lift));
        pts[0] = cur;
        Vector3f heading = new Vector3f(d);
        for (int i = 1; i < pts.length; i++) {
            // t is 1/3, 2/3, 1, so the bend grows toward the tip. The heading is renormalised, so
            // every segment stays length/3 long.
            float t = i / (float) (pts.length - 1);
            // Curl toward curlDir and droop against n, more with every segment.
            heading.add(new Vector3f(curlDir).mul(curl * t)).add(new Vector3f(n).mul(-droop * t)).normalize();
            // A new vector each step, so every array entry is its own point.
            cur = new Vector3f(cur).add(new Vector3f(heading).mul(length / (pts.length - 1)));
            pts[i] = cur;
        }
        vaneQuad(m, vc, pts, side, width * 0.5f, r * k, g * k, b * k, alpha);
    }

    /**
     * A thin strip of quads along a curve, turned toward the eye. Widths come from
     * {@code halfWidths}; alpha fades from {@code a0} at the first point to {@code a1} at the last.
     */
    public static void ribbon(Matrix4f m, VertexConsumer vc, Vector3f[] pts,
                              float[] halfWidths, float r, float g, float b,
                              float a0, float a1) {
        // halfWidths must hold at least as many entries as pts.
        int n = pts.length;
        if (n < 2) return;
        Vector3f[] side = new Vector3f[n];
        for (int i = 0; i < n; i++) {
            // Central differences inside the curve; the two ends use one-sided differences.
            Vector3f tangent = new Vector3f(pts[Math.min(n - 1, i + 1)]).sub(pts[Math.max(0, i - 1)]);
            // The eye is at the origin, so −p is the view ray. Crossing it with the tangent gives
            // a width that faces the camera.
            Vector3f s = tangent.cross(new Vector3f(pts[i]).negate());    // cross with the view ray
            // A tangent along the view ray, or repeated points, gives no side; up is used instead.
            if (s.lengthSquared() < 1e-8f) s.set(0, 1, 0);
            side[i] = s.normalize().mul(halfWidths[i]);
        }
        for (int i = 0; i + 1 < n; i++) {
            float t0 = i / (float) (n - 1), t1 = (i + 1) / (float) (n - 1);
            float aa = Mth.lerp(t0, a0, a1), ab = Mth.lerp(t1, a0, a1);
            // v runs from 1 at the first point to 0 at the last.
            vertex(m, vc, new Vector3f(pts[i]).sub(side[i]), r, g, b, aa, 0f, 1f - t0);
            vertex(m, vc, new Vector3f(pts[i]).add(side[i]), r, g, b, aa, 1f, 1f - t0);
            vertex(m, vc, new Vector3f(pts[i+1]).add(side[i+1]), r, g, b, ab, 1f, 1f - t1);
            vertex(m, vc, new Vector3f(pts[i+1]).sub(side[i+1]), r, g, b, ab, 0f, 1f - t1);
        }
    }

    /**
     * An upright flame billboard: height along {@code up}, width turned toward the eye. Uses one
     * of four frames laid side by side along {@code u}.
     */
    public static void flame(Matrix4f m, VertexConsumer vc, Vector3f root, Vector3f up,
                             float height, float width, int frame, float r, float g, float b, float a) {
        // Nearly invisible or nearly flat flames are skipped.
        if (a <= 0.01f || height <= 0.01f) return;
        Vector3f u = new Vector3f(up).normalize();
        Vector3f toEye = new Vector3f(root).negate();
        Vector3f side = new Vector3f(u).cross(toEye);
        if (side.lengthSquared() < 1e-8f) side.set(1, 0, 0);
        side.normalize().mul(width * 0.5f);
        Vector3f top = new Vector3f(root).add(new Vector3f(u).mul(height));
        // floorMod keeps negative frames in range. Example: frame −1 becomes frame 3, which uses u
        // 0.75 to 1.
        float u0 = Math.floorMod(frame, 4) * 0.25f, u1 = u0 + 0.25f;
        vertex(m, vc, new Vector3f(root).sub(side), r, g, b, a, u0, 1f);
        vertex(m, vc, new Vector3f(root).add(side), r, g, b, a, u1, 1f);
        vertex(m, vc, new Vector3f(top).add(side), r, g, b, a, u1, 0f);
        vertex(m, vc, new Vector3f(top).sub(side), r, g, b, a, u0, 0f);
    }

    /** The feather's strip: quads meeting edge-to-edge along the given spine points. */
    private static void vaneQuad(Matrix4f m, VertexConsumer vc, Vector3f[] pts, Vector3f side,
                                 float half, float r, float g, float b, float alpha) {
        Vector3f prevL = null, prevR = null;
        float prevV = 0f;
        int segs = pts.length - 1;
        for (int i = 0; i <= segs; i++) {
            float v = i / (float) segs;
            Vector3f l = new Vector3f(pts[i]).sub(new Vector3f(side).mul(half));
            Vector3f rt = new Vector3f(pts[i]).add(new Vector3f(side).mul(half));
            if (prevL != null) {
                vertex(m, vc, prevL, r, g, b, alpha, 0f, 1f - prevV);
                vertex(m, vc, prevR, r, g, b, alpha, 1f, 1f - prevV);
                vertex(m, vc, rt, r, g, b, alpha, 1f, 1f - v);
                vertex(m, vc, l, r, g, b, alpha, 0f, 1f - v);
            }
            // Each quad reuses the previous edge's corners, so neighbouring quads share edges with
            // no gaps.
            prevL = l; prevR = rt; prevV = v;
        }
    }

    /** One flat quad, shaded two-sided from the normal of its first corner. */
    public static void quad(Matrix4f m, VertexConsumer vc,
                            Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                            float u0, float v0, float u1, float v1,
                            float r, float g, float bl, float alpha, float emissive) {
        // The normal comes from edges ab × ad. A degenerate quad keeps a zero normal and gets
        // shadeTwoSided's base brightness.
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
        if (n.lengthSquared() > 1e-10f) n.normalize();
        float k = shadeTwoSided(n, emissive);   // quads are two-faced — see shadeTwoSided
        // Corners a and b take v1 and corners c and d take v0, so v0 is the texture row at the c–d
        // edge.
        vertex(m, vc, a, r * k, g * k, bl * k, alpha, u0, v1);
        vertex(m, vc, b, r * k, g * k, bl * k, alpha, u1, v1);
        vertex(m, vc, c, r * k, g * k, bl * k, alpha, u1, v0);
        vertex(m, vc, d, r * k, g * k, bl * k, alpha, u0, v0);
    }

    public static void vertex(Matrix4f m, VertexConsumer vc, Vector3f p,
                              float r, float g, float b, float a, float u, float v) {
        // Colour channels are clamped to 1 because shading can exceed it; alpha is passed through
        // unclamped.
        vc.addVertex(m, p.x, p.y, p.z)
          .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), a)
          .setUv(u, v);
    }
}
