/*
 * Spawns the client-side ambient particles around one glacier entity, picking a pattern by its
 * stage. Stage 0 emits nothing; stage 1 sends a rising burst whose size grows with
 * glacier.falling(0.0F); stage 2 drifts slow flakes through a 42-block column; every later stage
 * thins that column using glacier.breaking(0.0F) and adds water drips. Each pattern places its
 * points inside the disc of glacier.radius() around the entity and passes them straight to the
 * level's addParticle.
 */
package com.evdalix.client;

import com.evdalix.entity.GlacierEntity;
import com.evdalix.fx.IronParticles;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The field's ambient particles: rising frost, falling snow while it holds,
 * and thinning rime with dripping water as it breaks. The irons_spellbooks
 * particles fall back to plain dust when they are not available.
 */
public final class GlacierParticles {

    /**
     * Pale dust at scale 1.2, used directly for the rim motes and the breaking fall, and passed to
     * IronParticles.or with the other particle names.
     */
    private static final DustParticleOptions RIME = new DustParticleOptions(new Vector3f(0.80F, 0.94F, 1.0F), 1.2F);
    /**
     * Darker, larger dust mixed into the holding column about once in three picks.
     */
    private static final DustParticleOptions DEEP = new DustParticleOptions(new Vector3f(0.32F, 0.62F, 0.82F), 1.6F);

    private GlacierParticles() {}

    /**
     * Draws on level.random, so repeated calls scatter differently; progress is read at partial
     * tick 0.0, so it only changes from one whole tick to the next.
     */
    public static void ambient(GlacierEntity glacier) {
        Level level = glacier.level();
        RandomSource random = level.random;
        Vec3 at = glacier.position();
        float radius = glacier.radius();
        switch (glacier.stage()) {
            case 0 -> {
            }
            case 1 -> rising(level, random, at, radius, glacier.falling(0.0F));
            case 2 -> holding(level, random, at, radius);
            default -> breaking(level, random, at, radius, glacier.breaking(0.0F));
        }
    }

    private static void rising(Level level, RandomSource random, Vec3 at, float radius, float risen) {
        // Count runs from 8 at risen 0 to 22 at risen 1; at 0.5 it is 8 + 7 = 15.
        int count = 8 + Math.round(risen * 14.0F);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // Taking the square root of the random value spreads points evenly over the disc's
            // area; a plain random radius would crowd them toward the centre.
            double rr = Math.sqrt(random.nextDouble()) * radius;
            level.addParticle(IronParticles.or("irons_spellbooks:snow_dust", RIME),
                    at.x + Math.cos(a) * rr,
                    at.y + random.nextDouble() * 3.0,
                    at.z + Math.sin(a) * rr,
                    (random.nextDouble() - 0.5) * 0.10,
                    0.18 + random.nextDouble() * 0.24,
                    (random.nextDouble() - 0.5) * 0.10);
        }
    }

    private static void holding(Level level, RandomSource random, Vec3 at, float radius) {
        for (int i = 0; i < 12; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(random.nextDouble()) * radius;
            level.addParticle(random.nextInt(3) == 0 ? DEEP
                            : IronParticles.or("irons_spellbooks:snowflake", RIME),
                    at.x + Math.cos(a) * rr,
                    at.y + random.nextDouble() * 42.0,
                    at.z + Math.sin(a) * rr,
                    (random.nextDouble() - 0.5) * 0.03,
                    0.06 + random.nextDouble() * 0.10,
                    (random.nextDouble() - 0.5) * 0.03);
        }
        // About every other call also adds one still mote exactly on the rim circle, marking the
        // field's edge.
        if (random.nextInt(2) == 0) {
            double a = random.nextDouble() * Math.PI * 2.0;
            level.addParticle(RIME, at.x + Math.cos(a) * radius, at.y + 0.4, at.z + Math.sin(a) * radius,
                    0.0, 0.04, 0.0);
        }
    }

    private static void breaking(Level level, RandomSource random, Vec3 at, float radius, float broken) {
        // Count falls from 14 to 0 as broken rises; at 0.25 it is round(10.5) = 11, and the height
        // band shrinks the same way, from 42 blocks to none.
        int count = Math.round((1.0F - broken) * 14.0F);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(random.nextDouble()) * radius;
            level.addParticle(RIME,
                    at.x + Math.cos(a) * rr,
                    at.y + 1.0 + random.nextDouble() * 42.0 * (1.0F - broken),
                    at.z + Math.sin(a) * rr,
                    (random.nextDouble() - 0.5) * 0.02, 0.02 + random.nextDouble() * 0.03,
                    (random.nextDouble() - 0.5) * 0.02);
        }
        // About every other call drops one water particle at rest somewhere inside the disc.
        if (random.nextInt(2) == 0) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(random.nextDouble()) * radius;
            level.addParticle(ParticleTypes.FALLING_WATER, at.x + Math.cos(a) * rr, at.y + 0.6,
                    at.z + Math.sin(a) * rr, 0.0, 0.0, 0.0);
        }
    }
}
