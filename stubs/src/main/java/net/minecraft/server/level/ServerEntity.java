// Stand-in for Minecraft's ServerEntity: the server's tracker of one entity for clients, written from the mod's calls.
package net.minecraft.server.level;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final int updateInterval;
    private final boolean trackDelta;
    private final Consumer<Packet<?>> broadcast;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Consumer<Packet<?>> broadcast) {
        this.level = level; this.entity = entity; this.updateInterval = updateInterval; this.trackDelta = trackDelta; this.broadcast = broadcast;
    }

    /** Stand-in: a tracker that broadcasts to the level's players. */
    public ServerEntity(ServerLevel level, Entity entity) { this(level, entity, 1, true, p -> level.getChunkSource().broadcast(entity, p)); }

    public ServerLevel level() { return level; }
    public Entity entity() { return entity; }
    public int updateInterval() { return updateInterval; }
    public boolean trackDelta() { return trackDelta; }
    /** Sends the entity's spawn packet (its own getAddEntityPacket) through the broadcast. */
    public void sendPairingData() { broadcast.accept(entity.getAddEntityPacket(this)); }
}
