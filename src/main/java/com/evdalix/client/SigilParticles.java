package com.evdalix.client;

import com.evdalix.entity.SigilEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Particle scripts for the three working stages of a sigil: charging, igniting and firing.
 */
public final class SigilParticles {

    private static final Vector3f GOLD = new Vector3f(1.0F, 0.78F, 0.3F);
    private static final Vector3f PALE = new Vector3f(1.0F, 0.95F, 0.78F);
    private static final Vector3f VIOLET = new Vector3f(0.62F, 0.42F, 1.0F);
    private static final DustParticleOptions DUST_GOLD = new DustParticleOptions(GOLD, 0.9F);
    private static final DustParticleOptions DUST_PALE = new DustParticleOptions(PALE, 0.7F);
    private static final DustParticleOptions DUST_VIOLET = new DustParticleOptions(VIOLET, 0.8F);

    /** Vertical distance between consecutive rune rings: base + rings * RISE. */
    private static final float RISE = 0.36F;
    private static final float BASE = 0.55F;

    private SigilParticles() {
    }

    /** Stage-specific ambient particles for one sigil. */
    public static void ambient(SigilEntity sigil) {
        Level level = sigil.level();
        RandomSource random = level.random;
        Vec3 at = sigil.centre();
        float radius = sigil.radius();

        switch (sigil.stage()) {
            case 0 -> charging(level, random, at, radius, sigil);
            case 1 -> igniting(level, random, at, radius, sigil);
            default -> firing(level, random, at, radius, sigil);
        }
    }

    // ==== charging: a slow drawing ring, then embers per rune, then unlit rune motes =============

    private static void charging(Level level, RandomSource random, Vec3 at, float radius, SigilEntity sigil) {
        if (sigil.stageAge() < 8) {
            // the circle being drawn: pale motes walking the floor circle for eight ticks
            float drawn = sigil.stageAge() / 8.0F;
            // The sweep is offset by spin so the drawing turns with the sigil. It reaches seven
            // eighths of the circle on the last drawing tick.
            float ang = Mth.lerp(drawn, 0.0F, (float) (Math.PI * 2.0)) + sigil.spin;
            for (int i = 0; i < 4; i++) {
                double rr = radius * (0.94 + random.nextDouble() * 0.08);
                level.addParticle(DUST_PALE, at.x + Mth.cos(ang) * rr, at.y + 0.1, at.z + Mth.sin(ang) * rr,
                        0.0, 0.05, 0.0);
            }
            // Returning here holds back embers and rune motes until the circle is drawn.
            return;
        }
        int lit = sigil.runes();
        // floor embers scale with radius
        int embers = 2 + Mth.floor(radius / 4.0F);
        for (int i = 0; i < embers; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double rr = radius * (0.9 + random.nextDouble() * 0.1);
            level.addParticle(DUST_GOLD, at.x + Math.cos(a) * rr, at.y + 0.05, at.z + Math.sin(a) * rr,
                    0.0, 0.06 + 0.02 * lit, 0.0);
        }
        // runes already active glow softly at their ring
        for (int n = 0; n < lit; n++) {
            if (random.nextInt(5) != 0) {
                continue;
            }
            // This matches the igniting ring height, so imploding motes start where lit runes
            // glowed. For radius 10 and n = 2 it is 5.5 + 7.2 = 12.7.
            double ringY = radius * BASE + radius * RISE * n;
            // Each ring is 0.03 of the radius narrower and wobbles by up to 16 percent.
            double ringR = radius * (0.88 - 0.03 * n) * (1.0 + 0.16 * Mth.sin(n * 2.1F));
            double a = random.nextDouble() * Math.PI * 2.0;
            level.addParticle(DUST_PALE, at.x + Math.cos(a) * ringR, at.y + ringY, at.z + Math.sin(a) * ringR,
                    0.0, 0.03, 0.0);
        }
        // an occasional violet mote marks one of the unlit rune positions
        if (lit < 12 && random.nextInt(4) == 0) {
            // The lit < 12 guard keeps the bound of nextInt positive, which it must be. The pick
            // falls in lit..11, so only unlit slots get a mote.
            int i = lit + random.nextInt(12 - lit);
            // Twelve slots, 30 degrees apart, rotate with spin.
            float ang = sigil.spin + (float) (Math.PI * 2.0 * i / 12.0);
            double rr = radius * 0.72;
            level.addParticle(DUST_VIOLET, at.x + Mth.cos(ang) * rr, at.y + 0.08, at.z + Mth.sin(ang) * rr,
                    0.0, 0.01, 0.0);
        }
    }

