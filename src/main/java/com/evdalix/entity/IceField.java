package com.evdalix.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * A dense ice field of tilted, slabbed pillars that climb in overlapping terraces
 * rather than one smooth dome.
 * <p>
 * Its outline is a single defined profile, a flattened ice cap with ridged, terraced
 * margins that is highest near the heart and falls away at the edge. The pillar layout
 * follows it.
 */
public final class IceField {
    /**
     * How far above the base {@link #floorAt} starts looking for ground.
     */
    private static final int REACH_UP = 5;
    /**
     * How far below the base {@link #floorAt} keeps looking for ground.
     */
    private static final int REACH_DOWN = 12;

    /**
     * Golden-angle spacing, so the pillars fill the radius without gridded rings.
     */
    private static final float GOLDEN = 2.3999631f;
    /**
     * How strongly the profile snaps toward its terraces.
     */
    public static final float STAGGER = 0.55f;
    /**
     * How far a pillar's axis may lean off vertical, per horizontal component.
     */
    private static final float LEAN = 0.22f;

    /**
     * One pillar of the ice field.
     * <p>
     * {@code radius} is how wide its broadest face sits, {@code tilt} how far across the
     * top plane the blade juts, {@code axis} the (nearly vertical, slightly leaning) blade
     * direction that gives the ice its lean, and {@code keel} how much of the pillar
     * hangs below the brim surface.
     */
    public record Serac(float x, float z, float top, float keel, Vector3f axis, float radius,
                        int sides, float tilt, long seed, float delay) {}

    /**
     * The slope profile, about 1 at the centre and 0 at the edge, which the seracs peak along.
     * <p>
     * A smooth dome reads as a single ball, so the surface is built from overlapping
     * tiers of ridged, slabbed ice instead, a sloping roof of panels like a flattened cap.
     * {@code r} is the distance from the centre and {@code angle} lets the ridges run
     * along directions.
     */
    public static float profile(float r, float angle, float radius) {
        float t = Mth.clamp(r / radius, 0.0f, 1.0f);
        // The macro slope: a wide, softened crown with ample thickness even at the rim,
        // so the field reads as a real cap rather than a thin worn patch.
        float cap = 0.56f + 0.44f * Mth.sqrt(Mth.clamp(1.0f - t * t, 0.0f, 1.0f));
        // Crossing ridges break the silhouette into bays and shoulders.
        float ridges = 1.0f + 0.13f * Mth.sin(angle * 5.0f + t * 3.1f)
                + 0.07f * Mth.sin(angle * 11.0f - t * 1.7f);
        // The cap is 1 at the centre and 0.56 at the rim. The ridge factor swings between 0.80 and
        // 1.20.
        float value = cap * ridges;
        // Quantise into terraces, but soften the step so they read as faceted plates
        // rather than a staircase.
        final float bench = 0.14f;
        final float sharp = STAGGER;
        float stepped = Mth.floor(value / bench) * bench;
        // With bench 0.14, a value of 0.50 sits on the step at 0.42, whose middle is 0.49, so it
        // becomes 0.4945. A STAGGER of 0 keeps the slope smooth, and 1 gives flat plates.
        value = Mth.lerp(sharp, value, stepped + bench * 0.5f);
        // Thin the margin steeply toward the edge so the perimeter falls away
        // while the cap holds over most of its area.
        float t6 = t * t * t;
        float cliff = Mth.clamp(1.0f - t6 * t6, 0.0f, 1.0f);
        // Cliff is 1 - t^12. At t 0.9 the factor is about 0.90 after the 0.32 power, and at t 1
        // the profile is exactly 0.
        return value * (float) Math.pow(cliff, 0.32);
    }

    private IceField() {}

