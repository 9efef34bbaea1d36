package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Staged effects for the voltaic dragon summon, so sound + particles follow the sequence.
 * Runs on the server. The centerpiece is {@link #impact}.
 */
public final class DragonFx {
    private DragonFx() {
    }

    /** Storm front gathers over the targeted area. */
    public static void gathers(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:weather.rain.above", SoundEvents.WEATHER_RAIN_ABOVE, 4.0f, 0.50f);
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.thunder", SoundEvents.LIGHTNING_BOLT_THUNDER, 2.5f, 0.45f);
    }

    /** Thunder that grows louder and higher in pitch with {@code tick}. */
    public static void rumbles(ServerLevel level, Vec3 at, int tick) {
        // Neither value is capped: tick 20 gives 3.0 and 0.62, tick 100 gives 7.0 and 1.10.
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.thunder", SoundEvents.LIGHTNING_BOLT_THUNDER,
                2.0f + tick * 0.05f, 0.50f + tick * 0.006f);
    }

    /** At breach — a single roar announces it. */
    public static void emerges(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:entity.ender_dragon.growl", SoundEvents.ENDER_DRAGON_GROWL, 6.0f, 0.60f);
        GsFx.play(level, at, "minecraft:item.trident.thunder", SoundEvents.TRIDENT_THUNDER, 5.0f, 0.80f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 120, 3.0, 1.0, 3.0, 0.6);
    }

    /** Building charge — a crackling hum, with a growl every 60 ticks. */
    public static void crackles(ServerLevel level, Vec3 at, int tick) {
        GsFx.play(level, at, "minecraft:block.beacon.ambient", SoundEvents.BEACON_AMBIENT, 3.0f, 1.60f);
        // Fires on tick 0 too, then every 60 ticks.
        if (tick % 60 == 0) {
            GsFx.play(level, at, "minecraft:entity.ender_dragon.growl", SoundEvents.ENDER_DRAGON_GROWL, 4.0f, 0.70f);
        }
    }

    /** A lightning stab into the field; grows harsher with {@code idx}. */
    public static void strikes(ServerLevel level, Vec3 at, int idx) {
        // idx 12 gives t = 1: the values run from 0.70 and 0.60 at idx 0 up to 1.20 and 1.10.
        // Sparks grow by 6 per step, 60 at idx 0 to 132 at idx 12, and the shake size grows by 1.
        // Nothing caps idx.
        float t = idx / 12.0f;
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.impact", SoundEvents.LIGHTNING_BOLT_IMPACT, 4.0f, 0.70f + t * 0.5f);
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.thunder", SoundEvents.LIGHTNING_BOLT_THUNDER, 4.0f, 0.60f + t * 0.5f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.5, at.z, 60 + idx * 6, 1.5, 0.6, 1.5, 0.8);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 1.0, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.3, at.z, 12, 1.2, 0.2, 1.2, 0.03);
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 8, at, 20.0f + idx));
    }

    /** Body coils tight around its prey — a held, squeezing roar. */
    public static void coils(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:entity.ender_dragon.growl", SoundEvents.ENDER_DRAGON_GROWL, 6.0f, 0.50f);
        GsFx.play(level, at, "minecraft:block.beacon.power_select", SoundEvents.BEACON_POWER_SELECT, 4.0f, 0.60f);
    }

    /** Straight up to altitude — a roar and thunder for the climb. */
    public static void climbs(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:entity.ender_dragon.growl", SoundEvents.ENDER_DRAGON_GROWL, 8.0f, 0.55f);
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.thunder", SoundEvents.LIGHTNING_BOLT_THUNDER, 6.0f, 0.50f);
    }

    /** The plunge — riptide wind + a single executioner's growl as it drops. */
    public static void dives(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:item.trident.riptide_3", SoundEvents.TRIDENT_RIPTIDE_3, 8.0f, 0.50f);
        GsFx.play(level, at, "minecraft:entity.ender_dragon.growl", SoundEvents.ENDER_DRAGON_GROWL, 8.0f, 0.80f);
        GsFx.play(level, at, "minecraft:item.trident.thunder", SoundEvents.TRIDENT_THUNDER, 8.0f, 0.60f);
    }

    /**
     * THE CLIMAX — explosions, thunder and a dragon death cry, three staggered rings of explosion
     * emitters, sparks, smoke, a flash and a heavy camera slam.
     */
    public static void impact(ServerLevel level, Vec3 at) {
        // low, heavy eruption — the crack
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 10.0f, 0.40f);
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 10.0f, 0.55f);
        GsFx.play(level, at, "minecraft:item.trident.thunder", SoundEvents.TRIDENT_THUNDER, 10.0f, 0.45f);
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.impact", SoundEvents.LIGHTNING_BOLT_IMPACT, 10.0f, 0.50f);
        GsFx.play(level, at, "minecraft:entity.ender_dragon.death", SoundEvents.ENDER_DRAGON_DEATH, 3.0f, 1.80f);

        // Concentric rings of explosions, each wider than the last
        for (int ring = 0; ring < 3; ring++) {
            // Radii of 6, 15 and 24 blocks.
            double r = 6 + ring * 9;
            for (int i = 0; i < 10; i++) {
                // The added ring index is in radians. Ring 1 sits about 21 degrees off the
                // 36-degree grid, but ring 2 only about 7, so rings 0 and 2 nearly line up.
                double a = (Math.PI * 2 * i) / 10 + ring; // stagger each ring's phase
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                        at.x + Math.cos(a) * r, at.y + 1.0, at.z + Math.sin(a) * r, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        // The largest single particle count in these classes.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 3.0, at.z, 900, 14.0, 6.0, 14.0, 2.0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 2.0, at.z, 300, 18.0, 3.0, 18.0, 0.15);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 1.0, at.z, 80, 10.0, 1.0, 10.0, 0.05);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 4.0, at.z, 6, 4.0, 4.0, 4.0, 0.0);
        // Both shake values are the largest here: 60 and a size of 120.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 60, at, 120.0f));
    }

    /** Sustained storm. */
    public static void pours(ServerLevel level, Vec3 at, int tick) {
        // The last value cycles with tick: 0.60 at tick 0, 0.98 at tick 19, back to 0.60 at tick
        // 20.
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.impact", SoundEvents.LIGHTNING_BOLT_IMPACT, 4.0f, 0.60f + (tick % 20) * 0.02f);
        // Every tenth tick, including tick 0.
        if (tick % 10 == 0) {
            GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 3.0f, 0.70f);
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 2.0, at.z, 80, 4.0, 3.0, 4.0, 0.9);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 1.0, at.z, 3, 4.0, 1.0, 4.0, 0.0);
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 6, at, 40.0f));
    }

    /** As the storm fades — one last strike, a dying roar. */
    public static void finale(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:item.trident.thunder", SoundEvents.TRIDENT_THUNDER, 8.0f, 0.50f);
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.impact", SoundEvents.LIGHTNING_BOLT_IMPACT, 8.0f, 0.50f);
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 6.0f, 0.60f);
        GsFx.play(level, at, "minecraft:entity.ender_dragon.death", SoundEvents.ENDER_DRAGON_DEATH, 2.0f, 1.60f);
        // Three emitters spread 3 blocks around the point, instead of one at the centre.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 1.0, at.z, 3, 3.0, 1.0, 3.0, 0.0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 2.0, at.z, 400, 6.0, 4.0, 6.0, 1.2);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 2.0, at.z, 3, 2.0, 2.0, 2.0, 0.0);
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 36, at, 56.0f));
    }
}
