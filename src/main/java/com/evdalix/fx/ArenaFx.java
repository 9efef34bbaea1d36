package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Circle-bound effects: eruption, building, collapse and burial. */
public final class ArenaFx {

    /**
     * Only static methods; the class is never instantiated.
     */
    private ArenaFx() {}

    /** The eruption: a deep crack, sculk breaking, a wither cry and a ring of dust at the radius. */
    public static void erupts(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:block.deepslate.break", SoundEvents.DEEPSLATE_BREAK, 5.0F, 0.30F);
        GsFx.play(level, at, "minecraft:block.sculk.break", SoundEvents.SCULK_BLOCK_BREAK, 4.0F, 0.35F);
        GsFx.play(level, at, "minecraft:entity.wither.spawn", SoundEvents.WITHER_SPAWN, 2.5F, 0.60F);
        IronParticles.flatRing(level, at.x, at.y + 0.15, at.z);
        // The shake reach scales with the circle, 1.3 times its radius, so it extends a little
        // past the ring.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 40, at, (float) radius * 1.3F));
        // The puff count grows with the circle but never drops below 72: radius 10 gives 72 and
        // radius 30 gives 150. The cast truncates, so radius 14.5 gives 72.
        int points = (int) Math.max(72, radius * 5);
        for (int i = 0; i < points; i++) {
            // Angles are evenly spaced, so the last puff stops one step short of the first and no
            // two overlap.
            double a = Math.PI * 2 * i / points;
            level.sendParticles(ParticleTypes.POOF,
                    at.x + Math.cos(a) * radius, at.y + 0.5, at.z + Math.sin(a) * radius,
                    3, 0.4, 0.6, 0.4, 0.1);
        }
    }

