// Stand-in for Minecraft's ParticleType: one registered kind of particle, written from the mod's calls.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    /** overrideLimiter: the particle ignores the client's particle cap (not modelled). */
    public ParticleType(boolean overrideLimiter) {}
}
