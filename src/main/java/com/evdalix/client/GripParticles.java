package com.evdalix.client;

import com.evdalix.entity.GripEntity;
import com.evdalix.fx.IronParticles;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The grip's ambient particles: void motes drawn in across the floor while it closes, a column
 * rising with the lift, ender haze around the held height, and streaks and dust at the slam. The
 * irons_spellbooks particles fall back to plain dust when they are not available.
 *
 * <p>Everything is laid over the grip's area, not on each held body.
 */
public final class GripParticles {

    private static final DustParticleOptions FORCE = new DustParticleOptions(new Vector3f(0.62F, 0.24F, 0.94F), 1.4F);
    private static final DustParticleOptions HOT = new DustParticleOptions(new Vector3f(0.92F, 0.62F, 1.0F), 1.0F);

    private GripParticles() {}

    /**
     * Stage 0 closes, 1 lifts, 2 holds, and every stage from 3 up is treated as the slam. The
     * progress values are read with a partial tick of zero.
     */
    public static void ambient(GripEntity grip) {
        Level level = grip.level();
        RandomSource random = level.random;
        Vec3 at = grip.position();
        float radius = grip.radius();
        switch (grip.stage()) {
            case GripEntity.STAGE_SEIZE -> closing(level, random, at, radius, grip.seized(0.0F));
            case GripEntity.STAGE_RISE -> lifting(level, random, at, radius, grip.risen(0.0F));
            case GripEntity.STAGE_HOLD -> holding(level, random, at, radius);
            default -> slamming(level, random, at, radius, grip.slam(0.0F));
        }
    }

    private static void closing(Level level, RandomSource random, Vec3 at, float radius, float seized) {
        // From 4 motes as it opens to 16 once closed; each starts on the closing rim and is drawn
        // in toward the centre.
        int count = 4 + Math.round(seized * 12.0F);
        double rim = radius * (1.15 - 0.15 * seized);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double speed = 0.25 + random.nextDouble() * 0.35;
            level.addParticle(random.nextInt(3) == 0 ? HOT : FORCE,
                    at.x + Math.cos(a) * rim, at.y + 0.2 + random.nextDouble() * 1.5, at.z + Math.sin(a) * rim,
                    -Math.cos(a) * speed, 0.02, -Math.sin(a) * speed);
        }
    }

    private static void lifting(Level level, RandomSource random, Vec3 at, float radius, float risen) {
        // The column climbs with the lift: at risen 0.5 the motes reach 15 blocks up.
        double top = 1.0 + risen * GripEntity.LIFT;
        for (int i = 0; i < 14; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The square root of a uniform draw spreads points evenly over the disc's area.
            double rr = Math.sqrt(random.nextDouble()) * radius;
            level.addParticle(random.nextInt(4) == 0 ? FORCE : ParticleTypes.REVERSE_PORTAL,
                    at.x + Math.cos(a) * rr, at.y + random.nextDouble() * top, at.z + Math.sin(a) * rr,
                    0.0, 0.15 + random.nextDouble() * 0.25, 0.0);
        }
    }

    private static void holding(Level level, RandomSource random, Vec3 at, float radius) {
        for (int i = 0; i < 10; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(random.nextDouble()) * radius;
            // A band of haze six blocks deep around the height the held are lifted to.
            level.addParticle(IronParticles.or("irons_spellbooks:unstable_ender", FORCE),
                    at.x + Math.cos(a) * rr,
                    at.y + GripEntity.LIFT + (random.nextDouble() - 0.5) * 6.0,
                    at.z + Math.sin(a) * rr,
                    (random.nextDouble() - 0.5) * 0.04, (random.nextDouble() - 0.5) * 0.04,
                    (random.nextDouble() - 0.5) * 0.04);
        }
        // On about half the calls, one mote sits on the rim at the floor, marking the bound.
        if (random.nextInt(2) == 0) {
            double a = random.nextDouble() * Math.PI * 2.0;
            level.addParticle(HOT, at.x + Math.cos(a) * radius, at.y + 0.3, at.z + Math.sin(a) * radius,
                    0.0, 0.05, 0.0);
        }
    }

    private static void slamming(Level level, RandomSource random, Vec3 at, float radius, float slam) {
        float drive = GripEntity.DRIVE_TICKS / (float) GripEntity.SLAM_TICKS;
        if (slam < drive) {
            // The drive: streaks falling hard from the held height.
            for (int i = 0; i < 16; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double rr = Math.sqrt(random.nextDouble()) * radius;
                level.addParticle(random.nextBoolean() ? HOT : ParticleTypes.PORTAL,
                        at.x + Math.cos(a) * rr, at.y + random.nextDouble() * GripEntity.LIFT, at.z + Math.sin(a) * rr,
                        0.0, -1.2 - random.nextDouble() * 0.6, 0.0);
            }
            return;
        }
        // After the impact the dust thins out as the slam completes; at slam 1 there is none.
        int count = Math.round((1.0F - slam) * 12.0F);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(random.nextDouble()) * radius;
            level.addParticle(random.nextInt(3) == 0 ? FORCE : ParticleTypes.POOF,
                    at.x + Math.cos(a) * rr, at.y + 0.3 + random.nextDouble() * 2.0, at.z + Math.sin(a) * rr,
                    Math.cos(a) * 0.08, 0.04, Math.sin(a) * 0.08);
        }
    }
}
