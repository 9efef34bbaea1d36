/*
 * Particles for a cleave entity, chosen each tick by its age(0). Below 20 it draws reverse-portal
 * particles in. From 20 to below 83 it emits portal particles whose count and speed follow
 * CleaveEntity.open. From 83 to below 95 it bursts END_ROD sparks. From 95 on it emits nothing.
 * Every phase places particles along the line given by CleaveEntity.along(heading, along), with
 * along drawn from [-1, 1].
 */
package com.evdalix.client;

import com.evdalix.entity.CleaveEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Ambient particle choreography for {@link CleaveEntity}. */
public final class CleaveParticles {
    private CleaveParticles() {}

    public static void tick(CleaveEntity cleave) {
        Level level = cleave.level();
        RandomSource rng = level.random;
        float t = cleave.age(0);
        float heading = cleave.heading();
        Vec3 centre = cleave.position();

        // Each call emits six reverse-portal particles with zero velocity, jittered within a
        // 6-block cube around a point on the line.
        if (t < 20f) { // charge: particles drawn in along the line
            for (int i = 0; i < 6; i++) {
                float along = rng.nextFloat() * 2f - 1f;
                Vec3 p = centre.add(CleaveEntity.along(heading, along));
                level.addParticle(ParticleTypes.REVERSE_PORTAL,
                        p.x + (rng.nextDouble() - 0.5) * 6.0,
                        p.y + (rng.nextDouble() - 0.5) * 6.0,
                        p.z + (rng.nextDouble() - 0.5) * 6.0, 0, 0, 0);
            }
            return;
        }
        if (t < 83f) { // open: portal particles scaled by how far it has opened
            float open = CleaveEntity.open(t);
            // The float is truncated to a count: open 0.5 gives 7 particles, and open below 1/14
            // gives none.
            for (int i = 0; i < (int) (14f * open); i++) {
                float along = rng.nextFloat() * 2f - 1f;
                Vec3 p = centre.add(CleaveEntity.along(heading, along));
                // The spread is used as a velocity range, not an offset: horizontal speed is
                // within ±spread and vertical within ±0.75 × spread. It is scaled by profile at
                // that point along the line.
                double spread = 16f * CleaveEntity.profile(along) * open;
                level.addParticle(ParticleTypes.PORTAL, p.x, p.y, p.z,
                        (rng.nextDouble() - 0.5) * spread * 2.0,
                        (rng.nextDouble() - 0.5) * spread * 1.5,
                        (rng.nextDouble() - 0.5) * spread * 2.0);
            }
            return;
        }
        // The early returns above leave only ages 83 up to just under 95 for the burst below.
        if (t >= 95f) return;
        // Final burst of sparks along the line.
        for (int i = 0; i < 20; i++) {
            float along = rng.nextFloat() * 2f - 1f;
            Vec3 p = centre.add(CleaveEntity.along(heading, along));
            // Each call in this window emits twenty sparks placed exactly on the line, with small
            // random velocity.
            level.addParticle(ParticleTypes.END_ROD, p.x, p.y, p.z,
                    (rng.nextDouble() - 0.5) * 0.8, (rng.nextDouble() - 0.5) * 0.5,
                    (rng.nextDouble() - 0.5) * 0.8);
        }
    }
}
