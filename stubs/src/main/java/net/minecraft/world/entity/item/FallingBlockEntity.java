// Stand-in for Minecraft's FallingBlockEntity: a block that falls and is set where it lands, written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class FallingBlockEntity extends Entity {
    @Nullable private BlockState blockState;
    public int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        e.blockState = state;
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(e);
        return e;
    }

    @Nullable public BlockState getBlockState() { return blockState; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}
    @Override protected double getDefaultGravity() { return 0.04; }
    @Override public void tick() {
        super.tick();
        time++;
        applyGravityAndMove(0.98);
        if (!level().isClientSide && (onGround || time > 600)) {
            if (onGround && blockState != null) level().setBlock(blockPosition(), blockState, 3);
            discard();
        }
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("Time", time); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { time = tag.getInt("Time"); }
}
