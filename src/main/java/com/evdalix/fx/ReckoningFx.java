/*
 * Server-side sound, particle and camera-shake cues for one spell, each a stateless static method
 * fired at its own moment: begins at the start of a cast, gathering once per tick with a fill from
 * 0 to 1, lost or released when that ends, lands on impact, standing on each later tick, closes at
 * the end, and judged for each entity hit. Every sound goes through GsFx.play with a string id,
 * the matching SoundEvent, a volume and a pitch. lands and standing share the private ring helper
 * for circles of particles. Nothing is kept between calls, so timing and order come entirely from
 * the caller.
 */
package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * All the touch for the Skybreak. Most of it is for the long gathering
 * before the strike.
 */
public final class ReckoningFx {
    /**
     * Not instantiable; all members are static.
     */
    private ReckoningFx() {}

    /**
     * The cast begins; the bolt hasn't come yet.
     */
    public static void begins(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.beacon.activate", SoundEvents.BEACON_ACTIVATE, 1.8f, 1.5f);
        GsFx.play(level, at, "minecraft:block.amethyst_block.resonate", SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6f, 1.4f);
        GsFx.play(level, at, "minecraft:entity.illusioner.prepare_mirror", SoundEvents.ILLUSIONER_PREPARE_MIRROR, 1.2f, 1.2f);
    }

    /**
     * The gathering. fill runs 0..1 across the whole cast. Everything audible
     * here climbs as it fills, and sparks appear near the end.
     */
    public static void gathering(ServerLevel level, Vec3 at, float fill, int tick) {
        // Anchor for the sounds and motes, 1.35 blocks above the given position; lost uses the
        // same offset, so its smoke appears where the motes converged.
        Vec3 hands = at.add(0.0D, 1.35D, 0.0D);

        // The three cadences overlap: tick 40 is a multiple of 4, 8 and 20, so the bell, the
        // conduit and the power-select sound all play together there. Bell pitch runs from 0.6 at
        // fill 0 to 1.9 at fill 1.
        if (tick % 4 == 0) {
            GsFx.play(level, hands, "minecraft:block.note_block.bell",
                    SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 0.6f + fill * 1.3f);
        }
        if (tick % 8 == 0) {
            GsFx.play(level, hands, "minecraft:block.conduit.ambient",
                    SoundEvents.CONDUIT_AMBIENT, 0.9f, 0.7f + fill * 0.8f);
        }
        if (tick % 20 == 0) {
            GsFx.play(level, hands, "minecraft:block.beacon.power_select",
                    SoundEvents.BEACON_POWER_SELECT, 1.1f, 0.6f + fill * 1.2f);
        }

        // The sounds above keep their own cadence on every tick, but particles spawn only on every
        // third tick, so tick 4 plays the bell and spawns nothing.
        if (tick % 3 != 0) return;

        // Motes drawing in toward the hands from a few blocks out. The further
        // the fill, the wider they start and the faster they come.
        int count = 2 + Mth.floor(fill * 6);
        // The mote count grows with fill: 2 at fill 0, 5 at fill 0.5 (2 + floor 3), and 8 at fill
        // 1.
        for (int i = 0; i < count; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // The start distance is at least 2 blocks, so the vector toward the hands is never
            // zero before normalizing; the upper bound grows from 4.5 at fill 0 to 8.5 at fill 1.
            double rr = 2.0D + level.random.nextDouble() * (2.5D + fill * 4.0D);
            double x = hands.x + Math.cos(a) * rr;
            // Vertical scatter of up to 1.25 blocks above or below the hands, independent of fill.
            double y = hands.y + (level.random.nextDouble() - 0.5D) * 2.5D;
            double z = hands.z + Math.sin(a) * rr;

            // Speed climbs with fill, from 0.20 to 0.75.
            Vec3 toward = new Vec3(hands.x - x, hands.y - y, hands.z - z).normalize().scale(0.20D + fill * 0.55D);
            // With a count of 0, sendParticles treats the three offsets as a direction scaled by
            // the last argument instead of a random spread, so each mote flies straight at the
            // hands.
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 0, toward.x, toward.y, toward.z, 1.0D);
        }

