// Stand-in for Minecraft's Enemy: the marker of hostile mobs, written from the mod's calls.
package net.minecraft.world.entity.monster;

public interface Enemy {}
