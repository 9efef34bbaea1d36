// Stand-in for Minecraft's ExperienceOrb: a falling orb of experience, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}
    @Override protected double getDefaultGravity() { return 0.03; }
    /**
     * Unlike Minecraft, this stub's orb never moves toward a nearby player.
     */
    @Override public void tick() {
        super.tick();
        applyGravityAndMove(0.98);
        if (++age >= 6000) discard();
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
}
