/*
 * Runs a timed area strike through three synced stages: gather, hold and strike. Each server tick
 * raises stageAge, publishes it through DATA_STAGE_AGE and hands off to that stage's handler.
 * advance() moves to the next stage and zeroes the counter. The strike stage deals its damage on
 * its first tick and discards the entity once STRIKE_TICKS have passed. Clients only count ticks,
 * correct drift from the synced values and draw particles, while the counted flag makes sure
 * GsPresence is entered once and left once.
 */
package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.BoltFx;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * <b>The skybreak.</b> Three beats: gather, hold, strike.
 *
 * Every target in the disc is struck once; those under the central column
 * take more, and those without open sky above them take 0.55 of it.
 */
public class BoltEntity extends Entity {

    /**
     * Targets within this horizontal distance take the core share of 5.2 rather than 3.5, and five
     * times it (40) is the default disc radius.
     */
    public static final float COLUMN_RADIUS = 8f;
    public static final float CEILING = 210f;

    public static final int STAGE_GATHER = 0;
    public static final int STAGE_HOLD   = 1;
    public static final int STAGE_STRIKE = 2;

    /**
     * On the server a full run lasts 60 + 10 + 120 = 190 ticks, because each stage restarts its
     * count at zero.
     */
    public static final int GATHER_TICKS = 60;
    public static final int HOLD_TICKS   = 10;
    public static final int STRIKE_TICKS = 120;

    /**
     * Damage multiplier for targets whose block position cannot see the sky.
     */
    private static final float SHELTERED = 0.55f;

    /** Authoritative stage. */
    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(BoltEntity.class, EntityDataSerializers.INT);
    /**
     * Written on every server tick so clients can correct their local stageAge.
     */
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE =
            SynchedEntityData.defineId(BoltEntity.class, EntityDataSerializers.INT);
    /**
     * Disc radius shared with clients so they draw the same footprint; the constructor overrides
     * the default of 40.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(BoltEntity.class, EntityDataSerializers.FLOAT);

    @Nullable private UUID casterId;
    private float power = 22f;
    /**
     * Set on the first tick after entering GsPresence; release() clears it so the leave call
     * happens once even though removal runs through two hooks.
     */
    private boolean counted;

    /** Ticks in the current stage; on the client, DATA_STAGE_AGE is the
     *  authority and is taken whenever it disagrees by more than two. */
    private int stageAge;

    public BoltEntity(EntityType<? extends BoltEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * The radius goes into synced data, not a field, so renderers and particles can read it on the
     * client.
     */
    public BoltEntity(Level level, Vec3 at, LivingEntity caster, float power, float radius) {
        this(GsEntities.BOLT.get(), level);
        setPos(at.x, at.y, at.z);
        this.casterId = caster.getUUID();
        this.power = power;
        entityData.set(DATA_RADIUS, radius);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_STAGE, STAGE_GATHER);
        b.define(DATA_STAGE_AGE, 0);
        b.define(DATA_RADIUS, COLUMN_RADIUS * 5f);
    }

    public int stage() { return entityData.get(DATA_STAGE); }
    public int stageAge() { return stageAge; }
    public float radius() { return entityData.get(DATA_RADIUS); }

    /** Column width during the gather — thin to full, so the eye meets the
     *  footprint instead of being ambushed by it. */
    public float spread(float partial) {
        if (stage() != STAGE_GATHER) return 1f;
        float t = (stageAge() + partial) / GATHER_TICKS;
        // For example, at t = 0.5 the width is 0.0875 + 0.325 = 0.4125, and at t = 1 it is exactly
        // 1; min() caps it when the partial tick pushes t past 1.
        return Math.min(1f, t * t * 0.35f + t * 0.65f);
    }

    @Override
    public void tick() {
        long watchStart = GsWatchdog.start();
        try {
            watchedTick();
        } finally {
            GsWatchdog.end("BoltEntity.tick", watchStart);
        }
    }

