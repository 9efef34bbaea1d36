// Stand-in for Minecraft's ParticleEngine: holds the live particles by render type and ticks them, written from the mod's calls.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleEngine {
    private static final int MAX_PER_GROUP = 16384;
    protected ClientLevel level;
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();
    private final List<Particle> toAdd = new ArrayList<>();

    public void setLevel(ClientLevel level) { this.level = level; particles.clear(); toAdd.clear(); }

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        if (level == null) return null;
        // Builds a plain Particle whatever the type; Minecraft's engine asks the provider
        // registered for the options' type and adds nothing when there is none.
        Particle p = new Particle(level, options, x, y, z, xd, yd, zd);
        add(p);
        return p;
    }

    public void add(Particle p) { toAdd.add(p); }

    public void tick() {
        for (Queue<Particle> queue : particles.values()) {
            for (Iterator<Particle> it = queue.iterator(); it.hasNext(); ) {
                Particle p = it.next();
                p.tick();
                if (!p.isAlive()) it.remove();
            }
        }
        for (Particle p : toAdd) {
            Queue<Particle> q = particles.computeIfAbsent(p.getRenderType(), k -> new ArrayDeque<>());
            if (q.size() >= MAX_PER_GROUP) q.poll();
            q.add(p);
        }
        toAdd.clear();
    }

    public int countParticles() {
        int n = toAdd.size();
        for (Queue<Particle> q : particles.values()) n += q.size();
        return n;
    }

    /** Live particles by particle type id, for the client's status. */
    public Map<String, Integer> countByType() {
        Map<String, Integer> out = new TreeMap<>();
        List<Particle> all = new ArrayList<>(toAdd);
        particles.values().forEach(all::addAll);
        for (Particle p : all) {
            Object key = BuiltInRegistries.PARTICLE_TYPE.getKey(p.options.getType());
            out.merge(String.valueOf(key), 1, Integer::sum);
        }
        return out;
    }
}
