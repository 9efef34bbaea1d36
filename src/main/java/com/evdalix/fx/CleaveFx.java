package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/** Effects for the cleave — a slash that tears space. */
public final class CleaveFx {
    /**
     * Static helpers only; never instantiated.
     */
    private CleaveFx() {
    }

    /** The blade is drawn through a fold in space — anchor whine + a focusing hum. */
    public static void focuses(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.respawn_anchor.charge", SoundEvents.RESPAWN_ANCHOR_CHARGE, 4.0f, 0.50f);
        GsFx.play(level, at, "minecraft:block.beacon.activate", SoundEvents.BEACON_ACTIVATE, 4.0f, 1.60f);
    }

    /** The blade passes through: a violent whoosh + a glassy shatter. */
    public static void cuts(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:entity.player.attack.sweep", SoundEvents.PLAYER_ATTACK_SWEEP, 6.0f, 0.50f);
        // Same sonic boom sound as the coffin closing, but with 1.40 as the last value instead of
        // 0.50.
        GsFx.play(level, at, "minecraft:entity.warden.sonic_boom", SoundEvents.WARDEN_SONIC_BOOM, 6.0f, 1.40f);
        GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 5.0f, 1.60f);
        // These methods take no size, so every cut uses the same fixed shake size of 70 whatever
        // the arena.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 12, at, 70f));
    }

    /** Space tears: a burst of reverse portal + a low void groan. */
    public static void tears(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:entity.enderman.teleport", SoundEvents.ENDERMAN_TELEPORT, 6.0f, 0.40f);
        GsFx.play(level, at, "minecraft:block.end_portal.spawn", SoundEvents.END_PORTAL_SPAWN, 4.0f, 0.80f);
        // Count and spread are fixed: 16 blocks each way horizontally and 6 vertically around the
        // tear point, independent of any caller.
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 200, 16.0, 6.0, 16.0, 0.4);
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 30, at, 60f));
    }

    /** A low tormented hum. */
    public static void hums(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.portal.ambient", SoundEvents.PORTAL_AMBIENT, 5.0f, 0.50f);
    }

    /** Space snapping back — an explosion, a portal-frame snap and a burst of end rods. */
    public static void snaps(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 6.0f, 0.60f);
        GsFx.play(level, at, "minecraft:block.end_portal_frame.fill", SoundEvents.END_PORTAL_FRAME_FILL, 6.0f, 0.50f);
        GsFx.play(level, at, "minecraft:entity.player.attack.sweep", SoundEvents.PLAYER_ATTACK_SWEEP, 6.0f, 0.70f);
        // Wider than the tear burst, 20 against 16 horizontally, so the snap covers more ground
        // than the tear.
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 200, 20.0, 6.0, 20.0, 0.5);
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 20, at, 70f));
    }
}
