// Stand-in for Minecraft's AABB: an immutable axis-aligned box, written from the mod's calls.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.Direction;

public class AABB {
    public static final AABB INFINITE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }


    public double max(Direction.Axis a) { return a.choose(maxX, maxY, maxZ); }
    public double getSize() { return (maxX - minX + maxY - minY + maxZ - minZ) / 3.0; }
    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }

    public AABB inflate(double x, double y, double z) { return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z); }
    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB expandTowards(double x, double y, double z) {
        return new AABB(x < 0 ? minX + x : minX, y < 0 ? minY + y : minY, z < 0 ? minZ + z : minZ,
                x > 0 ? maxX + x : maxX, y > 0 ? maxY + y : maxY, z > 0 ? maxZ + z : maxZ);
    }
    public AABB expandTowards(Vec3 v) { return expandTowards(v.x, v.y, v.z); }
    public AABB move(double x, double y, double z) { return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }
    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }
    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }
    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }

    /** Slab test: the first point where the segment from->to enters this box, if any. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        // When from lies inside the box, t[0] stays 0 and this returns from itself, whereas
        // Minecraft's clip only counts faces the segment enters after its start and gives empty.
        double[] t = {0, 1};
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        if (!slab(from.x, dx, minX, maxX, t) || !slab(from.y, dy, minY, maxY, t) || !slab(from.z, dz, minZ, maxZ, t)) return Optional.empty();
        return Optional.of(new Vec3(from.x + dx * t[0], from.y + dy * t[0], from.z + dz * t[0]));
    }
    private static boolean slab(double o, double d, double lo, double hi, double[] t) {
        if (Math.abs(d) < 1.0E-12) return o >= lo && o <= hi;
        double a = (lo - o) / d, b = (hi - o) / d;
        if (a > b) { double s = a; a = b; b = s; }
        t[0] = Math.max(t[0], a);
        t[1] = Math.min(t[1], b);
        return t[0] <= t[1];
    }

    /**
     * This compares with ==, so 0.0 matches -0.0 and NaN never matches, whereas Minecraft compares
     * each bound with Double.compare.
     */
    @Override public boolean equals(Object o) {
        return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
