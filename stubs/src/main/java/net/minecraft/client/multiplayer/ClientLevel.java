// Stand-in for Minecraft's ClientLevel: the client's copy of a level, holding the mirrored entities, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Collections;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Minecraft minecraft;
    public final ServerLevel source;

    /** A client level over the server's: same dimension, the same blocks (shared, as a fully loaded world would be). */
    public ClientLevel(Minecraft minecraft, ServerLevel source) {
        super(source.dimension(), source.dimensionType(), true);
        this.minecraft = minecraft;
        this.source = source;
        mirrorBlocksOf(source);
        tickTime();
    }

    public Collection<Entity> entitiesForRendering() { return Collections.unmodifiableCollection(entities.values()); }
    public int getEntityCount() { return entities.size(); }

    public void addEntity(Entity entity) {
        Entity old = entities.put(entity.getId(), entity);
        if (old != null && old != entity) old.remove(Entity.RemovalReason.DISCARDED);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = entities.remove(id);
        if (e == null) return;
        e.setRemoved(reason);
        e.onRemovedFromLevel();
    }

    /** Time and weather as the server's time packets would bring them. */
    public void tickTime() {
        gameTime = source.getGameTime();
        dayTime = source.getDayTime();
        oRainLevel = rainLevel;
        rainLevel = source.getRainLevel(1f);
    }

    public void setDayTime(long time) { dayTime = time; }

    @Override public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        minecraft.particleEngine.createParticle(options, x, y, z, dx, dy, dz);
    }

    @Override public String toString() { return "ClientLevel[" + dimension().location() + "]"; }
}
