/*
 * Plays the staged cues of an ice-age effect: gathering, descent, howling, landing, stilling and a
 * final shatter. Each method layers sounds through GsFx.play, mostly at volumes 4 to 6, and some
 * add snow, snowball or end-rod bursts and a camera shake. No state is kept here, so callers
 * decide when each stage fires. Only howls takes a tick age, which it uses to drift its pitch.
 */
package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Layered sound + particle cues for the ice age phases, played loud so they
 * carry from far away.
 */
public final class IceAgeFx {

    private IceAgeFx() {}

    public static void gathers(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.amethyst_block.resonate", SoundEvents.AMETHYST_BLOCK_RESONATE, 5.0F, 0.5F);
        GsFx.play(level, at, "minecraft:block.beacon.activate", SoundEvents.BEACON_ACTIVATE, 4.0F, 0.5F);
        GsFx.play(level, at, "minecraft:entity.player.hurt_freeze", SoundEvents.PLAYER_HURT_FREEZE, 4.0F, 0.5F);
    }

    /** Descent cue: wind, powder snow, falling snowflakes and a camera shake. */
    public static void descends(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:item.elytra.flying", SoundEvents.ELYTRA_FLYING, 6.0F, 0.6F);
        GsFx.play(level, at, "minecraft:block.powder_snow.break", SoundEvents.POWDER_SNOW_BREAK, 5.0F, 0.5F);
        // 200 flakes are spread up to 12 blocks sideways and 2 vertically, about 2 blocks above
        // the point.
        level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 2.0, at.z, 200, 12.0, 2.0, 12.0, 0.2);
        // Reach of 40, half that of the final shatter.
        CameraShakeManager.addCameraShake(
                new CameraShakeData(
                        level, 30, at, 40.0F));
    }

    public static void howls(ServerLevel level, Vec3 at, int age) {
        // Pitch climbs 0.003 per tick over an 80-tick cycle, from 0.5 at age 0 to about 0.737 at
        // age 79, then drops back to 0.5.
        GsFx.play(level, at, "minecraft:item.elytra.flying", SoundEvents.ELYTRA_FLYING, 5.0F, 0.5F + (age % 80) * 0.003F);
    }

    public static void lands(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 3.0F, 0.6F);
        GsFx.play(level, at, "minecraft:block.amethyst_cluster.break", SoundEvents.AMETHYST_CLUSTER_BREAK, 3.0F, 0.7F);
        // A small burst within about 2 blocks, much tighter than the descent and shatter bursts.
        level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 0.5, at.z, 40, 2.0, 0.6, 2.0, 0.25);
        level.sendParticles(ParticleTypes.ITEM_SNOWBALL, at.x, at.y + 0.5, at.z, 24, 1.5, 0.5, 1.5, 0.3);
    }

    public static void stills(ServerLevel level, Vec3 at) {
        // Only sounds mark this stage, with no particles or shake.
        GsFx.play(level, at, "minecraft:block.beacon.deactivate", SoundEvents.BEACON_DEACTIVATE, 6.0F, 0.5F);
        GsFx.play(level, at, "minecraft:block.conduit.deactivate", SoundEvents.CONDUIT_DEACTIVATE, 6.0F, 0.6F);
        GsFx.play(level, at, "minecraft:block.bell.resonate", SoundEvents.BELL_RESONATE, 6.0F, 0.6F);
    }

    /** Final shatter: booming sounds, a wide burst of snow and light, and a camera shake. */
    public static void shatters(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:entity.warden.sonic_boom", SoundEvents.WARDEN_SONIC_BOOM, 6.0F, 0.7F);
        GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 6.0F, 0.5F);
        GsFx.play(level, at, "minecraft:block.amethyst_block.break", SoundEvents.AMETHYST_BLOCK_BREAK, 6.0F, 0.5F);
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 5.0F, 0.8F);
        // The widest bursts in this class: up to 24 blocks across for snowflakes, 20 for snowballs
        // and 16 for end rods.
        level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 3.0, at.z, 500, 24.0, 4.0, 24.0, 0.6);
        level.sendParticles(ParticleTypes.ITEM_SNOWBALL, at.x, at.y + 2.0, at.z, 300, 20.0, 3.0, 20.0, 0.5);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 4.0, at.z, 200, 16.0, 6.0, 16.0, 0.4);
        // Reach of 80, double the descent shake.
        CameraShakeManager.addCameraShake(
                new CameraShakeData(
                        level, 30, at, 80.0F));
    }
}
