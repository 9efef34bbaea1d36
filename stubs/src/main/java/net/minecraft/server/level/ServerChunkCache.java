// Stand-in for Minecraft's ServerChunkCache: here only its packet fan-out to the players tracking an entity.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** To every player in the level (all track everything on the flat world) except the entity itself. */
    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer p : level.players()) if (p != entity) p.connection.send(packet);
    }

    /** To every player tracking the entity, and to the entity itself when it is a player. */
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        broadcast(entity, packet);
        if (entity instanceof ServerPlayer sp) sp.connection.send(packet);
    }
}
