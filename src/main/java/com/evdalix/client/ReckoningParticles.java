/*
 * Spawns the Reckoning's client-side particles each time `ambient` is called, choosing the effect
 * from the entity's stage. While gathering, pale cyan dust spawns in a loose ring around a point
 * at 72% of the caster's height and is aimed at it. It grows denser and faster as the gather
 * fills. While standing, gold motes fill the disc of the star's radius and end-rods rise from the
 * centre and the rim, all scaled by a strength value. Every random draw uses the level's shared
 * `RandomSource`.
 */
package com.evdalix.client;

import com.evdalix.entity.ReckoningEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side ambient particles for the Reckoning: seeds drawn to the
 * caster's hands while gathering, and motes and end-rods around the
 * standing column.
 */
public final class ReckoningParticles {

    /** Pale cyan seeds. */
    private static final DustParticleOptions SEED = new DustParticleOptions(
            new Vector3f(0.78f, 1.0f, 0.84f), 0.9f);
    /** Pale gold motes for the standing column. */
    private static final DustParticleOptions MOTE = new DustParticleOptions(
            new Vector3f(1.0f, 0.93f, 0.66f), 1.5f);

    private ReckoningParticles() {}

    /**
     * Entry point: stage 0 gathers, stages 2–3 stand at full strength, and stage 1 or any other
     * stage spawns nothing.
     */
    public static void ambient(ReckoningEntity star) {
        switch (star.stage()) {
            case 0 -> gathering(star);
            case 2, 3 -> standing(star, 1.0f);
            // Stage 4 takes its strength from `standing(0.0f)`, so the column's particles thin out
            // as that value drops.
            case 4 -> standing(star, star.standing(0.0f));
            default -> { }
        }
    }

    /** Seeds drifting in toward the caster's hands, more and faster as the
     *  gathering fills. */
    private static void gathering(ReckoningEntity star) {
        Level level = star.level();
        Entity caster = level.getEntity(star.casterId());
        // Without a loaded caster there is no point to aim the seeds at, so none spawn.
        if (caster == null) {
            return;
        }
        RandomSource random = level.random;
        // Gather progress in 0..1; for example stageAge 10 of a gather of 40 gives 0.25.
        float fill = Mth.clamp((float) star.stageAge() / star.gather(), 0.0f, 1.0f);
        Vec3 hands = caster.position().add(0.0, caster.getBbHeight() * 0.72, 0.0);
        // Between one and five seeds per call: fill 0.25 gives 1 + floor(1.0) = 2, and fill 1.0
        // gives 5.
        int count = 1 + Mth.floor(fill * 4.0f);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // Spawn points lie 0.9 to 2.3 blocks out horizontally and within 0.6 blocks above or
            // below the hands.
            double rr = 0.9 + random.nextDouble() * 1.4;
            double x = hands.x + Math.cos(a) * rr;
            double y = hands.y + (random.nextDouble() - 0.5) * 1.2;
            double z = hands.z + Math.sin(a) * rr;
            // The velocity points straight at the hands, with speed rising from 0.10 at empty to
            // 0.32 at full.
            Vec3 toward = new Vec3(hands.x - x, hands.y - y, hands.z - z)
                    .normalize().scale(0.10 + fill * 0.22);
            level.addParticle(SEED, x, y, z, toward.x, toward.y, toward.z);
        }
    }

    private static void standing(ReckoningEntity star, float strength) {
        // Strengths this faint skip all spawning, which ends stage 4's particles before strength
        // reaches zero.
        if (strength <= 0.02f) {
            return;
        }
        Level level = star.level();
        RandomSource random = level.random;
        Vec3 at = star.position();
        float radius = star.radius();
        float tall = 1.0f - star.closing(0.0f);
        // Expected mote count grows with the radius; radius 10 at strength 1 gives 3 + 4 = 7, and
        // at strength 0.5 gives 3.5.
        float n = (3.0f + radius / 2.5f) * strength;
        int motes = scatter(random, n);
        for (int i = 0; i < motes; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(random.nextDouble()) * radius; // uniform over the disc
            // Motes start at up to 14 blocks times `tall` above the star and rise at 0.24 to 0.59
            // per tick.
            level.addParticle(MOTE, at.x + Math.cos(a) * rr,
                    at.y + random.nextDouble() * 14.0 * tall,
                    at.z + Math.sin(a) * rr,
                    0.0, 0.24 + random.nextDouble() * 0.35, 0.0);
        }

        // An end-rod rising quickly near the centre.
        if (random.nextFloat() < 0.5f * strength) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The central rod spawns within 35% of the radius, at roughly half a rod per call at
            // full strength.
            double rr = random.nextDouble() * radius * 0.35;
            level.addParticle(ParticleTypes.END_ROD, at.x + Math.cos(a) * rr, at.y + 0.4,
                    at.z + Math.sin(a) * rr, 0.0, 0.45 + random.nextDouble() * 0.40, 0.0);
        }

        // An end-rod rising slowly from the rim.
        if (random.nextFloat() < 0.34f * strength) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The rim rod always sits exactly on the radius and rises at a fixed 0.18.
            level.addParticle(ParticleTypes.END_ROD, at.x + Math.cos(a) * radius, at.y + 0.2,
                    at.z + Math.sin(a) * radius, 0.0, 0.18, 0.0);
        }
    }

    /** Rounds n up or down at random, weighted by its fraction. */
    private static int scatter(RandomSource random, float n) {
        // For n = 3.5, whole is 3 and the result is 4 with probability 0.5, so the average count
        // equals n.
        int whole = Mth.floor(n);
        return random.nextFloat() < n - whole ? whole + 1 : whole;
    }
}
