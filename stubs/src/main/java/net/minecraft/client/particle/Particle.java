// Stand-in for Minecraft's Particle: a moving point with a lifetime, written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public class Particle {
    public final ParticleOptions options;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected int age, lifetime;
    protected float gravity, friction = 0.98f;
    protected boolean removed;

    public Particle(ClientLevel level, ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        this.options = options;
        this.x = xo = x; this.y = yo = y; this.z = zo = z;
        this.xd = xd; this.yd = yd; this.zd = zd;
        // Lives 20 to 39 ticks; Minecraft's base Particle lives 4 divided by a random value from
        // 0.1 to 1 ticks.
        this.lifetime = 20 + level.random.nextInt(20);
    }

    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        x += xd; y += yd; z += zd;
        xd *= friction; yd *= friction; zd *= friction;
    }

    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
    public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT; }
}