    /**
     * The gate building itself up — a rising sculk drone and a ring of dust.
     * {@code progress} raises the pitch and the height of the ring.
     */
    public static void building(ServerLevel level, Vec3 at, double radius, float progress) {
        // For progress from 0 to 1 this pitch climbs from 0.35 to 0.60, and the deepslate layer
        // below climbs from 0.30 to 0.50.
        GsFx.play(level, at, "minecraft:block.sculk.place", SoundEvents.SCULK_BLOCK_PLACE, 3.5F, 0.35F + progress * 0.25F);
        GsFx.play(level, at, "minecraft:block.deepslate.place", SoundEvents.DEEPSLATE_PLACE, 3.0F, 0.30F + progress * 0.20F);
        // At least 60 points; radius 20 gives 80.
        int points = (int) Math.max(60, radius * 4);
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points;
            // The ring lifts 40 blocks per unit of progress, so progress 0.5 puts it 20 blocks
            // above the centre.
            level.sendParticles(ParticleTypes.POOF,
                    at.x + Math.cos(a) * radius, at.y + progress * 40.0, at.z + Math.sin(a) * radius,
                    1, 0.5, 0.5, 0.5, 0.05);
        }
    }

    /**
     * A ravager roar crossed with cave ambience and a warden heartbeat. {@code killed}
     * pitches it higher.
     */
    public static void roaring(ServerLevel level, Vec3 at, double radius, int killed) {
        // Each kill adds 0.045 until the 0.5 cap is reached at 12 kills, so the pitch tops out at
        // 0.90. A negative count would drop it below 0.40.
        float pitch = 0.40F + Math.min(0.5F, killed * 0.045F);
        GsFx.play(level, at, "minecraft:entity.ravager.roar", SoundEvents.RAVAGER_ROAR, 3.0F, pitch);
        GsFx.play(level, at, "minecraft:ambient.cave", SoundEvents.AMBIENT_CAVE.value(), 2.5F, pitch);
        // The heartbeat sits at 0.8 of the shared pitch: 0.32 with no kills and 0.72 at the cap.
        GsFx.play(level, at, "minecraft:entity.warden.heartbeat", SoundEvents.WARDEN_HEARTBEAT, 2.4F,
                pitch * 0.8F);
    }

    /**
     * Steel falling at a random spot within the radius: a dry thud where it lands, sometimes
     * the trident's whistle too. {@code struck} makes it louder.
     */
    public static void pouring(ServerLevel level, Vec3 at, double radius, int struck) {
        float pitch = 0.45F + level.random.nextFloat() * 0.35F;
        // Volume rises 0.5 per strike and caps at 4.0 from five strikes on.
        float volume = 1.5F + Math.min(2.5F, struck * 0.5F);
        double a = level.random.nextDouble() * Math.PI * 2;
        // The square root of the random fraction spreads landings evenly over the disc's area
        // instead of bunching them at the centre. Landings stay within 80% of the radius.
        double rr = Math.sqrt(level.random.nextDouble()) * radius * 0.8;
        Vec3 where = new Vec3(at.x + Math.cos(a) * rr, at.y, at.z + Math.sin(a) * rr);
        GsFx.play(level, where, "minecraft:item.trident.hit_ground", SoundEvents.TRIDENT_HIT_GROUND, volume, pitch);
        // The whistle plays on about half the landings.
        if (level.random.nextInt(2) == 0) {
            GsFx.play(level, where, "minecraft:item.trident.throw", SoundEvents.TRIDENT_THROW, volume * 0.7F, pitch * 0.9F);
        }
        level.sendParticles(IronParticles.or("irons_spellbooks:blood", ParticleTypes.DAMAGE_INDICATOR),
                where.x, where.y + 0.4, where.z, 8, 0.4, 0.3, 0.4, 0.2);
    }

    /** A sculk hit and a spray of blood. */
    public static void repelled(ServerLevel level, Vec3 at) {
        GsFx.play(level, at, "minecraft:block.sculk.hit", SoundEvents.SCULK_BLOCK_HIT, 1.6F, 0.45F);
        level.sendParticles(IronParticles.or("irons_spellbooks:blood", ParticleTypes.DAMAGE_INDICATOR),
                at.x, at.y + 1.0, at.z, 12, 0.3, 0.5, 0.3, 0.2);
    }

    /** Blood at the centre of the target's bounding box. */
    public static void bled(ServerLevel level, Entity target) {
        // The box centre puts the blood at mid-body, whatever the target's height.
        Vec3 at = target.getBoundingBox().getCenter();
        level.sendParticles(IronParticles.or("irons_spellbooks:blood", ParticleTypes.DAMAGE_INDICATOR),
                at.x, at.y, at.z, 10, 0.35, 0.5, 0.35, 0.08);
    }

    /** A sculk place, a ravager's celebration and a large burst of blood. */
    public static void fed(ServerLevel level, Vec3 at, int killed) {
        GsFx.play(level, at, "minecraft:block.sculk.place", SoundEvents.SCULK_BLOCK_PLACE, 3.0F, 0.45F);
        GsFx.play(level, at, "minecraft:entity.ravager.celebrate", SoundEvents.RAVAGER_CELEBRATE, 2.6F, 0.70F);
        level.sendParticles(IronParticles.or("irons_spellbooks:blood", ParticleTypes.DAMAGE_INDICATOR),
                at.x, at.y + 1.0, at.z, 60, 0.5, 0.8, 0.5, 0.6);
    }

    /**
     * The falling of the walls: breaking sculk, a roar, and a rush of dust along the
     * circle up to {@code height}.
     */
    public static void collapses(ServerLevel level, Vec3 at, double radius, float height) {
        GsFx.play(level, at, "minecraft:block.sculk.break", SoundEvents.SCULK_BLOCK_BREAK, 5.0F, 0.28F);
        GsFx.play(level, at, "minecraft:entity.ravager.roar", SoundEvents.RAVAGER_ROAR, 4.0F, 0.40F);
        // This shake is longer and wider than the eruption's: 60 against 40, and 1.5 times the
        // radius.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 60, at, (float) radius * 1.5F));
        // Dust at random points of the wall, up to its height.
        for (int i = 0; i < 200; i++) {
            // Angles are random rather than evenly spaced, and the count is a fixed 200 whatever
            // the radius, so the wall looks ragged.
            double a = level.random.nextDouble() * Math.PI * 2;
            level.sendParticles(ParticleTypes.POOF,
                    at.x + Math.cos(a) * radius, at.y + level.random.nextDouble() * height,
                    at.z + Math.sin(a) * radius, 1, 0.6, 0.6, 0.6, 0.2);
        }
    }

    /** The burial: explosions, a flood of blood and a ring of dust fired outward. */
    public static void buried(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:entity.generic.explode", net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, 5.0F, 0.28F);
        GsFx.play(level, at, "minecraft:block.deepslate.break", SoundEvents.DEEPSLATE_BREAK, 5.0F, 0.25F);
        GsFx.play(level, at, "minecraft:block.anvil.land", SoundEvents.ANVIL_LAND, 4.0F, 0.30F);
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 40, at, (float) radius * 1.7F));
        // The explosions spread over 40% of the radius either way.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 2, at.z, 3, radius * 0.4, 1.0, radius * 0.4, 0);
        level.sendParticles(IronParticles.or("irons_spellbooks:blood", ParticleTypes.DAMAGE_INDICATOR),
                at.x, at.y + 3, at.z, 300, radius * 0.5, 4.0, radius * 0.5, 0.8);
        // A ring fired outward from the centre.
        int spokes = (int) Math.max(64, radius * 4);
        // At least 64 spokes; radius 25 gives 100.
        for (int i = 0; i < spokes; i++) {
            double a = Math.PI * 2 * i / spokes;
            // With a count of 0 the offsets act as a direction. Each puff starts 2 blocks from the
            // centre and flies along (cos a, 0.1, sin a) at speed 1.7, so the ring expands outward
            // instead of hanging in place.
            level.sendParticles(ParticleTypes.POOF, at.x + Math.cos(a) * 2.0, at.y + 0.8, at.z + Math.sin(a) * 2.0,
                    0, Math.cos(a), 0.1, Math.sin(a), 1.7);
        }
        IronParticles.flatRing(level, at.x, at.y + 0.15, at.z);
    }
}
