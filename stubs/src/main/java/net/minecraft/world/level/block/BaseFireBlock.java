// Stand-in for Minecraft's BaseFireBlock: fire placement rule, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class BaseFireBlock extends Block {
    public BaseFireBlock(String id) { super(id, 0f, false, true, net.minecraft.world.level.material.FluidState.EMPTY, "minecraft:fire"); }

    /** Fire goes in air (or a replaceable block) that rests on a block with collision. */
    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction direction) {
        if (!level.getBlockState(pos).canBeReplaced()) return false;
        return level.getBlockState(pos.below()).blocksMotion();
    }
}
