// Stand-in for Minecraft's ServerPlayerGameMode: the player's current game mode, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/**
 * Holds the mode, which starts as survival; unlike Minecraft, a change updates abilities but sends
 * no game-mode packet to other players.
 */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType mode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
    public GameType getGameModeForPlayer() { return mode; }
    public boolean isCreative() { return mode.isCreative(); }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == mode) return false;
        mode = type;
        net.minecraft.world.entity.player.Abilities a = player.getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.invulnerable = a.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.flying = a.flying && a.mayfly || type == GameType.SPECTATOR;
        a.mayBuild = type == GameType.CREATIVE || type == GameType.SURVIVAL;
        player.onUpdateAbilities();
        return true;
    }
}
