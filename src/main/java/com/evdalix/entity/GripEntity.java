package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.GripParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.GripFx;
import com.evdalix.registry.GsDamage;
import com.evdalix.registry.GsEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * The Void-Grip as a real thing in the world: an entity that stands where the spell was cast
 * and plays the whole thing out.
 *
 * <p>It lives four stages. <b>Seize</b>: it opens over the radius, and at the end the hostile
 * targets inside are taken where they stand. <b>Rise</b>: every held body is lifted, with no
 * gravity and no motion of its own, the entity setting each position directly. <b>Hold</b>: the
 * held bodies stay suspended at full height. Then <b>Slam</b>: a brief downward drive, the
 * landing, the crater, and the damage.
 */
public class GripEntity extends Entity {

    /** How high held targets are lifted. */
    public static final float LIFT = 30.0F;
    public static final float ISLE_LOW = 26.0F;
    public static final float ISLE_HIGH = 62.0F;

    public static final int STAGE_SEIZE = 0;
    public static final int STAGE_RISE = 1;
    public static final int STAGE_HOLD = 2;
    public static final int STAGE_SLAM = 3;

    /**
     * At 20 ticks a second, the full life is 45 + 45 + 60 + 40 = 190 ticks, or 9.5 s.
     */
    public static final int SEIZE_TICKS = 45; // 2.25s — the closing
    public static final int RISE_TICKS = 45; // 2.25s — the lift
    public static final int HOLD_TICKS = 60; // 3s — the suspension
    public static final int SLAM_TICKS = 40; // 2s
    public static final int DRIVE_TICKS = 8; // the slam itself, fast

