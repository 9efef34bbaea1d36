/*
 * Sound cues for a second spell, with one camera shake at its violent end. Each static method is a
 * self-contained burst at the given position through GsFx.play. No state is kept between calls, so
 * the hit count and all timing come from the caller. Most pitches sit low, near 0.5, while the
 * strain and shatter cues mix in higher ones.
 */
package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

public final class StillnessFx {
    /**
     * Not instantiable; all members are static.
     */
    private StillnessFx() {}

    /**
     * The stop. Low-pitched break and freeze sounds, so you hear the world
     * tighten before you hear it shatter.
     */
    public static void stops(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 4.0f, 0.5f);
        GsFx.play(level, at, "minecraft:entity.player.hurt_freeze", SoundEvents.PLAYER_HURT_FREEZE, 4.0f, 0.5f);
        GsFx.play(level, at, "minecraft:block.amethyst_block.resonate", SoundEvents.AMETHYST_BLOCK_RESONATE, 5.0f, 0.5f);
        GsFx.play(level, at, "minecraft:block.respawn_anchor.deplete", SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 4.0f, 0.6f);
        GsFx.play(level, at, "minecraft:block.beacon.deactivate", SoundEvents.BEACON_DEACTIVATE, 4.0f, 0.5f);
    }

    /**
     * Each hit. Pitch climbs with the hit count, capped at 2.
     */
    public static void written(ServerLevel level, Vec3 at, int hits) {
        // Pitch rises 0.09 per hit from 0.7: 5 hits give 1.15, 14 give 1.96, and 15 or more stay
        // at 2.0. Both sounds share this pitch, so they rise together.
        float pitch = Math.min(2.0f, 0.7f + hits * 0.09f);
        GsFx.play(level, at, "minecraft:block.amethyst_cluster.hit", SoundEvents.AMETHYST_CLUSTER_HIT, 1.6f, pitch);
        GsFx.play(level, at, "minecraft:block.note_block.chime", SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, pitch);
    }

    /**
     * The ward strains.
     */
    public static void strains(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.respawn_anchor.charge", SoundEvents.RESPAWN_ANCHOR_CHARGE, 5.0f, 0.5f);
        GsFx.play(level, at, "minecraft:block.amethyst_block.resonate", SoundEvents.AMETHYST_BLOCK_RESONATE, 5.0f, 1.4f);
        GsFx.play(level, at, "minecraft:block.beacon.power_select", SoundEvents.BEACON_POWER_SELECT, 4.0f, 1.6f);
    }

    /**
     * The violent end. Layered glass and amethyst breaks, then a camera jolt.
     */
    public static void shatters(ServerLevel level, Vec3 at) {
        // The same glass sound plays twice at pitches 0.6 and 0.9 on the same call, so the two
        // layer into one thicker break.
        GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 7.0f, 0.6f);
        GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 7.0f, 0.9f);
        GsFx.play(level, at, "minecraft:block.amethyst_block.break", SoundEvents.AMETHYST_BLOCK_BREAK, 7.0f, 0.5f);
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 6.0f, 0.7f);
        GsFx.play(level, at, "minecraft:entity.player.hurt_freeze", SoundEvents.PLAYER_HURT_FREEZE, 6.0f, 1.2f);
        GsFx.play(level, at, "minecraft:entity.warden.sonic_boom", SoundEvents.WARDEN_SONIC_BOOM, 4.0f, 1.8f);

        // Fixed duration and strength values, independent of position or any radius.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 18, at, 60.0f));
    }
}
