package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Effects for Bolt. */
public final class BoltFx {

    private BoltFx() {}

    /** The Smitten Ground opens. */
    public static void gathering(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 6.0F, 0.30F);
        GsFx.play(level, at, "minecraft:entity.ender_dragon.growl", SoundEvents.ENDER_DRAGON_GROWL, 4.0F, 0.35F);
        GsFx.play(level, at, "minecraft:block.beacon.activate", SoundEvents.BEACON_ACTIVATE, 2.5F, 0.40F);
    }

    /**
     * The Smitten Ground charging. As {@code progress} grows the air crackles more and the
     * hum climbs in pitch.
     */
    public static void charging(ServerLevel level, Vec3 at, double radius, float progress) {
        // A gathering hum that climbs in pitch with progress.
        GsFx.play(level, at, "minecraft:block.conduit.ambient", SoundEvents.CONDUIT_AMBIENT, 1.6F, 0.50F + progress * 1.1F);
        // The crackle chance runs from 25% at progress 0 to 75% at progress 1.
        if (level.random.nextFloat() < 0.25F + progress * 0.5F) {
            GsFx.play(level, at, "minecraft:block.glass.break", SoundEvents.GLASS_BREAK, 2.2F, 0.28F + progress * 0.5F);
        }
        // This gives 3 sparks at progress 0, 10 at 0.5 and 17 at 1.
        int count = 3 + Mth.floor(progress * 14);
        for (int i = 0; i < count; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // The square root of the fraction spreads sparks evenly over the disc's area rather
            // than crowding the centre.
            double rr = Math.sqrt(level.random.nextDouble()) * radius;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.x + Math.cos(a) * rr, at.y + 0.2, at.z + Math.sin(a) * rr,
                    1, 0.2, 0.3, 0.2, 0.08);
        }
    }

    /** The bolt strikes — layered thunder, a sonic-boom crack, and a ring of sparks. */
    public static void struck(ServerLevel level, Vec3 at, double radius) {
        // Stacked layers: two impacts, a sonic boom and an explosion.
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.impact", SoundEvents.LIGHTNING_BOLT_IMPACT, 9.0F, 0.50F);
        // A second, higher-pitched impact is layered on the first.
        GsFx.play(level, at, "minecraft:entity.lightning_bolt.impact", SoundEvents.LIGHTNING_BOLT_IMPACT, 7.0F, 0.80F);
        GsFx.play(level, at, "minecraft:entity.warden.sonic_boom", SoundEvents.WARDEN_SONIC_BOOM, 6.0F, 0.50F);
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 6.0F, 0.40F);
        // Flash, sparks and a sonic boom at three heights.
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 3.0, at.z, 10, 2.0, 3.0, 2.0, 0.0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1.0, at.z, 260, 5.0, 3.0, 5.0, 1.20);
        level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y + 2.0, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        // A ring of sparks at the radius.
        int points = 140;
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.x + Math.cos(a) * radius, at.y + 0.4, at.z + Math.sin(a) * radius,
                    1, 0.2, 0.4, 0.2, 0.12);
        }
        // The shake reach is 2.5 times the radius, wider than any Arena shake.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 50, at, (float) (radius * 2.5)));
    }

    /**
     * The ionised ground: a thunderclap at tick 25, then random sparks within the radius
     * that thin out and stop after tick 90.
     */
    public static void ionised(ServerLevel level, Vec3 at, double radius, int tick) {
        // Only an exact tick of 25 triggers this, so a caller that skips that tick gets no
        // thunderclap.
        if (tick == 25) {
            GsFx.play(level, at, "minecraft:entity.lightning_bolt.thunder", SoundEvents.LIGHTNING_BOLT_THUNDER, 10.0F, 0.35F);
        }
        if (tick > 90) return;
        // The fade falls linearly: 1 at tick 0, 0.5 at tick 45 and 0 at tick 90.
        float fade = 1.0F - tick / 90.0F;
        // The impact chance is half the fade: 50% at tick 0 and 25% at tick 45.
        if (level.random.nextFloat() < fade * 0.5F) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double rr = Math.sqrt(level.random.nextDouble()) * radius;
            Vec3 spark = at.add(Math.cos(a) * rr, 0.5, Math.sin(a) * rr);
            GsFx.play(level, spark, "minecraft:entity.lightning_bolt.impact", SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5F, 1.4F + level.random.nextFloat() * 0.5F);
        }
        // This gives 12 spark bursts at tick 0 and 6 at tick 45. Flooring drops it to 0 from tick
        // 83 on, before the return at 90 stops the method.
        int count = Mth.floor(fade * 12);
        for (int i = 0; i < count; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double rr = Math.sqrt(level.random.nextDouble()) * radius;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.x + Math.cos(a) * rr, at.y + 0.3, at.z + Math.sin(a) * rr,
                    2, 0.3, 0.5, 0.3, 0.15);
        }
    }
}
