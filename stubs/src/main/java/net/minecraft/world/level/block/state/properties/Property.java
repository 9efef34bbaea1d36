// Stand-in for Minecraft's block state Property: a named state value, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    protected Property(String name, Class<T> clazz) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
