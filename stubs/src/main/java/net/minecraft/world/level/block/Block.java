// Stand-in for Minecraft's Block: a block kind with its collision, hardness, fluid, tags and properties, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class Block {
    public static final int UPDATE_CLIENTS = 2;

    private final String id;
    final float destroySpeed;
    final boolean collides, replaceable;
    final FluidState fluid;
    final Set<String> tags;
    protected final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private BlockState defaultState;

    /** Stand-in constructor: id (e.g. "minecraft:stone"), hardness (-1 unbreakable), collision, replaceable, fluid, tag ids. */
    public Block(String id, float destroySpeed, boolean collides, boolean replaceable, FluidState fluid, String... tags) {
        this.id = id;
        this.destroySpeed = destroySpeed;
        this.collides = collides;
        this.replaceable = replaceable;
        this.fluid = fluid;
        // Tags are fixed per block here, whereas Minecraft loads block tags from data packs.
        this.tags = Set.of(tags);
    }

    public final BlockState defaultBlockState() {
        // The default state is built lazily from the defaults map at the first call, whereas
        // Minecraft sets up block states in the constructor.
        if (defaultState == null) defaultState = new BlockState(this, Map.copyOf(defaults));
        return defaultState;
    }

    public String getId() { return id; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public boolean isLeaves() { return tags.contains("minecraft:leaves"); }
    public float destroySpeed() { return destroySpeed; }
    public boolean collides() { return collides; }
    public boolean replaceable() { return replaceable; }
    public FluidState fluid() { return fluid; }
    @Override public String toString() { return "Block{" + id + "}"; }
}
