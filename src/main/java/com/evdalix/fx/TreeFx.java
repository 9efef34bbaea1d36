/*
 * Server-side sounds, particles and camera shakes for a tree-themed spell, with one static method
 * per moment: eruption, creaking, feeding, the bloom impact, the spore rain, and the heal and
 * bleed marks on single entities. Each method only emits effects through the ServerLevel passed in
 * and keeps no state, so callers may invoke them in any order. Sounds go through GsFx.play with an
 * id string, a vanilla SoundEvent, a volume and a pitch. The generation argument shifts pitch and
 * particle density, and the tick argument of spores drives its expanding ring.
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

public final class TreeFx {

    private TreeFx() {}

    /** Eruption: sounds, a ring of growth particles and a camera shake. */
    public static void erupts(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:block.gravel.break", SoundEvents.GENERIC_EXPLODE, 5.0f, 0.4f);
        GsFx.play(level, at, "minecraft:entity.ravager.roar", SoundEvents.ENDER_DRAGON_GROWL, 3.5f, 0.5f);
        GsFx.play(level, at, "minecraft:block.wood.break", SoundEvents.GENERIC_EXPLODE, 4.0f, 0.4f);
        GsFx.play(level, at, "minecraft:block.azalea_leaves.place", SoundEvents.BEACON_ACTIVATE, 3.0f, 0.7f);

        // There are at least 40 ring points, and more for wide radii: radius 10 gives max(40, 30)
        // = 40, and radius 20 gives 60.
        int points = (int) Math.max(40, radius * 3);
        for (int i = 0; i < points; i++) {
            double a = (2 * Math.PI * i) / points;
            // Each point lands between 30% and 100% of the radius out, so the ring reads as a
            // scattered band rather than a thin circle.
            double rr = radius * (0.3 + level.random.nextDouble() * 0.7);
            level.sendParticles(ParticleTypes.COMPOSTER,
                    at.x + Math.cos(a) * rr, at.y + 0.3, at.z + Math.sin(a) * rr,
                    3, 0.3, 0.4, 0.3, 0.15);
        }

        // The shake's reach scales with the radius, so radius 10 gives 16.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 40, at, (float) (radius * 1.6)));
    }

    /** Creaking presence. The deeper in the generations, the lower the groan. */
    public static void creaking(ServerLevel level, Vec3 at, double radius, int generation) {
        // Pitch falls 0.05 per generation: generation 1 gives 0.45, and generation 4 gives 0.3.
        GsFx.play(level, at, "minecraft:block.wooden_door.open", SoundEvents.BEACON_AMBIENT,
                2.2f, 0.5f - generation * 0.05f);
        GsFx.play(level, at, "minecraft:block.azalea_leaves.break", SoundEvents.FIRE_AMBIENT, 1.6f, 0.7f);
    }

    /** Chime whose pitch rises with the generation. */
    public static void fed(ServerLevel level, Vec3 at, double radius, int generation) {
        // Pitch doubles every six generations: generation 1 gives 1.0, generation 4 gives about
        // 1.41, and generation 7 gives 2.0.
        float pitch = (float) Math.pow(2.0, (generation - 1) / 6.0);
        GsFx.play(level, at, "minecraft:block.note_block.bass", SoundEvents.NOTE_BLOCK_CHIME.value(), 2.4f, pitch);
        GsFx.play(level, at, "minecraft:block.amethyst_block.chime", SoundEvents.AMETHYST_BLOCK_CHIME, 1.8f, pitch);
        GsFx.play(level, at, "minecraft:block.azalea_leaves.place", SoundEvents.BEACON_ACTIVATE, 2.0f, 0.8f);

        // Sixty particles start two blocks above the point and are spread 4, 3 and 4 blocks on the
        // three axes.
        level.sendParticles(IronParticles.or("irons_spellbooks:firefly", ParticleTypes.HAPPY_VILLAGER),
                at.x, at.y + 2.0, at.z, 60, 4, 3, 4, 0.08);
    }

    /** Life-gain pulse on the target. */
    public static void mended(ServerLevel level, Entity target) {
        // The bounding-box centre places the pulse at mid-body, whatever the entity's height.
        Vec3 at = target.getBoundingBox().getCenter();
        level.sendParticles(IronParticles.or("irons_spellbooks:cleanse", ParticleTypes.HAPPY_VILLAGER),
                at.x, at.y, at.z, 5, 0.35, 0.5, 0.35, 0.02);
    }

    /** Bleed application. */
    public static void bled(ServerLevel level, Entity target) {
        // This uses the same centre as mended, dropped 0.4 blocks.
        Vec3 at = target.getBoundingBox().getCenter();
        level.sendParticles(IronParticles.or("irons_spellbooks:acid", ParticleTypes.COMPOSTER),
                at.x, at.y - 0.4, at.z, 6, 0.3, 0.3, 0.3, 0.04);
    }

    /** Bloom impact: sounds, a flash overhead and a camera shake. */
    public static void blooms(ServerLevel level, Vec3 at, double radius, int generation) {
        GsFx.play(level, at, "minecraft:entity.evoker.cast_spell", SoundEvents.EVOKER_PREPARE_SUMMON, 4.0f, 0.7f);
        GsFx.play(level, at, "minecraft:block.azalea_leaves.break", SoundEvents.FIRE_AMBIENT, 5.0f, 0.6f);
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 4.0f, 0.8f);

        // Three flashes appear twelve blocks above the impact point, jittered up to two blocks
        // each way.
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 12, at.z, 3, 2, 2, 2, 0);
        // The reach is wider than the eruption's: radius 10 gives 20.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 35, at, (float) (radius * 2.0)));
    }

    /** The slow rain of spores across the glade, plus an expanding ring every fifth tick. */
    public static void spores(ServerLevel level, Vec3 at, double radius, int tick, int generation) {
        // Density grows by five per generation: generation 2 gives 20 spores per call.
        int count = 10 + generation * 5;
        for (int i = 0; i < count; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // Taking the square root of a uniform draw spreads spores evenly over the disc's area
            // instead of bunching them near the centre.
            double rr = Math.sqrt(level.random.nextDouble()) * radius;
            double x = at.x + Math.cos(a) * rr;
            double z = at.z + Math.sin(a) * rr;
            // Spores start between 6 and 20 blocks above the centre.
            double y = at.y + 6 + level.random.nextDouble() * 14;

            level.sendParticles(IronParticles.or("irons_spellbooks:firefly", ParticleTypes.SPORE_BLOSSOM_AIR),
                    x, y, z, 1, 0.4, 0.4, 0.4, 0.02);
        }

        if (tick % 5 == 0) {
            // The ring grows with tick and is not capped at radius: with radius 20, tick 10 gives
            // 20 × 0.9 = 18 and tick 20 gives 30.
            double travelled = radius * (0.3 + tick * 0.06);
            // The count is two points per block travelled, held between 24 and 120: travelled 18
            // gives 36 points.
            int points = (int) Mth.clamp(travelled * 2.0, 24, 120);
            for (int i = 0; i < points; i++) {
                double a = 2 * Math.PI * i / points;
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        at.x + Math.cos(a) * travelled, at.y + 0.4, at.z + Math.sin(a) * travelled,
                        1, 0.1, 0.2, 0.1, 0.03);
            }
        }
    }
}
