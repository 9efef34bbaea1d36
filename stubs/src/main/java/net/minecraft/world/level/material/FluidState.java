// Stand-in for Minecraft's FluidState: the fluid held by a block state (none or a source), written from the mod's calls.
package net.minecraft.world.level.material;

public record FluidState(String fluid) {
    public static final FluidState EMPTY = new FluidState("empty");
    public boolean isEmpty() { return this == EMPTY || "empty".equals(fluid); }
}
