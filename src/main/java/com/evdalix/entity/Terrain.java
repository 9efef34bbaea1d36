package com.evdalix.entity;

import com.evdalix.GsWatchdog;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ground's shape around a sun, as a lookup table.
 *
 * <p>Heights are sampled on a polar grid of rings and angles around a centre, out to
 * {@link #SPAN} times the nominal radius, and read back for any point by bilinear
 * interpolation. Past the grid the heights fade out over {@link #FADE} of the reach.</p>
 */
public final class Terrain {

    /**
     * No height data, so lift() always returns 0 for this instance.
     */
    public static final Terrain FLAT = new Terrain(null, 1F);

    /** Grid reaches out past the nominal radius so the shore sits inside the field
     *  rather than against its edge. */
    private static final float SPAN = 1.35F;
    /** How far past its span the ground keeps arriving, fading to nothing on the way. */
    private static final float FADE = 0.45F;

    /**
     * 72 angles means a sample every 5 degrees. 20 rings put ring 0 on the centre and ring 19 on
     * the reach.
     */
    private static final int ANGLES = 72;
    private static final int RINGS = 20;
    /** Blocks above and below the origin that each column is searched for ground. */
    private static final int REACH_UP = 2;
    private static final int REACH_DOWN = 6;

    private final float[] heights;          // ring-major, RINGS × ANGLES, relative to the origin
    private final float reach;
    /** Scales the returned heights; zero or less turns lifting off. */
    private float weight = 1F;

    private Terrain(float[] heights, float reach) {
        this.heights = heights;
        this.reach = reach;
    }

    /**
     * Read the ground out to {@link #SPAN} times the nominal radius.
     */
    public static Terrain sample(BlockGetter level, Vec3 center, float radius) {
        long t0 = GsWatchdog.start();
        try {
        return read(level, center, radius);
        } finally {
        GsWatchdog.end("Terrain.sample", t0);
        }
    }

    private static Terrain read(BlockGetter level, Vec3 center, float radius) {
        float reach = radius * SPAN;
        float[] heights = new float[RINGS * ANGLES];
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        for (int ring = 0; ring < RINGS; ring++) {
            // Rings are spaced evenly from the centre out to the reach.
            float r = reach * ring / (RINGS - 1);
            for (int a = 0; a < ANGLES; a++) {
                double ang = Math.PI * 2D * a / ANGLES;
                double x = center.x + Math.cos(ang) * r;
                double z = center.z + Math.sin(ang) * r;
                heights[ring * ANGLES + a] = (float) (surfaceAt(level, at, x, z, center.y)
                    - center.y);
            }
        }

        return new Terrain(heights, reach);
    }

    /** Top of the highest collidable block in this column within reach, or the baseline if none. */
    private static double surfaceAt(BlockGetter level, BlockPos.MutableBlockPos at,
        double x, double z, double baseline) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);

        // Searches top down from 2 above to 6 below the baseline, 9 blocks in all, so the first
        // solid hit is the highest one.
        for (int y = Mth.floor(baseline) + REACH_UP; y >= Mth.floor(baseline) - REACH_DOWN; y--) {
            at.set(bx, y, bz);
            BlockState state = level.getBlockState(at);
            if (state.isAir()) {
                continue;
            }
            VoxelShape shape = state.getCollisionShape(level, at);
            // Blocks with an empty collision shape are passed over like air.
            if (!shape.isEmpty()) {
                // Partial blocks report their true top; a bottom slab at y = 64 gives 64.5.
                return y + shape.max(Direction.Axis.Y);
            }
        }
        // A column with nothing solid in range reads as height 0 relative to the centre.
        return baseline;
    }

    /** Sets the scale applied to lifted heights. */
    public void weight(float weight) {
        this.weight = weight;
    }

    /**
     * Height above the origin at an X/Z offset from the centre.
     *
     * <p>Bilinear in ring and angle, so nothing steps.</p>
     */
    public float lift(float x, float z) {
        // A table without heights and a weight of zero or less both give flat ground.
        if (heights == null || weight <= 0F) {
            return 0F;
        }

        float dist = Mth.sqrt(x * x + z * z);
        float t = dist / reach;
        // Beyond 1 + FADE of the reach the ground is flat. For reach 40.5, that is past about 58.7
        // blocks.
        if (t > 1F + FADE) {
            return 0F;
        }
        // Past the grid the outermost ring's heights fade out over the margin.
        float edge = t <= 1F ? 1F : 1F - (t - 1F) / FADE;

        // Clamped to the last ring, so points past the grid reuse the outermost ring's heights.
        float rf = Math.min(t, 1F) * (RINGS - 1);
        int r0 = (int) rf;
        int r1 = Math.min(r0 + 1, RINGS - 1);
        float rt = rf - r0;

        // atan2 gives -π to π, which maps to -36 to 36. Negatives are wrapped into 36 to 72.
        float af = (float) (Math.atan2(z, x) / (Math.PI * 2)) * ANGLES;
        if (af < 0) {
            af += ANGLES;
        }
        // The modulo keeps a rounded result of exactly 72 inside the table. a1 wraps so the sector
        // between angle 71 and angle 0 interpolates across the seam.
        int a0 = (int) af % ANGLES;
        int a1 = (a0 + 1) % ANGLES;
        float at = af - (int) af;

        float toward0 = Mth.lerp(at, heights[r0 * ANGLES + a0], heights[r0 * ANGLES + a1]);
        float toward1 = Mth.lerp(at, heights[r1 * ANGLES + a0], heights[r1 * ANGLES + a1]);
        // Squaring the edge factor softens the fade: halfway through the margin it gives 0.25, not
        // 0.5.
        return Mth.lerp(rt, toward0, toward1) * weight * edge * edge;
    }
}
