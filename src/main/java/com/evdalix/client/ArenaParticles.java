/*
 * Emits one burst of client particles for an arena, chosen by its stage. ambient reads the centre,
 * radius, height and how far the arena is built or fallen, then hands these to one of three
 * emitters. Stage 0 goes to rising, stage 2 to falling, and every other stage to holding.
 */
package com.evdalix.client;

/**
 * Client particles for the arena: dust rising along the wall while it builds,
 * blood falling just inside it while it holds, and dust falling inward as it
 * comes down.
 */
public final class ArenaParticles {

    private static final net.minecraft.core.particles.DustParticleOptions SPRAY =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.60f, 0.05f, 0.08f), 1.0f);
    private static final net.minecraft.core.particles.DustParticleOptions DUST =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.44f, 0.06f, 0.08f), 1.3f);

    private ArenaParticles() {}

    public static void ambient(com.evdalix.entity.ArenaEntity arena) {
        var level = arena.level();
        var r = level.random;
        var center = arena.position();
        float rad = arena.radius();
        // The visible wall height scales with the built fraction. For example, a height of 20 with
        // built at 0.5 gives a depth of 10.
        float depth = arena.height() * arena.built(0.0f);

        switch (arena.stage()) {
            case 0 -> rising(level, r, center, rad, depth, arena.built(0.0f));
            case 2 -> falling(level, r, center, rad, depth, arena.falling(0.0f));
            default -> holding(level, r, center, rad, depth);
        }
    }

    private static void rising(
            net.minecraft.world.level.Level level, net.minecraft.util.RandomSource r,
            net.minecraft.world.phys.Vec3 c, float rad, float depth, float built) {
        // Dust and puffs rising along the wall as it builds.
        for (int i = 0; i < 26; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // One particle in three is POOF and the rest are DUST. Each one sits at 0.94 to 1.04
            // of the radius, so it hugs the wall.
            level.addParticle(r.nextInt(3) == 0 ? net.minecraft.core.particles.ParticleTypes.POOF
                            : DUST,
                    c.x + Math.cos(a) * rad * (0.94 + r.nextDouble() * 0.10), c.y + r.nextDouble() * depth,
                    c.z + Math.sin(a) * rad * (0.94 + r.nextDouble() * 0.10),
                    0, 0.1 + r.nextDouble() * 0.2, 0);
        }
    }

    private static void holding(
            net.minecraft.world.level.Level level, net.minecraft.util.RandomSource r,
            net.minecraft.world.phys.Vec3 c, float rad, float depth) {
        // Blood falling just inside the wall, denser toward the bottom.
        float inset = rad - 3.5f;
        for (int i = 0; i < 22; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Raising a uniform value to the power 0.7 skews it upward. For example, 0.5 becomes
            // about 0.62, so that draw lands at 62 percent of depth.
            double h = Math.pow(r.nextDouble(), 0.7) * depth;
            // Drops fall at 0.25 to 0.55 per tick, with sideways drift of at most 0.03 on each
            // axis.
            level.addParticle(com.evdalix.fx.IronParticles.or("irons_spellbooks:blood", SPRAY),
                    c.x + Math.cos(a) * inset, c.y + h, c.z + Math.sin(a) * inset,
                    (r.nextDouble() - 0.5) * 0.06, -0.25 - r.nextDouble() * 0.3,
                    (r.nextDouble() - 0.5) * 0.06);
        }
    }

    private static void falling(
            net.minecraft.world.level.Level level, net.minecraft.util.RandomSource r,
            net.minecraft.world.phys.Vec3 c, float rad, float depth, float fall) {
        // Dust falling inward from the wall, thinning out as it comes down.
        int n = Math.round(44 * (1.0f - fall));
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double rr = rad * (0.70 + r.nextDouble() * 0.35);
            // The mix is the reverse of rising: here one in three is DUST. Particles spread from
            // 0.70 to 1.05 of the radius, and their horizontal velocity points toward the centre.
            // Their top height shrinks by (1 - fall).
            level.addParticle(r.nextInt(3) == 0 ? DUST
                            : net.minecraft.core.particles.ParticleTypes.POOF,
                    c.x + Math.cos(a) * rr, c.y + r.nextDouble() * depth * (1.0 - fall), c.z + Math.sin(a) * rr,
                    -Math.cos(a) * 0.2, -0.4 - r.nextDouble() * 0.4, -Math.sin(a) * 0.2);
        }
    }
}
