package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Everything for the sun spell: the vow, the climb, noon, the charge, a
 * world-ending bang, and then the aftermath.
 */
public final class SunFx {
    private SunFx() {}

    /**
     * The vow.
     */
    public static void taken(ServerLevel level, Vec3 ground) {
        GsFx.play(level, ground, "minecraft:block.beacon.activate", SoundEvents.BEACON_ACTIVATE, 4.0f, 0.35f);
        GsFx.play(level, ground, "minecraft:entity.wither.spawn", SoundEvents.WITHER_SPAWN, 2.5f, 0.4f);
        GsFx.play(level, ground, "minecraft:item.firecharge.use", SoundEvents.FIRECHARGE_USE, 3.0f, 0.4f);
    }

    /**
     * The climb. Two sounds per step, rising in pitch with progress.
     */
    public static void climbing(ServerLevel level, Vec3 ground, float progress) {
        // Pitches rise from 0.5 and 0.4 at progress 0 to 1.4 and 0.8 at progress 1.
        GsFx.play(level, ground, "minecraft:block.beacon.power_select", SoundEvents.BEACON_POWER_SELECT, 1.8f, 0.5f + progress * 0.9f);
        GsFx.play(level, ground, "minecraft:block.lava.ambient", SoundEvents.LAVA_AMBIENT, 2.0f, 0.4f + progress * 0.4f);
    }

    /**
     * Noon: the sun at its height, with a camera shake scaled by the radius.
     */
    public static void noon(ServerLevel level, Vec3 ground, double radius) {
        GsFx.play(level, ground, "minecraft:block.conduit.activate", SoundEvents.CONDUIT_ACTIVATE, 4.0f, 0.6f);
        GsFx.play(level, ground, "minecraft:entity.ender_dragon.growl", SoundEvents.ENDER_DRAGON_GROWL, 5.0f, 0.3f);
        GsFx.play(level, ground, "minecraft:block.beacon.power_select", SoundEvents.BEACON_POWER_SELECT, 3.0f, 1.6f);

        // Shake reach is twice the radius.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 40, ground, (float) (radius * 2.0D)));
    }

    /**
     * The charge window. The ground below hisses, louder and higher as
     * progress grows.
     */
    public static void charging(ServerLevel level, Vec3 ground, double radius, float progress) {
        GsFx.play(level, ground, "minecraft:block.fire.ambient", SoundEvents.FIRE_AMBIENT, 3.5f, 0.4f + progress * 0.4f);
        GsFx.play(level, ground, "minecraft:entity.blaze.ambient", SoundEvents.BLAZE_AMBIENT, 2.0f, 0.5f + progress * 0.7f);

        // Smoke motes scattered over the ground inside the radius, more of
        // them as progress grows.
        int count = 8 + Mth.floor(progress * 28);
        // Smoke count is 8 at progress 0 and 36 at progress 1.
        for (int i = 0; i < count; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc's area. Without it they would
            // bunch toward the centre.
            double rr = Math.sqrt(level.random.nextDouble()) * radius;
            level.sendParticles(ParticleTypes.SMOKE,
                    ground.x + Math.cos(a) * rr, ground.y + 0.2D, ground.z + Math.sin(a) * rr,
                    1, 0.2D, 0.1D, 0.2D, 0.02D);
        }
    }

    /**
     * Impact — the crater.
     */
    public static void fired(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 8.0f, 0.35f);
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.thunder", SoundEvents.LIGHTNING_BOLT_THUNDER, 8.0f, 0.45f);
        GsFx.play(level, at, "minecraft:entity.warden.sonic_boom", SoundEvents.WARDEN_SONIC_BOOM, 6.0f, 0.4f);
        GsFx.play(level, at, "minecraft:item.trident.thunder", SoundEvents.TRIDENT_THUNDER, 4.0f, 0.6f);

        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 2.0D, at.z, 8, 1.0D, 2.0D, 1.0D, 0.0D);
        // The emitters are spread 5 blocks either way horizontally, whatever the radius.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 1.0D, at.z, 3, 5.0D, 1.0D, 5.0D, 0.0D);
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y + 1.0D, at.z, 110, 5.0D, 2.0D, 5.0D, 0.6D);

        // The crater's rim always uses 120 points, whatever the radius. Large radii give a sparser
        // ring.
        int points = 120;
        for (int i = 0; i < points; i++) {
            double a = (Math.PI * 2.0D) * i / points;
            level.sendParticles(ParticleTypes.FLAME,
                    at.x + Math.cos(a) * radius, at.y + 0.4D, at.z + Math.sin(a) * radius,
                    2, 0.3D, 0.4D, 0.3D, 0.06D);
        }

        // Shake reach is three times the radius.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 60, at, (float) (radius * 3.0D)));
    }

    /**
     * The aftermath: a fire ring sweeping outward plus smoke across the
     * crater.
     */
    public static void aftermath(ServerLevel level, Vec3 at, double radius, int tick) {
        // This fires only on exactly tick 20. If that tick is never passed in, the report never
        // plays.
        if (tick == 20) {
            // A single aftershock report.
            GsFx.play(level, at, "minecraft:entity.lightning_bolt.thunder", SoundEvents.LIGHTNING_BOLT_THUNDER, 9.0f, 0.3f);
        }
        if (tick % 4 == 0) {
            GsFx.play(level, at, "minecraft:block.fire.ambient", SoundEvents.FIRE_AMBIENT, 3.0f, 0.5f);
        }

        // The shockwave leaving the impact point, drawn as a ring that widens
        // with each tick.
        double travelled = radius * (0.3D + tick * 0.09D);
        // Points are about 2.2 per block travelled, clamped to 24..150.
        int points = (int) Mth.clamp(travelled * 2.2D, 24, 150);
        for (int i = 0; i < points; i++) {
            double a = (Math.PI * 2.0D) * i / points;
            level.sendParticles(ParticleTypes.FLAME,
                    at.x + Math.cos(a) * travelled, at.y + 0.3D, at.z + Math.sin(a) * travelled,
                    1, 0.1D, 0.2D, 0.1D, 0.04D);
        }

        // Smoke scattered across the crater.
        for (int i = 0; i < 10; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // The square root again gives an even spread over the crater.
            double rr = Math.sqrt(level.random.nextDouble()) * radius;
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    at.x + Math.cos(a) * rr, at.y + 0.5D, at.z + Math.sin(a) * rr,
                    1, 0.3D, 0.3D, 0.3D, 0.05D);
        }
    }
}
