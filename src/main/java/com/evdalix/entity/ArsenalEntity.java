package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.ArsenalParticles;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.ArsenalFx;
import com.evdalix.registry.GsEntities;

import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The arsenal: a wall of gates behind the caster, run in three stages.
 * <p>
 * OPEN   the wall opens behind the caster.
 * VOLLEY 120 blades launch from the gates at nearby hostiles (or the ground ahead);
 *        late in the volley a grand gate opens and fires the colossus.
 * CLOSE  the gates close and the entity is discarded.
 * <p>
 * Server-authoritative; the client only keeps its stage clock and runs ArsenalParticles.
 */
public class ArsenalEntity extends Entity {

    public static final int STAGE_OPEN = 0;
    public static final int STAGE_VOLLEY = 1;
    public static final int STAGE_CLOSE = 2;

    public static final int OPEN_TICKS = 24;           // ~1.2s
    public static final int VOLLEY_TICKS = 160;        // 8.0s
    public static final int CLOSE_TICKS = 44;          // ~2.2s

    /** Number of gate slots in the wall. */
    public static final int GATES = 64;
    /** Blades launched over the volley. */
    public static final int BLADES = 120;
    /** Target acquisition radius around the caster. */
    public static final float REACH = 48.0F;
    /** Most targets kept for launches. */
    private static final int SPREAD = 16;

    /** Stage-age at which the grand gate opens. */
    public static final int GRAND_OPEN = 108;
    /** Stage-age at which the colossus launches. */
    public static final int GRAND_LAUNCH = 130;

