package com.evdalix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Pure shape math for the crystal gardens: hexagonal petals with pointed tips
 * derived from a seeded hash, and their flat-shaded faceted mesh.
 * Reads no world state — same seed in, same crystal out.
 */
public final class StillCrystals {

    public static final int PETALS = 7;

    private StillCrystals() {
    }

    /** A deterministic integer hash. */
    public static int hash(int x) {
        // Relies on Java int multiplication wrapping on overflow.
        x ^= x >>> 16;
        x *= 0x7feb352d;
        x ^= x >>> 15;
        x *= 0x846ca68b;
        x ^= x >>> 16;
        return x;
    }

    /** A hash draw in [0,1), keyed by a salt index. */
    public static float rnd(int seed, int i) {
        // Keeps the top 24 bits, which a float holds exactly, so the result never rounds up to
        // 1.0.
        return (hash(seed * 131 + i) >>> 8) / (float) (1 << 24);
    }

    /** One petal: its axis direction, length, radius and twist. */
    public record Petal(Vector3f axis, float len, float rad, float twist) {
    }

    /**
     * Petal {@code i} of a garden; {@code i == PETALS} is the near-upright
     * central spike. {@code grow} scales the length fully and the radius partly.
     */
    public static Petal petal(int seed, int i, float size, float grow) {
        float a;
        float tilt;
        float len;
        float rad;
        if (i == PETALS) {
            a = rnd(seed, 40) * (float) (Math.PI * 2);
            tilt = 0.06F;
            len = size * 1.05F;
            rad = size * 0.15F;
        } else {
            // Seven petals spaced 2π/7 apart, each jittered by up to ±0.3 rad.
            a = (float) (Math.PI * 2) * i / PETALS + (rnd(seed, i * 3) - 0.5F) * 0.6F;
            // Lean from vertical is 0.34 to 0.84 rad. The spike uses 0.06.
            tilt = 0.34F + 0.5F * rnd(seed, i * 3 + 1);
            len = size * (0.55F + 0.45F * rnd(seed, i * 3 + 2));
            rad = size * (0.09F + 0.06F * rnd(seed, i + 20));
        }
        // At most π/3, one hexagon sector, since the prism repeats every 60 degrees.
        float twist = rnd(seed, i + 30) * (float) (Math.PI / 3.0);
        len *= grow;
        // At zero growth a petal still keeps 35% of its radius.
        rad *= 0.35F + 0.65F * grow;
        Vector3f axis = new Vector3f(
                Mth.sin(tilt) * Mth.cos(a), Mth.cos(tilt), Mth.sin(tilt) * Mth.sin(a));
        return new Petal(axis, len, rad, twist);
    }

    /**
     * Writes one garden's mesh, all petals including the central spike, into
     * the vertex consumer. Nothing is drawn while {@code grow} is near zero.
     */
    public static void mesh(Matrix4f m, VertexConsumer vc, Vector3f base, int seed,
                            float size, float grow, float crack, float glint) {
        if (grow <= 0.01F) {
            return;
        }
        for (int i = 0; i <= PETALS; i++) {
            Petal p = petal(seed, i, size, grow);
            Vector3f u = p.axis();
            // Swaps helpers when the axis is near vertical, as the spike's is, so the cross
            // product never nears zero.
            Vector3f helper = Math.abs(u.y) < 0.95F
                    ? new Vector3f(0.0F, 1.0F, 0.0F) : new Vector3f(1.0F, 0.0F, 0.0F);
            Vector3f a = new Vector3f(u).cross(helper).normalize();
            Vector3f b = new Vector3f(u).cross(a);
            float shoulder = p.len() * 0.68F;
            // 1.1547 is 2/√3: the hexagon's corners sit so its flat faces lie at rad.
            float circum = p.rad() * 1.1547F;
            Vector3f[] ring0 = new Vector3f[6];
            Vector3f[] ring1 = new Vector3f[6];
            for (int k = 0; k < 6; k++) {
                float ang = k * (float) (Math.PI / 3.0) - p.twist();
                Vector3f off = new Vector3f(a).mul(Mth.cos(ang) * circum)
                        .add(new Vector3f(b).mul(Mth.sin(ang) * circum));
                ring0[k] = new Vector3f(base).add(off);
                ring1[k] = new Vector3f(base).add(new Vector3f(u).mul(shoulder)).add(off);
            }
            Vector3f apex = new Vector3f(base).add(new Vector3f(u).mul(p.len()));
            for (int k = 0; k < 6; k++) {
                int j = (k + 1) % 6;
                face(m, vc, ring0[k], ring0[j], ring1[j], ring1[k], crack, glint);
                // The repeated apex turns each tip quad into a triangle.
                face(m, vc, ring1[k], ring1[j], apex, apex, crack, glint);
            }
        }
    }

    private static void face(Matrix4f m, VertexConsumer vc, Vector3f a, Vector3f b,
                             Vector3f c, Vector3f d, float crack, float glint) {
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
        // A degenerate first triangle falls back to the other corner. If both are degenerate the
        // normal is left unnormalized.
        if (n.lengthSquared() < 1.0e-10F) {
            n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
        }
        if (n.lengthSquared() > 1.0e-10F) {
            n.normalize();
        }
        // Points from the face towards the coordinate origin, which is taken as the eye.
        Vector3f toEye = new Vector3f(a).add(c).mul(-0.5F).normalize();
        float facing = Math.abs(n.dot(toEye));
        // 0 when the face is seen head-on, rising to 1 edge-on.
        float edge = (float) Math.pow(1.0F - facing, 2.0);
        float lit = 0.55F + 0.45F * Math.max(0.0F, n.y);
        float r = Math.min(1.0F, (0.06F + 0.5F * edge) * lit + glint + crack * 0.25F);
        float g = Math.min(1.0F, (0.24F + 0.55F * edge) * lit + glint + crack * 0.25F);
        float bl = Math.min(1.0F, (0.42F + 0.5F * edge) * lit + glint + crack * 0.15F);
        float alpha = 0.62F + 0.3F * edge + 0.2F * glint;
        // One colour for all four corners gives flat shading.
        Sculpt.vertex(m, vc, a, r, g, bl, alpha, 0.5F, 0.5F);
        Sculpt.vertex(m, vc, b, r, g, bl, alpha, 0.5F, 0.5F);
        Sculpt.vertex(m, vc, c, r, g, bl, alpha, 0.5F, 0.5F);
        Sculpt.vertex(m, vc, d, r, g, bl, alpha, 0.5F, 0.5F);
    }
}
