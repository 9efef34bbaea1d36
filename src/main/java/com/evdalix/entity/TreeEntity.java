/*
 * A tree entity planted by a caster that passes through three timed stages, growing for 40 ticks,
 * standing for 300 and blooming for 50, before it discards itself. Each server tick raises the
 * stage age, publishes it and hands off to the handler for the current stage. While standing, it
 * slows hostiles every tick and, every tenth tick, damages hostiles and heals the others in its
 * catch area. The bloom deals one capped burst. Feeding raises the generation, which makes the
 * tree taller, spreads its roots further and strengthens the bloom.
 */
package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.registry.GsEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TreeEntity extends Entity {

    /**
     * feed stops raising the generation once it reaches this value, and bloom passes it along so
     * the advancement check can tell whether the cap was hit.
     */
    public static final int MAX_GENERATION = 6;

    /**
     * These values are stored in DATA_STAGE, and every switch treats any value other than 0 or 1
     * as the bloom.
     */
    public static final int STAGE_GROW = 0;
    public static final int STAGE_STAND = 1;
    public static final int STAGE_BLOOM = 2;

    /** How long it roots in. */
    public static final int GROW_TICKS = 40;
    /** How long it stands while it works. */
    public static final int STAND_TICKS = 300;
    /** How long the bloom lasts before the tree is gone. */
    public static final int BLOOM_TICKS = 50;

    /**
     * Because stand ages run 1 to 300 and the check happens before the stage advances, pulses land
     * at 10, 20 and so on up to 300, which is 30 in all.
     */
    private static final int PULSE_INTERVAL = 10;

    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(TreeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE =
            SynchedEntityData.defineId(TreeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GENERATION =
            SynchedEntityData.defineId(TreeEntity.class, EntityDataSerializers.INT);
    /** The catch radius, synced so the client sees the same reach. */
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(TreeEntity.class, EntityDataSerializers.FLOAT);

    /** Server-side only; the client never knows who planted it. */
    @Nullable
    private UUID casterId;
    /**
     * This default of 16 applies only when the type-only constructor is used. It scales pulse
     * damage, healing and the bloom burst.
     */
    private float power = 16.0F;
    /** Whether this tree has been counted in the presence tally. */
    private boolean counted;
    /** Age within the current stage, kept in step with the server's count. */
    private int stageAge;
    /** Trees currently standing on the server. The hold costs nothing when there is none. */
    private static int standing;

    /**
     * This constructor leaves the caster unset and keeps the default power and radius, so a tree
     * built this way gets its caster, power and radius only from saved data.
     */
    public TreeEntity(EntityType<? extends TreeEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * The radius is set after the delegating constructor has defined the synced data, so it
     * replaces the default of 36.
     */
    public TreeEntity(Level level, Vec3 at, LivingEntity caster, float power, float radius) {
        this(GsEntities.TREE.get(), level);
        setPos(at.x, at.y, at.z);
        this.casterId = caster.getUUID();
        this.power = power;
        this.entityData.set(DATA_RADIUS, radius);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STAGE, STAGE_GROW);
        builder.define(DATA_STAGE_AGE, 0);
        builder.define(DATA_GENERATION, 0);
        builder.define(DATA_RADIUS, 36.0F);
    }

    public int stage() {
        return this.entityData.get(DATA_STAGE);
    }

    public int stageAge() {
        return this.stageAge;
    }

    public int generation() {
        return this.entityData.get(DATA_GENERATION);
    }

    /** Cheap enough to ask on every death: one compare, no search. */
    public static boolean anyStanding() {
        return standing > 0;
    }

    public float radius() {
        return this.entityData.get(DATA_RADIUS);
    }

    /** How tall it stands. */
    public float height() {
        // A generation 0 tree is 34 tall, and a generation 6 tree is 34 + 30 = 64.
        return 34.0F + 5.0F * generation();
    }

    /** How far the roots have spread, from 0.22 at planting up to 1, more with each generation. */
    public float rootReach(float partialTick) {
        // Age counts from planting through the grow and stand stages. For example, stand age 110
        // gives age 150, and 0.22 + 0.78 × 150/340 ≈ 0.564. Once blooming, age is fixed at 340,
        // which gives 1.0 before the generation bonus is added and the result clamped.
        float age = switch (stage()) {
            case STAGE_GROW -> stageAge() + partialTick;
            case STAGE_STAND -> GROW_TICKS + stageAge() + partialTick;
            default -> GROW_TICKS + STAND_TICKS;
        };
        float standing = 0.22F + 0.78F * (age / (GROW_TICKS + STAND_TICKS));
        return Mth.clamp(standing + 0.04F * generation(), 0.0F, 1.0F);
    }

    /** How much of it has risen through the ground yet. */
    public float risen(float partialTick) {
        if (stage() != STAGE_GROW) {
            return 1.0F;
        }
        float t = Mth.clamp((stageAge() + partialTick) / GROW_TICKS, 0.0F, 1.0F);
        // This is a smoothstep curve. Halfway through the growth it returns 0.5, and a quarter of
        // the way it returns 0.0625 × 2.5 ≈ 0.156.
        return t * t * (3.0F - 2.0F * t);
    }

    @Override
    public void tick() {
        // Ending the watch in finally means the timing is recorded even if the tick throws.
        long watch = com.evdalix.GsWatchdog.start();
        try {
        watchedTick();
        } finally {
            com.evdalix.GsWatchdog.end("TreeEntity.tick", watch);
        }
    }

    private void watchedTick() {
        super.tick();

        // The counted flag enters presence only once. Only server instances raise the static
        // tally, so a client copy running in the same JVM does not double it.
        if (!this.counted) {
            this.counted = true;
            if (!this.level().isClientSide) {
                standing++;
            }
            GsPresence.enter(GsPresence.TREE);
        }

        // One loop per side, so each clock increments exactly once per tick.
        // The client snaps back to the synced age if it drifts more than two ticks.
        if (this.level().isClientSide) {
            this.stageAge++;
            int synced = this.entityData.get(DATA_STAGE_AGE);
            if (Math.abs(synced - this.stageAge) > 2) {
                this.stageAge = synced;
            }
            // The client particle class is only referenced when the running distribution is the
            // client.
            if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) {
                com.evdalix.client.TreeParticles.ambient(this);
            }
            return;
        }
        // The server's age is published every tick so that the client's drift check has a value to
        // correct against.
        this.stageAge++;
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);

        ServerLevel level = (ServerLevel) this.level();
        switch (stage()) {
            case STAGE_GROW -> tickGrow(level);
            case STAGE_STAND -> tickStand(level);
            default -> tickBloom(level);
        }
    }

    private void tickGrow(ServerLevel level) {
        // The age is raised before dispatch, so 1 marks the first tick of a stage, because advance
        // resets the age to 0.
        if (this.stageAge == 1) {
            com.evdalix.fx.TreeFx.erupts(level, position(), radius());
        }
        if (this.stageAge >= GROW_TICKS) {
            advance(STAGE_STAND);
        }
    }

    private void tickStand(ServerLevel level) {
        hold(level);
        if (this.stageAge % PULSE_INTERVAL == 0) {
            pulse(level);
        }
        // A creak plays every 40 stand ticks, which gives 7 times across the 300 ticks.
        if (this.stageAge % 40 == 0) {
            com.evdalix.fx.TreeFx.creaking(level, position(), radius(), generation());
        }
        if (this.stageAge >= STAND_TICKS) {
            advance(STAGE_BLOOM);
        }
    }

    private void tickBloom(ServerLevel level) {
        if (this.stageAge == 1) {
            bloom(level);
        }
        // Spores for the first 26 ticks of the bloom.
        if (this.stageAge <= 26) {
            com.evdalix.fx.TreeFx.spores(level, position(), radius(), this.stageAge, generation());
        }
        // discard goes through remove, which calls release, so the standing tally drops.
        if (this.stageAge >= BLOOM_TICKS) {
            discard();
        }
    }

    /**
     * The age is zeroed both locally and in the synced data. The client's onSyncedDataUpdated
     * watches for a zero value so it can reset its own clock.
     */
    private void advance(int next) {
        this.entityData.set(DATA_STAGE, next);
        this.stageAge = 0;
        this.entityData.set(DATA_STAGE_AGE, 0);
    }

    /** A death inside the canopy. Only matters while it stands and below the generation cap. */
    public boolean feed(ServerLevel level) {
        // Returning false lets the death handler try the next tree that covers the body.
        if (stage() != STAGE_STAND || generation() >= MAX_GENERATION) {
            return false;
        }
        this.entityData.set(DATA_GENERATION, generation() + 1);
        com.evdalix.fx.TreeFx.fed(level, position(), radius(), generation());
        return true;
    }

    /** Inside the radius on the horizontal plane, and within 12 blocks up or down. */
    public boolean covers(Entity entity) {
        double r = radius();
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        // The vertical limit is ±12, but the box in inside starts 6 blocks below, so entities
        // found there are in practice between 6 below and 12 above.
        return dx * dx + dz * dz <= r * r && Math.abs(entity.getY() - getY()) <= 12.0;
    }

    private void hold(ServerLevel level) {
        Entity caster = caster(level);
        for (LivingEntity living : inside(level)) {
            if (!hostile(living, caster)) {
                continue;
            }
            Vec3 motion = living.getDeltaMovement();
            // Horizontal motion shrinks to 55% on every stand tick while vertical motion is left
            // unchanged. Setting hurtMarked makes the server send the new velocity to clients.
            living.setDeltaMovement(motion.x * 0.55, motion.y, motion.z * 0.55);
            living.hasImpulse = true;
            living.hurtMarked = true;
        }
    }

    private void pulse(ServerLevel level) {
        Entity caster = caster(level);
        float multiplier = com.evdalix.config.GsConfig.COMMON.damageMultiplier.get().floatValue();
        for (LivingEntity living : inside(level)) {
            if (hostile(living, caster)) {
                living.hurt(com.evdalix.registry.GsDamage.worldTree(level, caster),
                        this.power * 0.13F * multiplier);
                com.evdalix.fx.TreeFx.bled(level, living);
            } else if (living.getHealth() < living.getMaxHealth()) {
                living.heal(this.power * 0.08F);
                com.evdalix.fx.TreeFx.mended(level, living);
            }
        }
    }

    private void bloom(ServerLevel level) {
        Entity caster = caster(level);
        float multiplier = com.evdalix.config.GsConfig.COMMON.damageMultiplier.get().floatValue();
        // With power 16 and a multiplier of 1, the burst is 19.2 at generation 0 and 67.2 at
        // generation 6.
        float burst = this.power * (1.2F + 0.5F * generation()) * multiplier;
        int limit = com.evdalix.config.GsConfig.COMMON.maxTargets.get();
        int struck = 0;
        for (LivingEntity living : inside(level)) {
            // Only struck hostiles count toward the limit. Once it is reached, the loop ends, so
            // any allies later in the list go unhealed as well.
            if (struck >= limit) {
                break;
            }
            if (hostile(living, caster)) {
                struck++;
                // The last pulse hit one tick ago; the hit-window is cleared so the bloom lands whole.
                living.invulnerableTime = 0;
                living.hurt(com.evdalix.registry.GsDamage.worldTree(level, caster), burst);
            } else {
                // Allies are healed regardless of their current health. With power 16, this is
                // 11.2 at generation 0.
                living.heal(this.power * (0.7F + 0.35F * generation()));
            }
        }
        com.evdalix.fx.TreeFx.blooms(level, position(), radius(), generation());
        // The advancement is only granted when the caster is a player currently loaded in this
        // level.
        if (caster instanceof net.minecraft.server.level.ServerPlayer player) {
            com.evdalix.event.GsAdvancements.treeBloomed(player, generation(), MAX_GENERATION);
        }
    }

    private java.util.List<LivingEntity> inside(ServerLevel level) {
        float r = radius();
        // The box reaches 6 blocks below and 20 above, and covers then trims it to a circle and a
        // ±12 band.
        AABB box = new AABB(getX() - r, getY() - 6.0, getZ() - r,
                getX() + r, getY() + 20.0, getZ() + r);
        return level.getEntitiesOfClass(LivingEntity.class, box, this::covers);
    }

    /**
     * Everything alive inside is an enemy except the caster, whatever is allied
     * to the caster, and animals the caster has tamed.
     */
    private boolean hostile(LivingEntity living, @Nullable Entity caster) {
        // When the caster is absent, every living thing counts as hostile, including animals the
        // caster tamed.
        if (!living.isAlive() || living == caster) {
            return false;
        }
        if (caster != null) {
            if (living.isAlliedTo(caster)) {
                return false;
            }
            if (living instanceof TamableAnimal tamed && this.casterId != null
                    && this.casterId.equals(tamed.getOwnerUUID())) {
                return false;
            }
        }
        return true;
    }

    public boolean plantedBy(Entity entity) {
        return this.casterId != null && this.casterId.equals(entity.getUUID());
    }

    @Nullable
    private Entity caster(ServerLevel level) {
        // This returns null when no caster was recorded or when the caster is not loaded in this
        // level.
        return this.casterId == null ? null : level.getEntity(this.casterId);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // The client only resets its clock on a stage change or an age reset to 0. Other age
        // updates are left to the drift snap in tick.
        if (level().isClientSide && (DATA_STAGE.equals(accessor)
                || DATA_STAGE_AGE.equals(accessor) && entityData.get(DATA_STAGE_AGE) == 0)) {
            this.stageAge = this.entityData.get(DATA_STAGE_AGE);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Discard and kill come through here, and unload and client removal through
        // onRemovedFromLevel, so the tally drops before the entity is gone.
        release();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        release();
        super.onRemovedFromLevel();
    }

    private void release() {
        // The counted guard makes release idempotent, so the tally drops only once when both
        // remove and onRemovedFromLevel fire.
        if (this.counted) {
            this.counted = false;
            if (!this.level().isClientSide) {
                standing--;
            }
            GsPresence.leave(GsPresence.TREE);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(DATA_STAGE, tag.getInt("Stage"));
        this.entityData.set(DATA_GENERATION, tag.getInt("Generation"));
        // Saves without a Radius entry fall back to the default of 36.
        this.entityData.set(DATA_RADIUS, tag.contains("Radius") ? tag.getFloat("Radius") : 36.0F);
        this.stageAge = tag.getInt("StageAge");
        // The age is republished so clients receive the restored stage age instead of the default
        // 0.
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        this.power = tag.getFloat("Power");
        this.casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", stage());
        tag.putInt("Generation", generation());
        tag.putInt("StageAge", this.stageAge);
        tag.putFloat("Radius", radius());
        tag.putFloat("Power", this.power);
        if (this.casterId != null) {
            tag.putUUID("Caster", this.casterId);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return super.getAddEntityPacket(serverEntity);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Visible out to 300 blocks.
        return distance < 300.0 * 300.0;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }
}
