/*
 * Sound, particle and camera-shake cues for a living tree: a seed sprouting, the tree rising, a
 * wellspring opening, a humming drone, outward waves and a closing burst. Each method is static
 * and stateless, playing through GsFx.play and ServerLevel.sendParticles at the point given; hums
 * is built for repeated calls with a rising age, and bursts splits its output between the tree's
 * top and its root.
 */
package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/** Effects for Bloom. */
public final class BloomFx {

    private BloomFx() {}

    /** The seed takes root. */
    public static void sprouts(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.rooted_dirt.break", SoundEvents.ROOTED_DIRT_BREAK, 4.0F, 0.50F);
        GsFx.play(level, at, "minecraft:block.big_dripleaf.tilt_up", SoundEvents.BIG_DRIPLEAF_TILT_UP, 4.0F, 0.50F);
        GsFx.play(level, at, "minecraft:block.amethyst_block.resonate", SoundEvents.AMETHYST_BLOCK_RESONATE, 4.0F, 0.60F);
        // The spread is 8 across and only 0.3 up, so the green sparks lie as a flat carpet around
        // the seed.
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.5, at.z, 120, 8.0, 0.3, 8.0, 0.10);
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 20, at, 30F));
    }

    /** The tree rises. */
    public static void rises(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.azalea.place", SoundEvents.AZALEA_PLACE, 4.0F, 0.50F);
        GsFx.play(level, at, "minecraft:block.beacon.activate", SoundEvents.BEACON_ACTIVATE, 4.0F, 0.70F);
    }

    /** The Wellspring opens. */
    public static void opens(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.bell.resonate", SoundEvents.BELL_RESONATE, 5.0F, 1.20F);
        GsFx.play(level, at, "minecraft:block.amethyst_block.chime", SoundEvents.AMETHYST_BLOCK_CHIME, 5.0F, 0.80F);
        GsFx.play(level, at, "minecraft:block.beacon.power_select", SoundEvents.BEACON_POWER_SELECT, 5.0F, 1.30F);
        // A wide field of end rods around the point.
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 160, 8.0, 3.0, 8.0, 0.15);
    }

    /** The tree humming. Ambient drone whose pitch cycles with {@code age}. */
    public static void hums(ServerLevel level, Vec3 at, int age) {
        // age % 60 ramps pitch from 0.70 to 0.936 and then drops back, repeating every 60; age 130
        // gives 10, so 0.74.
        GsFx.play(level, at, "minecraft:block.beacon.ambient", SoundEvents.BEACON_AMBIENT, 4.0F, 0.70F + (age % 60) * 0.004F);
    }

    /** A living wave radiates outward. */
    public static void wave(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.amethyst_block.chime", SoundEvents.AMETHYST_BLOCK_CHIME, 4.0F, 1.20F);
        GsFx.play(level, at, "minecraft:block.azalea_leaves.break", SoundEvents.AZALEA_LEAVES_BREAK, 4.0F, 0.60F);
    }

    /** The tree bursts — stacked sounds and particle bursts at the top, an explosion at the root. */
    public static void bursts(ServerLevel level, Vec3 top, Vec3 root) {
        GsFx.play(level, top, "minecraft:block.amethyst_cluster.break", SoundEvents.AMETHYST_CLUSTER_BREAK, 6.0F, 0.60F);
        GsFx.play(level, top, "minecraft:block.bell.use", SoundEvents.BELL_BLOCK, 6.0F, 0.80F);
        // Only the explosion plays at the root; every other layer sounds from the top.
        GsFx.play(level, root, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 4.0F, 1.30F);
        GsFx.play(level, top, "minecraft:item.totem.use", SoundEvents.TOTEM_USE, 3.0F, 1.20F);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, top.x, top.y, top.z, 300, 14.0, 6.0, 14.0, 0.50);
        level.sendParticles(ParticleTypes.END_ROD, top.x, top.y, top.z, 260, 10.0, 5.0, 10.0, 0.40);
        // Each layer spreads wider than the one before, so the cherry leaves cover the largest
        // area, 16 across and 8 high.
        level.sendParticles(ParticleTypes.CHERRY_LEAVES, top.x, top.y, top.z, 400, 16.0, 8.0, 16.0, 0.10);
        // The shake is centred on the root rather than the top, with the widest reach of this file
        // (60).
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 24, root, 60F));
    }
}