    private void watchedTick() {
        super.tick();
        if (!counted) { counted = true; GsPresence.enter(GsPresence.BOLT); }
        if (level().isClientSide) {
            // The client counts on its own for smooth visuals and only adopts the server's value
            // when they differ by more than two ticks.
            stageAge++;
            int server = entityData.get(DATA_STAGE_AGE);
            if (Math.abs(server - stageAge) > 2) stageAge = server;
            if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient())
                com.evdalix.client.BoltParticles.ambient(this);
            return; // the strike itself is server-only
        }
        // The age is raised before dispatch, so every handler first sees stageAge 1 after a stage
        // change.
        stageAge++;
        entityData.set(DATA_STAGE_AGE, stageAge);
        ServerLevel sl = (ServerLevel) level();
        // Any stage value other than gather or hold, including one loaded from a save, is treated
        // as the strike.
        switch (stage()) {
            case STAGE_GATHER -> tickGather(sl);
            case STAGE_HOLD -> tickHold(sl);
            default -> tickStrike(sl);
        }
    }

    private void tickGather(ServerLevel sl) {
        if (stageAge == 1) BoltFx.gathering(sl, position(), radius());
        if (stageAge % 5 == 0) BoltFx.charging(sl, position(), radius(), stageAge / (float) GATHER_TICKS);
        // After advance() the hold handler starts on the next tick, so the hold lasts HOLD_TICKS
        // ticks from that point.
        if (stageAge >= GATHER_TICKS) advance(STAGE_HOLD);
    }

    private void tickHold(ServerLevel sl) {
        // A short held pause before the strike.
        if (stageAge >= HOLD_TICKS) advance(STAGE_STRIKE);
    }

    private void tickStrike(ServerLevel sl) {
        // advance() resets the age to 0 and the next tick raises it to 1, so the strike fires
        // exactly once per strike stage.
        if (stageAge == 1) strike(sl);
        BoltFx.ionised(sl, position(), radius(), stageAge);
        if (stageAge >= STRIKE_TICKS) discard();
    }

    /**
     * The stage is set before the age is zeroed, so a client's onSyncedDataUpdated sees the new
     * stage and snaps its age to the reset value.
     */
    private void advance(int next) {
        entityData.set(DATA_STAGE, next);
        stageAge = 0;
        entityData.set(DATA_STAGE_AGE, 0);
    }

    /** The one moment the zone changes state. Runs once on the server: every
     *  target in the disc, up to the target cap, is damaged and thrown
     *  outward — harder under the column, softer under cover. */
    private void strike(ServerLevel sl) {
        Entity caster = caster(sl);
        float radius = radius();
        int struck = 0, sheltered = 0;
        int cap = GsConfig.COMMON.maxTargets.get();
        for (LivingEntity t : targets(sl, radius)) {
            // The cap keeps the first targets in the order the level lookup returns them; the rest
            // are not touched.
            if (struck >= cap) break;
            struck++;
            double horizontal = horizontal(t);
            boolean core = horizontal <= COLUMN_RADIUS;
            boolean open = sl.canSeeSky(t.blockPosition());
            if (!open) sheltered++;
            // With the default power of 22, an open target under the column takes 22 × 5.2 =
            // 114.4, and a sheltered target outside it takes 22 × 3.5 × 0.55 = 42.35, both before
            // the config multiplier.
            float share = (core ? 5.2f : 3.5f) * (open ? 1f : SHELTERED);   // of power
            float dmg = (float) (power * share * GsConfig.COMMON.damageMultiplier.get());
            t.hurt(GsDamage.skybreak(sl, caster), dmg);
            Vec3 out = t.position().subtract(position());
            // The 0.1 floor keeps a target standing on the centre from causing a division by zero.
            double len = Math.max(0.1, Math.sqrt(out.x * out.x + out.z * out.z));
            t.setDeltaMovement(t.getDeltaMovement().add(
                    out.x / len * 0.8, 0.7, out.z / len * 0.8));
            // Marks the velocity change so it is sent to the client.
            t.hurtMarked = true;
        }
        BoltFx.struck(sl, position(), radius);
        // The advancement receives how many targets were hit and how many of those were sheltered.
        if (caster instanceof ServerPlayer sp)
            GsAdvancements.skybroke(sp, struck, sheltered);
    }

    /** Living targets in the disc, excluding the caster, its allies and its
     *  tamed animals; the box reaches 12 below and 32 above the base. */
    private List<LivingEntity> targets(ServerLevel sl, float radius) {
        // The box is square, so affects() also checks the true circular distance.
        AABB box = new AABB(getX() - radius, getY() - 12, getZ() - radius,
                getX() + radius, getY() + 32, getZ() + radius);
        Entity caster = caster(sl);
        return sl.getEntitiesOfClass(LivingEntity.class, box, t -> affects(t, caster, radius));
    }

    /**
     * With no loaded caster, only the alive check and the radius check apply.
     */
    private boolean affects(LivingEntity t, @Nullable Entity caster, float radius) {
        if (!t.isAlive() || t == caster) return false;
        if (caster != null) {
            if (t.isAlliedTo(caster)) return false;
            if (t instanceof TamableAnimal ta && casterId != null
                    && casterId.equals(ta.getOwnerUUID())) return false;
        }
        return horizontal(t) <= radius;
    }

    private double horizontal(Entity t) {
        double dx = t.getX() - getX(), dz = t.getZ() - getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Nullable
    private Entity caster(ServerLevel sl) {
        return casterId == null ? null : sl.getEntity(casterId);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The client snaps to the server age when the stage changes or when the age resets to
        // zero; smaller age updates are left to the drift check in the tick.
        if (level().isClientSide && (DATA_STAGE.equals(key)
                || DATA_STAGE_AGE.equals(key) && entityData.get(DATA_STAGE_AGE) == 0)) {
            stageAge = entityData.get(DATA_STAGE_AGE);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        release();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        release();
        super.onRemovedFromLevel();
    }

    /**
     * Both remove() and onRemovedFromLevel() call this, and the flag keeps GsPresence from being
     * told twice.
     */
    private void release() {
        if (counted) { counted = false; GsPresence.leave(GsPresence.BOLT); }
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_STAGE, tag.getInt("Stage"));
        // Saves without a radius fall back to the default of 40.
        entityData.set(DATA_RADIUS, tag.contains("Radius") ? tag.getFloat("Radius") : COLUMN_RADIUS * 5f);
        stageAge = tag.getInt("StageAge");
        // The synced age is restored together with the local one, so clients start in agreement
        // after a load.
        entityData.set(DATA_STAGE_AGE, stageAge);
        power = tag.getFloat("Power");
        casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", stage());
        tag.putInt("StageAge", stageAge);
        tag.putFloat("Radius", radius());
        tag.putFloat("Power", power);
        if (casterId != null) tag.putUUID("Caster", casterId);
    }

    @Override public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) { return super.getAddEntityPacket(serverEntity); }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    /**
     * d is a squared distance, so this means a render range of 400 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 400 * 400; }
    @Override public boolean isAttackable() { return false; }
    @Override protected boolean canRide(Entity vehicle) { return false; }
}
