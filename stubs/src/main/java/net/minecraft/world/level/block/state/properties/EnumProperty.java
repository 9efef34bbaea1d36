// Stand-in for Minecraft's EnumProperty: a block state property over an enum, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> clazz) { super(name, clazz); }
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz); }
}
