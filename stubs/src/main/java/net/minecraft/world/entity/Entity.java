// Stand-in for Minecraft's Entity: position, motion, rotation, box, fire, synced data and removal of anything in a level, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    protected static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Integer> DATA_TICKS_FROZEN = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.INT);
    private static final int FLAG_ONFIRE = 0, FLAG_SPRINTING = 3, FLAG_INVISIBLE = 5;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo, xOld, yOld, zOld;
    public boolean noPhysics, horizontalCollision, verticalCollision, hurtMarked, hasImpulse;
    protected boolean onGround;
    public float fallDistance;
    public int tickCount;
    public int invulnerableTime;
    private int remainingFireTicks;
    private final Set<String> tags = new HashSet<>();
    @Nullable private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder b = new SynchedEntityData.Builder(this);
        b.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        b.define(DATA_NO_GRAVITY, false);
        b.define(DATA_TICKS_FROZEN, 0);
        defineSynchedData(b);
        this.entityData = b.build();
        this.bb = makeBoundingBox();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // identity
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public SynchedEntityData getEntityData() { return entityData; }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return level.damageSources(); }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    // names
    public void sendSystemMessage(Component message) {}
    public Component getName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }

    // position
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return blockPosition; }
    public float getEyeHeight() { return type.getHeight() * 0.85f; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    public Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, position.x), Mth.lerp(partial, yo, position.y) + getEyeHeight(), Mth.lerp(partial, zo, position.z));
    }
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public AABB getBoundingBox() { return bb; }
    protected AABB makeBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + getBbHeight(), position.z + w);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = makeBoundingBox();
    }
    public void setOldPosAndRot() { xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ(); yRotO = yRot; xRotO = xRot; }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    // rotation
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Mth.clamp(xRot % 360f, -90f, 90f); }
    public float getYHeadRot() { return 0f; }
    public void setYHeadRot(float rot) {}
    public void setYBodyRot(float rot) {}
    public float getViewYRot(float partial) { return partial == 1f ? yRot : Mth.lerp(partial, yRotO, yRot); }
    public float getViewXRot(float partial) { return partial == 1f ? xRot : Mth.lerp(partial, xRotO, xRot); }
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cp = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }

    // motion
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 v) { setDeltaMovement(deltaMovement.add(v)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); hasImpulse = true; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return entityData.get(DATA_NO_GRAVITY); }
    public void setNoGravity(boolean noGravity) { entityData.set(DATA_NO_GRAVITY, noGravity); }
    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

    /** Moves by the given offset, stopped by any block with a collision shape (checked axis by axis, y first). */
    public void move(MoverType type, Vec3 by) {
        if (noPhysics) { setPos(getX() + by.x, getY() + by.y, getZ() + by.z); return; }
        // Minecraft resolves y first and then takes the larger of the two horizontal moves first;
        // this stub always goes y, then x, then z, and ignores the mover type.
        AABB box = getBoundingBox();
        double dy = collide(box, 1, by.y);
        box = box.move(0, dy, 0);
        double dx = collide(box, 0, by.x);
        box = box.move(dx, 0, 0);
        double dz = collide(box, 2, by.z);
        horizontalCollision = dx != by.x || dz != by.z;
        verticalCollision = dy != by.y;
        onGround = verticalCollision && by.y < 0;
        if (onGround) fallDistance = 0; else if (dy < 0) fallDistance -= (float) dy;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        Vec3 v = getDeltaMovement();
        if (horizontalCollision) setDeltaMovement(dx != by.x ? 0 : v.x, v.y, dz != by.z ? 0 : v.z);
        if (verticalCollision) setDeltaMovement(getDeltaMovement().multiply(1, 0, 1));
    }

    /** How far the box can travel along one axis (0 x, 1 y, 2 z) before it meets a solid block. */
    private double collide(AABB box, int axis, double d) {
        if (d == 0) return 0;
        double e = 1e-7;
        int x0 = Mth.floor(box.minX + e), x1 = Mth.floor(box.maxX - e), y0 = Mth.floor(box.minY + e), y1 = Mth.floor(box.maxY - e);
        int z0 = Mth.floor(box.minZ + e), z1 = Mth.floor(box.maxZ - e);
        double lo = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ, hi = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
        int from = d > 0 ? Mth.floor(hi - e) + 1 : Mth.floor(lo + e) - 1, to = d > 0 ? Mth.floor(hi + d) : Mth.floor(lo + d);
        for (int c = from; d > 0 ? c <= to : c >= to; c += d > 0 ? 1 : -1) {
            int ax0 = axis == 0 ? c : x0, ax1 = axis == 0 ? c : x1, ay0 = axis == 1 ? c : y0, ay1 = axis == 1 ? c : y1, az0 = axis == 2 ? c : z0, az1 = axis == 2 ? c : z1;
            for (int x = ax0; x <= ax1; x++) for (int y = ay0; y <= ay1; y++) for (int z = az0; z <= az1; z++) {
                BlockPos p = new BlockPos(x, y, z);
                // Here any block with a non-empty collision shape stops the box at the face of its
                // whole cell; Minecraft collides against the shape's own boxes, other entities'
                // shapes and the world border, and lets entities step up ledges.
                if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty())
                    return d > 0 ? Math.min(d, c - hi) : Math.max(d, (c + 1) - lo);
            }
        }
        return d;
    }

    /** Gravity, move and drag for simple bodies (items, falling blocks, orbs, tnt). */
    protected void applyGravityAndMove(double drag) {
        setDeltaMovement(getDeltaMovement().add(0, -getGravity(), 0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(drag));
        if (onGround) setDeltaMovement(getDeltaMovement().multiply(0.7, -0.5, 0.7));
    }

    // distances
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // tick
    public void tick() { baseTick(); }

    public void baseTick() {
        xOld = xo = getX(); yOld = yo = getY(); zOld = zo = getZ();
        xRotO = xRot; yRotO = yRot;
        tickCount++;
        // This tick handles only fire and falling below the world; Minecraft's baseTick also deals
        // with water, lava and portals.
        if (!level.isClientSide && remainingFireTicks > 0) {
            if (fireImmune()) setRemainingFireTicks(Math.max(0, remainingFireTicks - 4));
            else {
                if (remainingFireTicks % 20 == 0) hurt(damageSources().onFire(), 1.0f);
                setRemainingFireTicks(remainingFireTicks - 1);
            }
        }
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
    }

    protected void onBelowWorld() { discard(); }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }
    protected void markHurt() { hurtMarked = true; }
    /**
     * In this stub only removal gives immunity; Minecraft's check also covers the invulnerable
     * flag and fire damage to fire-immune entities.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved(); }
    public boolean isAttackable() { return true; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    protected boolean canRide(Entity vehicle) { return true; }
    public boolean shouldRenderAtSqrDistance(double d) {
        double size = getBoundingBox().getSize() * 64.0;
        if (Double.isNaN(size)) size = 64.0;
        return d < size * size;
    }
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean isSpectator() { return false; }

    // fire and frost
    public boolean fireImmune() { return type.fireImmune(); }
    /**
     * The on-fire flag changes at once here; Minecraft's setter only stores the count, and
     * baseTick refreshes the flag on the server.
     */
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; setSharedFlag(FLAG_ONFIRE, ticks > 0); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) setRemainingFireTicks(ticks); }
    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0f)); }
    public int getTicksFrozen() { return entityData.get(DATA_TICKS_FROZEN); }
    public void setTicksFrozen(int ticks) { entityData.set(DATA_TICKS_FROZEN, ticks); }
    public int getTicksRequiredToFreeze() { return 140; }
    public boolean isFullyFrozen() { return getTicksFrozen() >= getTicksRequiredToFreeze(); }
    /**
     * Always true here, whereas Minecraft's Entity refuses entity types tagged as freeze immune.
     */
    public boolean canFreeze() { return true; }

    // flags
    protected boolean getSharedFlag(int flag) { return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0; }
    protected void setSharedFlag(int flag, boolean on) {
        byte b = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (on ? b | 1 << flag : b & ~(1 << flag)));
    }
    public boolean isSprinting() { return getSharedFlag(FLAG_SPRINTING); }
    public void setSprinting(boolean on) { setSharedFlag(FLAG_SPRINTING, on); }
    public void setInvisible(boolean on) { setSharedFlag(FLAG_INVISIBLE, on); }

    // life
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public final void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    /**
     * Minecraft's setRemoved also makes the entity stop riding and tells its level callback, so
     * the level drops it; this stub only records the first reason.
     */
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    /** Called once the level stops tracking this entity, whatever removed it. */
    public void onRemovedFromLevel() {}

    // synced data
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
    @Override public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    /** What a server sends to announce this entity to clients. */
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(this, tracker);
    }

    @Override public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(), getName().getString(), id, getX(), getY(), getZ());
    }

    public enum RemovalReason {
        KILLED, DISCARDED
    }
}