    // ==== igniting: runes implode toward the focus ===============================================

    private static void igniting(Level level, RandomSource random, Vec3 at, float radius, SigilEntity sigil) {
        float progress = sigil.stageAge() / 40.0F;
        // Cubing makes the pull slow at first and sharp at the end. At stageAge 20, progress is
        // 0.5 but pull is only 0.125.
        float pull = progress * progress * progress;
        double focusY = radius * 0.12 + 1.2;
        // For radius 9 at stageAge 20 this gives 5 + 6 + 3 = 14 motes.
        int count = 5 + Mth.floor(progress * 12.0F) + Mth.floor(radius / 3.0F);
        for (int i = 0; i < count; i++) {
            int n = random.nextInt(12);
            double ringY = Mth.lerp(pull, radius * BASE + radius * RISE * n, (float) focusY);
            double ringR = Mth.lerp(pull, radius * 0.8F, radius * 0.05F);
            double a = random.nextDouble() * Math.PI * 2.0;
            double px = at.x + Math.cos(a) * ringR;
            double pz = at.z + Math.sin(a) * ringR;
            double speed = 0.15 + progress * 0.5;
            // Velocity points toward the focus and grows with progress, so the motes converge
            // faster late in the stage.
            level.addParticle(random.nextBoolean() ? DUST_GOLD : DUST_PALE, px, at.y + ringY, pz,
                    (at.x - px) * speed * 0.2, (focusY - ringY) * speed * 0.12, (at.z - pz) * speed * 0.2);
        }
        // electric sparks flicker around the focus
        if (random.nextInt(2) == 0) {
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    at.x + (random.nextDouble() - 0.5) * 1.2,
                    at.y + focusY + (random.nextDouble() - 0.5) * 1.2,
                    at.z + (random.nextDouble() - 0.5) * 1.2,
                    0.0, 0.02, 0.0);
        }
    }

    // ==== firing: the burst from the focus and the expanding floor ring ==========================

    private static void firing(Level level, RandomSource random, Vec3 at, float radius, SigilEntity sigil) {
        int age = sigil.stageAge();
        // The burst and wisps run only for stage ages 0 to 24.
        if (age > 24) {
            return;
        }
        boolean perfect = sigil.perfect();
        double focusY = radius * 0.12 + 1.2;
        // radial burst from the focus, dense for the first ticks; a perfect sigil bursts pale
        int count = age < 4 ? 18 + Mth.floor(radius / 2.0F) : 6;
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double lift = random.nextDouble() * 2.0 - 1.0;          // -1..1, uniform on the sphere
            // Math.max absorbs rounding that could push 1 - lift² just below zero and make sqrt
            // return NaN.
            double flat = Math.sqrt(Math.max(0.0, 1.0 - lift * lift));
            double speed = 0.5 + random.nextDouble() * 1.4;
            level.addParticle(perfect ? DUST_PALE : DUST_GOLD, at.x, at.y + focusY, at.z,
                    Math.cos(a) * flat * speed, lift * speed * 0.7, Math.sin(a) * flat * speed);
        }
        // end rod wisps along the floor, spreading outward as the stage ages
        for (int i = 0; i < 3 + Mth.floor(radius / 4.0F); i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The factor reaches 3.4 at age 24, so for radius 10 the wisps spread from 10.2 to
            // 27.2.
            double rr = radius * (0.30 + random.nextDouble() * 0.50) * (1.0 + age * 0.10);
            level.addParticle(ParticleTypes.END_ROD, at.x + Math.cos(a) * rr, at.y + 0.1, at.z + Math.sin(a) * rr,
                    Math.cos(a) * 0.2, 0.06, Math.sin(a) * 0.2);
        }
    }
}
