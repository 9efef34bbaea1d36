package com.evdalix.client;

import com.evdalix.entity.ThunderDragonEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * What the Thunder Dragon leaves behind it: rain while the storm builds, sparks along its flight
 * path, and a burst of sparks at the final point when it lets go.
 */
public final class DragonParticles {

    private DragonParticles() {}

    public static void tick(ThunderDragonEntity dragon) {
        Level level = dragon.level();
        RandomSource random = level.random;
        // This runs once per tick, so the partial tick is 0.
        float storm = dragon.storm(0f);
        double x = dragon.getX(), y = dragon.getY(), z = dragon.getZ();

        // The rain, falling in a disc that widens with the storm.
        if (storm > 0.1f) {
            // At storm 0.5 this gives 15 drops in a disc of radius 25.6. The square root spreads
            // them evenly over the disc's area.
            int count = Mth.floor(30 * storm);
            for (int i = 0; i < count; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double r = Math.sqrt(random.nextDouble()) * 64 * 0.8 * storm;
                // Drops start between 32 and 42 blocks above the dragon.
                level.addParticle(ParticleTypes.FALLING_WATER,
                        x + Math.cos(a) * r, y + 48 - 6 - random.nextDouble() * 10, z + Math.sin(a) * r,
                        0, -0.6, 0);
            }
        }

        // Sparks trailing along the flight path.
        float t = dragon.flight(0f);
        if (t > 0 && t < 275 + ThunderDragonEntity.POUR) {
            for (int i = 0; i < 14; i++) {
                // This samples points up to about 46.9 ticks behind t on the path. Samples outside
                // 0..275 are skipped.
                float fade = t - random.nextFloat() * 150f / 3.2f;
                if (fade <= 0 || fade > 275) continue;
                org.joml.Vector3f p = ThunderDragonEntity.at(fade, dragon.entry(), dragon.turn(), dragon.finalPoint());
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        x + p.x + (random.nextDouble() - 0.5) * 9,
                        y + p.y + (random.nextDouble() - 0.5) * 9,
                        z + p.z + (random.nextDouble() - 0.5) * 9,
                        (random.nextDouble() - 0.5) * 0.5, (random.nextDouble() - 0.5) * 0.5, (random.nextDouble() - 0.5) * 0.5);
            }
        }

        // And what it pours.
        float since = t - 275f;
        // The pour lasts POUR ticks, starting once flight reaches 275.
        if (since >= 0 && since < ThunderDragonEntity.POUR) {
            org.joml.Vector3f f = dragon.finalPoint();
            for (int i = 0; i < 16; i++) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        x + f.x + (random.nextDouble() - 0.5) * 6,
                        y + f.y + random.nextDouble() * 3,
                        z + f.z + (random.nextDouble() - 0.5) * 6,
                        (random.nextDouble() - 0.5) * 1.2, random.nextDouble() * 1.2, (random.nextDouble() - 0.5) * 1.2);
            }
        }
    }
}
