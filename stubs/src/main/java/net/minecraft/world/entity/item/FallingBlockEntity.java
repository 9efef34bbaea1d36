// Stand-in for Minecraft's FallingBlockEntity: a block that falls and is set where it lands, written from the mod's calls.
package net.minecraft.world.entity.item;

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

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}
    @Override protected double getDefaultGravity() { return 0.04; }
    @Override public void tick() {
        super.tick();
        time++;
        applyGravityAndMove(0.98);
        if (!level().isClientSide && (onGround || time > 600)) {
            // The block is set wherever it lands, with no placement check. Unlike Minecraft, it
            // never drops as an item.
            if (onGround && blockState != null) level().setBlock(blockPosition(), blockState, 3);
            discard();
        }
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
}
