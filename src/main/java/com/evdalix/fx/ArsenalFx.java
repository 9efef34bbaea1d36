/*
 * Sound, particle and camera-shake cues for a volley of blades: a vault opening and sealing, each
 * blade launched, blades hitting foes or the ground, and a grand opening with the drawing and
 * release of a colossus. Each method is static, keeps no state and can be called in any order,
 * sending everything through GsFx.play and ServerLevel.sendParticles at the position given.
 * launched, hit and ground take a blade index and derive pitch from it, so a long run of calls
 * doesn't repeat one note.
 */
package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/** Effects for Arsenal. */
public final class ArsenalFx {

    private ArsenalFx() {}

    /** The vault opens. */
    public static void opens(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.enchantment_table.use", SoundEvents.ENCHANTMENT_TABLE_USE, 2.6F, 0.60F);
        GsFx.play(level, at, "minecraft:entity.illusioner.prepare_mirror", SoundEvents.ILLUSIONER_PREPARE_MIRROR, 2.2F, 0.75F);
        GsFx.play(level, at, "minecraft:block.beacon.activate", SoundEvents.BEACON_ACTIVATE, 2.0F, 1.3F);
        GsFx.play(level, at, "minecraft:block.amethyst_block.resonate", SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0F, 0.8F);
        // A short shake (14 and 24 are the duration and radius given to CameraShakeData) centred
        // on the vault.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 14, at, 24F));
    }

    /** A blade loosed. One note per blade, its pitch keyed off the index. */
    public static void launched(ServerLevel level, Vec3 gate, int index) {
        // Glide upward in pitch across the broadside.
        float climb = index / 120.0F;
        // For a non-negative index, (index * 37) % 7 lands in 0..6, so the wobble is 0 to about
        // 0.103; index 2 gives 74 % 7 = 4, so 4/7 * 0.12 ≈ 0.069.
        float wobble = ((index * 37) % 7) / 7.0F * 0.12F;
        // climb has no cap, so pitch keeps rising with the index: index 60 gives climb 0.5 and
        // wobble 1/7 * 0.12, so 0.85 + 0.275 + 0.017 ≈ 1.14, and indices past 120 push beyond 1.4.
        GsFx.play(level, gate, "minecraft:item.trident.throw", SoundEvents.TRIDENT_THROW, 1.1F, 0.85F + climb * 0.55F + wobble);
        // The chime joins only on every third blade (indices 0, 3, 6, …), with its own climb from
        // 1.0 upward.
        if (index % 3 == 0) {
            GsFx.play(level, gate, "minecraft:block.amethyst_block.chime", SoundEvents.AMETHYST_BLOCK_CHIME, 0.9F, 1.0F + climb * 0.8F);
        }
        level.sendParticles(ParticleTypes.END_ROD, gate.x, gate.y, gate.z, 4, 0.18, 0.18, 0.18, 0.06);
    }

    /** A note per hit on a foe — keyed off the index so they don't all sound identical. */
    public static void hit(ServerLevel level, Vec3 at, int index) {
        // Pitch cycles through five steps, 0.90 to 1.14; index 7 gives 7 % 5 = 2, so 1.02.
        GsFx.play(level, at, "minecraft:item.trident.hit", SoundEvents.TRIDENT_HIT, 1.2F, 0.90F + (index % 5) * 0.06F);
        // The crit layers in on every third hit only.
        if (index % 3 == 0) {
            GsFx.play(level, at, "minecraft:entity.player.attack.crit", SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 1.10F);
        }
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.15, 0.15, 0.15, 0.35);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 5, 0.10, 0.10, 0.10, 0.12);
    }

    /** A blade striking the ground. */
    public static void ground(ServerLevel level, Vec3 at, int index) {
        // Four-step cycle from 0.80 to 1.01; index 6 gives 6 % 4 = 2, so 0.94.
        GsFx.play(level, at, "minecraft:item.trident.hit_ground", SoundEvents.TRIDENT_HIT_GROUND, 1.3F, 0.80F + (index % 4) * 0.07F);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y + 0.1, at.z, 6, 0.20, 0.05, 0.20, 0.20);
    }

    /** The opening of Grand Arsenal. End-portal cutout. */
    public static void grandOpens(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.beacon.power_select", SoundEvents.BEACON_POWER_SELECT, 4.0F, 0.50F);
        GsFx.play(level, at, "minecraft:block.enchantment_table.use", SoundEvents.ENCHANTMENT_TABLE_USE, 4.0F, 0.40F);
        GsFx.play(level, at, "minecraft:block.end_portal.spawn", SoundEvents.END_PORTAL_SPAWN, 2.5F, 1.40F);
        // A wide, flat spread of end rods.
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 80, 5.0, 0.4, 5.0, 0.08);
    }

    /** The drawing of the colossus. */
    public static void drawsColossus(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:item.trident.riptide_3", SoundEvents.TRIDENT_RIPTIDE_3, 4.0F, 0.50F);
        GsFx.play(level, at, "minecraft:block.amethyst_block.resonate", SoundEvents.AMETHYST_BLOCK_RESONATE, 4.0F, 0.50F);
    }

    /** The Colossus loosed — thunder and a freight train. */
    public static void colossus(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 6.0F, 0.50F);
        GsFx.play(level, at, "minecraft:item.trident.thunder", SoundEvents.TRIDENT_THUNDER, 5.0F, 0.70F);
        GsFx.play(level, at, "minecraft:item.trident.hit_ground", SoundEvents.TRIDENT_HIT_GROUND, 5.0F, 0.40F);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 1, at.z, 3, 3.0, 0.5, 3.0, 0);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 1, at.z, 220, 4.0, 1.5, 4.0, 0.45);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y + 0.5, at.z, 160, 6.0, 0.5, 6.0, 0.70);
        // The colossus shake runs longer and wider (30 and 48) than the vault's opening shake.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 30, at, 48F));
    }

    /** The vault seals. Chords ring down. */
    public static void closes(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.beacon.deactivate", SoundEvents.BEACON_DEACTIVATE, 1.8F, 1.20F);
        GsFx.play(level, at, "minecraft:block.enchantment_table.use", SoundEvents.ENCHANTMENT_TABLE_USE, 1.6F, 1.40F);
    }
}
