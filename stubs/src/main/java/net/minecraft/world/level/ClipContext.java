// Stand-in for Minecraft's ClipContext: a ray from one point to another and what it stops at, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    public enum Block {
        COLLIDER, OUTLINE, FALLBACK_CLIP;
        public boolean stops(BlockState s) { return this == COLLIDER || this == FALLBACK_CLIP ? s.blocksMotion() : !s.isAir() && s.getFluidState().isEmpty(); }
    }

    public enum Fluid {
        NONE;
        public boolean stops(BlockState s) { return this != NONE && !s.getFluidState().isEmpty(); }
    }

    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public boolean stops(BlockState s) { return block.stops(s) || fluid.stops(s); }
}
