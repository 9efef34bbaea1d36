/*
 * Spawns client particles for the arsenal and its blades. ambient scatters enchant motes around
 * randomly chosen gates, with more of them as the arsenal opens. blade draws a blade's trail,
 * depending on its state.
 */
package com.evdalix.client;

/**
 * Enchant motes round the opening gates, and trails on the blades.
 */
public final class ArsenalParticles {

    private static final net.minecraft.core.particles.DustParticleOptions GOLD =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(1.00f, 0.80f, 0.32f), 0.9f);
    private static final net.minecraft.core.particles.DustParticleOptions PALE =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(1.00f, 0.95f, 0.78f), 1.2f);

    private ArsenalParticles() {}

    public static void ambient(com.evdalix.entity.ArsenalEntity armoury) {
        float open = armoury.open(0);
        // Up to 5 percent open, no motes are spawned.
        if (open <= 0.05f) return;
        var level = armoury.level();
        var r = level.random;
        // For example, open 0.5 gives 4 + floor(3.0) = 7 motes, and full open gives 10.
        int flock = 4 + net.minecraft.util.Mth.floor(open * 6.0f);
        for (int i = 0; i < flock; i++) {
            // Around a random gate, spread by that gate's size.
            int pick = r.nextInt(64);
            var c = com.evdalix.entity.ArsenalEntity.gate(
                    armoury.position(), armoury.yaw(), pick);
            // Each velocity axis is uniform in plus or minus s, where s is 1.6 times the gate
            // size.
            float s = com.evdalix.entity.ArsenalEntity.size(pick) * 1.6f;
            level.addParticle(net.minecraft.core.particles.ParticleTypes.ENCHANT,
                    c.x, c.y, c.z,
                    (r.nextDouble() - 0.5) * s * 2.0,
                    (r.nextDouble() - 0.5) * s * 2.0,
                    (r.nextDouble() - 0.5) * s * 2.0);
        }
    }

    /**
     * In state 1, a gold trail at the blade's tail with the odd spark drifting
     * backwards; in state 3, pale motes rising along its length.
     */
    public static void blade(com.evdalix.entity.BladeEntity blade) {
        var level = blade.level();
        var r = level.random;
        var d = blade.dir();
        float reach = blade.reach();
        // States other than 1 and 3 emit nothing.
        if (blade.state() == 1) {
            // The tail is one reach back along dir from the blade's position. The spark's velocity
            // points against dir, so it drifts behind.
            var tail = blade.position().subtract(d.x * reach, d.y * reach, d.z * reach);
            level.addParticle(GOLD, tail.x, tail.y, tail.z, 0, 0, 0);
            if (r.nextInt(3) == 0) {
                level.addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        tail.x, tail.y, tail.z,
                        -d.x * 0.02, -d.y * 0.02, -d.z * 0.02);
            }
        } else if (blade.state() == 3) {
            for (int i = 0; i < 2; i++) {
                // back is uniform in [0, reach), so the two pale motes land anywhere along the
                // blade's length.
                double back = r.nextDouble() * reach;
                var tail = blade.position().subtract(d.x * back, d.y * back, d.z * back);
                level.addParticle(PALE, tail.x, tail.y, tail.z,
                        0, 0.04 + r.nextDouble() * 0.04, 0);
            }
        }
    }
}
