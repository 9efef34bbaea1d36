/*
 * Ambient particles for a bolt entity, chosen by its stage. ambient reads the entity's level, the
 * level's random source, its position and its radius, then picks a phase. Stage 0 builds up charge
 * with progress stageAge/60. Stage 1 emits nothing. Every later stage scatters sparks that fade
 * with the raw stageAge. Both phases place particles evenly over a disc of the bolt's radius
 * around its position, and both use the CHARGE dust colour.
 */
package com.evdalix.client;

import com.evdalix.entity.BoltEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The ambient particle choreography for {@link BoltEntity}. */
public final class BoltParticles {
    private static final DustParticleOptions CHARGE =
            new DustParticleOptions(new Vector3f(0.62f, 0.82f, 1.0f), 1.0f);
    private static final DustParticleOptions DUST =
            new DustParticleOptions(new Vector3f(0.55f, 0.55f, 0.62f), 1.2f);

    private BoltParticles() {}

    public static void ambient(BoltEntity bolt) {
        Level level = bolt.level();
        RandomSource rng = level.random;
        Vec3 pos = bolt.position();
        float r = bolt.radius();
        switch (bolt.stage()) {
            // Progress reaches 1 at stage age 60 and is not clamped, so particle counts keep
            // growing if the stage lasts longer.
            case 0 -> gathering(level, rng, pos, r, bolt.stageAge() / 60.0f);
            case 1 -> { /* no ambient particles during the strike stage */ }
            default -> after(level, rng, pos, r, bolt.stageAge());
        }
    }

    /** Charge climbing out of the ground: motes rising through a column. */
    private static void gathering(Level level, RandomSource rng, Vec3 pos, float r, float t) {
        // The count grows with progress: at t = 0.5 this gives 2 + 8 = 10 rising motes, and then 4
        // dust puffs below.
        int count = 2 + Mth.floor(t * 16f);
        for (int i = 0; i < count; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            // Taking the square root of a uniform sample spreads points evenly over the disc's
            // area; without it they would bunch toward the centre.
            double rad = Math.sqrt(rng.nextDouble()) * r;
            double x = pos.x + Math.cos(ang) * rad;
            double z = pos.z + Math.sin(ang) * rad;
            double rise = 0.08 + rng.nextDouble() * 0.35 * t;
            level.addParticle(CHARGE, x, pos.y + 0.15, z, 0, rise, 0);
        }
        int dust = Mth.floor(t * 8f);
        for (int i = 0; i < dust; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            double rad = Math.sqrt(rng.nextDouble()) * r;
            level.addParticle(DUST, pos.x + Math.cos(ang) * rad, pos.y + 0.1,
                    pos.z + Math.sin(ang) * rad,
                    0, 0.05 + rng.nextDouble() * 0.2, 0);
        }
    }

    /** Scattered charge and sparks dying away over the ticks after the strike. */
    private static void after(Level level, RandomSource rng, Vec3 pos, float r, int age) {
        // Nothing is emitted from age 71 on.
        if (age > 70) return;
        float fade = 1f - age / 70f;
        // fade falls from 1 at age 0 to 0 at age 70, and the count is quadratic in it. Age 0 gives
        // 44 particles, age 35 gives 4 + 10 = 14, and age 70 gives 4.
        int count = 4 + Mth.floor(fade * fade * 40f);
        for (int i = 0; i < count; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            double rad = Math.sqrt(rng.nextDouble()) * r;
            double x = pos.x + Math.cos(ang) * rad;
            double z = pos.z + Math.sin(ang) * rad;
            double y = pos.y + 0.2 + rng.nextDouble() * 3.0 * fade;
            // About one particle in three is an END_ROD spark; the rest use the CHARGE dust.
            var type = rng.nextInt(3) == 0
                    ? ParticleTypes.END_ROD : CHARGE;
            level.addParticle(type, x, y, z,
                    (rng.nextDouble() - 0.5) * 0.3,
                    rng.nextDouble() * 0.4,
                    (rng.nextDouble() - 0.5) * 0.3);
        }
    }
}
