/*
 * Plays the sound and particle cues for a spell built around a glowing circle: drawing and
 * humming, runes lighting, ignition, a detonating column, its collapse and hits on targets. Every
 * sound goes through play, which resolves a string id against the built-in sound registry, falls
 * back to a given sound and caches the result per id in one shared map. Circle and column cues
 * draw horizontal rings through the private ring helper. The step methods take a tick counter and
 * use its remainder to decide which sounds and particles fire on that tick. Ignition and column
 * also start camera shakes whose reach grows with the spell radius.
 */
package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared sound + particle cue library for the grand spells.
 *
 * Sounds are resolved through string ids that fall back to a given sound when
 * the id is not registered; resolved sounds are cached per id.
 */
public final class GsFx {
    private GsFx() {}

    // shared palette: gold circle, warm white core, deep violet depth
    public static final Vector3f GOLD = new Vector3f(1.00f, 0.80f, 0.32f);
    public static final Vector3f WHITE = new Vector3f(1.00f, 0.97f, 0.86f);
    public static final Vector3f VIOLET = new Vector3f(0.60f, 0.42f, 1.00f);

    /**
     * Shared by both sound overloads and filled on the first lookup of each id. A later call with
     * the same id gets the cached sound even if it passes a different fallback.
     */
    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();

