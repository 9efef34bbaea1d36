/*
 * Ambient particles for a caldera field, scaled by its current spread. Each call reads spread(0f)
 * and returns at once while it is 0.02 or less. Otherwise it scatters rising embers over a disc of
 * radius × spread. It also adds one smoke puff on about half of calls, and one flame on the rim on
 * about half of calls unless the stage is 2.
 */
package com.evdalix.client;

import com.evdalix.entity.CalderaEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Ambient particle choreography for {@link CalderaEntity}. */
public final class CalderaParticles {
    private static final DustParticleOptions EMBER =
            new DustParticleOptions(new Vector3f(1.0f, 0.42f, 0.10f), 1.4f);

    private CalderaParticles() {}

    public static void ambient(CalderaEntity field) {
        Level level = field.level();
        RandomSource rng = level.random;
        Vec3 pos = field.position();
        float radius = field.radius();
        float s = field.spread(0f);
        if (s <= 0.02f) return;

        // The ember count grows with the covered radius: radius 12 at full spread gives 2 + 2 = 4
        // embers.
        int embers = 2 + Mth.floor(radius * s / 6f);
        for (int i = 0; i < embers; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            double rad = Math.sqrt(rng.nextDouble()) * radius * s;
            level.addParticle(EMBER, pos.x + Math.cos(ang) * rad,
                    pos.y + 0.2 + rng.nextDouble() * 0.6,
                    pos.z + Math.sin(ang) * rad,
                    0, 0.05 + rng.nextDouble() * 0.08, 0);
        }
        if (rng.nextInt(2) == 0) {
            double ang = rng.nextDouble() * Math.PI * 2;
            // The square root keeps samples evenly spread over the disc's area.
            double rad = Math.sqrt(rng.nextDouble()) * radius * s;
            level.addParticle(ParticleTypes.SMOKE, pos.x + Math.cos(ang) * rad,
                    pos.y + 0.3, pos.z + Math.sin(ang) * rad, 0, 0.03, 0);
        }
        // Sparse flame at the rim, except in stage 2.
        if (field.stage() != 2 && rng.nextInt(2) == 0) {
            // The flame's angle is random, but its distance is exactly radius × spread, so it sits
            // on the edge rather than inside.
            double ang = rng.nextDouble() * Math.PI * 2;
            level.addParticle(ParticleTypes.FLAME, pos.x + Math.cos(ang) * radius * s,
                    pos.y + 0.3, pos.z + Math.sin(ang) * radius * s, 0, 0.02, 0);
        }
    }
}
