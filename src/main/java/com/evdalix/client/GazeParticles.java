/*
 * Spawns client-side particles around a gaze entity, picking a pattern from its stage: rising dust
 * while opening, fog with rim motes while watching, and falling dust mixed with portal particles
 * while closing. ambient reads the position, radius, openness and stage once and hands them to one
 * of three helpers, each scattering points over a disc of the gaze's radius.
 */
package com.evdalix.client;

import com.evdalix.entity.GazeEntity;
import com.evdalix.fx.IronParticles;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ambient particles around a gaze: rising dust while it opens, fog while it watches, and
 * falling dust while it closes.
 *
 * <p>Runs per player against the level's local random.
 */
public final class GazeParticles {

    private static final DustParticleOptions VOID = new DustParticleOptions(
            new Vector3f(0.42f, 0.16f, 0.72f), 1.6f);
    private static final DustParticleOptions ASH = new DustParticleOptions(
            new Vector3f(0.28f, 0.26f, 0.30f), 1.2f);

    private GazeParticles() {
    }

    public static void ambient(GazeEntity gaze) {
        Level level = gaze.level();
        RandomSource random = level.random;
        Vec3 at = gaze.position();
        float radius = gaze.radius();
        // Openness is sampled with a partial tick of zero, so it is the whole-tick value.
        float open = gaze.open(0f);

        // Only stages 0 and 1 are named; every other value, negative ones included, is treated as
        // closing.
        switch (gaze.stage()) {
            case 0 -> opening(level, random, at, radius, open);
            case 1 -> watching(level, random, at, radius, gaze);
            default -> closing(level, random, at, radius, open);
        }
    }

    private static void opening(Level level, RandomSource random, Vec3 at, float radius, float open) {
        // The count grows from 3 at open 0 to 12 at open 1; at open 0.5 it is 3 + round(4.5) = 8.
        int count = 3 + Math.round(open * 9f);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            // Taking the square root spreads points evenly by area; a plain random radius would
            // crowd them toward the centre.
            double r = Math.sqrt(random.nextDouble()) * radius;
            // About one particle in three is the violet dust, the rest ash.
            level.addParticle(random.nextInt(3) == 0 ? VOID : ASH,
                    at.x + Math.cos(a) * r, at.y + random.nextDouble() * 4,
                    at.z + Math.sin(a) * r,
                    0, 0.08 + random.nextDouble() * 0.12, 0);
        }
    }

    /**
     * Fog over the ground the gaze stands on, out to its radius.
     */
    private static void watching(Level level, RandomSource random, Vec3 at, float radius, GazeEntity gaze) {
        for (int i = 0; i < 4; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = Math.sqrt(random.nextDouble()) * radius;
            level.addParticle(IronParticles.or("irons_spellbooks:fog", ASH),
                    at.x + Math.cos(a) * r, at.y + random.nextDouble() * 6,
                    at.z + Math.sin(a) * r, 0, 0.03, 0);
        }
        // An occasional mote at the rim.
        if (random.nextInt(2) == 0) {
            double a = random.nextDouble() * Math.PI * 2;
            // This mote sits exactly on the rim, and appears on roughly half the calls.
            level.addParticle(VOID, at.x + Math.cos(a) * radius, at.y + 0.5,
                    at.z + Math.sin(a) * radius, 0, 0.05, 0);
        }
    }

    private static void closing(Level level, RandomSource random, Vec3 at, float radius, float open) {
        // The count shrinks to zero as the gaze shuts; at open 0.25 it is 2.
        int count = Math.round(open * 8f);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = Math.sqrt(random.nextDouble()) * radius;
            // Particles start 2 to 14 blocks up with a downward velocity, so they sink instead of
            // rising.
            level.addParticle(random.nextInt(4) == 0 ? ParticleTypes.PORTAL : ASH,
                    at.x + Math.cos(a) * r, at.y + 2 + random.nextDouble() * 12,
                    at.z + Math.sin(a) * r,
                    0, -0.04 - random.nextDouble() * 0.06, 0);
        }
    }
}
