package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.DragonParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.DragonFx;
import com.evdalix.registry.GsDamage;
import com.evdalix.registry.GsEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** A summoned thunder dragon. It gathers a storm cloud, emerges and circles while striking hostile
 * things with lightning, then climbs, hangs at the apex and dives onto its final target.
 *
 * <p>The head path is a pure function ({@link #at}) of flight time, entry angle, turn direction and
 * the final point, all of which are synced, so client and server trace the same path.
 *
 * <p>Strike targets are chosen on the server ({@code strike}); the strike count and the last strike
 * point are synced to the client. */
public class ThunderDragonEntity extends Entity {

    // ── the choreography: phase lengths in ticks; flight time t counts from the end of GATHER ─
    /** Ticks for which the storm cloud gathers (everything before the head appears). */
    public static final int GATHER = 40;
    /** Ticks the climb out of the cloud takes (the head rises from the cloud into its orbit). */
    public static final int EMERGE = 34;
    /** Ticks between lightning strikes. */
    public static final int STRIKE_EVERY = 13;
    /** Number of lightning strikes. */
    public static final int STRIKES = 12;

    /** Flight tick at which the climb begins. */
    public static final int T_CLIMB = 204;
    /** Ticks the climb lasts. */
    public static final int CLIMB = 46;
    /** Flight tick at which it hangs at the apex. */
    public static final int T_HANG = T_CLIMB + 46;
    public static final int HANG = 12;
    /** Flight tick at which it turns over and dives. */
    public static final int T_DIVE = T_HANG + HANG;
    public static final int DIVE = 13;
    /** Flight tick at which the dive lands. */
    public static final int T_IMPACT = T_DIVE + DIVE;

    // ── the shape ────────────────────────────────────────────────────────────────────────────
    /** Height of the apex above the entity. */
    public static final float APEX = 120.0f;
    /** Steady travel speed through the air (blocks/tick). */
    public static final float SPEED = 3.2f;
    /** Body length in world units. */
    public static final float LENGTH = 150.0f;

    // ── the finale ──────────────────────────────────────────────────────────────────────────
    public static final float POUR_RATE = 4.0f;
    /**
     * 150 / 3.2 = 46.875 ticks for the body to pass, divided by 4 gives 11.72, rounded up to 12.
     */
    public static final int POUR = Mth.ceil(LENGTH / SPEED / POUR_RATE);          // 12 ticks
    public static final int FADE = 34;
    /**
     * 40 + 275 + 12 + 34 = 361 ticks in all.
     */
    public static final int LIFE = GATHER + T_IMPACT + POUR + FADE;

    // ── derived sizes ───────────────────────────────────────────────────────────────────────
    public static final float CLOUD_HEIGHT = 48.0f;
    public static final float CLOUD_RADIUS = 64.0f;
    public static final float ORBIT = 40.0f;
    public static final float ORBIT_HEIGHT = 30.0f;
    public static final float HEAVE = 7.0f;
    public static final float SWAY = 6.0f;
    public static final float REACH = 64.0f;

    public static final float STRIKE_SHARE = 0.25f, STRIKE_GROWTH = 0.12f;
    public static final float POUR_SHARE = 0.15f;
    public static final float FINALE_SHARE = 3.0f, FINALE_BLAST = 30.0f;
    public static final float POUR_RADIUS = 16.0f;
    public static final float CLOSING_SHARE = 0.6f;

    // ── synced data ─────────────────────────────────────────────────────────────────────────
    private static final EntityDataAccessor<Integer> DATA_AGE = SynchedEntityData.defineId(ThunderDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float>   DATA_ENTRY = SynchedEntityData.defineId(ThunderDragonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float>   DATA_TURN = SynchedEntityData.defineId(ThunderDragonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Vector3f> DATA_FINAL = SynchedEntityData.defineId(ThunderDragonEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> DATA_STRIKES = SynchedEntityData.defineId(ThunderDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> DATA_STRIKE_AT = SynchedEntityData.defineId(ThunderDragonEntity.class, EntityDataSerializers.VECTOR3);

    @Nullable private UUID casterId;
    /** Whatever the spell was aimed at, if anything — the thing it goes for at the end. */
    @Nullable private UUID quarryId;
    private float power = 20f;
    private int age;
    private int strikes;
    private int kills;
    private boolean counted;
    private final Set<UUID> struck = new HashSet<>();
    private final Set<UUID> dead = new HashSet<>();
    /** Angle (radians) the climb winds through. */
    private static final float CLIMB_TURN = 4.2f;

    public ThunderDragonEntity(EntityType<? extends ThunderDragonEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public ThunderDragonEntity(Level level, LivingEntity caster, float power) {
        this(level, caster, null, power);
    }

    /** @param quarry the thing the spell was aimed at, or {@code null} to be sent where the caster
     *                looks */
    public ThunderDragonEntity(Level level, LivingEntity caster, @Nullable LivingEntity quarry, float power) {
        this(GsEntities.THUNDER_DRAGON.get(), level);
        // A Minecraft yaw of 0 faces +Z, which gives this forward vector.
        float yaw = caster.getYRot() * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        // it rises where it is sent: the quarry's position, or where the caster looks
        Vec3 centre = caster.position().add(forward.scale(20.0));
        if (quarry != null) {
            this.quarryId = quarry.getUUID();
            centre = quarry.position();
            // and it enters heading for the quarry, not straight down the caster's nose
            Vec3 toward = centre.subtract(caster.position());
            Vec3 flat = new Vec3(toward.x, 0, toward.z);
            // A quarry directly above or below the caster gives no horizontal direction, so the
            // caster's facing is kept.
            if (flat.lengthSqr() > 1.0e-4) forward = flat.normalize();
        }
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(centre.x), Mth.floor(centre.z));
        // ground height at that point, but never more than 6 blocks above the caster
        this.setPos(centre.x, Math.min(y, caster.getY() + 6.0), centre.z);
        this.casterId = caster.getUUID();
        this.power = power;
        // The entry angle points back along forward, so the emergence and the orbit start on the
        // caster's side of the centre.
        this.entityData.set(DATA_ENTRY, (float) Math.atan2(-forward.z, -forward.x));
        // The sign of turn sets the direction of every winding of the path.
        this.entityData.set(DATA_TURN, caster.getRandom().nextBoolean() ? 1f : -1f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_AGE, 0);
        builder.define(DATA_ENTRY, 0f);
        builder.define(DATA_TURN, 1f);
        builder.define(DATA_FINAL, new Vector3f());
        builder.define(DATA_STRIKES, 0);
        builder.define(DATA_STRIKE_AT, new Vector3f());
    }

    /** Age in ticks, with partial tick. */
    public float age(float partial) { return this.age + partial; }

    /** Age within the flight proper (negative while it still only gathers). */
    public float flight(float partial) { return this.age + partial - GATHER; }

    public float entry() { return this.entityData.get(DATA_ENTRY); }
    public float turn() { return this.entityData.get(DATA_TURN); }
    public Vector3f finalPoint() { return this.entityData.get(DATA_FINAL); }
    public int strikes() { return this.entityData.get(DATA_STRIKES); }

    public Vec3 strikeAt() {
        Vector3f c = this.entityData.get(DATA_STRIKE_AT);
        return new Vec3(c.x, c.y, c.z);
    }

    /** The storm cloud's centre, world space. */
    public Vec3 cloud() { return this.position().add(0, CLOUD_HEIGHT, 0); }

    /** Storm strength, 0..1: it builds over the gather and fades out over the last {@code FADE} ticks. */
    public float storm(float partial) {
        float a = this.age + partial;
        if (a < GATHER) return a / GATHER;
        // The fade starts at age 327 and reaches 0 at 361, the tick the entity is discarded.
        return 1f - Mth.clamp((a - (LIFE - FADE)) / FADE, 0f, 1f);
    }

    // ── THE PATH — a pure function of time, entry and turn ──────────────────────────────────
    // Positions are relative to the entity, with up = +Y.

    /** Orbit position: a slow precession whose radius and height wobble with the angle, so it is
     * not a plain circle. */
    public static Vector3f ring(float t, float entry, float turn) {
        // At 0.08 rad per tick, the 170 orbit ticks (T_CLIMB - EMERGE) sweep 13.6 rad, a little
        // over two turns. The sign of turn sets the direction.
        float a = entry + turn * 0.08f * t;
        // The radius ranges from 34 to 46 blocks.
        float r = ORBIT + SWAY * Mth.sin(a * 3f);
        // The height ranges from 23 to 37 blocks above the entity.
        float h = ORBIT_HEIGHT + HEAVE * Mth.sin(a * 2f + 0.7f);
        return new Vector3f(
                r * Mth.cos(a),
                h,
                r * Mth.sin(a));
    }

    /** Head position at flight time {@code t}, across every phase of the flight. */
    public static Vector3f at(float t, float entry, float turn, Vector3f last) {
        // Before the flight, the head waits at height 46, just under the cloud centre at 48, which
        // is where the emergence starts from.
        if (t <= 0) return new Vector3f(0, 46f, 0);
        if (t < EMERGE) {
            // rising out of the cloud into its orbit — C1 Hermite, so it joins the orbit smoothly
            float u = t / EMERGE;
            Vector3f p0 = new Vector3f(0, 46f, 0);
            // The outward start tangent has magnitude 30 (CLOUD_HEIGHT * 0.625) and dips downward,
            // so the head swoops out of the cloud before it rises into the orbit.
            Vector3f m0 = new Vector3f(Mth.cos(entry), -0.9f, Mth.sin(entry)).mul(CLOUD_HEIGHT * 0.625f);
            Vector3f p1 = ring(0, entry, turn);
            // Hermite tangents are per unit of u, and u spans EMERGE ticks, so the per-tick orbit
            // velocity is scaled by 34 to match the orbit's speed where the two join.
            Vector3f m1 = ringVelocity(0, entry, turn).mul(EMERGE);
            return hermite(p0, m0, p1, m1, u);
        }
        if (t < T_CLIMB) {
            return ring(t - EMERGE, entry, turn);
        }
        if (t < T_HANG) {
            // u reaches exactly 1 at T_HANG only while T_HANG - T_CLIMB equals CLIMB; both are 46
            // now, and if they differ the climb would overshoot or stop short of the apex.
            float u = (t - T_CLIMB) / CLIMB;
            return climb(u, entry, turn);
        }
        if (t < T_DIVE) {
            // hanging at the apex, drifting outward in a small arc
            float u = (t - T_HANG) / HANG;
            Vector3f top = climb(1f, entry, turn);
            float a = entry + turn * (CLIMB_TURN + 1.6f * u);
            // Both offsets are zero at u = 0, so the hang starts exactly at the climb's top. The
            // vertical bob peaks at SWAY halfway through and returns to 0 when the dive starts.
            return new Vector3f(top).add(Mth.cos(a) * 4f * u, SWAY * Mth.sin(Mth.PI * u), Mth.sin(a) * 4f * u);
        }
        if (t < T_IMPACT) {
            // the dive: eases quadratically from the apex onto the final point
            float u = (t - T_DIVE) / DIVE;
            // The dive starts from the last hang position; t just below T_DIVE falls in the hang
            // branch, so this recursion ends after one step.
            Vector3f from = at(T_DIVE - 0.01f, entry, turn, last);
            // Easing by u squared makes the dive start slowly and accelerate onto the final point.
            return new Vector3f(from).lerp(new Vector3f(last), u * u);
        }
        return new Vector3f(last);
    }

    /** The climb, over {@code u} in 0..1: from the end of the orbit it spirals inward while rising
     * to the apex. */
    public static Vector3f climb(float u, float entry, float turn) {
        Vector3f from = ring(T_CLIMB - EMERGE, entry, turn);
        float a0 = (float) Math.atan2(from.z, from.x);
        float r0 = (float) Math.sqrt(from.x * from.x + from.z * from.z);
        // Smoothstep makes the radius shrink slowly at both ends of the climb.
        float k = u * u * (3f - 2f * u);
        float a = a0 + turn * CLIMB_TURN * u;
        float r = Mth.lerp(k, r0, 6f);
        // An exponent above 1 makes the height gain slow at first and faster toward the apex.
        float h = Mth.lerp((float) Math.pow(u, 1.4), from.y, APEX);
        return new Vector3f(Mth.cos(a) * r, h, Mth.sin(a) * r);
    }

    /** Velocity of the orbit (central difference) for phase blending. */
    private static Vector3f ringVelocity(float t, float entry, float turn) {
        // The two samples are one tick apart, so the difference is the velocity per tick.
        return ring(t + 0.5f, entry, turn).sub(ring(t - 0.5f, entry, turn));
    }

    private static Vector3f hermite(Vector3f p0, Vector3f m0, Vector3f p1, Vector3f m1, float u) {
        float u2 = u * u, u3 = u2 * u;
        return new Vector3f(p0).mul(2 * u3 - 3 * u2 + 1)
                .add(new Vector3f(m0).mul(u3 - 2 * u2 + u))
                .add(new Vector3f(p1).mul(-2 * u3 + 3 * u2))
                .add(new Vector3f(m1).mul(u3 - u2));
    }

    /** Head position relative to the entity, at {@code partial} ticks into this one. */
    public Vector3f head(float partial) {
        return at(flight(partial), entry(), turn(), finalPoint());
    }

    /** The flight tick the {@code n}th strike lands on. */
    public static int strikeTime(int n) { return GATHER + 2 + n * STRIKE_EVERY; }

    @Override
    public void tick() {
        long started = GsWatchdog.start();
        try {
            watchedTick();
        } finally {
            GsWatchdog.end("ThunderDragonEntity.tick", started);
        }
    }

    private void watchedTick() {
        super.tick();
        this.age++;
        // registered once with the presence counter, released again in remove() or onRemovedFromLevel()
        if (!counted) { counted = true; GsPresence.enter(GsPresence.THUNDER_DRAGON); }

        if (this.level().isClientSide) {
            int served = this.entityData.get(DATA_AGE);
            // The client snaps to the server's age only when it drifts by more than 2 ticks;
            // smaller differences keep the client's own count.
            if (Math.abs(served - this.age) > 2) this.age = served;
            // The particle code runs only on a physical client.
            if (FMLEnvironment.dist.isClient()) {
                DragonParticles.tick(this);
            }
            return;
        }
        // The server sends its age every tick for clients to correct against.
        this.entityData.set(DATA_AGE, this.age);
        ServerLevel level = (ServerLevel) this.level();
        Entity caster = this.casterId == null ? null : level.getEntity(this.casterId);
        // t is negative during the gather, and the flight phases below compare against it, not
        // against age.
        int t = this.age - GATHER;

        // head position in world space
        Vec3 head = this.position().add(vec(head(0f)));

        // ── the gathering cloud, then the emergence ──
        if (this.age == 1) DragonFx.gathers(level, cloud());
        // Rumbles come at ages 6, 18 and 30.
        if (this.age < GATHER && this.age % 12 == 6) DragonFx.rumbles(level, cloud(), this.age);
        if (t == 0) DragonFx.emerges(level, cloud());

        // ── the orbit: crackling thunder every 24 ticks ──
        if (t > 0 && t < T_CLIMB && t % 24 == 0) DragonFx.crackles(level, head, t);

        // ── twelve lightning strikes ──
        if (this.strikes < STRIKES && t == strikeTime(this.strikes)) strike(level, caster, head);

        // ── the climb and the apex ──
        if (t == T_CLIMB) DragonFx.climbs(level, head);
        // at the apex it picks its final target: the quarry, or failing that the densest crowd
        if (t == T_HANG) { chooseFinal(level, caster); DragonFx.coils(level, head); }
        if (t == T_DIVE) DragonFx.dives(level, head);

        // ── the great bolt ──
        Vec3 last = this.position().add(vec(finalPoint()));
        // Here radius 30 stretches to 45 blocks, and at power 20 the full damage is 60 times the
        // multiplier.
        if (t == T_IMPACT) {
            DragonFx.impact(level, last);
            blast(level, caster, FINALE_BLAST, FINALE_SHARE, true);
        }
        // Pour blasts land at t = 278, 281 and 284; the last pour tick, 287, belongs to the
        // closing blast.
        if (t > T_IMPACT && t < T_IMPACT + POUR && (t - T_IMPACT) % 3 == 0) {
            DragonFx.pours(level, last, t - T_IMPACT);
            blast(level, caster, POUR_RADIUS, POUR_SHARE, false);
        }
        // t = 287; the radius of 20.8 stretches to 31.2 blocks.
        if (t == T_IMPACT + POUR) {
            DragonFx.finale(level, last);
            blast(level, caster, 20.8f, CLOSING_SHARE, true);
            if (caster instanceof ServerPlayer sp) GsAdvancements.unleashed(sp, this.strikes, this.kills);
        }

        // Age 361 is flight tick 321, which is T_IMPACT + POUR + FADE.
        if (this.age >= LIFE) this.discard();
    }

    /** One strike: hurts and ignites every hostile thing within reach of the chosen target, or of a
     * spot on the ground if there is no target. */
    private void strike(ServerLevel level, @Nullable Entity caster, Vec3 head) {
        LivingEntity target = choose(level, caster, head);
        Vec3 point;
        if (target != null) {
            point = target.getBoundingBox().getCenter();
        } else {
            // nothing to take it: it falls on the ground along a golden-angle spiral round the entity
            float a = this.strikes * 2.39996f;
            // The distance cycles through 12, 16, 20 and 24 blocks.
            float r = 12f + 4f * (this.strikes % 4);
            double x = this.getX() + Mth.cos(a) * r, z = this.getZ() + Mth.sin(a) * r;
            point = new Vec3(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z)), z);
        }
        float dmg = (float) (double) GsConfig.COMMON.damageMultiplier.get();
        // The growth factor runs from 1.0 on the first strike to 2.32 on the twelfth; at power 20
        // the damage goes from 5 to 11.6 times the multiplier.
        float grow = 1f + STRIKE_GROWTH * this.strikes;
        // The strike radius goes from 6 blocks to 12.6 blocks.
        float radius = 6f + 0.6f * this.strikes;
        // at most maxTargets things are hit
        int cap = GsConfig.COMMON.maxTargets.get();
        int caught = 0;
        for (LivingEntity p : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(point, point).inflate(radius), p -> ArsenalEntity.hostile(p, caster, this.casterId))) {
            // Once cap things are hit, the rest are skipped. Which ones get hit depends on the
            // order the level returns them in, and a cap of 0 hits nothing.
            if (p.distanceToSqr(point) > radius * radius || caught >= cap) {
                continue;
            }
            caught++;
            // Clearing the hurt cooldown lets a strike land on something hurt only a moment ago.
            p.invulnerableTime = 0;
            hurt(level, caster, p, this.power * STRIKE_SHARE * grow * dmg);
            p.igniteForSeconds(3f);
            // Remembered so that choose() passes over this thing while others remain.
            this.struck.add(p.getUUID());
        }
        this.strikes++;
        this.entityData.set(DATA_STRIKES, this.strikes);
        this.entityData.set(DATA_STRIKE_AT, new Vector3f((float) point.x, (float) point.y, (float) point.z));
        DragonFx.strikes(level, point, this.strikes);
    }

    /** The thing the spell was aimed at, if it is still alive and within 80 blocks horizontally. */
    @Nullable
    private LivingEntity quarry(ServerLevel level) {
        if (this.quarryId == null || !(level.getEntity(this.quarryId) instanceof LivingEntity q) || !q.isAlive()) {
            return null;
        }
        double dx = q.getX() - this.getX(), dz = q.getZ() - this.getZ();
        // 6400 is 80 squared, checked horizontally only.
        return dx * dx + dz * dz > 6400.0 ? null : q;
    }

    /** The next thing to be struck: the quarry if it still stands; else the nearest hostile thing,
     * preferring monsters and things not yet struck. */
    @Nullable
    private LivingEntity choose(ServerLevel level, @Nullable Entity caster, Vec3 from) {
        LivingEntity q = quarry(level);
        if (q != null) return q;
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // The search is centred on the entity, not the head: 64 blocks across and 24 up or down.
        AABB box = new AABB(position(), position()).inflate(CLOUD_RADIUS, 24.0, CLOUD_RADIUS);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> ArsenalEntity.hostile(e, caster, this.casterId))) {
            // The penalties outweigh any distance inside the search box, so unstruck monsters come
            // first, then unstruck other things, then struck monsters, then struck others. This
            // holds while squared distances stay under 500,000 (about 707 blocks).
            double score = e.distanceToSqr(from)
                    + (this.struck.contains(e.getUUID()) ? 1e6 : 0)
                    + (e instanceof Enemy ? 0 : 500_000);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Where the bolt will fall: the quarry if it still stands; else the hostile thing with the most
     * others within 12 blocks, monsters strongly preferred; else the entity's own position. */
    private void chooseFinal(ServerLevel level, @Nullable Entity caster) {
        LivingEntity q = quarry(level);
        if (q != null) {
            Vec3 rel = q.position().subtract(this.position());
            // Half a block above the feet.
            this.entityData.set(DATA_FINAL, new Vector3f((float) rel.x, (float) rel.y + 0.5f, (float) rel.z));
            return;
        }
        List<LivingEntity> all = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(CLOUD_RADIUS, 24.0, CLOUD_RADIUS),
                e -> ArsenalEntity.hostile(e, caster, this.casterId)));
        LivingEntity best = null;
        int crowd = -1;
        for (LivingEntity t : all) {
            // A monster starts at 100, so it beats any non-monster unless that one has at least
            // 100 more neighbours. On a tie the earlier entity in the list keeps the spot.
            int near = t instanceof Enemy ? 100 : 0;
            for (LivingEntity o : all) if (o != t && o.distanceToSqr(t) < 144) near++;
            if (near > crowd) { crowd = near; best = t; }
        }
        // With nothing hostile in range, the bolt falls at (0, 0.5, 0) relative to the entity.
        Vec3 point = best != null ? best.position() : this.position();
        Vec3 rel = point.subtract(this.position());
        this.entityData.set(DATA_FINAL, new Vector3f((float) rel.x, (float) rel.y + 0.5f, (float) rel.z));
    }

    /** Damages every hostile thing round the final point, with falloff beyond {@code radius}; a
     * finishing blast reaches further, knocks things back and sets them alight. */
    private void blast(ServerLevel level, @Nullable Entity caster, float radius, float share, boolean finishing) {
        float dmg = (float) (double) GsConfig.COMMON.damageMultiplier.get();
        Vec3 at = this.position().add(vec(finalPoint()));
        float reach = radius * (finishing ? 1.5f : 1f);
        // at most maxTargets things are hit
        int cap = GsConfig.COMMON.maxTargets.get();
        int caught = 0;
        for (LivingEntity p : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(reach), p -> ArsenalEntity.hostile(p, caster, this.casterId))) {
            double d = p.position().distanceTo(at);
            if (d > reach || caught >= cap) {
                continue;
            }
            caught++;
            // Falloff runs linearly from 1 at radius to 0 at reach. For the finale, radius 30
            // gives reach 45, and d = 37.5 gives 0.5. A non-finishing blast has reach == radius,
            // so every hit takes the d <= radius branch and the division is never reached.
            float falloff = d <= radius ? 1f : (float) (1.0 - (d - radius) / (reach - radius));
            p.invulnerableTime = 0;
            hurt(level, caster, p, this.power * share * dmg * falloff);
            if (finishing) {
                Vec3 push = p.position().subtract(at);
                Vec3 hf = new Vec3(push.x, 0, push.z);
                // Something straight above the centre is pushed along +X rather than by a
                // zero-length vector.
                hf = hf.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : hf.normalize();
                p.push(hf.x * 2.2 * falloff, 1.0 * falloff, hf.z * 2.2 * falloff);
                // This makes the server send the new motion to the client.
                p.hurtMarked = true;
                p.igniteForSeconds(5f);
            }
        }
    }

    private void hurt(ServerLevel level, @Nullable Entity caster, LivingEntity target, float amount) {
        boolean alive = target.isAlive();
        target.hurt(GsDamage.thunderDragon(level, caster == null ? this : caster), amount);
        // A kill counts only if this hit took the target from alive to dead, and each UUID counts
        // once.
        if (alive && !target.isAlive() && this.dead.add(target.getUUID())) this.kills++;
    }

    private static Vec3 vec(Vector3f v) { return new Vec3(v.x, v.y, v.z); }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // The flag ensures leave() runs once per enter(), even if remove is called again.
        if (counted) {
            counted = false;
            GsPresence.leave(GsPresence.THUNDER_DRAGON);
        }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (counted) { counted = false; GsPresence.leave(GsPresence.THUNDER_DRAGON); }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // not persisted: a loaded dragon is discarded at once
        this.discard();
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    @Override public boolean isPickable() { return false; }

    /**
     * The entity renders out to 384 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 384.0 * 384.0; }
}
