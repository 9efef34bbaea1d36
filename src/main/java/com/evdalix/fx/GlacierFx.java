package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side sounds and particles for the glacier attack, one helper per stage.
 * <p>
 * Sounds are played through {@link GsFx} by id, with a vanilla sound as fallback.
 */
public final class GlacierFx {
    private GlacierFx() {}

    /**
     * While the glacier looms: opening sounds, snow falling from above, and cracking
     * glass late in the windup.
     */
    public static void looming(ServerLevel level, Vec3 at, double radius, float progress) {
        // These play only while progress is under 0.1 (the first call, at 5/60), so they open the
        // windup instead of repeating through it.
        if (progress < 0.1f) {
            GsFx.play(level, at, "irons_spellbooks:frostwave_prepare", SoundEvents.BEACON_ACTIVATE,
                    5.0f, 0.30f);
            GsFx.play(level, at, "minecraft:entity.wither.spawn", SoundEvents.WITHER_SPAWN,
                    3.0f, 0.35f);
        }
        // Snow spawns in an 8-block band just below this height.
        double sky = at.y + 159.79999999999998;
        // Each call sends at least 24 flakes, and radius 20 gives 28.
        int fall = (int) Math.max(24, radius * 1.4);
        for (int i = 0; i < fall; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc, and 1.05 lets the snow spill
            // just past the edge.
            double rr = Math.sqrt(level.random.nextDouble()) * radius * 1.05;
            level.sendParticles(
                    IronParticles.or("irons_spellbooks:snow_dust", ParticleTypes.SNOWFLAKE),
                    at.x + Math.cos(a) * rr,
                    sky - level.random.nextDouble() * 8,
                    at.z + Math.sin(a) * rr,
                    1, 0.6, 0.4, 0.6, 0.02);
        }
        // Past the midpoint of the windup, the crack pitch climbs from about 0.44 to 0.55 as
        // progress reaches 1.
        if (progress > 0.45f) {
            GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 2.0f,
                    0.35f + 0.2f * progress);
        }
    }

    /**
     * The moment it leaves the sky: a sound growing louder as it gets close.
     */
    public static void falling(ServerLevel level, Vec3 at, double radius, float near) {
        // Volume rises from 2 at near 0 to 6 at near 1.
        GsFx.play(level, at, "minecraft:entity.wither.shoot", SoundEvents.WITHER_SHOOT,
                2.0f + 4.0f * near, 0.28f);
    }

    /**
     * Impact: heavy sounds, camera shake, a ring of snow and explosions, and snowballs
     * hurled out.
     */
    public static void lands(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 6.0f, 0.28f);
        GsFx.play(level, at, "minecraft:block.deepslate.break", SoundEvents.DEEPSLATE_BREAK, 6.0f, 0.30f);
        GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 5.0f, 0.40f);
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.thunder", SoundEvents.LIGHTNING_BOLT_THUNDER,5.0f,0.50f);
        // Four shakes are stacked. The second argument grows 10, 26, 60, 100 while the reach after
        // the second shrinks from 4.2 to 1.8 radii, so the long tail is felt only close in.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 10, at, (float) radius * 3.0f));
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 26, at, (float) radius * 4.2f));
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 60, at, (float) radius * 2.6f));
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 100, at, (float) radius * 1.8f));

        IronParticles.flatRing(level, at.x, at.y + 0.2, at.z);

        // At least 120 points, so the ring still reads around the smallest patch.
        int points = (int) Math.max(120, radius * 7);
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points + level.random.nextDouble() * 0.05;
            // The ring lies from 0.94 to 1.44 radii, just inside the edge and beyond it.
            double rr = radius * (0.94 + level.random.nextDouble() * 0.50);
            level.sendParticles(
                    IronParticles.or("irons_spellbooks:snow_dust", ParticleTypes.SNOWFLAKE),
                    at.x + Math.cos(a) * rr, at.y + 0.6, at.z + Math.sin(a) * rr,
                    3, 0.4, 0.5, 0.4, 0.42);
            // An explosion goes off at every third point, so 120 points give 40.
            if (i % 3 == 0) {
                level.sendParticles(ParticleTypes.EXPLOSION,
                        at.x + Math.cos(a) * rr, at.y + 1.6, at.z + Math.sin(a) * rr,
                        1, 0.6, 0.4, 0.6, 0.0);
            }
        }
        // The fragments hurled out across the ground.
        for (int i = 0; i < 70; i++) {
            // Each snowball burst starts exactly on the rim.
            double a = level.random.nextDouble() * Math.PI * 2;
            level.sendParticles(ParticleTypes.ITEM_SNOWBALL,
                    at.x + Math.cos(a) * radius, at.y + 1.0, at.z + Math.sin(a) * radius,
                    2, 0.5, 0.5, 0.5, 0.9);
        }
    }

    /**
     * The field resolving as the panels seat: deep ice settling and glass chiming.
     */
    public static void rising(ServerLevel level, Vec3 at, double radius, float progress) {
        GsFx.play(level, at, "minecraft:block.deepslate.place", SoundEvents.DEEPSLATE_PLACE,
                2.4f, 0.35f + progress * 0.4f);
        GsFx.play(level, at, "minecraft:block.glass.place", SoundEvents.GLASS_PLACE,
                1.6f, 0.50f + progress * 0.5f);
        // This sends 20 particles at progress 0, up to 60 at progress 1.
        int count = 20 + Math.round(progress * 40);
        for (int i = 0; i < count; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double rr = Math.sqrt(level.random.nextDouble()) * radius;
            level.sendParticles(
                    IronParticles.or("irons_spellbooks:snow_dust", ParticleTypes.SNOWFLAKE),
                    at.x + Math.cos(a) * rr, at.y + 0.3, at.z + Math.sin(a) * rr,
                    1, 0.3, 0.5, 0.3, 0.05);
        }
    }

    /**
     * A groan deep in the ice.
     */
    public static void groaning(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:block.deepslate.step", SoundEvents.DEEPSLATE_STEP, 2.2f, 0.30f);
        GsFx.play(level, at, "minecraft:block.amethyst_block.resonate", SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4f, 0.40f);
    }

    /**
     * An entity sealed in the ice: a glassy sound and frost around it.
     */
    public static void sealed(ServerLevel level, Entity target) {
        // The box centre puts the frost around the body rather than at the feet.
        Vec3 at = target.getBoundingBox().getCenter();
        GsFx.play(level, at, "minecraft:block.glass.place", SoundEvents.GLASS_PLACE, 1.8f, 0.60f);
        level.sendParticles(
                IronParticles.or("irons_spellbooks:snowflake", ParticleTypes.SNOWFLAKE),
                at.x, at.y, at.z, 40, 0.5, 0.9, 0.5, 0.08);
        level.sendParticles(ParticleTypes.ITEM_SNOWBALL,
                at.x, at.y, at.z, 20, 0.4, 0.8, 0.4, 0.10);
    }

    /**
     * The shatter: the field coming apart.
     */
    public static void shatters(ServerLevel level, Vec3 at, double radius, int sealed) {
        // A deep low crack, then breaking glass and a detonation.
        GsFx.play(level, at, "minecraft:block.deepslate.break", SoundEvents.DEEPSLATE_BREAK, 5.0f, 0.28f);
        GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 5.0f, 0.70f);
        GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 4.0f, 1.10f);
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 3.5f, 0.50f);
        GsFx.play(level, at, "minecraft:block.powder_snow.break", SoundEvents.POWDER_SNOW_BREAK, 4.0f, 0.50f);

        // Concussive bursts, the shards as snowballs, and the icy powder.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                at.x, at.y + 6, at.z, 2, radius * 0.4, 3, radius * 0.4, 0);
        // With a count above 0 the offsets are a random spread and the last argument a speed. Here
        // the spread is half the radius across and 6 blocks high.
        level.sendParticles(ParticleTypes.ITEM_SNOWBALL,
                at.x, at.y + 4, at.z, 220, radius * 0.5, 6, radius * 0.5, 0.9);
        level.sendParticles(
                IronParticles.or("irons_spellbooks:snow_dust", ParticleTypes.SNOWFLAKE),
                at.x, at.y + 3, at.z, 160, radius * 0.5, 5, radius * 0.5, 0.7);
        // Count 0 makes the offsets a direction, so these fly outward like spokes.
        int spokes = (int) Math.max(48, radius * 3);
        for (int i = 0; i < spokes; i++) {
            // Spokes start 2 blocks out, with at least 48 of them, so radius 20 gives 60.
            double a = Math.PI * 2 * i / spokes;
            level.sendParticles(ParticleTypes.ITEM_SNOWBALL,
                    at.x + Math.cos(a) * 2.0, at.y + 1,
                    at.z + Math.sin(a) * 2.0,
                    0, Math.cos(a), 0.12, Math.sin(a), 1.6);
        }

        IronParticles.flatRing(level, at.x, at.y + 0.15, at.z);
    }
}
