// Stand-in for Minecraft's LevelRenderer: keeps the level's render tick counter (entities are drawn by the client's frame), written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

public class LevelRenderer {
    /** Client ticks since the level opened; the mod reads and holds it by reflection. */
    public int ticks;

    public LevelRenderer(Minecraft minecraft) {}

    public void tick() { ticks++; }
}
