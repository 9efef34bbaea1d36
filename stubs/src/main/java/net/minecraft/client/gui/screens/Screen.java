// Stand-in for Minecraft's Screen: a menu open over the game (none are drawn here), written from the mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;

    protected Screen(Component title) { this.title = title; }
    public Component getTitle() { return title; }
}
