package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.ArenaParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.ArenaFx;
import com.evdalix.registry.GsDamage;
import com.evdalix.registry.GsEntities;

import java.util.ArrayList;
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

/**
 * The Colosseum.
 *
 * A ring wall that rises around where it was cast, stands while lances rain
 * on the hostiles inside and the ring bleeds them to heal its caster, and then
 * falls, striking whatever is still inside once more.
 *
 * Hostiles that drift out toward the wall are pushed back in. The caster, its
 * allies and its tamed animals are never hit.
 */
public class ArenaEntity extends Entity {

    // --- the ring ------------------------------------------------------------

    /** Height of the wall. */
    public static final float WALL = 45.0F;
    public static final int BAYS = 24;
    public static final int TIERS = 3;

    // --- time ----------------------------------------------------------------

    public static final int STAGE_RISE = 0;
    public static final int STAGE_HOLD = 1;
    public static final int STAGE_FALL = 2;

    /** Three seconds to raise. */
    public static final int RISE_TICKS = 60;
    /** Fourteen seconds standing. */
    public static final int HOLD_TICKS = 280;
    public static final int FALL_TICKS = 60;

    /** How often, in ticks, the ring bleeds everything in it. */
    private static final int BLEED = 10;

    // --- the rain ------------------------------------------------------------

    /** Lances loosed per tick during the hold. */
    public static final float RAIN = 0.95F;
    /** Ticks a lance spends in flight between being loosed and landing. */
    public static final int FLIGHT = 16;
    /** Lances in one rain. */
    public static final int LANCES = 300;

    // --- the ceiling ----------------------------------------------------------

    public static final float CEILING = 50.0F;
    public static final float LOFT = 46.0F;

    // --- what a bite looks like ----------------------------------------------

    /** Damage of one lance, as a fraction of power. */
    private static final float LANCE_BITE = 0.22F;
    /** Fraction of the radius the rain falls on. */
    public static final float INSET = 0.86F;
    /** How much harder the bleed bites per kill. */
    private static final float THIRST = 0.09F;
    /** Bleed damage, as a fraction of power. */
    private static final float BITE = 0.1F;
    /** How much of what was bled comes back to the caster as healing. */
    private static final float RETURN = 0.5F;
    /** Damage of the fall, as a multiple of power. */
    private static final float COLLAPSE = 3.0F;

