/*
 * Spawns ambient particles around a TreeEntity, picking a pattern by stage. Stage 0 gives an
 * upward burst of sap and leaves at the base. Stage 1 mixes rising sap, falling leaves, fireflies
 * and acid motes. Any later stage gives a denser fall of leaves and fireflies. Height is the full
 * height scaled by risen(0), and generation raises the particle counts in the two later patterns.
 * Placing a point with an angle and the square root of a uniform value spreads particles evenly
 * over the disc area instead of bunching them at the centre.
 */
package com.evdalix.client;

import com.evdalix.entity.TreeEntity;
import com.evdalix.fx.IronParticles;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class TreeParticles {

    private static final DustParticleOptions SAP = new DustParticleOptions(new Vector3f(0.75F, 1.0F, 0.45F), 1.0F);
    private static final DustParticleOptions LEAF = new DustParticleOptions(new Vector3f(0.42F, 0.85F, 0.35F), 1.3F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.88F, 0.42F), 1.1F);

    private TreeParticles() {
    }

    public static void ambient(TreeEntity tree) {
        Level level = tree.level();
        RandomSource random = level.random;
        Vec3 at = tree.position();
        float radius = tree.radius();
        float height = tree.height() * tree.risen(0.0F);
        int generation = tree.generation();

        switch (tree.stage()) {
            case 0 -> growing(level, random, at, radius, height);
            // Stage 1 scales the radius by rootReach(0), so the leaves, fireflies and acid motes
            // spread as far as the roots reach.
            case 1 -> standing(level, random, at, radius * tree.rootReach(0.0F), height, generation);
            default -> blooming(level, random, at, radius, height, generation);
        }
    }

    private static void growing(Level level, RandomSource random, Vec3 at, float radius, float height) {
        // Spawns 20 particles per call, 0.2 above the base within 0.6 of the radius, each sap or
        // leaf at even odds. They launch upward at 0.25 to 0.75 with sideways drift of up to 0.15.
        for (int i = 0; i < 20; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(random.nextDouble()) * radius * 0.6;
            level.addParticle(random.nextBoolean() ? SAP : LEAF,
                    at.x + Math.cos(a) * rr, at.y + 0.2, at.z + Math.sin(a) * rr,
                    (random.nextDouble() - 0.5) * 0.3, 0.25 + random.nextDouble() * 0.5, (random.nextDouble() - 0.5) * 0.3);
        }
    }

    private static void standing(Level level, RandomSource random, Vec3 at, float radius, float height, int generation) {
        // sap rising around the trunk, golden from generation 4 on
        for (int i = 0; i < 3; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The sap spawns on a ring 1 to 2.6 blocks from the centre, whatever the radius, at
            // heights up to half the tree.
            double rr = 1.0 + random.nextDouble() * 1.6;
            level.addParticle(generation >= 4 ? GOLD : SAP,
                    at.x + Math.cos(a) * rr, at.y + random.nextDouble() * height * 0.5, at.z + Math.sin(a) * rr,
                    0.0, 0.25 + random.nextDouble() * 0.3, 0.0);
        }
        // leaves falling from the crown
        int falling = 3 + generation;
        for (int i = 0; i < falling; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(random.nextDouble()) * radius * 0.75;
            level.addParticle(LEAF, at.x + Math.cos(a) * rr, at.y + height * (0.55 + random.nextDouble() * 0.4),
                    at.z + Math.sin(a) * rr, (random.nextDouble() - 0.5) * 0.08, -0.08, (random.nextDouble() - 0.5) * 0.08);
        }
        // fireflies drifting in the crown
        int flies = 2 + generation;
        for (int i = 0; i < flies; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(random.nextDouble()) * radius * 0.7;
            // Fireflies sit between 50 and 95 percent of the height and barely drift, with a small
            // upward pull of 0.01.
            level.addParticle(IronParticles.or("irons_spellbooks:firefly", ParticleTypes.HAPPY_VILLAGER),
                    at.x + Math.cos(a) * rr, at.y + height * (0.5 + random.nextDouble() * 0.45),
                    at.z + Math.sin(a) * rr, (random.nextDouble() - 0.5) * 0.02, 0.01, (random.nextDouble() - 0.5) * 0.02);
        }
        // acid motes rising at the edge of the roots
        for (int i = 0; i < 2; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // Acid motes appear only in the outer band, from 0.85 to 1 of the reach-scaled radius.
            double rr = radius * (0.85 + random.nextDouble() * 0.15);
            level.addParticle(IronParticles.or("irons_spellbooks:acid", ParticleTypes.HAPPY_VILLAGER),
                    at.x + Math.cos(a) * rr, at.y + 0.3, at.z + Math.sin(a) * rr, 0.0, 0.05, 0.0);
        }
    }

    private static void blooming(Level level, RandomSource random, Vec3 at, float radius, float height, int generation) {
        // fireflies and leaves drifting down through the crown
        int count = 12 + generation * 6;
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(random.nextDouble()) * radius;
            level.addParticle(random.nextInt(3) == 0
                            ? IronParticles.or("irons_spellbooks:firefly", GOLD) : LEAF,
                    at.x + Math.cos(a) * rr, at.y + height * (0.4 + random.nextDouble() * 0.6), at.z + Math.sin(a) * rr,
                    (random.nextDouble() - 0.5) * 0.25, -0.05 - random.nextDouble() * 0.15,
                    (random.nextDouble() - 0.5) * 0.25);
        }
    }
}
