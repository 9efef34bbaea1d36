package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.ReckoningParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.ReckoningFx;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
 * The reckoning, played across its stages:
 *
 * <pre>
 *   GATHER  held over the caster while it builds up
 *   THROW   released towards the target point
 *   FIRE    it lands: hostiles struck, friendlies blessed
 *   STAND   the standing column, burning hostiles at a fixed interval
 *   FADE    the column closes and the entity is removed
 * </pre>
 *
 * <p>{@link #release(Vec3)} moves the gathered entity to the target and starts the throw. On
 * landing it strikes once, then stands for {@link #STAND_TICKS}, then fades and is removed.
 */
public class ReckoningEntity extends Entity {

    public static final int STAGE_GATHER = 0;
    public static final int STAGE_THROW = 1;
    public static final int STAGE_FIRE   = 2;
    public static final int STAGE_STAND  = 3;
    public static final int STAGE_FADE   = 4;

    public static final int THROW_TICKS  = 8;
    public static final int FIRE_TICKS   = 14;
    public static final int STAND_TICKS  = 140;
    public static final int FADE_TICKS   = 50;

    // Vertical cylinder reach
    private static final int REACH_UP   = 96;
    private static final int REACH_DOWN = 6;
    private static final int BURN_INTERVAL = 10;

    // Damage model: blow once on landing + a standing tick. Undead always eat more.
    private static final float BLOW        = 4.6f;  // × power at the epicentre
    private static final float BLOW_RIM    = 0.5f;  // falloff factor at the edge of the radius
    private static final float BURN        = 0.2f;  // × power per standing tick (small)
    private static final float UNDEAD      = 2.5f;  // multiplier against undead
    private static final int MEND_TICKS    = 200;   // 10s regen for allies inside
    private static final int CARRY_TICKS   = 400;   // ...and some absorption
    private static final int ROOMFUL       = 8;

    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(ReckoningEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE =
            SynchedEntityData.defineId(ReckoningEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(ReckoningEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_CASTER =
            SynchedEntityData.defineId(ReckoningEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GATHER =
            SynchedEntityData.defineId(ReckoningEntity.class, EntityDataSerializers.INT);

    @Nullable private UUID casterId;
    private float power = 20f;
    private int stageAge;
    private int struck; // targets struck so far, counted against the configured cap
    private boolean counted; // whether this entity is currently counted in GsPresence

    public ReckoningEntity(EntityType<? extends ReckoningEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public ReckoningEntity(Level level, LivingEntity caster, float power, float radius, int gatherTicks) {
        this(GsEntities.RECKONING.get(), level);
        this.setPos(caster.getX(), caster.getY(), caster.getZ());
        this.casterId = caster.getUUID();
        this.power = power;
        // Gather is kept at least 1 because tickGather divides by it for the progress fraction.
        this.entityData.set(DATA_GATHER, Math.max(1, gatherTicks));
        this.entityData.set(DATA_RADIUS, radius);
        this.entityData.set(DATA_CASTER, caster.getId());
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_STAGE, STAGE_GATHER);
        b.define(DATA_STAGE_AGE, 0);
        b.define(DATA_RADIUS, 12f);
        b.define(DATA_CASTER, -1);
        b.define(DATA_GATHER, 100);
    }

    public int stage() { return this.entityData.get(DATA_STAGE); }
    public int stageAge() { return stageAge; }
    public float radius() { return this.entityData.get(DATA_RADIUS); }
    /**
     * The value is clamped again on read because a loaded or synced value may be 0.
     */
    public int gather() { return Math.max(1, this.entityData.get(DATA_GATHER)); }
    public int casterId() { return this.entityData.get(DATA_CASTER); }

    /** Stage-relative 0..1 intensity for the renderer's pulse curve/colour ramp. */
    public float standing(float partial) {
        float age = stageAge + partial;
        return switch (stage()) {
            case STAGE_GATHER, STAGE_THROW -> 0f;
            // The intensity ramps to full over the first 4 ticks of the landing.
            case STAGE_FIRE  -> Mth.clamp(age / 4f, 0f, 1f);
            case STAGE_STAND -> 1f;
            default -> {
                float f = 1f - Mth.clamp(age / FADE_TICKS, 0f, 1f);
                // The fade is an inverted smoothstep: at age 25 of 50, f is 0.5 and the result is
                // 0.5. At 0 it is 1, and at 50 it is 0.
                yield f * f * (3f - 2f * f);
            }
        };
    }

    /**
     * How far the column has closed, 0..1: 0 outside {@link #STAGE_FADE}, 1 once fully closed.
     * Smoothstep-eased at both ends.
     */
    public float closing(float partial) {
        if (stage() != STAGE_FADE) return 0f;
        float t = Mth.clamp((stageAge + partial) / (float) FADE_TICKS, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** The flash on landing: hot on the first ticks of {@link #STAGE_FIRE}, then 0. */
    public float flare(float partial) {
        if (stage() != STAGE_FIRE) return 0f;
        float age = stageAge + partial;
        // The flare falls linearly over the landing: at age 7 of 14 it is 0.5.
        return Mth.clamp(1f - age / (float) FIRE_TICKS, 0f, 1f);
    }

    /** Moves a gathering reckoning to {@code target} and throws it; ignored in later stages. */
    public void release(Vec3 target) {
        // Only a gathering reckoning can be thrown. Repeated calls after the throw do nothing.
        if (stage() != STAGE_GATHER) return;
        this.setPos(target.x, target.y, target.z);
        if (level() instanceof ServerLevel sl) ReckoningFx.released(sl, target);
        advance(STAGE_THROW);
    }

    /** Drops a reckoning that is still gathering, with its fx. */
    public void fizzle() {
        if (stage() != STAGE_GATHER) return;
        if (level() instanceof ServerLevel sl) ReckoningFx.lost(sl, position());
        discard();
    }

    /** The reckoning still gathering over {@code caster}, or null when none is held. */
    @Nullable
    public static ReckoningEntity held(ServerLevel level, LivingEntity caster) {
        UUID id = caster.getUUID();
        // A gathering reckoning moves with the caster's feet every tick, so a box 3 blocks around
        // the caster finds it.
        for (ReckoningEntity sphere : level.getEntitiesOfClass(ReckoningEntity.class,
                caster.getBoundingBox().inflate(3))) {
            if (sphere.stage() == STAGE_GATHER && id.equals(sphere.casterId)) return sphere;
        }
        return null;
    }

    @Override
    public void tick() {
        long t0 = GsWatchdog.start();
        try { watchedTick(); } finally { GsWatchdog.end("ReckoningEntity.tick", t0); }
    }

    private void watchedTick() {
        super.tick();
        // The flag makes sure this instance enters GsPresence once, on either side, so the single
        // leave in release() stays balanced.
        if (!counted) { counted = true; GsPresence.enter(GsPresence.RECKONING); }
        if (level().isClientSide()) {
            stageAge++;
            int s = this.entityData.get(DATA_STAGE_AGE);
            // The client counts its own age for smooth rendering and only snaps to the synced
            // value when it drifts by more than 2 ticks, so small packet delays don't cause
            // visible jitter.
            if (Math.abs(s - stageAge) > 2) stageAge = s;
            if (FMLEnvironment.dist.isClient()) ReckoningParticles.ambient(this);
            return;
        }

        stageAge++;
        // The age is synced every tick so clients can check their own count against it.
        this.entityData.set(DATA_STAGE_AGE, stageAge);

        ServerLevel sl = (ServerLevel) level();
        switch (stage()) {
            case STAGE_GATHER -> tickGather(sl);
            case STAGE_THROW  -> tickThrow(sl);
            case STAGE_FIRE   -> tickFire(sl);
            case STAGE_STAND  -> tickStand(sl);
            default           -> tickFade(sl);
        }
    }

    private void tickGather(ServerLevel sl) {
        // Follow the caster while gathering.
        Entity caster = caster(sl);
        // A missing or dead caster drops the reckoning while it is still gathering.
        if (!(caster instanceof LivingEntity living) || !living.isAlive()) { fizzle(); return; }
        setPos(living.getX(), living.getY(), living.getZ());

        if (stageAge == 1) ReckoningFx.begins(sl, position());
        ReckoningFx.gathering(sl, position(), Mth.clamp((float) stageAge / gather(), 0f, 1f), stageAge);

        // Give up if not released shortly after gathering is complete.
        if (stageAge > gather() + 40) fizzle();
    }

    private void tickThrow(ServerLevel sl) {
        // Count out the throw, then fire.
        if (stageAge >= THROW_TICKS) advance(STAGE_FIRE);
    }

    private void tickFire(ServerLevel sl) {
        // advance() zeroes the age and watchedTick increments it before dispatch, so the first
        // tick of a stage sees 1. The strike therefore runs exactly once per landing.
        if (stageAge == 1) {
            ReckoningFx.lands(sl, position(), radius());
            strike(sl);
        }
        if (stageAge >= FIRE_TICKS) advance(STAGE_STAND);
    }

    private void tickStand(ServerLevel sl) {
        // Burns land at stand ages 10, 20 … 140, which is 14 burns. At power 20 each is 4 damage,
        // or 10 against undead. Burns are not limited by maxTargets.
        if (stageAge % BURN_INTERVAL == 0) burn(sl);
        if (stageAge % 20 == 0) {
            ReckoningFx.standing(sl, position(), radius(), stageAge / (float) STAND_TICKS);
        }
        if (stageAge >= STAND_TICKS) advance(STAGE_FADE);
    }

    private void tickFade(ServerLevel sl) {
        if (stageAge == 1) ReckoningFx.closes(sl, position(), radius());
        if (stageAge >= FADE_TICKS) discard();
    }

    private void advance(int newStage) {
        this.entityData.set(DATA_STAGE, newStage);
        this.stageAge = 0;
        this.entityData.set(DATA_STAGE_AGE, 0);
    }

    // ------------------------------------------------------------- effects

    /**
     * The landing blow: every hostile inside is struck (up to the configured target cap), with
     * extra damage against undead; everyone else inside is blessed.
     */
    private void strike(ServerLevel sl) {
        Entity caster = caster(sl);
        float scale = GsConfig.COMMON.damageMultiplier.get().floatValue();
        int cap = GsConfig.COMMON.maxTargets.get();
        float reach = radius();
        for (LivingEntity living : inside(sl)) {
            if (!hostile(living, caster)) { bless(living); continue; }
            // Allies are blessed before the cap check, so they are still blessed after the cap is
            // reached. Only hostiles are skipped.
            if (struck >= cap) continue;
            // Full damage at the epicentre, falling off towards the rim.
            float dx = (float) (living.getX() - getX());
            float dz = (float) (living.getZ() - getZ());
            // With radius 12, a target 6 blocks out gives frac 0.5 and falloff 0.75. At power 20
            // and scale 1 that is 20 × 4.6 × 0.75 = 69, or 172.5 against undead. The epicentre
            // takes 92 and the rim 46.
            float frac = Mth.clamp(Mth.sqrt(dx * dx + dz * dz) / reach, 0f, 1f);
            float falloff = Mth.lerp(frac, 1f, BLOW_RIM);
            boolean undead = living.getType().is(EntityTypeTags.UNDEAD);
            // Clearing the hurt cooldown keeps a recent hit from another source from swallowing
            // this one.
            living.invulnerableTime = 0;
            float hit = power * BLOW * falloff * (undead ? UNDEAD : 1f) * scale;
            living.hurt(GsDamage.reckoning(sl, caster), hit);
            ReckoningFx.judged(sl, living);
            struck++;
        }
        // Report the number of targets struck for the caster's advancements.
        if (caster instanceof ServerPlayer sp) GsAdvancements.reckoned(sp, struck);
    }

    /** Standing ticks: a small burn on every hostile inside, more against undead. */
    private void burn(ServerLevel sl) {
        Entity caster = caster(sl);
        float scale = GsConfig.COMMON.damageMultiplier.get().floatValue();
        for (LivingEntity living : inside(sl)) {
            if (!hostile(living, caster)) continue;
            boolean undead = living.getType().is(EntityTypeTags.UNDEAD);
            living.invulnerableTime = 0;
            living.hurt(GsDamage.reckoning(sl, caster),
                    power * BURN * (undead ? UNDEAD : 1f) * scale);
        }
    }

    private void bless(LivingEntity ally) {
        // Amplifier 1 gives Regeneration II for 10 s, and amplifier 2 gives Absorption III for 20
        // s. Both are hidden as particles but shown as icons. Allies are blessed only on landing,
        // not while the column stands.
        ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, MEND_TICKS, 1, false, false, true));
        ally.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, CARRY_TICKS, 2, false, false, true));
    }

    private List<LivingEntity> inside(ServerLevel sl) {
        float r = radius();
        // The box only narrows the search. covers() applies the exact cylinder: from 6 below to 96
        // above the entity's position.
        AABB box = new AABB(getX() - r, getY() - REACH_DOWN, getZ() - r,
                            getX() + r, getY() + REACH_UP, getZ() + r);
        return sl.getEntitiesOfClass(LivingEntity.class, box, this::covers);
    }

    /**
     * Whether this column covers the entity: within the radius horizontally and within the
     * vertical reach. Strike and burn both select their targets through this.
     */
    public boolean covers(Entity e) {
        double r = radius();
        double dx = e.getX() - getX();
        double dz = e.getZ() - getZ();
        double dy = e.getY() - getY();
        // Measured from the target's feet position. The horizontal distance is compared squared to
        // avoid a square root.
        return dx * dx + dz * dz <= r * r && dy >= -REACH_DOWN && dy <= REACH_UP;
    }

    /**
     * Enemy = alive, not the caster itself, not allied to the caster, not the caster's tamed pet.
     */
    private boolean hostile(LivingEntity entity, @Nullable Entity caster) {
        // With no caster resolved (for example, unloaded), the ally and pet checks are skipped and
        // every living thing inside counts as hostile.
        if (!entity.isAlive() || entity == caster) return false;
        if (caster != null) {
            if (entity.isAlliedTo(caster)) return false;
            // Spare the caster's own pets.
            if (entity instanceof TamableAnimal t && casterId != null
                    && casterId.equals(t.getOwnerUUID())) return false;
        }
        return true;
    }

    @Nullable
    private Entity caster(ServerLevel sl) {
        return casterId == null ? null : sl.getEntity(casterId);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // An explicit removal leaves presence here, even for a discard mid-stage. Unloads and
        // client-side removals leave it in onRemovedFromLevel().
        release();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        release();
    }

    /** Leaves GsPresence if this entity entered it. */
    private void release() {
        if (counted) { counted = false; GsPresence.leave(GsPresence.RECKONING); }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (level().isClientSide && (DATA_STAGE.equals(key)
                || DATA_STAGE_AGE.equals(key) && entityData.get(DATA_STAGE_AGE) == 0)) {
            // A stage change restarts the local counter from the synced age, so curves that key
            // off stageAge begin at the start of the new stage.
            this.stageAge = this.entityData.get(DATA_STAGE_AGE);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(DATA_STAGE, tag.getInt("Stage"));
        // Tags without these keys fall back to the same defaults as defineSynchedData.
        this.entityData.set(DATA_RADIUS, tag.contains("Radius") ? tag.getFloat("Radius") : 12f);
        this.stageAge = tag.getInt("StageAge");
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        this.power = tag.getFloat("Power");
        this.entityData.set(DATA_GATHER, tag.contains("Gather") ? tag.getInt("Gather") : 100);
        this.struck = tag.getInt("Struck");
        this.casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", stage());
        tag.putInt("StageAge", stageAge);
        tag.putFloat("Radius", radius());
        tag.putFloat("Power", power);
        tag.putInt("Gather", gather());
        tag.putInt("Struck", struck);
        if (casterId != null) tag.putUUID("Caster", casterId);
    }

    @Override public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    /**
     * The threshold is squared: 262144 corresponds to 512 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 65536 * 4; }
    @Override public boolean isAttackable() { return false; }
    @Override protected boolean canRide(Entity v) { return false; }
}
