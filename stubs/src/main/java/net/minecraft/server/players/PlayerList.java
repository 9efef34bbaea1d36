// Stand-in for Minecraft's PlayerList: the players on the server and server-wide chat, written from the mod's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {}
    public List<ServerPlayer> getPlayers() { return players; }
    /** Stand-in: a player joins. */
    public void add(ServerPlayer player) { players.add(player); }

    /** A system message to everyone, printed once on the server console. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        MinecraftServer.OUT.accept(overlay ? "[action bar] " + message.getString() : message.getString());
    }
}
