/*
 * Spawns client-side ambient particles around a coffin, sized by its half-width and height and
 * scaled by its sealed and breaking progress read at partial tick zero. Each call to ambient picks
 * wall points through onWall, then emits seam motes, stage-dependent core light, and smoke while
 * breaking. Nothing is kept between calls, and all randomness comes from the level's random
 * source.
 */
package com.evdalix.client;

import com.evdalix.entity.CoffinEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ambient particles around a coffin. Seams weep with drifting motes, core
 * light leaks out over the top, and while the shell is breaking it sheds
 * smoke.
 */
public final class CoffinParticles {

    private static final DustParticleOptions SEAM = new DustParticleOptions(new Vector3f(0.72f, 0.26f, 0.98f), 1.4f);
    private static final DustParticleOptions CORE = new DustParticleOptions(new Vector3f(0.98f, 0.36f, 1.0f), 1.1f);

    private CoffinParticles() {}

    public static void ambient(CoffinEntity coffin) {
        Level level = coffin.level();
        RandomSource rnd = level.random;
        Vec3 at = coffin.position();
        float half = coffin.half();
        float height = coffin.height();
        float sealed = coffin.sealed(0f);
        float breaking = coffin.breaking(0f);

        // Below 2% sealed nothing is emitted; otherwise particle counts fall with 1 - breaking.
        if (sealed <= 0.02f) return;
        float vanish = 1f - breaking;

        // Weeping seams: slow motes up the walls.
        int weep = Mth.floor((2f + half * 0.7f) * vanish);
        // Example: half 4 with breaking 0 gives floor(2 + 2.8) = 4 motes, and at breaking 0.5
        // floor(2.4) = 2.
        for (int i = 0; i < weep; i++) {
            Vec3 on = onWall(rnd, at, half, 1.02);
            // Motes start only within the sealed share of the height.
            double y = at.y + rnd.nextDouble() * height * sealed;
            level.addParticle(SEAM, on.x, y, on.z,
                    (rnd.nextDouble() - 0.5) * 0.02, 0.02 + rnd.nextDouble() * 0.05,
                    (rnd.nextDouble() - 0.5) * 0.02);
        }

        // Core light leaking from the top edge (stage one) or across the whole top (stage zero).
        if (coffin.stage() == 1 && rnd.nextInt(2) == 0) {
            Vec3 on = onWall(rnd, at, half, 1.0);
            // Sideways velocity is proportional to the offset from the centre, so this light
            // drifts outward.
            level.addParticle(CORE, on.x, at.y + height - 0.15, on.z,
                    (on.x - at.x) * 0.004, 0.06 + rnd.nextDouble() * 0.06, (on.z - at.z) * 0.004);
        }
        if (coffin.stage() == 0) {
            for (int i = 0; i < 3; i++) {
                // x and z stay within 80% of half on each axis, inside the wall line.
                double x = at.x + (rnd.nextDouble() * 2 - 1) * half * 0.8;
                double z = at.z + (rnd.nextDouble() * 2 - 1) * half * 0.8;
                level.addParticle(CORE, x, at.y + height * sealed * 0.9, z,
                        0, 0.10 + rnd.nextDouble() * 0.16, 0);
            }
        }

        // Cracking: dust boils off the surface.
        if (breaking > 0f) {
            // Example: half 4 with breaking 0.25 gives floor(8 * 0.75) = 6 puffs.
            int dust = Mth.floor((4f + half) * vanish);
            for (int i = 0; i < dust; i++) {
                // A distance factor of 0.95 to 1.2 scatters smoke from just inside to beyond the
                // walls.
                Vec3 on = onWall(rnd, at, half, 0.95 + rnd.nextDouble() * 0.25);
                level.addParticle(ParticleTypes.LARGE_SMOKE, on.x, at.y + rnd.nextDouble() * height,
                        on.z, (rnd.nextDouble() - 0.5) * 0.05, 0.01 + rnd.nextDouble() * 0.04,
                        (rnd.nextDouble() - 0.5) * 0.05);
            }
        }
    }

    /**
     * Picks one of four sides at random, spreads 'along' over the full side length, and offsets
     * the point by half * out on the other axis, always at the entity's y.
     */
    private static Vec3 onWall(RandomSource rnd, Vec3 at, float half, double out) {
        double along = (rnd.nextDouble() * 2 - 1) * half;
        double d = half * out;
        return switch (rnd.nextInt(4)) {
            case 0 -> new Vec3(at.x + along, at.y, at.z - d);
            case 1 -> new Vec3(at.x + along, at.y, at.z + d);
            case 2 -> new Vec3(at.x - d, at.y, at.z + along);
            default -> new Vec3(at.x + d, at.y, at.z + along);
        };
    }
}
