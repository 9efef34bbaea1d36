package com.evdalix.client;

import com.evdalix.entity.GateEntity;
import com.evdalix.fx.IronParticles;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * What you see of a Gate: white motes and ghost feathers, using Iron's Spellbooks particles where
 * they are available and dust otherwise.
 */
public final class GateParticles {

    private static final DustParticleOptions MOTE = new DustParticleOptions(new Vector3f(1f, 0.94f, 0.72f), 1f);
    private static final DustParticleOptions FEATHER = new DustParticleOptions(new Vector3f(1f, 0.98f, 0.90f), 1.5f);

    private GateParticles() {}

    public static void ambient(GateEntity gate) {
        Level level = gate.level();
        RandomSource random = level.random;
        Vec3 at = gate.position();
        float r = gate.radius();
        // This is called per tick, so the partial tick is 0.
        float open = gate.opening(0f);

        // Stage 0 is opening, stage 1 is holding, and any other stage is closing.
        switch (gate.stage()) {
            case 0 -> opening(level, random, at, r, open);
            case 1 -> holding(level, random, at, r);
            default -> closing(level, random, at, r, open);
        }
    }

    /** The gathering: motes drift down from high above, more of them as the gate opens. */
    private static void opening(Level level, RandomSource random, Vec3 at, float r, float open) {
        // This goes from 2 motes when closed to 12 when fully open.
        int n = 2 + Math.round(open * 10f);
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            // Motes spawn 4.8 to 15.6 blocks out and 66 to 114 blocks up.
            double d = 12 * (0.4 + random.nextDouble() * 0.9);
            // The named Iron's Spellbooks particle is used when available, with MOTE as the
            // fallback.
            level.addParticle(IronParticles.or("irons_spellbooks:wisp", MOTE),
                    at.x + Math.cos(a) * d, at.y + 120 * (0.55 + random.nextDouble() * 0.4), at.z + Math.sin(a) * d,
                    0, -0.15 - random.nextDouble() * 0.2, 0);
        }
    }

    /** The hold: a column of falling sparkles and feathers, motes over the floor and an
        occasional glint at the rim. */
    private static void holding(Level level, RandomSource random, Vec3 at, float r) {
        for (int i = 0; i < 10; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            // This disc has a fixed radius of 12 whatever the gate radius, and the square root
            // spreads points evenly over its area.
            double d = Math.sqrt(random.nextDouble()) * 12;
            // One particle in four is a plain dust feather.
            level.addParticle(random.nextInt(4) == 0 ? FEATHER
                            : IronParticles.or("irons_spellbooks:falling_sparkle", MOTE),
                    at.x + Math.cos(a) * d, at.y + random.nextDouble() * 34, at.z + Math.sin(a) * d,
                    0, -0.10 - random.nextDouble() * 0.14, 0);
        }
        // Motes low over the floor.
        for (int i = 0; i < 3; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = Math.sqrt(random.nextDouble()) * r;
            level.addParticle(MOTE, at.x + Math.cos(a) * d, at.y + 1 + random.nextDouble() * 10, at.z + Math.sin(a) * d,
                    0, -0.05, 0);
        }
        // On about one tick in three, a glint appears on the rim itself.
        if (random.nextInt(3) == 0) {
            double a = random.nextDouble() * Math.PI * 2;
            level.addParticle(IronParticles.or("irons_spellbooks:cleanse", ParticleTypes.END_ROD),
                    at.x + Math.cos(a) * r, at.y + 0.4, at.z + Math.sin(a) * r, 0, 0.03, 0);
        }
    }

    /** The closing: feathers drift down across the floor of the gate. */
    private static void closing(Level level, RandomSource random, Vec3 at, float r, float open) {
        // This gives 4 feathers at open = 0, up to 12 at open = 1.
        int n = 4 + Math.round(open * 8f);
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = Math.sqrt(random.nextDouble()) * r;
            level.addParticle(IronParticles.or("irons_spellbooks:cleanse", FEATHER),
                    at.x + Math.cos(a) * d, at.y + 4 + random.nextDouble() * 22, at.z + Math.sin(a) * d,
                    (random.nextDouble() - 0.5) * 0.04, -0.06, (random.nextDouble() - 0.5) * 0.04);
        }
    }
}
