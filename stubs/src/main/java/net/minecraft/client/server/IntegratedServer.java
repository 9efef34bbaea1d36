// Stand-in for Minecraft's IntegratedServer: the server inside the client (the client's thread runs its ticks), written from the mod's calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
