// Stand-in for Minecraft's ServerPlayer: the server's player with its messages, game mode, connection and advancements, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Holds a player's server, game mode, connection and advancements; a game-mode change sets
 * abilities both in ServerPlayerGameMode and again in setGameMode.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
        this.advancements = new PlayerAdvancements(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public PlayerAdvancements getAdvancements() { return advancements; }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) { displayClientMessage(message, overlay); }

    /**
     * In this stub the message is printed to the server console, with an "[action bar] " prefix
     * for overlays, where Minecraft sends it to the player's client.
     */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        MinecraftServer.OUT.accept(actionBar ? "[action bar] " + message.getString() : message.getString());
    }

    /** Changes the game mode and the abilities it grants (creative: instant build, invulnerable, may fly). */
    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        abilities.instabuild = type.isCreative();
        abilities.invulnerable = abilities.mayfly = type.isCreative() || type == GameType.SPECTATOR;
        if (!abilities.mayfly) abilities.flying = false;
        abilities.mayBuild = type != GameType.SPECTATOR && type != GameType.ADVENTURE;
        onUpdateAbilities();
        return true;
    }
    @Override public boolean isCreative() { return gameMode.isCreative(); }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    /** Moves the player (to another level when different), keeping its id. */
    public void teleportTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (from != to) {
            from.forgetEntity(this);
            setLevel(to);
            to.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }
}
