/*
 * Spawns client-side particles for a ThreadsEntity while its age is under 206. Dark drips fall
 * from around a point near 34 blocks up. From age 46, mist also rises off each bound entity, and
 * every 20 ticks a mist ring and a heart appear at the caster.
 */
package com.evdalix.client;

import com.evdalix.entity.ThreadsEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public final class ThreadsParticles {

    private static final DustParticleOptions DRIP = new DustParticleOptions(new Vector3f(0.55F, 0.01F, 0.04F), 1.6F);
    private static final DustParticleOptions MIST = new DustParticleOptions(new Vector3f(0.85F, 0.08F, 0.08F), 1.0F);

    private ThreadsParticles() {
    }

    public static void tick(ThreadsEntity threads) {
        Level level = threads.level();
        RandomSource random = level.random;
        // The age is read with no partial-tick offset, and nothing spawns from 206 on.
        float t = threads.age(0.0F);
        if (t >= 206.0F) {
            return;
        }

        float r = ThreadsEntity.heart(t);
        double hx = threads.getX();
        // The drip source drops 0.9 blocks for each unit of heart size r, and the drips spread
        // across a square r wide.
        double hy = threads.getY() + 34.0 - r * 0.9;
        double hz = threads.getZ();

        for (int i = 0; i < 3; i++) {
            level.addParticle(DRIP, hx + (random.nextDouble() - 0.5) * r, hy, hz + (random.nextDouble() - 0.5) * r, 0.0, -0.3, 0.0);
        }

        if (t < 46.0F) {
            return;
        }

        // Each bound id that still resolves to an entity gets a mist puff at 60 percent of its
        // height, with a one-in-three chance per call.
        for (int id : threads.boundIds()) {
            Entity e = level.getEntity(id);
            if (e != null && random.nextInt(3) == 0) {
                level.addParticle(MIST, e.getX() + (random.nextDouble() - 0.5) * 0.6,
                        e.getY() + e.getBbHeight() * 0.6, e.getZ() + (random.nextDouble() - 0.5) * 0.6,
                        0.0, 0.05, 0.0);
            }
        }

        Entity caster = level.getEntity(threads.casterEntityId());
        // Fires when the whole-tick age is 2 past a multiple of 20. Because of the age 46 cutoff,
        // the first time is at age 62. It places 16 particles at 22.5-degree steps on a 0.9-block
        // circle.
        if (caster != null && (int) t % 20 == 2) {
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI * 2.0 / 16;
                level.addParticle(MIST, caster.getX() + Math.cos(a) * 0.9, caster.getY() + 0.2,
                        caster.getZ() + Math.sin(a) * 0.9, 0.0, 0.12, 0.0);
            }
            level.addParticle(ParticleTypes.HEART, caster.getX(), caster.getY() + caster.getBbHeight() + 0.4,
                    caster.getZ(), 0.0, 0.1, 0.0);
        }
    }
}
