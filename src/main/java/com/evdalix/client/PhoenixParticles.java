/*
 * Spawns the phoenix's client-side fire effects for one tick, choosing what to emit purely from
 * the entity's age, so several age windows can overlap on one call (at age 100, wing fire and the
 * ground trail both spawn). The wing effects read joint positions from a fresh PhoenixPose, while
 * the trail reuses the entity's own path function, per-slot burn state and floor heights. All
 * positions are offsets added to the entity's current coordinates.
 */
package com.evdalix.client;

import com.evdalix.entity.PhoenixEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Client-only atmosphere for the Phoenix: fire at the start point, flames and
 * cinders off the wings in flight, the burning trail on the ground below, a
 * column of fire when the flight ends, and embers rising with the ghost image.
 */
public final class PhoenixParticles {
    /**
     * Shared dust options, each an RGB colour plus a size; CINDER is drawn larger (2.0) than SPARK
     * (1.2), and both are reused by the wing and ember phases.
     */
    private static final DustParticleOptions CINDER = new DustParticleOptions(new Vector3f(1.0f, 0.45f, 0.08f), 2.0f);
    private static final DustParticleOptions SPARK = new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.4f), 1.2f);

    private PhoenixParticles() {
    }

    public static void tick(PhoenixEntity phoenix) {
        Level level = phoenix.level();
        RandomSource random = level.random;
        float age = phoenix.age(0.0f);
        double cx = phoenix.getX();
        double cy = phoenix.getY();
        double cz = phoenix.getZ();

        // Ignition: fire pouring up around the start point.
        if (age < 34.0f) {
            Vector3f orbit = phoenix.start();
            for (int i = 0; i < 6; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double reach = random.nextDouble() * 3.6;
                level.addParticle(ParticleTypes.FLAME,
                        cx + orbit.x + Math.cos(angle) * reach, cy + orbit.y - 1.0 + random.nextDouble(),
                        cz + orbit.z + Math.sin(angle) * reach,
                        0.0, 0.18 + random.nextDouble() * 0.25, 0.0);
            }
        }

        // The flight: fire down the wings, cinders near the tips, lava and a small flame at the body.
        if (age < 236.0f) {
            PhoenixPose pose = PhoenixPose.flight(phoenix, age);
            // During the flare-in alpha is age/24 × 2.2, so wing particles only begin once age
            // passes about 3.3; after age 24 alpha stays at 1.
            if (pose.alpha > 0.3f) {
                for (int i = 0; i < 4; i++) {
                    int wing = random.nextInt(2);
                    Vector3f point = pose.along(wing, random.nextFloat());
                    // Each flame is pushed back along the flight direction by up to 2.5 × scale,
                    // and its velocity also points backward, so the fire streams behind the wing.
                    point.add(new Vector3f(pose.fwd).mul(-random.nextFloat() * 2.5f * pose.scale));
                    level.addParticle(ParticleTypes.FLAME,
                            cx + point.x, cy + point.y, cz + point.z,
                            -pose.fwd.x * 0.05, -0.02, -pose.fwd.z * 0.05);
                }
                for (int i = 0; i < 2; i++) {
                    int wing = random.nextInt(2);
                    // Fractions from 0.5 to 1 keep cinders between the wrist and the tip.
                    Vector3f point = pose.along(wing, 0.5f + 0.5f * random.nextFloat());
                    level.addParticle(CINDER,
                            cx + point.x, cy + point.y, cz + point.z, 0.0, -0.05, 0.0);
                }
                if (random.nextInt(3) == 0) {
                    level.addParticle(ParticleTypes.LAVA, cx + pose.at.x, cy + pose.at.y, cz + pose.at.z, 0.0, 0.0, 0.0);
                }
                // The scale already includes the pose's size factor of 3, so at full size this
                // point sits 7.2 blocks behind the body.
                Vector3f tail = new Vector3f(pose.at).add(new Vector3f(pose.fwd).mul(-2.4f * pose.scale));
                level.addParticle(ParticleTypes.SMALL_FLAME, cx + tail.x, cy + tail.y, cz + tail.z, 0.0, 0.0, 0.0);
            }
        }

        // The burning trail below: flames, smoke and lava at random burning slots.
        if (age >= 62.0f) {
            float[] floor = phoenix.floor();
            Vector3f orbit = phoenix.start();
            float phase = phoenix.entry();
            float volts = phoenix.turn();
            // Slots whose burn value is below 0.3 are skipped, so fewer than 24 flames may appear;
            // smoke only comes from iterations 0, 3, …, 21 that survive the check.
            for (int i = 0; i < 24; i++) {
                int slot = random.nextInt(576);
                float burn = PhoenixEntity.burning(slot, age);
                if (burn < 0.3f) { continue; }
                float trailT = PhoenixEntity.trailTime(slot);
                Vector3f spot = PhoenixEntity.at(trailT, orbit, phase, volts);
                // Flames are jittered ±2.5 blocks around the path point, and the height comes from
                // the slot's stored floor value rather than the path's own y.
                double x = cx + spot.x + (random.nextDouble() - 0.5) * 5.0;
                double z = cz + spot.z + (random.nextDouble() - 0.5) * 5.0;
                double y = cy + floor[slot] + 0.1;
                level.addParticle(ParticleTypes.FLAME, x, y + random.nextDouble() * 0.8, z, 0.0, 0.05 + random.nextDouble() * 0.06, 0.0);
                if (i % 3 == 0) {
                    level.addParticle(ParticleTypes.LARGE_SMOKE, x, y + 1.6, z, 0.0, 0.05, 0.0);
                }
                if (i == 0 && random.nextInt(3) == 0) {
                    // The extra true argument asks for this smoke to be drawn even from far away.
                    level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true, x, y + 1.0, z, 0.0, 0.07, 0.0);
                }
                if (i == 1 && random.nextInt(4) == 0) {
                    level.addParticle(ParticleTypes.LAVA, x, y, z, 0.0, 0.0, 0.0);
                }
            }
        }

        // The end of the flight: a column of fire, with sparks at first.
        float rain = age - 236.0f;
        // The column lasts from age 236 to 266, and sparks only for its first 14 ticks.
        if (rain >= 0.0f && rain < 30.0f) {
            for (int i = 0; i < 10; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double reach = random.nextDouble() * 6.0;
                level.addParticle(ParticleTypes.FLAME,
                        cx + Math.cos(angle) * reach, cy + 0.5 + random.nextDouble() * 14.0,
                        cz + Math.sin(angle) * reach, 0.0, 0.35 + random.nextDouble() * 0.4, 0.0);
            }
            if (rain < 14.0f) {
                for (int i = 0; i < 6; i++) {
                    level.addParticle(SPARK, cx + (random.nextDouble() - 0.5) * 20.0, cy + random.nextDouble() * 16.0,
                            cz + (random.nextDouble() - 0.5) * 20.0, 0.0, 0.3, 0.0);
                }
            }
        }

        // Embers rising along with the ghost image.
        float shed = rain - 10.0f;
        // shed is age − 246, so embers appear only between ages 262 and 290.
        if (shed > 16.0f && shed < 44.0f) {
            // Uses the same eased climb as PhoenixPose.ghost's height; at shed 22, u is 0.5,
            // smoothFade gives 0.75 and rise is 4 + 25.5 = 29.5.
            double rise = 4.0f + 34.0f * smoothFade(shed / 44.0f);
            for (int i = 0; i < 8; i++) {
                // A negative side value flips the point to the opposite angle, so the distance is
                // effectively uniform from 0 to 20 blocks, which crowds embers toward the centre.
                double side = (random.nextDouble() * 2.0 - 1.0) * 20.0;
                double angle = random.nextDouble() * Math.PI * 2.0;
                double x = cx + Math.cos(angle) * side;
                double z = cz + Math.sin(angle) * side;
                // The vertical offset runs from −2.7 to +6.3 around the rise height, biased
                // upward.
                double y = cy + rise + (random.nextDouble() - 0.3) * 9.0;
                level.addParticle(random.nextBoolean() ? CINDER : SPARK, x, y, z,
                        0.0, 0.03, 0.0);
            }
        }
    }

    /**
     * Clamps u to [0,1], then eases out quadratically: fast at first, flat at 1.
     */
    private static float smoothFade(float u) {
        u = u < 0 ? 0 : (u > 1 ? 1 : u);
        return 1.0f - (1.0f - u) * (1.0f - u);
    }
}
