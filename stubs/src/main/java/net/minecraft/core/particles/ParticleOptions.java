// Stand-in for Minecraft's ParticleOptions: a particle kind plus its parameters, written from the mod's calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
