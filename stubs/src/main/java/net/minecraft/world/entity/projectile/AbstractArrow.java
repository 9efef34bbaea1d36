// Stand-in for Minecraft's AbstractArrow: a shot that falls, hits the first living thing on its path for speed x damage, or sticks in the ground, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    protected boolean inGround;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    public void setBaseDamage(double damage) { baseDamage = damage; }
    /**
     * Defines no synced data, unlike Minecraft, which syncs the arrow's flags and pierce level.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}
    @Override protected double getDefaultGravity() { return 0.05; }

    @Override
    public void tick() {
        super.tick();
        if (inGround) { if (++life >= 1200) discard(); return; }
        Vec3 v = getDeltaMovement(), from = position();
        if (!level().isClientSide) {
            LivingEntity hit = null;
            double len = v.length();
            for (double t = 0; t <= len && hit == null; t += 0.25) {
                Vec3 p = from.add(v.scale(len == 0 ? 0 : t / len));
                for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().expandTowards(v).inflate(1.0),
                        e -> e != getOwner() && e.isAlive() && e.isPickable())) {
                    if (e.getBoundingBox().inflate(0.3).contains(p)) { hit = e; break; }
                }
            }
            if (hit != null) {
                // Speed times base damage, rounded up, as in Minecraft, but with no critical-hit
                // bonus.
                int dmg = Mth.ceil(Mth.clamp(len * baseDamage, 0.0, Integer.MAX_VALUE));
                hit.hurt(damageSources().arrow(this, getOwner()), dmg);
                discard();
                return;
            }
        }
        move(MoverType.SELF, v);
        if (horizontalCollision || verticalCollision) { inGround = true; setDeltaMovement(Vec3.ZERO); return; }
        setDeltaMovement(v.scale(0.99).add(0, -getGravity(), 0));
        setYRot((float) Math.toDegrees(Math.atan2(v.x, v.z)));
        setXRot((float) Math.toDegrees(Math.atan2(v.y, v.horizontalDistance())));
    }
}
