// Stand-in for Minecraft's BlockGetter: read access to blocks, and ray clips through them, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /** Walks the ray cell by cell (all shapes are full cubes or empty) and stops at the first block the context stops at. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 a = ctx.getFrom(), b = ctx.getTo();
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        int x = Mth.floor(a.x), y = Mth.floor(a.y), z = Mth.floor(a.z);
        int ex = Mth.floor(b.x), ey = Mth.floor(b.y), ez = Mth.floor(b.z);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 - a.x : a.x - x) / Math.abs(dx));
        double ty = sy == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 - a.y : a.y - y) / Math.abs(dy));
        double tz = sz == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 - a.z : a.z - z) / Math.abs(dz));
        Direction face = Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz) ? (sy > 0 ? Direction.DOWN : Direction.UP)
                : Math.abs(dx) >= Math.abs(dz) ? (sx > 0 ? Direction.WEST : Direction.EAST) : (sz > 0 ? Direction.NORTH : Direction.SOUTH);
        BlockPos start = new BlockPos(x, y, z);
        if (ctx.stops(getBlockState(start))) return new BlockHitResult(a, face, start, true);
        // Unlike Minecraft, which walks every cell to the end point, this gives up after 4096
        // steps and reports a miss.
        for (int guard = 0; guard < 4096 && !(x == ex && y == ey && z == ez); guard++) {
            double t;
            if (tx <= ty && tx <= tz) { t = tx; x += sx; tx += tdx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; y += sy; ty += tdy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; z += sz; tz += tdz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
            if (t > 1.0) break;
            BlockPos pos = new BlockPos(x, y, z);
            if (ctx.stops(getBlockState(pos))) return new BlockHitResult(new Vec3(a.x + dx * t, a.y + dy * t, a.z + dz * t), face, pos, false);
        }
        Direction back = Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz) ? (sy > 0 ? Direction.DOWN : Direction.UP)
                : Math.abs(dx) >= Math.abs(dz) ? (sx > 0 ? Direction.WEST : Direction.EAST) : (sz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(b, back, BlockPos.containing(b.x, b.y, b.z));
    }
}
