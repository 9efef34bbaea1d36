// Stand-in for Minecraft's BlockPos: integer block coordinates (and a mutable cursor), written from the mod's calls.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Stands alone, unlike Minecraft's BlockPos, which extends Vec3i. Hashing and ordering (y, then z,
 * then x) still follow Vec3i's.
 */
public class BlockPos implements Comparable<BlockPos> {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    protected int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public static BlockPos containing(Vec3 v) { return containing(v.x, v.y, v.z); }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public BlockPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos relative(Direction d) { return relative(d, 1); }
    public BlockPos above() { return relative(Direction.UP); }
    public BlockPos below() { return relative(Direction.DOWN); }
    public BlockPos immutable() { return this; }

    @Override public boolean equals(Object o) { return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(BlockPos o) { return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x); }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos set(int nx, int ny, int nz) { x = nx; y = ny; z = nz; return this; }
        @Override public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
        @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
