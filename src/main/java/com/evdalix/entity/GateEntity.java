/*
 * Drives a stationary area effect through three timed stages: 60 ticks opening, 240 holding and 60
 * closing, then it is discarded. The server owns the stage and its age and writes both, plus the
 * radius, into synced entity data. Clients advance their own copy of the age each tick and correct
 * it from the synced value. While holding, judge runs every tenth tick on the living entities that
 * inside and covers select: it hurts those that hostile flags against the caster and heals the
 * rest. The stage, age, radius, power, hit count and caster are saved and restored.
 */
package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.GateParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.GateFx;
import com.evdalix.registry.GsDamage;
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
import net.minecraft.tags.EntityTypeTags;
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

/**
 * A gate that opens, holds while judging the living inside its radius,
 * then closes and is discarded.
 */
public class GateEntity extends Entity {

    public static final float CEILING = 120f;
    public static final float CORRIDOR = 12f;
    public static final int RIBS = 8;

    public static final int STAGE_OPEN = 0;
    public static final int STAGE_HOLD = 1;
    public static final int STAGE_CLOSE = 2;

    public static final int OPEN_TICKS = 60;
    public static final int HOLD_TICKS = 240;
    public static final int CLOSE_TICKS = 60;

    /** Ticks between judgement pulses while the gate holds. */
    private static final int PULSE_INTERVAL = 10;
    /** Damage multiplier against undead targets. */
    private static final float UNDEAD = 3f;

    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.INT);
    /**
     * Server age mirrored every tick, so clients can correct the copy they advance locally.
     */
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Only the UUID is kept, and caster(level) resolves it on each use, so a caster that is absent
     * or not loaded yields null, which changes who counts as hostile.
     */
    @Nullable private UUID casterId;
    private float power = 18f;
    /**
     * Set on the first tick on either side, so GsPresence.enter runs once per instance. release
     * clears it, so the matching leave also runs once. It is not saved, so a reloaded gate enters
     * again on its first tick.
     */
    private boolean counted;

    private int stageAge;

    /** Hostile hits dealt, reported to the caster's advancements on close. */
    private int judged;

    /*======================================================================
     * Construction
     *====================================================================*/

    public GateEntity(EntityType<? extends GateEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public GateEntity(Level level, Vec3 at, LivingEntity caster, float power, float radius) {
        // Delegates to the type constructor first, so the synced data exists before the radius is
        // written into it.
        this(GsEntities.GATE.get(), level);
        setPos(at.x, at.y, at.z);
        this.casterId = caster.getUUID();
        this.power = power;
        this.entityData.set(DATA_RADIUS, radius);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STAGE, STAGE_OPEN);
        builder.define(DATA_STAGE_AGE, 0);
        // Default radius of 28, replaced by the caster constructor or by save data.
        builder.define(DATA_RADIUS, 28f);
    }

    /*======================================================================
     * Accessors
     *====================================================================*/

    public int stage()        { return this.entityData.get(DATA_STAGE); }
    public int stageAge()     { return this.stageAge; }
    public float radius()     { return this.entityData.get(DATA_RADIUS); }

    /**
     * How open the gate is, 0 shut to 1 open, eased across the current stage.
     */
    public float opening(float partial) {
        // Adding the partial tick keeps the value moving between server ticks. At 30 ticks into
        // opening, t is 0.5 and the opening is 0.5. At 15 ticks, t is 0.25 and the opening is
        // 0.15625.
        float age = stageAge() + partial;
        return switch (stage()) {
            case STAGE_OPEN -> ease(Mth.clamp(age / (float) OPEN_TICKS, 0f, 1f));
            case STAGE_HOLD -> 1f;
            // Any stage other than open and hold is treated as closing, which runs the same curve
            // backwards from 1 to 0.
            default -> 1f - ease(Mth.clamp(age / (float) CLOSE_TICKS, 0f, 1f));
        };
    }

    /**
     * Smoothstep: 0 at t = 0 and 1 at t = 1, with zero slope at both ends, so the motion starts
     * and stops gently.
     */
    private static float ease(float t) {
        return t * t * (3f - 2f * t);
    }

    /*======================================================================
     * Behaviour
     *====================================================================*/

    @Override
    public void tick() {
        // The finally block reports the elapsed time to GsWatchdog even if the tick throws.
        long started = GsWatchdog.start();
        try {
            watchedTick();
        } finally {
            GsWatchdog.end("GateEntity.tick", started);
        }
    }

    private void watchedTick() {
        super.tick();

        if (!counted) { counted = true; GsPresence.enter(GsPresence.GATE); }

        if (level().isClientSide) {
            clientTick();
            return;
        }

        // The age goes up before the stage handler runs, so the first tick after advance resets it
        // sees stageAge 1.
        this.stageAge++;
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        ServerLevel serverLevel = (ServerLevel) level();

        switch (stage()) {
            case STAGE_OPEN  -> tickOpen(serverLevel);
            case STAGE_HOLD  -> tickHold(serverLevel);
            default          -> tickClose(serverLevel);
        }
    }

    private void clientTick() {
        stageAge++;
        // Drift-corrected from the synced field.
        int served = entityData.get(DATA_STAGE_AGE);
        // Only gaps larger than 2 ticks cause a snap, so small jitter leaves the local count
        // running smoothly.
        if (Math.abs(served - stageAge) > 2) stageAge = served;
        // Particles are spawned only when running in the client distribution.
        if (FMLEnvironment.dist.isClient()) GateParticles.ambient(this);
    }

    private void tickOpen(ServerLevel level) {
        if (stageAge == 1) {
            GateFx.opens(level, position(), radius());
        }
        // Unfolding effect, scaled by opening progress.
        if (stageAge % 12 == 0) {
            // The progress passed is stageAge / 60, so the calls at 12, 24, 36, 48 and 60 pass 0.2
            // up to 1.0.
            GateFx.unfolding(level, position(), stageAge / (float) OPEN_TICKS);
        }
        if (stageAge >= OPEN_TICKS) advance(STAGE_HOLD);
    }

    private void tickHold(ServerLevel level) {
        // Pulses fall on ages 10, 20 and so on up to 240, which gives 24 judgements. At 240, judge
        // still runs before the stage advances.
        if (stageAge % PULSE_INTERVAL == 0) judge(level);
        if (stageAge % 45 == 0) GateFx.choir(level, position(), radius());
        if (stageAge >= HOLD_TICKS) advance(STAGE_CLOSE);
    }

    private void tickClose(ServerLevel level) {
        if (stageAge == 1) {
            GateFx.closes(level, position(), radius());
            // If the caster is not a loaded ServerPlayer, the hit count is not reported.
            if (caster(level) instanceof ServerPlayer player) {
                GsAdvancements.gateHeld(player, judged);
            }
        }
        if (stageAge >= CLOSE_TICKS) discard();
    }

    /**
     * The stage is set before the age is zeroed, so clients adopt the reset age through
     * onSyncedDataUpdated together with the new stage.
     */
    private void advance(int stage) {
        this.entityData.set(DATA_STAGE, stage);
        this.stageAge = 0;
        this.entityData.set(DATA_STAGE_AGE, 0);
    }

    // ---------- The Judgement ----------

    /**
     * Every pulse: hostiles inside are hurt (undead more so), everyone else
     * who is wounded is healed.
     */
    private void judge(ServerLevel level) {
        Entity caster = caster(level);
        // Read once per pulse and shared by every target.
        float scale = GsConfig.COMMON.damageMultiplier.get().floatValue();

        for (LivingEntity entity : inside(level)) {
            if (hostile(entity, caster)) {
                boolean undead = entity.getType().is(EntityTypeTags.UNDEAD);
                // The base hit is a quarter of power. At the default power of 18 and a multiplier
                // of 1, that is 4.5, or 13.5 against entities in the undead tag.
                entity.hurt(
                        GsDamage.heavenGate(level, caster),
                        power * 0.25f * (undead ? UNDEAD : 1f) * scale
                );
                // Counts hits, not distinct targets, so one target hit at all 24 pulses adds 24.
                judged++;
            } else if (entity.getHealth() < entity.getMaxHealth()) {
                entity.heal(power * 0.15f);
                GateFx.mended(level, entity);
            }
        }
    }

    private List<LivingEntity> inside(ServerLevel level) {
        float depth = radius();
        // The box only narrows the query; covers decides membership.
        AABB bounds = new AABB(getX() - depth, getY() - 4, getZ() - depth,
                getX() + depth, getY() + 24, getZ() + depth);
        return level.getEntitiesOfClass(LivingEntity.class, bounds, this::covers);
    }

    /** Cylinder test: within the radius horizontally and 16 blocks vertically. */
    public boolean covers(Entity entity) {
        double depth = radius();
        double horizontal = (entity.getX() - getX()) * (entity.getX() - getX())
                + (entity.getZ() - getZ()) * (entity.getZ() - getZ());
        // Squared distances avoid a square root. With radius 28, a target 20 blocks east and 20
        // blocks north is at 800, which is more than 784, so it is excluded.
        if (horizontal > depth * depth) return false;
        return Math.abs(entity.getY() - getY()) <= 16.0;
    }

    /**
     * With no resolvable caster, every living target is hostile, so nobody is healed. Otherwise
     * the caster, their allies and tamed animals they own are spared.
     */
    private boolean hostile(LivingEntity target, @Nullable Entity caster) {
        if (!target.isAlive() || target == caster) return false;
        if (caster == null) return true;
        if (target.isAlliedTo(caster)) return false;
        if (target instanceof TamableAnimal tame
                && casterId != null && casterId.equals(tame.getOwnerUUID())) {
            return false;
        }
        return true;
    }

    @Nullable
    private Entity caster(ServerLevel level) {
        return casterId == null ? null : level.getEntity(casterId);
    }

    /*======================================================================
     * Sync, presence, persistence
     *====================================================================*/

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // On the client, a stage change or an age reset to 0 copies the synced age at once instead
        // of waiting for drift correction, so the new stage's animation starts from its beginning.
        if (level().isClientSide && (DATA_STAGE.equals(key)
                || DATA_STAGE_AGE.equals(key) && entityData.get(DATA_STAGE_AGE) == 0)) {
            this.stageAge = this.entityData.get(DATA_STAGE_AGE);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Both removal paths call release, and the counted flag turns the second call into a
        // no-op.
        release();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        release();
        super.onRemovedFromLevel();
    }

    private void release() {
        if (counted) { counted = false; GsPresence.leave(GsPresence.GATE); }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(DATA_STAGE, tag.getInt("Stage"));
        // Radius falls back to 28 when it is absent. Other missing keys read as zero, so a tag
        // without Stage resumes in the open stage.
        this.entityData.set(DATA_RADIUS, tag.contains("Radius")
                ? tag.getFloat("Radius") : 28f);
        this.stageAge = tag.getInt("StageAge");
        // The loaded age is also pushed to the synced field, so clients start from it.
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        this.power = tag.getFloat("Power");
        this.judged = tag.getInt("Judged");
        this.casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", stage());
        tag.putInt("StageAge", this.stageAge);
        tag.putFloat("Radius", radius());
        tag.putFloat("Power", this.power);
        tag.putInt("Judged", this.judged);
        if (this.casterId != null) tag.putUUID("Caster", this.casterId);
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so the gate renders within 400 blocks.
        return distance < 400d * 400d;
    }

    @Override protected boolean canRide(Entity vehicle) { return false; }

    @Override
    public boolean isAttackable() { return false; }
}
