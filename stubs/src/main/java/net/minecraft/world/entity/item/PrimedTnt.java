// Stand-in for Minecraft's PrimedTnt: a lit charge that falls, counts down its fuse and blows up nearby living things, written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public class PrimedTnt extends Entity {
    private static final EntityDataAccessor<Integer> DATA_FUSE_ID = SynchedEntityData.defineId(PrimedTnt.class, EntityDataSerializers.INT);
    private static final float POWER = 4.0f;
    @Nullable private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(DATA_FUSE_ID, 80); }
    public void setFuse(int fuse) { entityData.set(DATA_FUSE_ID, fuse); }
    public int getFuse() { return entityData.get(DATA_FUSE_ID); }
    @Override protected double getDefaultGravity() { return 0.04; }

    @Override public void tick() {
        super.tick();
        applyGravityAndMove(0.98);
        int fuse = getFuse() - 1;
        setFuse(fuse);
        if (fuse <= 0) { discard(); if (!level().isClientSide) explode(); }
    }

    /** Damage falls off linearly to nothing at twice the power's radius. */
    private void explode() {
        // Unlike Minecraft, whose blast also breaks blocks and scales damage by how exposed the
        // target is, this hurts only living things and ignores cover.
        double r = POWER * 2.0;
        AABB box = new AABB(getX() - r, getY() - r, getZ() - r, getX() + r, getY() + r, getZ() + r);
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            double d = Math.sqrt(e.distanceToSqr(this)) / r;
            if (d > 1.0) continue;
            double impact = 1.0 - d;
            e.hurt(damageSources().explosion(this, owner), (float) ((impact * impact + impact) / 2.0 * 7.0 * r + 1.0));
        }
    }

    /**
     * Saves no fuse, unlike Minecraft.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
}
