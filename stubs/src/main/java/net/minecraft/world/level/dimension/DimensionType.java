// Stand-in for Minecraft's DimensionType: the traits of a dimension (sky light), written from the mod's calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, int minY, int height) {
}
