/*
 * Spawns one tick of client particles for a bloom, driven by its age t. field(t) scales a ground
 * cover of leaves, spores and pollen across a disc of radius 48. growth(t) sets the crown height
 * for both the leaves and the trunk sparks. Two fixed age windows then split the rest: trunk
 * sparks before 270, and a flowering burst from 270 to 320.
 */
package com.evdalix.client;

/**
 * Client particles for the bloom: leaves, spores and pollen over the field,
 * sparks up the trunk while it grows, and the burst when it flowers.
 */
public final class BloomParticles {

    private static final net.minecraft.core.particles.DustParticleOptions POLLEN =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(1.00f, 0.90f, 0.45f), 1.4f);

    private BloomParticles() {}

    public static void tick(com.evdalix.entity.BloomEntity bloom) {
        var level = bloom.level();
        var r = level.random;
        float t = bloom.age(0);
        float p = com.evdalix.entity.BloomEntity.field(t);
        double x = bloom.getX(), y = bloom.getY(), z = bloom.getZ();
        // The crown rises to 46 blocks above the base at full growth.
        double top = y + 46.0f
                * com.evdalix.entity.BloomEntity.growth(t);

        // Leaves falling from the crown, spores and pollen near the ground.
        for (int i = 0; i < (int) (10 * p); i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // Taking the square root of a uniform value spreads points evenly over the disc area
            // instead of bunching them at the centre.
            double rad = Math.sqrt(r.nextDouble())
                    * 48.0;
            level.addParticle(
                    net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES,
                    x + Math.cos(ang) * rad, top - r.nextDouble()
                            * 10.0, z + Math.sin(ang) * rad,
                    0, 0, 0);
            // The spore and the pollen reuse the leaf's radius but are offset by 1 and 2 radians,
            // so the three particles are not stacked.
            level.addParticle(
                    net.minecraft.core.particles.ParticleTypes.SPORE_BLOSSOM_AIR,
                    x + Math.cos(ang + 1.0) * rad, y + r.nextDouble() * 3.0,
                    z + Math.sin(ang + 1.0) * rad, 0, 0, 0);
            // Pollen appears on even iterations only, which is half of them rounded up.
            if (i % 2 == 0) {
                level.addParticle(POLLEN, x + Math.cos(ang + 2.0) * rad,
                        y + 1.0 + r.nextDouble() * 6.0, z + Math.sin(ang + 2.0) * rad,
                        0, 0.03, 0);
            }
        }

        // Green sparks up the trunk while it grows.
        if (com.evdalix.entity.BloomEntity.growth(t) > 0.05f && t < 270) {
            for (int i = 0; i < 4; i++) {
                double h = r.nextDouble() * (top - y);
                double ang = r.nextDouble() * Math.PI * 2;
                level.addParticle(
                        net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                        x + Math.cos(ang) * 3.0, y + h, z + Math.sin(ang) * 3.0,
                        0, 0.05, 0);
            }
        }

        // The bloom itself.
        if (t >= 270 && t < 320) {
            for (int i = 0; i < 18; i++) {
                level.addParticle(net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES,
                        x + (r.nextDouble() - 0.5) * 30.0,
                        top + (r.nextDouble() - 0.5) * 10.0,
                        z + (r.nextDouble() - 0.5) * 30.0, 0, 0, 0);
                level.addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        x + (r.nextDouble() - 0.5) * 8.0, y + r.nextDouble() * (top - y),
                        z + (r.nextDouble() - 0.5) * 8.0, 0, 0.08, 0);
            }
        }
    }
}