    public static final float GRAND_SIZE = 9.0F;
    public static final float GRAND_HEIGHT = 36.0F;
    public static final float GRAND_BACK = 18.0F;

    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(ArsenalEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE =
            SynchedEntityData.defineId(ArsenalEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_YAW =
            SynchedEntityData.defineId(ArsenalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Vector3f> DATA_GRAND =
            SynchedEntityData.defineId(ArsenalEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_GRAND_GATE =
            SynchedEntityData.defineId(ArsenalEntity.class, EntityDataSerializers.VECTOR3);

    @Nullable
    private UUID casterId;
    private float power = 22.0F;

    private int stageAge;
    private int launched;
    private int landed;
    private boolean counted;

    private final List<LivingEntity> targets = new ArrayList<>();

    public ArsenalEntity(EntityType<? extends ArsenalEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public ArsenalEntity(Level level, LivingEntity caster, float power, float yaw) {
        this(GsEntities.ARSENAL.get(), level);
        setPos(caster.getX(), caster.getY(), caster.getZ());
        this.casterId = caster.getUUID();
        this.power = power;
        // Yaw is synced because the client rebuilds the same gate layout from yaw and gate index
        // through the static helpers.
        this.entityData.set(DATA_YAW, yaw);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STAGE, STAGE_OPEN);
        builder.define(DATA_STAGE_AGE, 0);
        builder.define(DATA_YAW, 0.0F);
        builder.define(DATA_GRAND, new Vector3f());
        builder.define(DATA_GRAND_GATE, new Vector3f());
    }

    /** The grand gate's world position; zero before it opens. */
    public Vec3 grand() {
        Vector3f g = this.entityData.get(DATA_GRAND_GATE);
        return new Vec3(g.x, g.y, g.z);
    }

    /** The landing mark the colossus falls to. */
    public Vec3 grandMark() {
        Vector3f g = this.entityData.get(DATA_GRAND);
        return new Vec3(g.x, g.y, g.z);
    }

    /** The direction from the grand gate to its mark; straight down if they coincide. */
    public Vec3 grandFacing() {
        Vec3 d = grandMark().subtract(grand());
        // 1.0E-4 is a squared length, so points closer than 0.01 count as coinciding.
        return d.lengthSqr() < 1.0E-4 ? new Vec3(0, -1, 0) : d.normalize();
    }

    /**
     * The grand gate's open amount: eases open with an overshoot from GRAND_OPEN, then
     * shuts over the second half of the close stage.
     */
    public float grandOpen(float partial) {
        float volley = volleyAge(partial);
        if (volley < GRAND_OPEN) return 0.0F;
        // The grand gate eases open over 20 ticks. It starts at 0, overshoots past 1, then settles
        // at 1 by tick 128, just before GRAND_LAUNCH at 130.
        float u = Mth.clamp((volley - GRAND_OPEN) / 20.0F, 0.0F, 1.0F);
        float c = 1.7F;
        float t = u - 1.0F;
        float open = 1.0F + (c + 1.0F) * t * t * t + c * t * t; // EaseOutBack
        if (stage() == STAGE_CLOSE) {
            float real = stageAge() + partial; // ages toward CLOSE_TICKS continuously
            // The shut starts 55% into CLOSE, at 24.2 ticks, and runs over the remaining 19.8
            // ticks.
            float shut = Mth.clamp((real - CLOSE_TICKS * 0.55F) / (CLOSE_TICKS * 0.45F), 0.0F, 1.0F);
            open *= 1.0F - shut * shut; // accelerating shut
        }
        return open;
    }

    public int stage() {
        return this.entityData.get(DATA_STAGE);
    }

    public int stageAge() {
        return this.stageAge;
    }

    public float yaw() {
        return this.entityData.get(DATA_YAW);
    }

    /**
     * The volley timeline clock: -1 while opening, 0..VOLLEY_TICKS during the volley,
     * past VOLLEY_TICKS while closing.
     */
    public float volleyAge(float partial) {
        return switch (stage()) {
            case STAGE_OPEN -> -1.0F;
            case STAGE_VOLLEY -> stageAge() + partial;
            default -> VOLLEY_TICKS + stageAge() + partial;
        };
    }

    /** The wall's open amount 0..1 (1 = fully open). */
    public float open(float partial) {
        float age = stageAge() + partial;
        return switch (stage()) {
            case STAGE_OPEN -> Mth.clamp(age / OPEN_TICKS, 0.0F, 1.0F);
            case STAGE_VOLLEY -> 1.0F;
            default -> 1.0F - Mth.clamp(age / CLOSE_TICKS, 0.0F, 1.0F);
        };
    }

    /**
     * Gate index -> fixed slot on the curved wall behind the anchor (x right, y up,
     * z forward). Slots are scattered by the golden angle so they spread evenly.
     */
    public static Vector3f local(int i) {
        // Sunflower disc: equal-area spiral, 30 wide and 14 tall.
        float p = (float) Math.sqrt((i + 0.5F) / GATES);
        // The golden angle in radians. The sqrt radius makes each slot cover equal area. Every
        // slot ends up 2.5..30.5 blocks up, and its z is negative, which puts it behind the
        // anchor.
        float theta = i * 2.3999631F;
        float x = p * Mth.cos(theta) * 30.0F;
        float y = p * Mth.sin(theta) * 14.0F;
        // Bend the disc onto an arc 22..27 blocks behind the anchor.
        float az = x / 22.0F;
        // Slot 0 works out to about (2.65, 16.5, -21.84).
        float depth = 22.0F + 5.0F * frac(i * 0.4142136F);
        return new Vector3f(Mth.sin(az) * depth, 16.5F + y, -Mth.cos(az) * depth);
    }

    /** Per-gate size variance: 1.7..3.5, seeded off the slot so it reads deliberate. */
    public static float size(int i) {
        // frac is below 1, so sizes stay under 3.5.
        return 1.7F + 1.8F * frac(i * 0.324718F + 0.11F);
    }

    /** A gate's world position (the blade spawns here). */
    public static Vec3 gate(Vec3 anchor, float yaw, int gate) {
        Vector3f l = local(gate);
        Vec3 forward = forward(yaw);
        Vec3 right = right(yaw);
        return anchor.add(right.scale(l.x)).add(0.0, l.y, 0.0).add(forward.scale(l.z));
    }

    /**
     * A gate's launch direction: mostly forward, tapered slightly toward the centre line
     * and down for the higher gates.
     */
    public static Vec3 facing(float yaw, int gate) {
        Vector3f l = local(gate);
        Vec3 forward = forward(yaw);
        Vec3 right = right(yaw);
        // Every slot sits above y=2, so every gate tilts downward. The higher the gate, the
        // steeper the tilt.
        return forward.scale(3.0).add(right.scale(-l.x * 0.1)).add(0.0, -(l.y - 2.0) * 0.08, 0.0).normalize();
    }

    public static Vec3 forward(float yaw) {
        // Yaw 0 faces +z. right() is forward() turned a quarter turn clockwise seen from above.
        float r = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(r), 0.0, Mth.cos(r));
    }

    public static Vec3 right(float yaw) {
        float r = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.cos(r), 0.0, -Mth.sin(r));
    }

    // ---------------------------------------------------------------------------------------
    // LAUNCH TIMING — blade k leaves on a tick given by a power curve, so launches come
    // closer together as the volley goes on.
    // ---------------------------------------------------------------------------------------

    public static int launchTick(int k) {
        float t = (k + 1.0F) / BLADES; // (0,1]
        // Blade k leaves at floor(131.2 * ((k+1)/120)^0.68). k=0 gives tick 5 and k=119 gives tick
        // 131, so every blade is out well before VOLLEY_TICKS. The exponent is below 1, so the
        // gaps between launches shrink.
        return Mth.floor(131.2F * (float) Math.pow(t, 0.68));
    }

    /** Gate drawn for launch k: coprime stride across all 64 gates. */
    public static int gateOf(int k) {
        // 7 shares no factor with 64, so launches 0..63 use each gate exactly once and launch k+64
        // reuses launch k's gate. k=0 gives gate 3, k=1 gives 10, and k=9 wraps to 2.
        return Math.floorMod(k * 7 + 3, GATES);
    }

    private static float frac(float v) {
        return v - Mth.floor(v);
    }

    @Override
    public void tick() {
        long started = GsWatchdog.start();
        // The finally block records the timing even when the tick throws.
        try {
            watchedTick();
        } finally {
            GsWatchdog.end("ArsenalEntity.tick", started);
        }
    }

    private void watchedTick() {
        super.tick();
        if (!counted) {
            counted = true;
            // The counted flag pairs this single enter(ARSENAL) with a single leave(ARSENAL), however
            // often remove() runs.
            GsPresence.enter(GsPresence.ARSENAL);
        }

        // The client advances its own clock for smooth animation and snaps to the server's age
        // only when the two drift more than 2 ticks apart.
        if (level().isClientSide) {
            this.stageAge++;
            int served = this.entityData.get(DATA_STAGE_AGE);
            if (Math.abs(served - this.stageAge) > 2) {
                this.stageAge = served;
            }
            if (FMLEnvironment.dist.isClient()) {
                ArsenalParticles.ambient(this);
            }
            return;
        }

        this.stageAge++;
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        ServerLevel level = (ServerLevel) level();

        // Only a living, loaded caster keeps the wall open. Any other case forces CLOSE and skips
        // the rest of this tick. This is why the OPEN and VOLLEY branches can cast caster to
        // LivingEntity.
        Entity caster = caster(level);
        boolean standing = caster instanceof LivingEntity living && living.isAlive() && !living.isRemoved();
        if (standing) {
            setPos(caster.getX(), caster.getY(), caster.getZ());
        } else if (stage() != STAGE_CLOSE) {
            advance(STAGE_CLOSE);
            return;
        }

        switch (stage()) {
            case STAGE_OPEN -> {
                // advance() sets the age to 0 and the next tick increments it first, so an age of
                // 1 marks the first tick of a stage.
                if (this.stageAge == 1) {
                    ArsenalFx.opens(level, position());
                }
                if (this.stageAge >= OPEN_TICKS) {
                    advance(STAGE_VOLLEY);
                }
            }
            case STAGE_VOLLEY -> {
                // Targets are refreshed on ticks 1, 11, 21 and so on. In between, launch() only
                // drops the ones that have died.
                if (this.stageAge % 10 == 1) {
                    look(level, (LivingEntity) caster);
                }
                // Launch ticks are floored, so several blades can fall due on the same tick; the
                // loop fires every due blade, and a late tick catches up on all of them.
                while (this.launched < BLADES && this.stageAge >= launchTick(this.launched)) {
                    launch(level, (LivingEntity) caster, this.launched);
                    this.launched++;
                }
                // The grand gate: mark the colossus's target, then place the gate
                // GRAND_BACK behind it (away from the caster side) and GRAND_HEIGHT up.
                if (this.stageAge == GRAND_OPEN) {
                    Vec3 mark = mark(level, (LivingEntity) caster);
                    // This is the horizontal direction from the mark toward the anchor, so the
                    // gate stands on the caster's side of the mark. With a mark 30 blocks ahead,
                    // the gate ends up 12 blocks ahead of the caster and 36 up.
                    Vec3 back = new Vec3(getX() - mark.x, 0.0, getZ() - mark.z);
                    // A mark within one block of the anchor gives no usable direction, so the
                    // wall's own backward direction is used instead.
                    if (back.lengthSqr() < 1.0) {
                        back = forward(yaw()).scale(-1.0);
                    } else {
                        back = back.normalize();
                    }
                    Vec3 gate = mark.add(back.scale(GRAND_BACK)).add(0.0, GRAND_HEIGHT, 0.0);
                    this.entityData.set(DATA_GRAND, new Vector3f((float) mark.x, (float) mark.y, (float) mark.z));
                    this.entityData.set(DATA_GRAND_GATE, new Vector3f((float) gate.x, (float) gate.y, (float) gate.z));
                    ArsenalFx.grandOpens(level, grand());
                }
                if (this.stageAge == GRAND_LAUNCH) {
                    level.addFreshEntity(BladeEntity.colossus(level, this, grand(), grandMark(), power));
                    ArsenalFx.drawsColossus(level, grand());
                }
                if (this.stageAge >= VOLLEY_TICKS) {
                    advance(STAGE_CLOSE);
                }
            }
            default -> {
                if (this.stageAge == 1) {
                    ArsenalFx.closes(level, position());
                    if (caster instanceof ServerPlayer player) {
                        // Counts are reported once, on the first close tick, and only to a player
                        // caster.
                        GsAdvancements.armed(player, this.landed, this.launched);
                    }
                }
                if (this.stageAge >= CLOSE_TICKS) {
                    discard();
                }
            }
        }
    }

    private void advance(int stage) {
        this.entityData.set(DATA_STAGE, stage);
        this.stageAge = 0;
        this.entityData.set(DATA_STAGE_AGE, 0);
    }

    private void look(ServerLevel level, LivingEntity caster) {
        targets.clear();
        // The box reaches 12 below and 24 above. The distance check then trims it to a sphere of
        // radius REACH.
        AABB box = new AABB(getX() - REACH, getY() - 12.0, getZ() - REACH,
                getX() + REACH, getY() + 24.0, getZ() + REACH);
        for (LivingEntity found : level.getEntitiesOfClass(LivingEntity.class,
                box, e -> hostile(e, caster, this.casterId)
                        && e.distanceToSqr(this) <= REACH * REACH)) {
            targets.add(found);
        }
        targets.sort(Comparator.comparingDouble(e -> e.distanceToSqr(this)));
        // Keeps only the SPREAD nearest.
        if (targets.size() > SPREAD) {
            targets.subList(SPREAD, targets.size()).clear();
        }
    }

    private void launch(ServerLevel level, LivingEntity caster, int k) {
        int g = gateOf(k);
        Vec3 from = gate(position(), yaw(), g);
        Vec3 out = facing(yaw(), g);
        // Drop dead targets, then cycle through the rest so consecutive launches fan
        // across different enemies.
        targets.removeIf(e -> !e.isAlive());
        // Indexing by k mod size spreads consecutive blades across different targets. For example,
        // with 3 targets, blades 0, 1 and 2 hit targets 0, 1 and 2, and blade 3 returns to target
        // 0.
        LivingEntity target = targets.isEmpty() ? null : targets.get(k % targets.size());
        Vec3 aim = target != null
                ? target.getBoundingBox().getCenter()
                : groundAhead(level, caster, k);
        BladeEntity blade = new BladeEntity(level, this, from, out, target, aim, power, k);
        level.addFreshEntity(blade);
        ArsenalFx.launched(level, from, k);
    }

    /** No target in range: drop the blade on a seeded patch of ground in front of the caster. */
    private Vec3 groundAhead(ServerLevel level, LivingEntity caster, int k) {
        // Seeded per blade. The spread is ±0.7 rad (about ±40°) off the facing direction, and the
        // reach is 10..24 blocks. For k=1 that gives about 9.5° and 15.4 blocks.
        float spread = (frac(k * 0.618034F) - 0.5F) * 1.4F;
        float reach = 10.0F + 14.0F * frac(k * 0.381966F);
        Vec3 dir = forward(yaw() + spread * 57.295776F);
        Vec3 high = position().add(dir.scale(reach)).add(0.0, 6.0, 0.0);
        BlockHitResult hit = level.clip(new ClipContext(high, high.add(0.0, -24.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // If the downward ray hits nothing, the aim falls back to the anchor's own height.
        return hit.getType() == HitResult.Type.MISS ? high.add(0.0, -6.0, 0.0) : hit.getLocation();
    }

    /**
     * The grand gate's mark: the target with the most others within 8 blocks, so the
     * colossus lands in the thick of it; without targets, the ground 20 blocks ahead.
     */
    private Vec3 mark(ServerLevel level, LivingEntity caster) {
        // This refreshes targets, so the mark uses current positions.
        look(level, caster);
        LivingEntity best = null;
        // Starting at -1 means the first target wins even when nobody has neighbours. Ties keep
        // the earlier, nearer target, since look() sorts by distance.
        int crowd = -1;
        for (LivingEntity t : targets) {
            int near = 0;
            for (LivingEntity o : targets) {
                // 64 is 8 squared, so this counts targets within 8 blocks.
                if (o != t && o.distanceToSqr(t) < 64.0) {
                    near++;
                }
            }
            if (near > crowd) {
                crowd = near;
                best = t;
            }
        }
        if (best != null) return best.position();

        Vec3 high = position().add(forward(yaw()).scale(20.0)).add(0.0, 8.0, 0.0);
        BlockHitResult hit = level.clip(new ClipContext(high, high.add(0.0, -32.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS ? high.add(0.0, -8.0, 0.0) : hit.getLocation();
    }

    /**
     * This is called from within the package each time a blade lands, and feeds the count reported
     * at close.
     */
    void landed() {
        this.landed++;
    }

    /**
     * Hostility test: living, not an armor stand, not the caster, not a creative or
     * spectator player, not allied to the caster and not a pet owned by the caster.
     */
    public static boolean hostile(LivingEntity target, @Nullable Entity caster, @Nullable UUID casterId) {
        // The cheap identity checks run before the alliance and ownership lookups.
        if (!target.isAlive() || target == caster || target instanceof ArmorStand) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (caster != null && target.isAlliedTo(caster)) return false;
        return !(target instanceof TamableAnimal tame
                && casterId != null && casterId.equals(tame.getOwnerUUID()));
    }

    @Nullable
    Entity caster(ServerLevel level) {
        // Null when there is no caster id, or when that entity is not loaded in this level.
        return this.casterId == null ? null : level.getEntity(this.casterId);
    }

    @Nullable
    UUID casterId() {
        return this.casterId;
    }

    @Override
    public void remove(RemovalReason reason) {
        if (counted) {
            counted = false;
            GsPresence.leave(GsPresence.ARSENAL);
        }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (counted) { counted = false; GsPresence.leave(GsPresence.ARSENAL); }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A stage change resets the client clock to the server's stage age, so per-stage
        // animations restart from the server's point.
        if (level().isClientSide && (DATA_STAGE.equals(key)
                || DATA_STAGE_AGE.equals(key) && entityData.get(DATA_STAGE_AGE) == 0)) {
            this.stageAge = this.entityData.get(DATA_STAGE_AGE);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Absent keys read as 0, so a tag without them restarts in OPEN with power 0.
        this.entityData.set(DATA_STAGE, tag.getInt("Stage"));
        this.entityData.set(DATA_YAW, tag.getFloat("Yaw"));
        this.stageAge = tag.getInt("StageAge");
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        this.power = tag.getFloat("Power");
        this.launched = tag.getInt("Launched");
        this.landed = tag.getInt("Landed");
        this.casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", stage());
        tag.putFloat("Yaw", yaw());
        tag.putInt("StageAge", this.stageAge);
        tag.putFloat("Power", this.power);
        tag.putInt("Launched", this.launched);
        tag.putInt("Landed", this.landed);
        if (this.casterId != null) {
            tag.putUUID("Caster", this.casterId);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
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
        // 256 squared, so the wall renders out to 256 blocks.
        return distance < 256.0 * 256.0;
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
