// Stand-in for Minecraft's Screen: a menu open over the game (none are drawn here), written from the mod's calls.
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
