/*
 * Cues for a binding spell: blood-coloured dust, sculk and heartbeat sounds, and camera shakes.
 * Sounds go through GsFx.play and particles through ServerLevel.sendParticles. The only shared
 * state is the BLOOD particle options, which never change. The bound count scales volume in beats,
 * and snaps puts a burst on each entity in the list it is given.
 */
package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ThreadsFx {
    /**
     * Dark red dust at scale 2.0, built once and reused by rises, snaps and takenIn.
     */
    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.6f, 0.02f, 0.05f), 2.0f);

    private ThreadsFx() {}

    /**
     * The caim comes up out of the ground.
     */
    public static void rises(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.sculk_catalyst.bloom", SoundEvents.SCULK_CATALYST_BLOOM, 4.0f, 0.5f);
        GsFx.play(level, at, "minecraft:block.bubble_column.upwards_ambient", SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 4.0f, 0.5f);
        // 120 particles spread 6 blocks on each horizontal axis but only 0.3 vertically, so they
        // lie as a flat sheet half a block above the position.
        level.sendParticles(BLOOD, at.x, at.y + 0.5D, at.z, 120, 6.0D, 0.3D, 6.0D, 0.05D);
    }

    /**
     * The heartbeat. Louder the more targets are bound, up to a cap.
     */
    public static void beats(ServerLevel level, Vec3 heart, int bound) {
        // Volume rises 0.25 per bound target, with the extra capped at 4: 8 targets give 5.0, and
        // 16 or more give 7.0.
        float volume = 3.0f + Math.min(4.0f, bound * 0.25f);
        GsFx.play(level, heart, "minecraft:entity.warden.heartbeat", SoundEvents.WARDEN_HEARTBEAT, volume, 0.6f);
    }

    /**
     * A caim snaps onto someone.
     */
    public static void binds(ServerLevel level, Vec3 heart, int count) {
        GsFx.play(level, heart, "minecraft:block.sculk_shrieker.shriek", SoundEvents.SCULK_SHRIEKER_SHRIEK, 4.0f, 0.8f);
        GsFx.play(level, heart, "minecraft:entity.player.attack.sweep", SoundEvents.PLAYER_ATTACK_SWEEP, 3.0f, 0.6f);
    }

    /**
     * All caims release outward at once.
     */
    public static void snaps(ServerLevel level, Vec3 heart, List<LivingEntity> targets) {
        GsFx.play(level, heart, "minecraft:block.chain.break", SoundEvents.CHAIN_BREAK, 5.0f, 0.5f);
        GsFx.play(level, heart, "minecraft:entity.player.attack.crit", SoundEvents.PLAYER_ATTACK_CRIT, 5.0f, 0.6f);
        // An empty list still plays the sounds and the shake; each target gets its own blood and
        // damage-indicator burst at its bounding-box centre.
        for (LivingEntity e : targets) {
            Vec3 c = e.getBoundingBox().getCenter();
            level.sendParticles(BLOOD, c.x, c.y, c.z, 30, 0.5D, 0.6D, 0.5D, 0.2D);
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, c.x, c.y, c.z, 6, 0.4D, 0.4D, 0.4D, 0.2D);
        }

        // The shake is centred on the heart position, not on any target.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 14, heart, 50.0f));
    }

    /**
     * The landing. Borrows the totem cue, an explosion and a heartbeat.
     */
    public static void takenIn(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:item.totem.use", SoundEvents.TOTEM_USE, 4.0f, 0.6f);
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 4.0f, 0.7f);
        GsFx.play(level, at, "minecraft:entity.warden.heartbeat", SoundEvents.WARDEN_HEARTBEAT, 6.0f, 0.5f);
        // The largest blood burst here, 300 particles with speed 0.4, so they scatter wider than
        // the flat sheet in rises.
        level.sendParticles(BLOOD, at.x, at.y + 1.0D, at.z, 300, 4.0D, 1.5D, 4.0D, 0.4D);
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 20, at, 30.0f));
    }
}
