// Stand-in for Minecraft's RotatedPillarBlock: a block with an axis (logs, basalt), written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;

public class RotatedPillarBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    public RotatedPillarBlock(String id, float destroySpeed, String... tags) {
        super(id, destroySpeed, true, false, FluidState.EMPTY, tags);
        defaults.put(AXIS, Direction.Axis.Y);
    }
}