    /**
     * Scatters the field for a given radius. Deterministic in {@code seed}.
     * <p>
     * The pillars fill the area densely one next to the other so the ground reads as
     * solid ice, with their heights following {@link #profile}.
     */
    public static List<Serac> layout(int seed, float radius) {
        // The seed is widened to long before multiplying, so large seeds do not wrap. The draws
        // below run in a fixed order, and adding or moving one changes every later pillar for the
        // same seed.
        RandomSource random = RandomSource.create(seed * 6079L + 17L);
        int count = 260;
        List<Serac> pillars = new ArrayList<>(count);
        // Roughly one diameter between neighbours keeps the fill solid.
        float baseGap = radius / Mth.sqrt(count) * 1.75f;
        for (int i = 0; i < count; i++) {
            float angle = i * GOLDEN;
            // Square-root radial map fills the circle evenly rather than piling at the centre.
            float rr = radius * Mth.sqrt((i + 0.5f) / (float) count);
            float x = Mth.cos(angle) * rr;
            float z = Mth.sin(angle) * rr;
            float shape = profile(rr, angle, radius);
            float top = 42.0f * shape * (0.86f + 0.28f * random.nextFloat());
            // A keel that grows with the slope keeps every pillar rooted to the cap.
            float keel = 14.0f * (0.35f + 0.65f * shape) * (0.6f + 0.8f * random.nextFloat());
            // Most ice stays modest; a rare few blossom into broad drifts.
            // The exponent skews the size distribution small so the mix reads varied.
            float t = random.nextFloat();
            // Bulk spans 0.55 to 2.65, and a median draw gives about 0.81.
            float bulk = 0.55f + 2.1f * t * t * t;
            // A slight random lean off vertical.
            float spread = LEAN;
            Vector3f axis = new Vector3f((random.nextFloat() - 0.5f) * spread, 1.0f,
                    (random.nextFloat() - 0.5f) * spread).normalize();
            // Bulkier pillars get proportionally less tilt.
            float radial = 1.0f - Mth.clamp(bulk / 2.6f, 0.0f, 1.0f);
            // Sides run from 5 to 8. Delay is at most 0.55 near the centre and near 0 at the rim,
            // so the margin lets go first.
            pillars.add(new Serac(x, z, top, keel,
                    axis, baseGap * bulk, 5 + random.nextInt(4),
                    (0.10f + 0.34f * radial) * baseGap * bulk,
                    random.nextLong(), 0.55f * Mth.clamp(1.0f - rr / radius, 0.0f, 1.0f)
                    * (0.72f + 0.28f * random.nextFloat())));
        }
        return pillars;
    }

    /**
     * How far a pillar has let go, 0 set in and 1 fully fallen, on the shatter clock.
     */
    public static float broken(Serac serac, float breaking) {
        // With delay at most 0.55 and a 0.45 span, every pillar is fully broken once breaking
        // reaches 1.0.
        return Mth.clamp((breaking - serac.delay()) / 0.45f, 0.0f, 1.0f);
    }

    /**
     * Where the first solid surface under a column crests, as a height relative to
     * {@code baseY}.
     * <p>
     * Negative means the ground sits below the base. Returns 0 when no collidable block
     * is found within the search range.
     */
    public static float floorAt(BlockGetter level, BlockPos.MutableBlockPos pos,
                                double x, double z, double baseY) {
        int px = Mth.floor(x);
        int pz = Mth.floor(z);
        int topY = Mth.floor(baseY) + REACH_UP;
        int bottomY = Mth.floor(baseY) - REACH_DOWN;
        // Scanning top down means the first shape hit is the highest of the 18 blocks checked.
        // Ground that crests exactly at baseY also returns 0, and pos is left at the last block
        // checked.
        for (int y = topY; y >= bottomY; y--) {
            pos.set(px, y, pz);
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // A bottom slab at y 63 with baseY 64.0 gives 63 + 0.5 - 64 = -0.5.
                return (float) (y + shape.max(Direction.Axis.Y) - baseY);
            }
        }
        return 0.0f;
    }
}
