// Stand-in for Minecraft's Abilities: what a player's game mode lets it do, written from the mod's calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
}
