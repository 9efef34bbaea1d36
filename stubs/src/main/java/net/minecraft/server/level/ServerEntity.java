// Stand-in for Minecraft's ServerEntity: the server's tracker of one entity for clients, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

public class ServerEntity {
    public ServerEntity(ServerLevel level, Entity entity) {}
}