    // --- state that must reach the client, and the rest ----------------------

    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(ArenaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE =
            SynchedEntityData.defineId(ArenaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(ArenaEntity.class, EntityDataSerializers.FLOAT);
    /** Kill count, for the client. */
    private static final EntityDataAccessor<Integer> DATA_FED =
            SynchedEntityData.defineId(ArenaEntity.class, EntityDataSerializers.INT);

    @Nullable
    private UUID casterId;
    private float power = 20.0F;
    /**
     * This flag is not saved, so a reloaded ring enters the presence tally again on its first
     * tick. It is set before the side split, so the client copy counts too.
     */
    private boolean counted;

    private int stageAge;
    /** Health the ring has bled out of its targets, added to the fall's damage. */
    private float drawn;
    private int killed;

    public ArenaEntity(final EntityType<? extends ArenaEntity> type, final Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public ArenaEntity(final Level level, final Vec3 at, final LivingEntity caster,
                       final float power, final float radius) {
        this(GsEntities.ARENA.get(), level);
        setPos(at.x, at.y, at.z);
        this.casterId = caster.getUUID();
        this.power = power;
        entityData.set(DATA_RADIUS, radius);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(DATA_STAGE, STAGE_RISE);
        builder.define(DATA_STAGE_AGE, 0);
        // This default matches the fallback used in readAdditionalSaveData.
        builder.define(DATA_RADIUS, 34.0F);
        builder.define(DATA_FED, 0);
    }

    // --- readable by the client ----------------------------------------------

    public int stage() { return entityData.get(DATA_STAGE); }
    public int stageAge() { return stageAge; }
    public float radius() { return entityData.get(DATA_RADIUS); }
    public float height() { return WALL; }
    public int fed() { return entityData.get(DATA_FED); }

    /**
     * One shared 0..1 for how far the ring has risen, so the wall and
     * everything hung on it rise together.
     */
    public float built(final float partialTick) {
        final float age = stageAge() + partialTick;
        return switch (stage()) {
            case STAGE_RISE -> {
                final float t = Mth.clamp(age / (float) RISE_TICKS, 0.0F, 1.0F);
                // Worked example: halfway through the rise (t = 0.5), built is 0.75.
                yield 1.0F - (1.0F - t) * (1.0F - t);   // ease out
            }
            case STAGE_HOLD -> 1.0F;
            // During the fall the wall reports fully built. The collapse is driven by falling()
            // instead.
            default -> 1.0F;
        };
    }

    /** How many lances have been loosed so far in the hold. */
    public float loosed(final float partialTick) {
        return stage() == STAGE_HOLD ? (stageAge() + partialTick) * RAIN : 0.0F;
    }

    /**
     * How many lances have landed, which trails {@link #loosed} by one flight.
     * Once the ring falls, everything loosed during the hold has landed.
     */
    public int planted(final float partialTick) {
        if (stage() == STAGE_RISE) return 0;
        if (stage() == STAGE_FALL) return Math.min(LANCES, Mth.floor(RAIN * HOLD_TICKS - RAIN * FLIGHT));
        // The first lance lands at stageAge 16, once loosed reaches 0.95 × 16.
        return Mth.clamp(Mth.floor(loosed(partialTick) - RAIN * FLIGHT), 0, LANCES);
    }

    /** 0..1 progress of the fall. */
    public float falling(final float partialTick) {
        if (stage() != STAGE_FALL) return 0.0F;
        return Mth.clamp((stageAge() + partialTick) / (float) FALL_TICKS, 0.0F, 1.0F);
    }

    @Override
    public void tick() {
        final long started = GsWatchdog.start();
        // end() sits in finally so the timing is closed even when a tick throws.
        try { watchedTick(); } finally { GsWatchdog.end("ArenaEntity.tick", started); }
    }

    private void watchedTick() {
        super.tick();
        // Counted into the presence tally once; released again on removal.
        if (!counted) {
            counted = true;
            GsPresence.enter(GsPresence.ARENA);
        }

        if (level().isClientSide) {
            // The client advances on its own and only snaps to the server when drift exceeds 2
            // ticks. This keeps animation smooth through small packet jitter.
            stageAge++;
            // Snap to the server's stage age when the two drift apart.
            final int served = entityData.get(DATA_STAGE_AGE);
            if (Math.abs(served - stageAge) > 2) stageAge = served;
            // The dist check keeps the client-only particle class from being touched on a
            // dedicated server.
            if (FMLEnvironment.dist.isClient()) ArenaParticles.ambient(this);
            return;
        }

        stageAge++;
        entityData.set(DATA_STAGE_AGE, stageAge);

        final ServerLevel sl = (ServerLevel) level();
        switch (stage()) {
            case STAGE_RISE -> tickRise(sl);
            case STAGE_HOLD -> tickHold(sl);
            default -> tickFall(sl);
        }
    }

    // --- rise ---------------------------------------------------------------

    private void tickRise(final ServerLevel sl) {
        // stageAge is incremented before dispatch, so the first tick of every stage sees 1, never
        // 0.
        if (stageAge == 1) ArenaFx.erupts(sl, position(), radius());
        // Building effects on a cadence rather than every tick.
        if (stageAge % 15 == 0) ArenaFx.building(sl, position(), radius(), stageAge / (float) RISE_TICKS);

        // Anything inside is already penned while the wall is going up.
        pen(sl, inside(sl, radius() * 1.35F));

        if (stageAge >= RISE_TICKS) advance(STAGE_HOLD);
    }

    // --- hold ----------------------------------------------------------------

    private void tickHold(final ServerLevel sl) {
        final List<LivingEntity> inside = inside(sl, radius() * 1.35F);
        pen(sl, inside);

        pour(sl, inside);

        // Over the hold, that is 280 / 10 = 28 bleeds.
        if (stageAge % BLEED == 0) bleed(sl, inside);

        if (stageAge % 60 == 0) ArenaFx.roaring(sl, position(), radius(), killed);

        if (stageAge >= HOLD_TICKS) advance(STAGE_FALL);
    }

    // --- fall ----------------------------------------------------------------

    private void tickFall(final ServerLevel sl) {
        if (stageAge == 1) ArenaFx.collapses(sl, position(), radius(), WALL);

        pen(sl, inside(sl, radius() * 1.35F));

        // The fall strikes once, at tick 30 of 60.
        if (stageAge == FALL_TICKS / 2) bury(sl);

        // discard() goes through remove(), which releases the presence count.
        if (stageAge >= FALL_TICKS) discard();
    }

    private void advance(final int next) {
        entityData.set(DATA_STAGE, next);
        stageAge = 0;
        entityData.set(DATA_STAGE_AGE, 0);
    }

    // --- the work --------------------------------------------------------------

    /**
     * Push hostiles that drift out toward the wall back toward the centre.
     */
    private void pen(final ServerLevel sl, final List<LivingEntity> inside) {
        final Entity caster = caster(sl);
        // Worked pull example: 2 blocks past the wall gives 0.22 + 0.32 = 0.54. The pull reaches
        // its 0.9 cap at 4.25 blocks out. The d < 0.01 test guards the division below.
        final double wall = radius() * 0.93;
        for (final LivingEntity e : inside) {
            if (!hostile(e, caster)) continue;

            final double dx = e.getX() - getX();
            final double dz = e.getZ() - getZ();
            final double d = Math.sqrt(dx * dx + dz * dz);
            if (d < wall || d < 0.01) continue;

            // stronger the further out they drift, so the wall holds
            final double pull = Math.min(0.9, 0.22 + (d - wall) * 0.16);
            e.setDeltaMovement(e.getDeltaMovement().add(-dx / d * pull, 0.04, -dz / d * pull));
            // hurtMarked sends the changed velocity to the client. Without it, the push does not
            // show on players.
            e.hurtMarked = true;

            if (sl.random.nextInt(6) == 0) ArenaFx.repelled(sl, e.position());
        }
    }

    /**
     * The rain. Each lance that lands this tick strikes a random entity under
     * it; the ones that pick a non-hostile do nothing.
     */
    private void pour(final ServerLevel sl, final List<LivingEntity> inside) {
        // Lances landing this tick: the ones loosed one flight ago.
        final int from = Mth.clamp(Mth.floor(RAIN * (stageAge - 1) - RAIN * FLIGHT), 0, LANCES);
        final int to = Mth.clamp(Mth.floor(RAIN * stageAge - RAIN * FLIGHT), 0, LANCES);
        if (to <= from) return;

        final Entity caster = caster(sl);
        final float dmg = power * LANCE_BITE * (float) (double) GsConfig.COMMON.damageMultiplier.get();

        final List<LivingEntity> under = new ArrayList<>();
        // The rain falls on 0.86 × radius, which is tighter than the bleed's full radius.
        for (final LivingEntity e : inside) if (covers(e, radius() * INSET)) under.add(e);

        int struck = 0;
        for (int a = from; a < to && !under.isEmpty(); a++) {
            // Picks are random with replacement, and a pick that lands on a non-hostile is spent.
            // Unlike in bury, the hurt cooldown is not cleared here, so several lances on one
            // target in one tick do not all land in full.
            final LivingEntity e = under.get(random.nextInt(under.size()));
            if (!hostile(e, caster)) continue;
            e.hurt(GsDamage.colosseum(sl, caster), dmg);
            struck++;
        }
        if (stageAge % 3 == 0) ArenaFx.pouring(sl, position(), radius(), struck);
    }

    /**
     * Bleed every hostile inside, count the kills, and heal the caster for a
     * share of the health taken. Each kill makes the next bite harder.
     */
    private void bleed(final ServerLevel sl, final List<LivingEntity> inside) {
        final Entity caster = caster(sl);
        final float scale = (float) (double) GsConfig.COMMON.damageMultiplier.get();

        float taken = 0.0F;
        for (final LivingEntity e : inside) {
            if (!covers(e) || !hostile(e, caster)) continue;
            final float before = e.getHealth();
            final float dmg = power * BITE * (1.0F + killed * THIRST) * scale;
            e.hurt(GsDamage.colosseum(sl, caster), dmg);
            // Damage is measured as the actual health lost, after armour and resistances. It never
            // goes below zero.
            taken += Math.max(0.0F, before - e.getHealth());
            ArenaFx.bled(sl, e);

            if (before > 0.0F && !e.isAlive()) {
                killed++;
                entityData.set(DATA_FED, killed);
                ArenaFx.fed(sl, e.position(), killed);
            }
        }
        if (taken <= 0.0F) return;

        drawn += taken;
        // A caster that is unloaded or dead gets no healing, but drawn still grows.
        if (caster instanceof LivingEntity living && living.isAlive())
            living.heal(taken * RETURN);
    }

    /**
     * The fall: one hit on every hostile still inside, scaled by power and by
     * what the ring has drawn.
     */
    private void bury(final ServerLevel sl) {
        final Entity caster = caster(sl);
        // Worked example: power 20 with 40 drawn gives 60 + 22 = 82, times the multiplier.
        final float dmg = (power * COLLAPSE + drawn * 0.55F) * (float) (double) GsConfig.COMMON.damageMultiplier.get();

        // The fall uses the bare radius, not the 1.35 reach that pen uses.
        for (final LivingEntity e : inside(sl, radius())) {
            if (!hostile(e, caster)) continue;
            e.invulnerableTime = 0;   // clear the hurt cooldown so the hit always lands
            e.hurt(GsDamage.colosseum(sl, caster), dmg);
        }
        ArenaFx.buried(sl, position(), radius());

        if (caster instanceof ServerPlayer player)
            GsAdvancements.penned(player, killed);
    }

    // --- the ring ----------------------------------------------------------------

    /**
     * Everything alive within the given reach of the centre and within the
     * wall's height.
     */
    private List<LivingEntity> inside(final ServerLevel sl, final float radius) {
        // The box reaches 8 above the wall, but covers() cuts the result back to below the wall's
        // top.
        return sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(getX() - radius, getY() - 8, getZ() - radius,
                         getX() + radius, getY() + height() + 8, getZ() + radius),
                e -> covers(e, radius));
    }

    public boolean covers(final Entity e, final float radius) {
        final double dx = e.getX() - getX();
        final double dz = e.getZ() - getZ();
        return e.isAlive()
                && dx * dx + dz * dz <= radius * radius
                && e.getY() > getY() - 8 && e.getY() < getY() + height();
    }

    public boolean covers(final Entity e) {
        return covers(e, radius());
    }

    /**
     * Everything alive except the caster, whatever is allied to it, and its
     * own tamed animals.
     */
    private boolean hostile(final LivingEntity e, @Nullable final Entity caster) {
        // With no caster loaded, everything alive counts as hostile, including its allies and its
        // tame.
        if (!e.isAlive() || e == caster) return false;
        if (caster != null) {
            if (e.isAlliedTo(caster)) return false;
            // The caster's own tame.
            if (e instanceof final TamableAnimal tamed
                    && casterId != null
                    && casterId.equals(tamed.getOwnerUUID()))
                return false;
        }
        return true;
    }

    // --- identity ------------------------------------------------------------------

    @Nullable
    private Entity caster(final ServerLevel sl) {
        // This returns null when the caster is not loaded in this level.
        return casterId == null ? null : sl.getEntity(casterId);
    }

    // --- presentation support --------------------------------------------------------

    /** On a stage change, the client takes the server's stage age. */
    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Age drift is tolerated within a stage, but never across a stage change.
        if (level().isClientSide && (DATA_STAGE.equals(key)
                || (DATA_STAGE_AGE.equals(key) && entityData.get(DATA_STAGE_AGE) == 0)))
            stageAge = entityData.get(DATA_STAGE_AGE);
    }

    @Override
    public void remove(final RemovalReason reason) {
        // Because of the counted flag, repeated removals call leave(ARENA) only once, matching the
        // single enter(ARENA).
        release();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        release();
    }

    private void release() {
        if (!counted) return;
        counted = false;
        GsPresence.leave(GsPresence.ARENA);
    }

    // --- persistence ---------------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
        // Missing keys read as 0. Only Radius has a fallback, so a tag without Power leaves every
        // hit at 0.
        entityData.set(DATA_STAGE, tag.getInt("Stage"));
        entityData.set(DATA_RADIUS, tag.contains("Radius") ? tag.getFloat("Radius") : 34.0F);
        entityData.set(DATA_FED, tag.getInt("Killed"));
        stageAge = tag.getInt("StageAge");
        entityData.set(DATA_STAGE_AGE, stageAge);
        power = tag.getFloat("Power");
        drawn = tag.getFloat("Drawn");
        killed = tag.getInt("Killed");
        casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {
        tag.putInt("Stage", stage());
        tag.putInt("StageAge", stageAge);
        tag.putFloat("Radius", radius());
        tag.putFloat("Power", power);
        tag.putFloat("Drawn", drawn);
        tag.putInt("Killed", killed);
        if (casterId != null) tag.putUUID("Caster", casterId);
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(final ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    /**
     * 160,000 is 400 squared, so the ring renders out to 400 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(final double distance) { return distance < 160_000.0; }
    @Override public boolean isAttackable() { return false; }
    @Override
    protected boolean canRide(final Entity vehicle) { return false; }
}
