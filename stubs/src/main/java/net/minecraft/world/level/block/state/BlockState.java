// Stand-in for Minecraft's BlockState: a block with its property values, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = values; }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.hasTag(tag.location().toString()); }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean canBeReplaced() { return block.replaceable(); }
    public boolean blocksMotion() { return block.collides(); }
    /**
     * This stub always returns false, unlike Minecraft for blocks that have block entities.
     */
    public boolean hasBlockEntity() { return false; }
    public FluidState getFluidState() { return block.fluid(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.destroySpeed(); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.collides() ? Shapes.block() : Shapes.empty(); }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }

    /**
     * Each change makes a new instance and any value is accepted, unlike Minecraft, which rejects
     * values it does not allow and reuses one shared state for each combination; here, compare
     * states with equals.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (values.get(p).equals(value)) return this;
        Map<Property<?>, Comparable<?>> copy = new HashMap<>(values);
        copy.put(p, value);
        return new BlockState(block, Map.copyOf(copy));
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override public String toString() {
        if (values.isEmpty()) return block.getId();
        StringBuilder sb = new StringBuilder(block.getId()).append('[');
        values.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k.getName()).append('=').append(v.toString().toLowerCase()));
        return sb.append(']').toString();
    }
}
