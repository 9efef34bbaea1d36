// Stand-in for Minecraft's GameType: the player game modes, written from the mod's calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;
    GameType(String name) { this.name = name; }
    public boolean isCreative() { return this == CREATIVE; }
}
