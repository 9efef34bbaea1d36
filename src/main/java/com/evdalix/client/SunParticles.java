/*
 * Spawns particles around a sun entity, chosen by its stage and how long it has been in that
 * stage. Stages 0 and 1 both go through heat with a heat value that climbs from 0 toward 0.35 over
 * the first 80 units of stage age, then from 0.35 toward 1 over 60 more. Stage 2 fires a dense
 * rising column, and any later stage gives a burst that thins out. Every helper scatters its
 * points over a disc of the sun's radius around its position.
 */
package com.evdalix.client;

import com.evdalix.entity.SunEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The ritual's ambience: embers, ash and smoke around the sun, chosen by its
 * stage.
 *
 * <p>Density grows with heat rather than switching on and off, so the
 * swelling reads as a gathering.
 */
public final class SunParticles {
    private SunParticles() {}

    private static final DustParticleOptions EMBER = new DustParticleOptions(
            new Vector3f(1.0f, 0.55f, 0.14f), 1.1f);
    private static final DustParticleOptions ASH = new DustParticleOptions(
            new Vector3f(0.28f, 0.24f, 0.22f), 1.4f);

    public static void ambient(SunEntity sun) {
        Level level = sun.level();
        RandomSource r = level.random;
        Vec3 at = sun.position();
        float radius = sun.radius();
        float age = sun.stageAge();

        switch (sun.stage()) {
            case 0 -> {
                // A thin scatter, heat rising toward 0.35.
                heat(level, r, at, radius, age / 80f * 0.35f);
            }
            // At stage age 30 heat is 0.35 + 0.65 * 30 / 60 = 0.675, which is past the 0.5 at
            // which falling ash begins.
            case 1 -> heat(level, r, at, radius, 0.35f + 0.65f * age / 60f);
            case 2 -> firing(level, r, at, radius);
            default -> burning(level, r, at, radius, sun.stageAge());
        }
    }

    private static void heat(Level level, RandomSource r, Vec3 at, float radius, float heat) {
        // Heat 0 still gives 2 embers per call, and heat 0.5 gives 2 + 8 = 10.
        int count = 2 + Mth.floor(heat * 16f);
        for (int i = 0; i < count; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // Taking the square root of the random fraction spreads points evenly over the disc's
            // area; a plain fraction would crowd them toward the centre.
            double dist = Math.sqrt(r.nextDouble()) * radius;
            double x = at.x + Math.cos(ang) * dist;
            double z = at.z + Math.sin(ang) * dist;
            // Embers rise from the ground, faster as the heat grows.
            level.addParticle(EMBER, x, at.y + 0.1, z, 0.0, 0.05 + r.nextDouble() * 0.16 * heat, 0.0);
        }
        // Smoke appears with a chance equal to the heat, so about every other call at heat 0.5.
        if (r.nextFloat() < heat) {
            double ang = r.nextDouble() * Math.PI * 2;
            double dist = Math.sqrt(r.nextDouble()) * radius;
            level.addParticle(ParticleTypes.SMOKE,
                    at.x + Math.cos(ang) * dist, at.y + 0.4, at.z + Math.sin(ang) * dist, 0.0, 0.06, 0.0);
        }
        // Ash begins high above and falls.
        if (heat > 0.5f && r.nextInt(2) == 0) {
            double ang = r.nextDouble() * Math.PI * 2;
            double dist = Math.sqrt(r.nextDouble()) * radius;
            level.addParticle(ASH,
                    at.x + Math.cos(ang) * dist, at.y + 14 + r.nextDouble() * 12, at.z + Math.sin(ang) * dist,
                    0.0, -0.30, 0.0);
        }
    }

    private static void firing(Level level, RandomSource r, Vec3 at, float radius) {
        // A pillar of light: thirty fast-rising sparks every tick.
        for (int i = 0; i < 30; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            double dist = Math.sqrt(r.nextDouble()) * radius * 0.8;
            double x = at.x + Math.cos(ang) * dist;
            double z = at.z + Math.sin(ang) * dist;
            // About one spark in three is an end-rod spark, and the rest are embers.
            boolean white = r.nextInt(3) == 0;
            level.addParticle(white ? ParticleTypes.END_ROD : EMBER,
                    x, at.y + r.nextDouble() * 28, z, 0.0, 0.9 + r.nextDouble() * 1.2, 0.0);
        }
    }

    private static void burning(Level level, RandomSource r, Vec3 at, float radius, int age) {
        // Thins out over the first 55 ticks, then stops.
        if (age > 55) return;
        float fade = 1.0f - age / 55f;
        // At age 0 fade is 1, giving 4 + 14 = 18 particles, and at age 55 fade is 0, leaving only
        // 4.
        int count = 4 + Mth.floor(fade * 14f);
        for (int i = 0; i < count; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            double dist = Math.sqrt(r.nextDouble()) * radius;
            double x = at.x + Math.cos(ang) * dist;
            double z = at.z + Math.sin(ang) * dist;
            level.addParticle(r.nextBoolean() ? EMBER : ASH,
                    x, at.y + 0.3, z, 0.0, 0.25 + r.nextDouble() * 0.50, 0.0);
        }
        // A little large smoke near the centre.
        for (int i = 0; i < 4; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            double dist = Math.sqrt(r.nextDouble()) * radius * 0.5;
            level.addParticle(ParticleTypes.LARGE_SMOKE,
                    at.x + Math.cos(ang) * dist, at.y + 1, at.z + Math.sin(ang) * dist, 0.0, 0.35, 0.0);
        }
    }
}
