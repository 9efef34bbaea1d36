// Stand-in for Minecraft's ParticleRenderType: the groups particles are drawn in, written from the mod's calls.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = named("PARTICLE_SHEET_TRANSLUCENT");

    private static ParticleRenderType named(String name) {
        return new ParticleRenderType() { @Override public String toString() { return name; } };
    }
}