        // Only multiples of 3 get this far, so tick % 6 fires on every second particle tick, and
        // only in the last 28 percent of the fill.
        if (fill > 0.72f && tick % 6 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hands.x, hands.y, hands.z, 4, 0.25, 0.25, 0.25, 0.03);
        }
    }

    /**
     * The gathering was broken off before it completed.
     */
    public static void lost(ServerLevel level, Vec3 at) {
        Vec3 hands = at.add(0.0D, 1.35D, 0.0D);
        GsFx.play(level, hands, "minecraft:block.beacon.deactivate", SoundEvents.BEACON_DEACTIVATE, 1.6f, 1.3f);
        GsFx.play(level, hands, "minecraft:block.fire.extinguish", SoundEvents.FIRE_EXTINGUISH, 1.2f, 0.7f);
        level.sendParticles(ParticleTypes.SMOKE, hands.x, hands.y, hands.z, 14, 0.2, 0.2, 0.2, 0.01D);
    }

    /**
     * The release.
     */
    public static void released(ServerLevel level, Vec3 target) {
        GsFx.play(level, target, "minecraft:item.totem.use", SoundEvents.TOTEM_USE, 3.0f, 0.75f);
        GsFx.play(level, target, "minecraft:entity.evoker.cast_spell", SoundEvents.EVOKER_CAST_SPELL, 2.4f, 0.6f);
        GsFx.play(level, target, "minecraft:block.beacon.power_select", SoundEvents.BEACON_POWER_SELECT, 2.0f, 2.0f);
    }

    /**
     * Impact. Everything layers in at once, with a flash, a ring and a
     * camera shake scaled by the radius.
     */
    public static void lands(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.thunder", SoundEvents.LIGHTNING_BOLT_THUNDER, 8.0f, 0.6f);
        GsFx.play(level, at, "minecraft:entity.warden.sonic_boom", SoundEvents.WARDEN_SONIC_BOOM, 6.0f, 0.55f);
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 7.0f, 0.5f);
        GsFx.play(level, at, "minecraft:block.conduit.activate", SoundEvents.CONDUIT_ACTIVATE, 5.0f, 0.9f);
        GsFx.play(level, at, "minecraft:item.trident.thunder", SoundEvents.TRIDENT_THUNDER, 4.0f, 1.1f);
        GsFx.play(level, at, "minecraft:block.note_block.chime", SoundEvents.NOTE_BLOCK_CHIME.value(), 3.0f, 2.0f);

        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 2.0D, at.z, 8, 0.6, 1.5, 0.6, 0.0D);
        level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y + 1.5D, at.z, 1, 0.0, 0.0, 0.0, 0.0D);
        // The impact ring sits just inside the radius and uses lift 0.9, which ring turns into a
        // nonzero speed, so these particles burst upward.
        ring(level, at, radius * 0.9D, 0.9D);

        // The float argument scales with radius: a radius of 4 gives 28.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 50, at, (float) (radius * 7.0D)));
    }

    /**
     * The stand after impact.
     */
    public static void standing(ServerLevel level, Vec3 at, double radius, float progress) {
        // Pitch falls as progress grows, from 1.5 at progress 0 to 1.15 at progress 1.
        GsFx.play(level, at, "minecraft:block.beacon.ambient", SoundEvents.BEACON_AMBIENT, 2.6f, 1.5f - progress * 0.35f);
        GsFx.play(level, at, "minecraft:block.amethyst_block.chime", SoundEvents.AMETHYST_BLOCK_CHIME, 1.6f, 1.6f - progress * 0.4f);

        // The ring widens as progress goes on.
        ring(level, at, radius * (1.0D + progress * 2.2D), 0.05D);
    }

    /**
     * The stand ends.
     */
    public static void closes(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:block.beacon.deactivate", SoundEvents.BEACON_DEACTIVATE, 2.6f, 1.2f);
        GsFx.play(level, at, "minecraft:block.conduit.deactivate", SoundEvents.CONDUIT_DEACTIVATE, 2.0f, 1.0f);
    }

    /**
     * A target caught by the strike.
     */
    public static void judged(ServerLevel level, Entity target) {
        // Effects centre on the middle of the bounding box rather than the feet, so every burst
        // appears at mid-body whatever the entity's height.
        Vec3 at = target.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 30, 0.35D, 0.6D, 0.35D, 0.5D);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 16, 0.3, 0.4, 0.3, 0.2D);
        GsFx.play(level, at, "minecraft:entity.player.levelup", SoundEvents.PLAYER_LEVELUP, 1.2f, 0.7f);
    }

    /**
     * Draws one END_ROD particle per point around a horizontal circle 0.12 above the position.
     * lift sets the vertical spread and also the motion: above 0.3 the particles get speed 0.12,
     * otherwise 0, so lands gives moving particles and standing's 0.05 gives still ones.
     */
    private static void ring(ServerLevel level, Vec3 at, double radius, double lift) {
        // About 2.5 points per block of radius, kept between 8 and 160: radius 9 gives 22, radius
        // 2 gives 5 raised to 8, radius 80 gives 200 cut to 160.
        int points = Mth.clamp((int) (radius * 2.5D), 8, 160);
        for (int i = 0; i < points; i++) {
            // Even spacing: point i sits i/points of a full turn around the circle.
            double a = (Math.PI * 2.0D) * i / points;
            level.sendParticles(ParticleTypes.END_ROD,
                    at.x + Math.cos(a) * radius, at.y + 0.12D, at.z + Math.sin(a) * radius,
                    1, 0, lift, 0, lift > 0.3D ? 0.12D : 0.0D);
        }
    }
}
