package com.evdalix.entity;

import com.evdalix.GsPresence;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Sign — the Grand Sigil, built into the world.
 *
 * <h2>The shape of the working</h2>
 * <pre>
 *   CHARGING  — runes light on a schedule scaled to the Sign's window. The victim
 *               leaving, or the caster dying, collapses the Sign with no effect.
 *   IGNITING  — entered when all twelve runes are lit or the window runs out. The
 *               victim must still stand in the Sign.
 *   FIRING    — the column descends and strikes. One hit. Then gone, whether the
 *               strike killed anything or not.
 * </pre>
 *
 * <p>The state machine runs on the server. The client is told where the Sign is,
 * its stage and that stage's clock, and only animates it.
 */
public class SigilEntity extends Entity {

    // ──────────────────────────────────────────────────────────────────────
    // Tunables

    /** The Sign's rune count. */
    public static final int RUNES = 12;

    /** Multiplier applied to the Sign's power when the column strikes. */
    public static final float STRIKE = 8f;

    /** How long a binding holds each time it is refreshed. */
    private static final int BIND_TICKS = 30;
    /** How often it is refreshed — well inside the binding's length, so there is no gap. */
    private static final int BIND_INTERVAL = 10;
    /** Stage values as synced in {@link #DATA_STAGE}. */
    public static final int STAGE_CHARGING = 0;
    public static final int STAGE_IGNITING = 1;
    public static final int STAGE_FIRING = 2;
    public static final int DRAW_TICKS = 8;
    /** How long the Sign ignites before it fires. */
    public static final int IGNITE_TICKS = 40;
    /** How long the firing stage lasts before the Sign is removed. */
    public static final int FIRE_TICKS = 45;
    /** Ticks between ground reclassifications on the client. */
    private static final int GROUND_INTERVAL = 40;

    // ──────────────────────────────────────────────────────────────────────
    // Synced state