    /** Hard ceiling on how many targets one cast can hold. */
    private static final int MAX_HELD = 20;

    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(GripEntity.class, EntityDataSerializers.INT);
    /** The stage's own age, mirrored from the server so the client can animate it. */
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE =
            SynchedEntityData.defineId(GripEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(GripEntity.class, EntityDataSerializers.FLOAT);
    /** The ids of the held bodies, mirrored from the server so the client can draw them. */
    private static final EntityDataAccessor<CompoundTag> DATA_HELD =
            SynchedEntityData.defineId(GripEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /** Null when no caster is known. */
    @Nullable private UUID casterId;
    private float power = 24.0F;
    private boolean counted;

    /** Age within the current stage, counted on the entity that animates it. */
    private int stageAge;
    private int slammed;

    /** Held entity -> the Y it was taken at. Filled on the server only. */
    private final Map<UUID, Double> held = new HashMap<>();

    public GripEntity(EntityType<? extends GripEntity> type, Level level) {
        super(type, level);
        // With no physics, the entity ignores collision and stays where it was cast.
        this.noPhysics = true;
    }

    public GripEntity(Level level, Vec3 at, LivingEntity caster, float power, float radius) {
        this(GsEntities.GRIP.get(), level);
        setPos(at.x, at.y, at.z);
        this.casterId = caster.getUUID();
        this.power = power;
        // The radius lives in synched data so clients can draw the field.
        this.entityData.set(DATA_RADIUS, radius);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STAGE, STAGE_SEIZE);
        builder.define(DATA_STAGE_AGE, 0);
        builder.define(DATA_RADIUS, LIFT);
        builder.define(DATA_HELD, new CompoundTag());
    }

    public int stage() {
        return this.entityData.get(DATA_STAGE);
    }

    public int stageAge() {
        return this.stageAge;
    }

    public float radius() {
        return this.entityData.get(DATA_RADIUS);
    }

    /**
     * Seize reach, eased in while closing. During the slam it recedes by up to 35%; otherwise it
     * stays full.
     */
    public float seized(float partial) {
        if (stage() == STAGE_SEIZE) {
            // This is a smoothstep of the seize age. It reaches 1 at age 45.
            float t = Mth.clamp((stageAge() + partial) / SEIZE_TICKS, 0.0F, 1.0F);
            return t * t * (3.0F - 2.0F * t);
        }
        if (stage() == STAGE_SLAM) {
            // At the end of the slam this gives 1 − 0.35 = 0.65.
            return 1.0F - slam(partial) * 0.35F;
        }
        return 1.0F;
    }

    /**
     * Lift within the stage, eased, 0 -> 1: zero while seizing, rising over the rise, full
     * through the hold, and falling away over the drive.
     */
    public float risen(float partial) {
        float age = stageAge() + partial;
        return switch (stage()) {
            case STAGE_SEIZE -> 0.0F;
            case STAGE_RISE -> {
                float t = Mth.clamp(age / RISE_TICKS, 0.0F, 1.0F);
                yield t * t * (3.0F - 2.0F * t);
            }
            case STAGE_HOLD -> 1.0F;
            default -> {
                // The drive is cubic. At drive age 4, t = 0.5 and the lift is 1 − 0.125 = 0.875,
                // which is 26.25 blocks. At age 8 it is 0, back at the taken Y.
                float t = Mth.clamp(age / DRIVE_TICKS, 0.0F, 1.0F);
                yield 1.0F - t * t * t; // the drive falls away fast — that is the impact
            }
        };
    }

    /** 0 -> 1 across the slam. Zero everywhere but the slam. */
    public float slam(float partial) {
        if (stage() != STAGE_SLAM) {
            return 0.0F;
        }
        return Mth.clamp((stageAge() + partial) / SLAM_TICKS, 0.0F, 1.0F);
    }

    /**
     * The map is filled only on the server; the client reads the held ids synced from it.
     */
    public boolean grips(Entity entity) {
        if (level().isClientSide) {
            for (int id : this.entityData.get(DATA_HELD).getIntArray("ids")) {
                if (id == entity.getId()) {
                    return true;
                }
            }
            return false;
        }
        return this.held.containsKey(entity.getUUID());
    }

    @Override
    public void tick() {
        long started = GsWatchdog.start();
        try {
            // The finally block ends the timing even when the tick throws or returns early on the
            // client.
            watchedTick();
        } finally {
            GsWatchdog.end("GripEntity.tick", started);
        }
    }

    private void watchedTick() {
        super.tick();
        if (!this.counted) {
            this.counted = true;
            GsPresence.enter(GsPresence.GRIP);
        }

        if (level().isClientSide) {
            this.stageAge++;
            // Snap to the server's count when the two drift apart by more than two ticks.
            int served = this.entityData.get(DATA_STAGE_AGE);
            // Within two ticks the client keeps its own smooth count. Beyond that it adopts the
            // server's count.
            if (Math.abs(served - this.stageAge) > 2) {
                this.stageAge = served;
            }
            // This keeps the client-only particle call behind a check of the physical side.
            if (FMLEnvironment.dist.isClient()) {
                GripParticles.ambient(this);
            }

            return;
        }

        // The age is raised before the stage logic runs, so the first tick of every stage sees 1.
        // The "== 1" checks rely on this to fire exactly once per stage.
        this.stageAge++;
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        ServerLevel level = (ServerLevel) level();

        switch (stage()) {
            case STAGE_SEIZE -> tickSeize(level);
            case STAGE_RISE -> tickRise(level);
            case STAGE_HOLD -> tickHold(level);
            default -> tickSlam(level);
        }
    }

    private void tickSeize(ServerLevel level) {
        if (this.stageAge == 1) {
            GripFx.opens(level, position(), radius());
        }
        // This fires at ages 12, 24 and 36, with progress 12/45 ≈ 0.27, then 0.53 and 0.8.
        if (this.stageAge % 12 == 0) {
            GripFx.arriving(level, position(), radius(), this.stageAge / (float) SEIZE_TICKS);
        }
        // The targets are taken and the stage moves on in the same tick.
        if (this.stageAge >= SEIZE_TICKS) {
            seize(level);
            advance(STAGE_RISE);
        }
    }

    private void tickRise(ServerLevel level) {
        carry(level);
        if (this.stageAge >= RISE_TICKS) {
            advance(STAGE_HOLD);
        }
    }

    private void tickHold(ServerLevel level) {
        carry(level);
        if (this.stageAge % 20 == 0) {
            GripFx.straining(level, position(), radius(), this.held.size());
        }
        if (this.stageAge >= HOLD_TICKS) {
            advance(STAGE_SLAM);
        }
    }

    private void tickSlam(ServerLevel level) {
        if (this.stageAge == 1) {
            GripFx.drives(level, position(), radius(), this.held.size());
        }
        if (this.stageAge <= DRIVE_TICKS) {
            drive(level);
        } else if (this.stageAge == DRIVE_TICKS + 1) {
            impact(level);
        }
        // The entity is discarded at 40 ticks, which leaves 31 ticks after the impact.
        if (this.stageAge >= SLAM_TICKS) {
            discard();
        }
    }

    private void advance(int stage) {
        this.entityData.set(DATA_STAGE, stage);
        // Resetting to 0 here means the next tick counts 1 in the new stage.
        this.stageAge = 0;
        this.entityData.set(DATA_STAGE_AGE, 0);
    }

    /**
     * Seize. The hostile targets inside the field are taken, up to the ceiling, and the Y each was
     * standing at is recorded: the lift is measured from it.
     */
    private void seize(ServerLevel level) {
        Entity caster = caster(level);
        for (LivingEntity target : inside(level)) {
            // Once 20 are held, the rest of the targets found are skipped.
            if (hostile(target, caster) && this.held.size() < MAX_HELD) {
                this.held.put(target.getUUID(), target.getY());
                GripFx.takes(level, target);
            }
        }
        GripFx.closed(level, position(), this.held.size());
        sync(level);
    }

    /** Mirrors the held bodies' ids into synched data, for the client's grips(). */
    private void sync(ServerLevel level) {
        CompoundTag tag = new CompoundTag();
        List<LivingEntity> bodies = list(level);
        int[] ids = new int[bodies.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = bodies.get(i).getId();
        }
        tag.putIntArray("ids", ids);
        this.entityData.set(DATA_HELD, tag);
    }

    /**
     * Carry every held body to its lifted position, with its motion stopped and gravity off.
     */
    private void carry(ServerLevel level) {
        float up = risen(0.0F);
        for (LivingEntity target : list(level)) {
            double from = this.held.getOrDefault(target.getUUID(), target.getY());
            // The lift is the smoothstep of the rise age. At rise age 22, t ≈ 0.489 and the eased
            // value is ≈ 0.483, so the body sits ≈ 14.5 blocks above where it was taken.
            double to = from + LIFT * up;
            target.setPos(target.getX(), to, target.getZ());
            target.setDeltaMovement(Vec3.ZERO);
            // Fall distance is zeroed every tick, so the landing deals only the grip's damage and
            // no fall damage on top of it.
            target.fallDistance = 0.0F;
            // Both flags are set so the server pushes the zeroed velocity to the client.
            target.hasImpulse = true;
            target.hurtMarked = true;
            target.setNoGravity(true);
        }
    }

    /**
     * The slam itself: the bodies are driven back down, fast.
     */
    private void drive(ServerLevel level) {
        float up = risen(0.0F);
        for (LivingEntity target : list(level)) {
            double from = this.held.getOrDefault(target.getUUID(), target.getY());
            target.setPos(target.getX(), from + LIFT * up, target.getZ());
            // The position is set directly above. This downward motion only gives the client a
            // velocity to show. Gravity stays off until the impact tick.
            target.setDeltaMovement(0.0, -3.2, 0.0);
            target.fallDistance = 0.0F;
            target.hurtMarked = true;
        }
    }

    /** The landing. Gravity back and full force on every body, splash around each, then crater FX. */
    private void impact(ServerLevel level) {
        Entity caster = caster(level);
        float scale = GsConfig.COMMON.damageMultiplier.get().floatValue();

        for (LivingEntity target : list(level)) {
            target.setNoGravity(false);
            // Clear the i-frames so the landing always deals its damage.
            target.invulnerableTime = 0;
            // With the default power of 24 and a multiplier of 1, a landing body takes 24 × 4.8 =
            // 115.2, and each hostile nearby takes 24 × 1.3 = 31.2 as splash.
            target.hurt(GsDamage.voidgrip(level, caster), this.power * 4.8F * scale);
            this.slammed++;

            GripFx.lands(level, target.position());

            // Splash: a fraction of the damage to hostiles around each landing body.
            for (LivingEntity near : level.getEntitiesOfClass(
                    LivingEntity.class,
                    target.getBoundingBox().inflate(4.0),
                    other -> other != target && hostile(other, caster))) {
                near.hurt(GsDamage.voidgrip(level, caster), this.power * 1.3F * scale);
            }
        }
        // The map is emptied after the landing, so removal has nothing left to restore.
        this.held.clear();
        sync(level);
        GripFx.crater(level, position(), radius(), this.slammed);

        if (caster(level) instanceof ServerPlayer player) {
            GsAdvancements.gripped(player, this.slammed);
        }
    }

    /** Resolve the held uuids to live entities. The dead are dropped from the map as they are found. */
    private List<LivingEntity> list(ServerLevel level) {
        List<LivingEntity> out = new ArrayList<>(this.held.size());
        // Each held id is checked once per call. A living one is kept and returned, and a dead one
        // gets its gravity back and leaves the map. An id that no longer resolves to any entity is
        // dropped without touching it.
        this.held.keySet().removeIf(id -> {
            Entity found = level.getEntity(id);
            if (found instanceof LivingEntity living && living.isAlive()) {
                out.add(living);
                return false;
            }
            if (found instanceof LivingEntity dead) {
                dead.setNoGravity(false);
            }
            return true;
        });
        return out;
    }

    @Override
    public void remove(RemovalReason reason) {
        // The presence counter is released before anything else. The counted flag keeps the enter
        // and leave calls paired, on either side.
        release();
        // Never leave anything flying. If this unloaded mid-hold, give everything back its gravity.
        if (!level().isClientSide && level() instanceof ServerLevel server) {
            for (UUID id : this.held.keySet()) {
                if (server.getEntity(id) instanceof LivingEntity living) {
                    living.setNoGravity(false);
                }
            }
            this.held.clear();
        }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        release();
    }

    private List<LivingEntity> inside(ServerLevel level) {
        float r = radius();
        // The box spans 8 blocks below and 20 above. The covers test allows 20 either way, so the
        // effective reach is 8 down and 20 up.
        AABB box = new AABB(this.getX() - r, this.getY() - 8.0, this.getZ() - r, this.getX() + r, this.getY() + 20.0, this.getZ() + r);
        return level.getEntitiesOfClass(LivingEntity.class, box, this::covers);
    }

    /** Cylinder test around this entity's fixed position. */
    public boolean covers(Entity entity) {
        double r = radius();
        double dx = entity.getX() - this.getX();
        double dz = entity.getZ() - this.getZ();
        // This is a horizontal circle test on squared distances, so no square root is taken.
        return entity.isAlive() && dx * dx + dz * dz <= r * r && Math.abs(entity.getY() - this.getY()) <= 20.0;
    }

    private boolean hostile(LivingEntity target, @Nullable Entity caster) {
        if (!target.isAlive() || target == caster) {
            return false;
        }
        // With no caster resolved, every living thing but this one counts as hostile. Tamed
        // animals are not spared either, because this return comes before the owner check.
        if (caster == null) {
            return true;
        }
        if (target.isAlliedTo(caster)) {
            return false;
        }
        // Pets are matched by the owner's UUID, so the caster's own tamed animals are spared even
        // when not allied.
        if (target instanceof TamableAnimal tame && this.casterId != null && this.casterId.equals(tame.getOwnerUUID())) {
            return false;
        }
        return true;
    }

    @Nullable
    private Entity caster(ServerLevel level) {
        return this.casterId == null ? null : level.getEntity(this.casterId);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (level().isClientSide && (DATA_STAGE.equals(key)
                || DATA_STAGE_AGE.equals(key) && entityData.get(DATA_STAGE_AGE) == 0)) {
            // When the stage changes, the client takes the server's age instead of carrying its
            // old count over.
            this.stageAge = this.entityData.get(DATA_STAGE_AGE);
        }
    }

    private void release() {
        if (this.counted) {
            this.counted = false;
            GsPresence.leave(GsPresence.GRIP);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(DATA_STAGE, tag.getInt("Stage"));
        // A tag without Radius falls back to 30.
        this.entityData.set(DATA_RADIUS, tag.contains("Radius") ? tag.getFloat("Radius") : LIFT);
        this.stageAge = tag.getInt("StageAge");
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        this.power = tag.getFloat("Power");
        this.slammed = tag.getInt("Slammed");
        this.casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", stage());
        tag.putInt("StageAge", this.stageAge);
        tag.putFloat("Radius", radius());
        tag.putFloat("Power", this.power);
        tag.putInt("Slammed", this.slammed);
        if (this.casterId != null) {
            tag.putUUID("Caster", this.casterId);
        }
    }

    /**
     * Uses the default spawn packet.
     */
    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    /**
     * This compares against a squared distance, so the entity renders within 400 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 400.0 * 400.0; }
    @Override public boolean isAttackable() { return false; }
    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }
}
