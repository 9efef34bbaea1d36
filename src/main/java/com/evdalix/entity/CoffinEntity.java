/*
 * Runs a three-stage area attack: seal, hold, then break. Each stage is timed by a tick counter,
 * and it pins, pulls, repeatedly damages and finally launches living entities in a box around it
 * that are hostile to its caster. On the server each tick bumps stageAge, mirrors it into synced
 * data and dispatches to tickSeal, tickHold or tickBreak, while advance resets the counter at each
 * stage change. Clients count ticks on their own and snap to the served age when they drift, and
 * sealed and breaking turn that counter plus a partial tick into smoothed progress. The caster is
 * held only by UUID and looked up on each use, and a presence counter is entered on the first tick
 * and left once on removal.
 */
package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.CoffinParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.CoffinFx;
import com.evdalix.registry.GsDamage;
import com.evdalix.registry.GsEffects;
import com.evdalix.registry.GsEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class CoffinEntity extends Entity {
    /**
     * Stages run strictly in the order 0, 1, 2, and SEAL_TICKS, HOLD_TICKS and BREAK_TICKS are
     * their lengths in ticks.
     */
    public static final int STAGE_SEAL = 0, STAGE_HOLD = 1, STAGE_BREAK = 2;
    public static final int SEAL_TICKS = 30, HOLD_TICKS = 80, BREAK_TICKS = 34;
    /**
     * SPEARS strikes land during hold, each THRUST ticks after its start tick from born.
     */
    public static final int SPEARS = 24, THRUST = 7;
    /**
     * RISE turns the half-width into the box height, and SPEAR and RUPTURE scale power into spear
     * and rupture damage.
     */
    public static final float RISE = 2.6f, SPEAR = 0.28f, RUPTURE = 2.5f;
    /**
     * The pull radius is half times PULL_REACH, and PULL is the peak horizontal velocity added per
     * tick.
     */
    private static final float PULL_REACH = 2.0f;
    private static final double PULL = 0.055;
    private static final int ROOMFUL = 5;

    private static final EntityDataAccessor<Integer> DATA_STAGE = SynchedEntityData.defineId(CoffinEntity.class, EntityDataSerializers.INT);
    /**
     * Carries the server's counter so clients can correct their own prediction.
     */
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE = SynchedEntityData.defineId(CoffinEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_HALF = SynchedEntityData.defineId(CoffinEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Kept as a UUID and resolved each time it is needed, so a caster that can't be found reads as
     * null.
     */
    @Nullable private UUID casterId;
    private float power = 22f;
    /**
     * Ticks since the current stage began; the server increments it before dispatching, so the
     * first tick of a stage sees 1.
     */
    private int stageAge;
    /**
     * Spears already fired during hold, saved so a reload does not fire them again.
     */
    private int driven;
    /**
     * Records whether the presence counter was entered, so release leaves it at most once.
     */
    private boolean counted;
    /**
     * Targets bound at the start of seal, saved and passed to the advancement check.
     */
    private int caught;

    public CoffinEntity(EntityType<? extends CoffinEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public CoffinEntity(Level level, Vec3 at, LivingEntity caster, float power, float half) {
        this(GsEntities.COFFIN.get(), level);
        setPos(at.x, at.y, at.z);
        this.casterId = caster.getUUID();
        this.power = power;
        this.entityData.set(DATA_HALF, half);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STAGE, STAGE_SEAL);
        builder.define(DATA_STAGE_AGE, 0);
        builder.define(DATA_HALF, 4.5f);
    }

    public int stage() { return this.entityData.get(DATA_STAGE); }
    public int stageAge() { return this.stageAge; }
    public float half() { return this.entityData.get(DATA_HALF); }
    public float height() { return this.half() * RISE; }

    /**
     * Smoothstep of seal progress; at t = 7.5, p = 0.25 gives 0.0625 × 2.5 = 0.15625, and at t =
     * 15 it gives 0.5.
     */
    public float sealed(float partial) {
        float t = this.stageAge + partial;
        return switch (this.stage()) {
            case STAGE_SEAL -> { float p = Mth.clamp(t / SEAL_TICKS, 0f, 1f); yield p * p * (3f - 2f * p); }
            case STAGE_HOLD -> 1f;
            default -> 1f;
        };
    }

    /**
     * Linear from 0 to 1 across the break stage, for example age 17 gives 0.5; other stages give
     * 0.
     */
    public float breaking(float partial) {
        return this.stage() == STAGE_BREAK ? Mth.clamp((this.stageAge + partial) / BREAK_TICKS, 0f, 1f) : 0f;
    }

    /**
     * Spreads spear starts evenly over 73 ticks: index 1 gives floor(73/24) = 3, and index 23
     * gives floor(69.96) = 69, so the last strike lands at 76, before hold ends at 80.
     */
    public static int born(int index) {
        return Mth.floor(index * ((float) HOLD_TICKS - THRUST) / SPEARS);
    }

    @Override
    public void tick() {
        // The end call sits in finally so the timing is recorded even if the tick throws.
        long started = GsWatchdog.start();
        try { watchedTick(); } finally { GsWatchdog.end("CoffinEntity.tick", started); }
    }

    private void watchedTick() {
        super.tick();
        if (!this.counted) {
            this.counted = true;
            GsPresence.enter(GsPresence.COFFIN);
        }

        // Clients predict the age locally and snap only past a drift of 2, so local 10 against
        // served 14 jumps to 14.
        if (this.level().isClientSide) {
            this.stageAge++;
            int served = this.entityData.get(DATA_STAGE_AGE);
            if (Math.abs(served - this.stageAge) > 2) this.stageAge = served;
            // Particles run only in a client distribution.
            if (FMLEnvironment.dist.isClient()) CoffinParticles.ambient(this);
            return;
        }

        this.stageAge++;
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        ServerLevel level = (ServerLevel) this.level();

        switch (this.stage()) {
            case STAGE_SEAL -> tickSeal(level);
            case STAGE_HOLD -> tickHold(level);
            default -> tickBreak(level);
        }
    }

    private void tickSeal(ServerLevel level) {
        // Binding happens once, on the first seal tick.
        if (this.stageAge == 1) {
            CoffinFx.closes(level, this.position(), this.half());
            pin(level);
        }
        // Every 6 ticks a rising effect gets the progress fraction, for example 12 / 30 = 0.4.
        if (this.stageAge % 6 == 0) {
            CoffinFx.rising(level, this.position(), this.half(), this.stageAge / (float) SEAL_TICKS);
        }
        drag(level);
        if (this.stageAge >= SEAL_TICKS) {
            advance(STAGE_HOLD);
            CoffinFx.lidded(level, this.position(), this.half());
        }
    }

    private void tickHold(ServerLevel level) {
        // Only a caster that is found and is dead or removed ends hold early; an unresolved caster
        // keeps it standing.
        if (!standing(level)) {
            advance(STAGE_BREAK);
            return;
        }
        drag(level);
        // The loop catches up several due spears in one tick; spear i fires at hold age born(i) +
        // 7, so 7, 10 and so on.
        while (this.driven < SPEARS && this.stageAge >= born(this.driven) + THRUST) {
            spear(level, this.driven);
            this.driven++;
        }
        if (this.stageAge >= HOLD_TICKS) advance(STAGE_BREAK);
    }

    private void tickBreak(ServerLevel level) {
        // The rupture fires once on the first break tick, and the entity is discarded at 34.
        if (this.stageAge == 1) rupture(level);
        if (this.stageAge >= BREAK_TICKS) this.discard();
    }

    /**
     * Resetting both the local and the synced age lets clients restart their count through
     * onSyncedDataUpdated.
     */
    private void advance(int stage) {
        this.entityData.set(DATA_STAGE, stage);
        this.stageAge = 0;
        this.entityData.set(DATA_STAGE_AGE, 0);
    }

    private void pin(ServerLevel level) {
        if (!GsConfig.COMMON.coffinHolds.get()) return;
        Entity caster = caster(level);
        // Called at age 1, so this is 29 + 80 = 109 ticks. The bind lasts through seal and hold and
        // is gone when the rupture pushes outward.
        int ticks = (SEAL_TICKS - this.stageAge) + HOLD_TICKS;
        for (LivingEntity target : inside(level)) {
            if (hostile(target, caster)) {
                GsEffects.bind(level, target, ticks);
                this.caught++;
            }
        }
        // Reports the running caught total to the caster when that caster is a player.
        if (caster instanceof ServerPlayer player) GsAdvancements.coffined(player, this.caught);
    }

    /**
     * Pulls hostile entities just outside the damage box toward the center. The pull has unit
     * direction and linear falloff: with half 4.5 the reach is 9, and at distance 6 the pull is
     * 0.055 × (1 − 6/9) ≈ 0.018 per tick.
     */
    private void drag(ServerLevel level) {
        Entity caster = caster(level);
        float reach = this.half() * PULL_REACH;
        AABB box = new AABB(this.getX() - reach, this.getY() - 2.0, this.getZ() - reach,
            this.getX() + reach, this.getY() + this.height(), this.getZ() + reach);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
            // Entities already covered are skipped, so only those outside the box are drawn in.
            if (!hostile(target, caster) || covers(target)) continue;
            Vec3 toward = new Vec3(this.getX() - target.getX(), 0.0, this.getZ() - target.getZ());
            double distance = toward.length();
            // Skips near-zero distances, which would make the divide below blow up, and the box's
            // corners beyond reach, where the pull would turn outward.
            if (distance < 0.1 || distance > reach) continue;
            double strength = PULL * (1.0 - (distance / reach));
            target.setDeltaMovement(target.getDeltaMovement().add(toward.scale(strength / distance)));
            // Flags the velocity change so it is sent to clients.
            target.hurtMarked = true;
        }
    }

    /**
     * Hits at most maxTargets entities per spear for power × 0.28 × scale, which is 6.16 at the
     * default 22 power and scale 1; the effect plays even if nothing is hit.
     */
    private void spear(ServerLevel level, int index) {
        Entity caster = caster(level);
        float scale = GsConfig.COMMON.damageMultiplier.get().floatValue();
        int cap = GsConfig.COMMON.maxTargets.get();
        int struck = 0;
        for (LivingEntity target : inside(level)) {
            if (!hostile(target, caster) || struck >= cap) continue;
            // Clearing the hurt cooldown lets hits a few ticks apart all land.
            target.invulnerableTime = 0;
            target.hurt(GsDamage.blackCoffin(level, caster), this.power * SPEAR * scale);
            struck++;
        }
        CoffinFx.driven(level, this.position(), this.half(), index);
    }

    /**
     * Has no target cap: default power deals 22 × 2.5 = 55, then throws each target 0.55 outward
     * and 0.45 up.
     */
    private void rupture(ServerLevel level) {
        Entity caster = caster(level);
        float scale = GsConfig.COMMON.damageMultiplier.get().floatValue();
        CoffinFx.breaks(level, this.position(), this.half());
        for (LivingEntity target : inside(level)) {
            if (!hostile(target, caster)) continue;
            target.invulnerableTime = 0;
            target.hurt(GsDamage.blackCoffin(level, caster), this.power * RUPTURE * scale);
            Vec3 out = new Vec3(target.getX() - this.getX(), 0.0, target.getZ() - this.getZ());
            // A target at the exact center gets a fixed diagonal, since normalizing a zero vector
            // gives no direction.
            if (out.lengthSqr() < 0.01) out = new Vec3(0.1, 0.0, 0.1);
            target.setDeltaMovement(target.getDeltaMovement().add(out.normalize().scale(0.55)).add(0.0, 0.45, 0.0));
            target.hurtMarked = true;
        }
    }

    private boolean standing(ServerLevel level) {
        Entity caster = caster(level);
        return caster == null || (caster.isAlive() && !caster.isRemoved());
    }

    /**
     * The box query is coarse, and covers then keeps only entities in the inclusive square
     * footprint from 1 below the base up to height, which is 11.7 for half 4.5.
     */
    private List<LivingEntity> inside(ServerLevel level) {
        float h = this.half();
        AABB box = new AABB(this.getX() - h, this.getY() - 1.0, this.getZ() - h,
            this.getX() + h, this.getY() + this.height(), this.getZ() + h);
        return level.getEntitiesOfClass(LivingEntity.class, box, this::covers);
    }

    public boolean covers(Entity entity) {
        double h = this.half();
        double dy = entity.getY() - this.getY();
        return Math.abs(entity.getX() - this.getX()) <= h
            && Math.abs(entity.getZ() - this.getZ()) <= h
            && dy >= -1.0 && dy <= this.height();
    }

    /**
     * Excludes dead entities, the caster, its allies and tamed animals it owns; with no caster,
     * every living entity counts.
     */
    private boolean hostile(LivingEntity target, @Nullable Entity caster) {
        if (!target.isAlive() || target == caster) return false;
        if (caster != null) {
            if (target.isAlliedTo(caster)) return false;
            if (target instanceof TamableAnimal tame && this.casterId != null && this.casterId.equals(tame.getOwnerUUID())) return false;
        }
        return true;
    }

    private @Nullable Entity caster(ServerLevel level) {
        return this.casterId == null ? null : level.getEntity(this.casterId);
    }

    /**
     * Both removal paths release, and the counted flag makes the second call do nothing.
     */
    @Override
    public void remove(RemovalReason reason) { release(); super.remove(reason); }

    @Override
    public void onRemovedFromLevel() { release(); super.onRemovedFromLevel(); }

    private void release() {
        if (this.counted) { this.counted = false; GsPresence.leave(GsPresence.COFFIN); }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (this.level().isClientSide && (DATA_STAGE.equals(key)
                || DATA_STAGE_AGE.equals(key) && this.entityData.get(DATA_STAGE_AGE) == 0))
            this.stageAge = this.entityData.get(DATA_STAGE_AGE);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(DATA_STAGE, tag.getInt("Stage"));
        this.entityData.set(DATA_HALF, tag.contains("Half") ? tag.getFloat("Half") : 4.5f);
        this.stageAge = tag.getInt("StageAge");
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        this.power = tag.getFloat("Power");
        this.driven = tag.getInt("Driven");
        this.caught = tag.getInt("Caught");
        this.casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", this.stage());
        tag.putInt("StageAge", this.stageAge);
        tag.putFloat("Half", this.half());
        tag.putFloat("Power", this.power);
        tag.putInt("Driven", this.driven);
        tag.putInt("Caught", this.caught);
        // The caster is written only when set, matching the hasUUID check on load.
        if (this.casterId != null) tag.putUUID("Caster", this.casterId);
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    /**
     * Renders within 320 blocks; the argument is a squared distance, so the limit is squared too.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 320.0 * 320.0; }
    @Override public boolean isAttackable() { return false; }
    @Override protected boolean canRide(Entity vehicle) { return false; }
}