    private static final EntityDataAccessor<Integer> DATA_RUNES =
            SynchedEntityData.defineId(SigilEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(SigilEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE =
            SynchedEntityData.defineId(SigilEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_WINDOW =
            SynchedEntityData.defineId(SigilEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(SigilEntity.class, EntityDataSerializers.FLOAT);

    // ──────────────────────────────────────────────────────────────────────
    // Server-side truth

    @Nullable private UUID casterId;
    @Nullable private UUID boundId;
    private float power = 12f;
    /** Whether this Sign has been counted in {@code GsPresence}. */
    private boolean counted;

    /** Each stage's clock. Mirrored to the client for animation. */
    private int stageAge;

    // ──────────────────────────────────────────────────────────────────────
    // Client-side visual state — never saved, never trusted

    /** Accumulated rune spin and its value on the previous tick. */
    public float spinOld;
    public float spin;

    /** The ground under the Sign, classified on the client. */
    public Terrain ground = Terrain.FLAT;

    /** Counts ticks to the next ground reclassification. */
    private int groundAge;

    public SigilEntity(EntityType<? extends SigilEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public SigilEntity(Level level, Vec3 at, LivingEntity caster, LivingEntity bound,
                       float power, float radius, int window) {
        this(com.evdalix.registry.GsEntities.SIGIL.get(), level);
        setPos(at.x, at.y, at.z);
        this.casterId = caster.getUUID();
        this.boundId = bound.getUUID();
        this.power = power;
        this.entityData.set(DATA_RADIUS, radius);
        this.entityData.set(DATA_WINDOW, window);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_RUNES, 0);
        b.define(DATA_STAGE, STAGE_CHARGING);
        b.define(DATA_STAGE_AGE, 0);
        b.define(DATA_WINDOW, 300);
        // Defaults when built without values: a 300-tick window and a radius of 6.
        b.define(DATA_RADIUS, 6f);
    }

    // ──────────────────────────────────────────────────────────────────────
    // Reads — both sides use these, but only the server gets to be believed

    public int runes() { return entityData.get(DATA_RUNES); }
    public int stage() { return entityData.get(DATA_STAGE); }
    /**
     * The locally advanced clock, not the synced one. On the client it may differ from the
     * server's by up to two ticks.
     */
    public int stageAge() { return stageAge; }
    public int window() { return entityData.get(DATA_WINDOW); }
    public float radius() { return entityData.get(DATA_RADIUS); }
    public boolean perfect() { return runes() >= RUNES; }

    /** The Sign is round; its centre is its position. The name is for readability. */
    public Vec3 centre() { return position(); }

    // ──────────────────────────────────────────────────────────────────────
    // Tick

    @Override
    public void tick() {
        // The finally block reports the end even when the tick throws.
        long started = com.evdalix.GsWatchdog.start();
        try { watchedTick(); }
        finally { com.evdalix.GsWatchdog.end("SigilEntity.tick", started); }
    }

    private void watchedTick() {
        super.tick();

        // Counted once, on the first tick.
        if (!counted) {
            counted = true;
            // Paired with the leave in release. The flag keeps this to one enter per life of this
            // object.
            GsPresence.enter(GsPresence.SIGIL);
        }

        if (level().isClientSide) {
            stageAge++;
            // Re-anchor to the server's count when the local clock drifts by more than two ticks.
            int server = entityData.get(DATA_STAGE_AGE);
            // Between syncs the client counts on its own. A gap of up to two ticks is tolerated so
            // the animation stays smooth.
            if (Math.abs(server - stageAge) > 2) stageAge = server;
            refreshGround();
            advanceSpin();
            if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) {
                com.evdalix.client.SigilParticles.ambient(this);
            }
            return;
        }

        // The server advances the clock before dispatching, and every transition resets it to 0,
        // so the first tick of each stage always sees stageAge == 1. The one-shot checks in each
        // stage rely on that.
        stageAge++;
        entityData.set(DATA_STAGE_AGE, stageAge);

        ServerLevel server = (ServerLevel) level();
        switch (stage()) {
            case STAGE_CHARGING -> tickCharging(server);
            case STAGE_IGNITING -> tickIgniting(server);
            // Any stage value other than 0 or 1, including one read from a save, runs as firing.
            default -> tickFiring(server);
        }
    }

    /**
     * Reclassifies the surface the Sign is drawn on, once every
     * {@link #GROUND_INTERVAL} ticks.
     */
    private void refreshGround() {
        // groundAge starts at 0, so the first call samples at once, then every 40 ticks after
        // that.
        if (--groundAge > 0) return;
        groundAge = GROUND_INTERVAL;
        ground = Terrain.sample(level(), centre(), radius());
    }

    /**
     * Rune rotation is a client-side affair. Charging turns slowly; ignition
     * hauls; firing spins down.
     */
    private void advanceSpin() {
        spinOld = spin;
        float speed = switch (stage()) {
            // Ignition eases in as 1 + 16·t², where t is the fraction of ignition done: 5 at
            // halfway and 17 at the end. Firing starts near 17 and falls by 17/25 per tick to a
            // floor of 0.15 × 17 ≈ 2.55 from about tick 21.
            case STAGE_IGNITING -> 1f + 16f * Mth.square(Mth.clamp(stageAge() / (float) IGNITE_TICKS, 0f, 1f));
            case STAGE_FIRING -> 17f * Math.max(0.15f, 1f - stageAge() / 25f);
            default -> 1f;
        };
        spin += 0.013f * speed;
    }

    // ── Stage: CHARGING ────────────────────────────────────────────────────

    /** Server only. Lights runes on schedule; collapses if the ward breaks. */
    private void tickCharging(ServerLevel level) {
        if (stageAge == 1) {
            com.evdalix.fx.GsFx.circleDrawn(level, centre(), radius());
            if (caster(level) instanceof ServerPlayer player) {
                com.evdalix.event.GsAdvancements.award(player, "root");
            }
        }

        // When standing returns false it has already discarded the Sign, so nothing else may run
        // this tick.
        if (!standing(level)) return;

        // A periodic hum, scaled by how many runes are lit.
        if (stageAge % 35 == 0) com.evdalix.fx.GsFx.circleHum(level, centre(), runes() / (float) RUNES);

        // Runes due so far, spread evenly across the window. With a window of 300, stageAge 75
        // gives floor(75 * 12 / 300) = 3, one rune every 25 ticks. At stageAge == window this
        // reaches twelve.
        int due = Mth.clamp(Mth.floor(stageAge * RUNES / (float) window()), 0, RUNES);
        // The stage check ends the loop once lightRune starts ignition. lightRune refuses to light
        // outside charging, so without the check the loop would never finish. More than one rune
        // can light in a tick when the window is under twelve ticks.
        while (runes() < due && stage() == 0) {
            lightRune(level);
        }

        // Keep the caster informed every five ticks while charging; once the twelfth rune has begun
        // ignition, stageAge counts ignition and would read as the whole countdown again.
        if (stageAge % 5 == 0 && stage() == 0) tellCaster(level);

        // At this age the schedule above already asks for all twelve runes, so ignition has
        // normally begun and beginIgnition's guard makes this call a no-op.
        if (stageAge >= window()) beginIgnition();
    }

    /**
     * Refreshes the binding while the Working holds, or collapses the Sign when
     * the victim or the caster is gone, the caster is dead, or the victim has
     * left the Sign.
     */
    private boolean standing(ServerLevel level) {
        LivingEntity victim = victim(level);
        Entity caster = caster(level);
        // Any of these ends the working in every stage that checks it. Firing does not check, so
        // once the column descends the strike lands on the bound victim wherever it is.
        if (victim == null || caster == null || !caster.isAlive() || !covers(victim)) {
            fizzle(level);
            return false;
        }
        // Re-apply the binding every BIND_INTERVAL ticks, starting on the first.
        if (com.evdalix.config.GsConfig.COMMON.sigilBinds.get()
                && (stageAge - 1) % BIND_INTERVAL == 0) {
            com.evdalix.registry.GsEffects.bind(level, victim, BIND_TICKS);
        }
        return true;
    }

    /** A Sign that loses its hold goes quiet and leaves no scar. */
    private void fizzle(ServerLevel level) {
        com.evdalix.fx.GsFx.collapses(level, centre(), radius());
        discard();
    }

    // ── Stage: IGNITING ────────────────────────────────────────────────────

    private void tickIgniting(ServerLevel level) {
        if (stageAge == 1) {
            com.evdalix.fx.GsFx.ignition(level, centre(), radius(), perfect());
        }
        // The ward keeps reading until the column takes. Step out and it goes out
        // too, still with nothing to show for it.
        if (!standing(level)) return;
        com.evdalix.fx.GsFx.ignitionStep(level, centre(), radius(), stageAge, IGNITE_TICKS);
        if (stageAge >= IGNITE_TICKS) {
            entityData.set(DATA_STAGE, STAGE_FIRING);
            stageAge = 0;
            entityData.set(DATA_STAGE_AGE, 0);
        }
    }

    // ── Stage: FIRING ──────────────────────────────────────────────────────

    private void tickFiring(ServerLevel level) {
        // The strike lands once, on the first tick of this stage; the rest is animation.
        if (stageAge == 1) strike(level);

        if (stageAge <= 16) com.evdalix.fx.GsFx.columnStep(level, centre(), radius(), stageAge, perfect());
        if (stageAge >= FIRE_TICKS) discard();
    }

    // ──────────────────────────────────────────────────────────────────────
    // Transitions

    /**
     * Lights one rune. This is the unit of progress; the schedule in
     * {@link #tickCharging} decides when it happens, this decides that it
     * happens at all.
     */
    private boolean lightRune(ServerLevel level) {
        if (stage() != 0 || runes() >= RUNES) return false;
        int lit = runes() + 1;
        entityData.set(DATA_RUNES, lit);
        com.evdalix.fx.GsFx.runeLit(level, centre(), radius(), lit - 1, RUNES,
                (float) Math.pow(2.0, (lit - 1) / 12.0));
        tellCaster(level);
        // The twelfth rune starts ignition at once rather than waiting for the window.
        if (lit >= RUNES) beginIgnition();
        return true;
    }

    private void beginIgnition() {
        if (stage() != 0) return;   // Only a charging Sign can begin ignition.
        entityData.set(DATA_STAGE, STAGE_IGNITING);
        stageAge = 0;
        entityData.set(DATA_STAGE_AGE, 0);
    }

    /** Whether this entity is the Sign's caster. */
    public boolean fedBy(Entity entity) {
        return casterId != null && casterId.equals(entity.getUUID());
    }

    /**
     * Whether this entity stands in the Sign: within its radius horizontally and
     * no more than eight blocks above or below its centre.
     */
    public boolean covers(Entity entity) {
        double r = radius();
        Vec3 c = centre();
        double dx = entity.getX() - c.x;
        double dz = entity.getZ() - c.z;
        // An upright cylinder. With radius 6, an offset of (4, 4) gives 32 ≤ 36 and is inside; (5,
        // 4) gives 41 and is outside.
        return dx * dx + dz * dz <= r * r && Math.abs(entity.getY() - c.y) <= 8.0;
    }

    /**
     * The strike. One hit on the bound victim, scaled by {@link #power},
     * {@link #STRIKE} and the configured damage multiplier.
     */
    private void strike(ServerLevel level) {
        Entity caster = caster(level);
        LivingEntity victim = victim(level);
        if (victim == null) return;

        // With the default power of 12 and a multiplier of 1, this is 12 * 8 = 96.
        float damage = (float) (power * STRIKE
                * com.evdalix.config.GsConfig.COMMON.damageMultiplier.get());

        // The victim takes it exactly once. The hit-window is cleared so a recent
        // hit cannot swallow the strike.
        victim.invulnerableTime = 0;
        victim.hurt(com.evdalix.registry.GsDamage.column(level, caster), damage);
        // Read straight after the hit, so this is true only when this strike killed the victim.
        boolean grounded = !victim.isAlive();

        victim.setDeltaMovement(victim.getDeltaMovement().add(0, 0.85, 0));
        // Marks the victim so the added upward velocity of 0.85 is sent to its client.
        victim.hurtMarked = true;

        com.evdalix.fx.GsFx.struck(level, victim, true);
        com.evdalix.fx.GsFx.column(level, centre(), radius(), perfect());

        if (caster instanceof ServerPlayer player) {
            com.evdalix.event.GsAdvancements.fired(player, grounded);
        }

        if (com.evdalix.config.GsConfig.COMMON.scorchesGround.get()) scorch(level);
    }

    /** Sets the ring alight: fire blocks on air around the rim, wherever fire can be placed. */
    private void scorch(ServerLevel level) {
        double r = radius();
        // At least twelve points, four per block of radius, so radius 6 gives 24. Fire goes only
        // on air at the Sign's own height.
        int spokes = (int) Math.max(12, r * 4);
        for (int i = 0; i < spokes; i++) {
            double a = 2 * Math.PI * i / spokes;
            net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.containing(
                    getX() + Math.cos(a) * r, getY(), getZ() + Math.sin(a) * r);
            if (level.getBlockState(at).isAir()
                    && net.minecraft.world.level.block.BaseFireBlock.canBePlacedAt(
                            level, at, net.minecraft.core.Direction.UP)) {
                level.setBlockAndUpdate(at, net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState());
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Lookups and plumbing

    @Nullable
    private LivingEntity victim(ServerLevel level) {
        // Null when the victim id is unset, or the entity is not loaded in this level, not living,
        // or dead.
        return boundId != null && level.getEntity(boundId) instanceof LivingEntity le && le.isAlive()
                ? le : null;
    }

    @Nullable
    private Entity caster(ServerLevel level) {
        return casterId == null ? null : level.getEntity(casterId);
    }

    private void tellCaster(ServerLevel level) {
        if (!(caster(level) instanceof ServerPlayer player)) return;
        // Holds ticks, not seconds, until the end of ignition, and is divided by 20 for display. A
        // window of 300 at stageAge 100 gives 240 ticks, shown as "12.0".
        int seconds = Math.max(0, window() + IGNITE_TICKS - stageAge);
        player.displayClientMessage(Component.translatable("ui.evdalix.charging",
                runes(), RUNES, String.format("%.1f", seconds / 20.0)), true);
    }

    // ── Sync ───────────────────────────────────────────────────────────────

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A stage change on the client takes the server's clock at once, so the new stage's
        // animation starts from its own count instead of the old stage's.
        if (level().isClientSide && (DATA_STAGE.equals(key)
                || DATA_STAGE_AGE.equals(key) && entityData.get(DATA_STAGE_AGE) == 0)) {
            stageAge = entityData.get(DATA_STAGE_AGE);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Released before removal for every reason that passes through here; chunk unload and
        // client untracking are released in onRemovedFromLevel. Each count is dropped exactly once.
        release();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        release();
    }

    private void release() {
        // The flag makes this idempotent. counted is not saved, so a reloaded Sign enters the
        // count again on its first tick.
        if (counted) {
            counted = false;
            GsPresence.leave(GsPresence.SIGIL);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys read as 0 here, including Power. Window and Radius fall back to the same
        // defaults defineSynchedData uses.
        entityData.set(DATA_RUNES, tag.getInt("Runes"));
        entityData.set(DATA_STAGE, tag.getInt("Stage"));
        entityData.set(DATA_WINDOW, tag.contains("Window") ? tag.getInt("Window") : 300);
        entityData.set(DATA_RADIUS, tag.contains("Radius") ? tag.getFloat("Radius") : 6f);
        // The clock resumes where it was saved, so a stage's tick-1 effects are not replayed on
        // load.
        stageAge = tag.getInt("StageAge");
        entityData.set(DATA_STAGE_AGE, stageAge);
        power = tag.getFloat("Power");
        casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
        boundId = tag.hasUUID("Bound") ? tag.getUUID("Bound") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Runes", runes());
        tag.putInt("Stage", stage());
        tag.putInt("StageAge", stageAge);
        tag.putInt("Window", window());
        tag.putFloat("Radius", radius());
        tag.putFloat("Power", power);
        if (casterId != null) tag.putUUID("Caster", casterId);
        if (boundId != null) tag.putUUID("Bound", boundId);
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>
            getAddEntityPacket(net.minecraft.server.level.ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    /**
     * The argument is a squared distance, so Signs render out to 256 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 256 * 256;
    }
    @Override public boolean isAttackable() { return false; }

    /** A Sign never rides anything. */
    @Override
    protected boolean canRide(Entity entity) { return false; }
}
