// Stand-in for Minecraft's ItemEntity: a dropped item stack that falls and despawns, written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}
    @Override protected double getDefaultGravity() { return 0.04; }
    /**
     * Unlike Minecraft, this stub's tick never merges nearby matching stacks.
     */
    @Override public void tick() {
        super.tick();
        applyGravityAndMove(0.98);
        if (!level().isClientSide && (++age >= 6000 || item.isEmpty())) discard();
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
}
