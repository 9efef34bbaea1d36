// Stand-in for Minecraft's AbstractClientPlayer: a player as a client sees it, written from the mod's calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    /** The game mode the server last told this client. */
    public GameType gameMode = GameType.SURVIVAL;

    protected AbstractClientPlayer(ClientLevel level, String name) { super(level, name); }

    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
}