    /**
     * Checks the cache first, then the registry. When the registry returns null, the holder's
     * value is stored instead. ResourceLocation.parse throws on a malformed id, and that happens
     * before anything is cached.
     */
    public static SoundEvent sound(String id, Holder<SoundEvent> fallback) {
        SoundEvent cached = SOUNDS.get(id);
        if (cached != null) return cached;
        SoundEvent found = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(id));
        SoundEvent resolved = found != null ? found : fallback.value();
        SOUNDS.put(id, resolved);
        return resolved;
    }

    /** SoundEvents-holder convenience (for vanilla fallbacks). */
    public static void play(ServerLevel level, Vec3 at, String id, Holder<SoundEvent> fallback, float volume, float pitch) {
        // A null player excludes no one, so every nearby client hears it. Volumes above 1 widen
        // the distance at which the sound can be heard.
        level.playSound(null, at.x, at.y, at.z, sound(id, fallback), SoundSource.PLAYERS, volume, pitch);
    }

    /** Resolve a sound id to a SoundEvent directly. */
    public static SoundEvent sound(String id, SoundEvent fallback) {
        SoundEvent cached = SOUNDS.get(id);
        if (cached != null) return cached;
        SoundEvent found = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(id));
        SoundEvent resolved = found != null ? found : fallback;
        SOUNDS.put(id, resolved);
        return resolved;
    }

    /** Same as the holder variant but with a raw SoundEvent fallback. */
    public static void play(ServerLevel level, Vec3 at, String id, SoundEvent fallback, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound(id, fallback), SoundSource.PLAYERS, volume, pitch);
    }

    // ------------------------------------------------------------------
    // Circle forms: drawn, humming
    // ------------------------------------------------------------------
    public static void circleDrawn(ServerLevel level, Vec3 at, double radius) {
        play(level, at, "minecraft:block.enchantment_table.use", SoundEvents.ENCHANTMENT_TABLE_USE, 2.4f, 0.6f);
        play(level, at, "minecraft:block.beacon.activate", SoundEvents.BEACON_ACTIVATE, 1.6f, 0.7f);
        play(level, at, "minecraft:block.amethyst_block.resonate", SoundEvents.AMETHYST_BLOCK_RESONATE, 1.8f, 0.5f);
        play(level, at, "minecraft:entity.illusioner.prepare_mirror", SoundEvents.ILLUSIONER_PREPARE_MIRROR, 1.4f, 0.7f);
        // The ring gets one point per quarter block of radius, with at least 40. For radius 8 that
        // is 40 points; for radius 50 it is 200, which ring clamps to 160. A lift of 0.15 is below
        // 0.3, so these particles get no speed.
        ring(level, at, radius, (int) Math.max(40, radius * 4), 0.15);
    }

    /** Rising hum whose pitch follows the fill level. */
    public static void circleHum(ServerLevel level, Vec3 at, float fill) {
        // Pitch climbs linearly with fill: fill 0 gives 0.55 for the beacon and 0.6 for the
        // conduit, and fill 1 gives 1.05 and 1.0.
        play(level, at, "minecraft:block.beacon.ambient", SoundEvents.BEACON_AMBIENT, 0.9f, 0.55f + fill * 0.5f);
        play(level, at, "minecraft:block.conduit.ambient", SoundEvents.CONDUIT_AMBIENT, 0.5f, 0.6f + fill * 0.4f);
    }

    // ------------------------------------------------------------------
    // Runes — one rune seat per index, spaced evenly around the circle
    // ------------------------------------------------------------------
    public static void runeLit(ServerLevel level, Vec3 at, double radius, int index, int total, float pitch) {
        // The angle is the index's share of a full turn. Index 1 of 4 gives pi/2, which puts the
        // seat 0.62 radius along +z.
        double a = (Math.PI * 2) * index / total;
        double rr = radius * 0.62;
        Vec3 seat = at.add(Math.cos(a) * rr, 0.05, Math.sin(a) * rr);
        play(level, seat, "minecraft:block.note_block.chime", SoundEvents.NOTE_BLOCK_CHIME.value(), 1.6f, pitch);
        play(level, seat, "minecraft:block.amethyst_block.chime", SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, pitch);
        // The seat sounds play at the rune, but this select tone plays at the circle centre.
        play(level, at, "minecraft:block.beacon.power_select", SoundEvents.BEACON_POWER_SELECT, 0.5f, pitch);
        level.sendParticles(ParticleTypes.END_ROD, seat.x, seat.y, seat.z, 18, 0.08, 0.02, 0.08, 0.35);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, seat.x, seat.y + 0.3, seat.z, 12, 0.15, 0.25, 0.15, 0.12);
        level.sendParticles(ParticleTypes.FLASH, seat.x, seat.y + 0.6, seat.z, 1, 0, 0, 0, 0);
    }

    // ------------------------------------------------------------------
    // Ignition
    // ------------------------------------------------------------------
    public static void ignition(ServerLevel level, Vec3 at, double radius, boolean perfect) {
        play(level, at, "minecraft:entity.evoker.prepare_summon", SoundEvents.EVOKER_PREPARE_SUMMON, 3.0f, 0.65f);
        play(level, at, "minecraft:block.conduit.activate", SoundEvents.CONDUIT_ACTIVATE, 2.2f, 0.8f);
        play(level, at, "minecraft:block.beacon.power_select", SoundEvents.BEACON_POWER_SELECT, 2.0f, perfect ? 1.4f : 1.0f);
        CameraShakeManager.addCameraShake(
                new CameraShakeData(
                        level, 30, at, (float) (radius * 4)));
    }

    /** Rising bell + inward-drifting particles as ignition progresses. */
    public static void ignitionStep(ServerLevel level, Vec3 at, double radius, int tick, int total) {
        // Float division, so tick 10 of 40 gives progress 0.25.
        float progress = (float) tick / total;
        // The bell rings only on every fourth tick. Its pitch rises from 0.7 at the start to 1.9
        // when tick reaches total.
        if (tick % 4 == 0) {
            play(level, at, "minecraft:block.note_block.bell", SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 0.7f + progress * 1.2f);
        }
        // Particle count grows from 6 to 16; at progress 0.5 it is 11.
        int count = 6 + (int) (progress * 10);
        for (int i = 0; i < count; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // Spawn points fall in a band from 0.6 to 1.05 of the radius around the centre.
            double rr = radius * (0.6 + level.random.nextDouble() * 0.45);
            double x = at.x + Math.cos(a) * rr;
            double z = at.z + Math.sin(a) * rr;
            // The direction points back at the centre with an upward part of 0.55, is normalised,
            // then scaled from 0.28 up to 0.78 as progress reaches 1.
            Vec3 toward = new Vec3(at.x - x, 0.55, at.z - z).normalize().scale(0.28 + progress * 0.5);
            // With a count of 0, the offsets become this particle's velocity, multiplied by the
            // speed of 1.0.
            level.sendParticles(ParticleTypes.END_ROD, x, at.y + 0.1, z, 0, toward.x, toward.y, toward.z, 1.0);
        }
    }

    // ------------------------------------------------------------------
    // Column detonates
    // ------------------------------------------------------------------
    public static void column(ServerLevel level, Vec3 at, double radius, boolean perfect) {
        play(level, at, "minecraft:entity.lightning_bolt.thunder", SoundEvents.LIGHTNING_BOLT_THUNDER, 4.0f, 0.75f);
        play(level, at, "minecraft:entity.warden.sonic_boom", SoundEvents.WARDEN_SONIC_BOOM, 3.0f, 0.7f);
        play(level, at, "minecraft:block.beacon.activate", SoundEvents.BEACON_ACTIVATE, 3.0f, 1.4f);
        play(level, at, "minecraft:item.trident.thunder", SoundEvents.TRIDENT_THUNDER, 2.4f, 0.9f);
        // A perfect cast layers a high chime and a raised wither cry on the base sounds.
        if (perfect) {
            play(level, at, "minecraft:block.note_block.chime", SoundEvents.NOTE_BLOCK_CHIME.value(), 2.0f, 2.0f);
            play(level, at, "minecraft:entity.wither.spawn", SoundEvents.WITHER_SPAWN, 1.2f, 1.6f);
        }
        // tall vertical light pillar
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 1.5, at.z, 6, 0.4, 1.0, 0.4, 0);
        level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y + 1.2, at.z, 1, 0, 0, 0, 0);
        // The lift of 0.9 is above 0.3, so ring gives these points speed 0.12, unlike the slower
        // circle ring. Points are five per block of radius, with at least 60.
        ring(level, at, radius, (int) Math.max(60, radius * 5), 0.9);
        // This shake lasts longer and reaches further than the ignition shake: radius 10 gives 70
        // here against 40 there.
        CameraShakeManager.addCameraShake(
                new CameraShakeData(
                        level, 45, at, (float) (radius * 7)));
    }

    /** Pulsing pillar while the column lives (call periodically). */
    public static void columnStep(ServerLevel level, Vec3 at, double radius, int tick, boolean perfect) {
        if (tick % 3 == 0) {
            // Runs on every third tick, with pitch rising 0.02 per tick, so tick 25 gives 1.0.
            play(level, at, "minecraft:block.beacon.ambient", SoundEvents.BEACON_AMBIENT, 1.6f, 0.5f + tick * 0.02f);
        }
        if (tick % 2 == 0) {
            // The ring radius widens with the tick. For radius 10 at tick 10 it is 10 × 1.4 = 14,
            // which gets max(24, 35) = 35 points.
            double travelled = radius * (0.6 + tick * 0.08);
            ring(level, at, travelled, (int) Math.max(24, travelled * 2.5), 0.05);
        }
        if (tick % 2 == 0) {
            // The pillar is 25 particles spread 3 blocks vertically around 3 blocks up. A perfect
            // cast uses end rods instead of sparks.
            level.sendParticles(perfect ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y + 3.0, at.z, 25, 0.6, 3.0, 0.6, 0.5);
        }
    }

    /** Collapse sounds + a ring of smoke at the radius. */
    public static void collapses(ServerLevel level, Vec3 at, double radius) {
        play(level, at, "minecraft:block.beacon.deactivate", SoundEvents.BEACON_DEACTIVATE, 2.2f, 0.7f);
        play(level, at, "minecraft:block.respawn_anchor.deplete", SoundEvents.BEACON_DEACTIVATE, 1.8f, 0.6f);
        // At least 16 smoke points, or two per block of radius, are spaced evenly on the circle's
        // edge.
        int points = (int) Math.max(16, radius * 2);
        for (int i = 0; i < points; i++) {
            double a = (Math.PI * 2) * i / points;
            level.sendParticles(ParticleTypes.SMOKE, at.x + Math.cos(a) * radius,
                    at.y + 0.2, at.z + Math.sin(a) * radius, 1, 0.1, 0.02, 0.1, 0.01);
        }
    }

    /** Hit cue at the centre of a struck target. */
    public static void struck(ServerLevel level, Entity target, boolean perfect) {
        // Cues are centred on the bounding box rather than the feet, so tall targets are hit
        // mid-body.
        Vec3 at = target.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 24, 0.3, 0.5, 0.3, 0.4);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 18, 0.3, 0.4, 0.3, 0.25);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        if (perfect) {
            level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
        play(level, at, "minecraft:entity.player.attack.crit", SoundEvents.PLAYER_ATTACK_CRIT, 1.3f, 0.8f);
    }

    /** A horizontal ring of end-rod particles. */
    private static void ring(ServerLevel level, Vec3 at, double radius, int points, double lift) {
        // Callers may pass any count; the clamp keeps each ring between 8 and 160 particles.
        points = Mth.clamp(points, 8, 160);
        for (int i = 0; i < points; i++) {
            double a = (Math.PI * 2) * i / points;
            // With a count of 1, lift acts as vertical scatter, not as velocity. Only lifts above
            // 0.3 add a speed of 0.12; smaller ones leave the particles still.
            level.sendParticles(ParticleTypes.END_ROD,
                    at.x + Math.cos(a) * radius, at.y + 0.12, at.z + Math.sin(a) * radius,
                    1, 0, lift, 0, lift > 0.3 ? 0.12 : 0.0);
        }
    }
}
