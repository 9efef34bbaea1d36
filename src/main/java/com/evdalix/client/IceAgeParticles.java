package com.evdalix.client;

import com.evdalix.entity.IceAgeEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only atmosphere for the Ice Age: snowflakes swirling with the vortex
 * and a little white ash while it spins, then a straight-falling blizzard, and
 * a burst of snow where each of the twenty-eight shards lands.
 */
public final class IceAgeParticles {
    private IceAgeParticles() {
    }

    /**
     * Spawns this tick's particles around the storm by age: vortex snow before 244, blizzard from
     * 244 to 300, and a landing burst for any shard whose landing tick is now.
     */
    public static void tick(IceAgeEntity storm) {
        Level level = storm.level();
        RandomSource random = level.random;
        float age = storm.age(0.0f);
        double cx = storm.getX();
        double cy = storm.getY();
        double cz = storm.getZ();
        // The 0.2 floor keeps the radius at least 11.2 blocks while frost is low; frost 0.5 gives
        // 28.
        float reach = 56.0f * Math.max(0.2f, IceAgeEntity.frost(age));

        // --- The vortex's snowfall, scaled by the vortex strength ---
        if (age < 244.0f) {
            float frozen = IceAgeEntity.vortex(age) * (1.0f - IceAgeEntity.zero(age));
            // The count truncates, so 16 × 0.5 gives 8 flakes and any frozen below 1/16 gives
            // none.
            for (int i = 0; i < (int) (16.0f * frozen); i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // Square-rooting the uniform draw spreads points evenly over the disc's area
                // instead of bunching them at the centre.
                double radius = Math.sqrt(random.nextDouble()) * reach;
                double x = cx + Math.cos(angle) * radius;
                double z = cz + Math.sin(angle) * radius;
                // Tangential drift, faster near the centre: the vortex's spin, visibly.
                double pull = 0.9 / Math.max(4.0, radius * 0.2);
                // (-sin, cos) is perpendicular to the radius; pull is 0.225 out to 20 blocks and
                // falls to about 0.08 at 56.
                level.addParticle(ParticleTypes.SNOWFLAKE, x, cy + 0.5 + random.nextDouble() * 12.0, z,
                        -Math.sin(angle) * pull, 0.02, Math.cos(angle) * pull);
            }
            // A little white ash drifting near the ground.
            for (int i = 0; i < 3; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double radius = Math.sqrt(random.nextDouble()) * reach;
                level.addParticle(ParticleTypes.WHITE_ASH,
                        cx + Math.cos(angle) * radius, cy + 0.3, cz + Math.sin(angle) * radius,
                        0.0, 0.02, 0.0);
            }
        } else if (age < 300.0f) {
            // The full blizzard: flakes fall straight down across the whole area.
            for (int i = 0; i < 14; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // Uses the full 56 rather than reach, so the blizzard covers the whole area
                // whatever frost is.
                double radius = Math.sqrt(random.nextDouble()) * 56.0;
                level.addParticle(ParticleTypes.SNOWFLAKE,
                        cx + Math.cos(angle) * radius, cy + 8.0 + random.nextDouble() * 20.0,
                        cz + Math.sin(angle) * radius, 0.0, -0.05, 0.0);
            }
        }

        // --- The shards: a burst of snow on the ground where each one lands ---
        for (int i = 0; i < 28; i++) {
            int land = IceAgeEntity.shardStart(i) + 10;
            // Only the tick whose truncated age equals land fires, so each shard bursts once, and
            // not at all if that tick is skipped.
            if (((int) age) != land) continue;
            Vec3 offset = IceAgeEntity.shardTarget(storm.seed(), i);
            double x = cx + offset.x;
            double z = cz + offset.z;
            // The top of the motion-blocking surface, ignoring leaves, puts the burst on the
            // ground under canopies.
            double y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            for (int k = 0; k < 30; k++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double speed = 0.2 + random.nextDouble() * 0.5;
                level.addParticle(ParticleTypes.SNOWFLAKE, x, y + 0.3, z,
                        Math.cos(angle) * speed, 0.15 + random.nextDouble() * 0.3, Math.sin(angle) * speed);
            }
        }
    }
}
