/*
 * Runs an automated capture pass over a singleplayer world when the evdalix.probe system property
 * is set. Each client tick advances a counter, and after a settle period the tick handler steps
 * each selected subject through spawn, shoot and clear phases. Work that changes the world is
 * queued onto the integrated server thread with server.execute, while screenshots are grabbed on
 * the client thread. setUp must run before the first spawn, because spawn and every Spawner read
 * the ground point it stores. The static fields carry the schedule from tick to tick, and the
 * client stops once every selected subject is done.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.entity.ArenaEntity;
import com.evdalix.entity.ArsenalEntity;
import com.evdalix.entity.BloomEntity;
import com.evdalix.entity.BoltEntity;
import com.evdalix.entity.CleaveEntity;
import com.evdalix.entity.CoffinEntity;
import com.evdalix.entity.GateEntity;
import com.evdalix.entity.GazeEntity;
import com.evdalix.entity.GripEntity;
import com.evdalix.entity.IceAgeEntity;
import com.evdalix.entity.PhoenixEntity;
import com.evdalix.entity.ReckoningEntity;
import com.evdalix.entity.StillnessEntity;
import com.evdalix.entity.SunEntity;
import com.evdalix.entity.ThreadsEntity;
import com.evdalix.entity.ThunderDragonEntity;
import com.evdalix.entity.TreeEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The shader probe. Drives a singleplayer world by itself: spawns each FX
 * subject in front of a fixed camera, takes screenshots at set ticks (named
 * by whether a shader pack is in use), clears the stage and moves on, then
 * quits. Runs windowed.
 */
@EventBusSubscriber(modid = "evdalix", value = Dist.CLIENT)
public final class ShaderProbe {

    /** Enabled with -Devdalix.probe=true; otherwise the probe does nothing. */
    public static final boolean ENABLED = Boolean.getBoolean("evdalix.probe");

    /**
     * Record mode (-Devdalix.probe.record=true): instead of discrete shots,
     * dump a frame every tick through each subject's lifetime.
     */
    private static final boolean RECORD = Boolean.getBoolean("evdalix.probe.record");
    /**
     * Record-mode frame number: reset to 0 at each spawn, incremented once per grabbed frame and
     * written five digits wide, so frames sort in order.
     */
    private static int frame = 0;
    /** Client ticks before the stage is set up. */
    private static final int SETTLE = 120;
    /** Ticks after the last shot before the subject is cleared. */
    private static final int AFTER = 12;
    /** Ticks between clearing one subject and spawning the next. */
    private static final int BETWEEN = 30;

    /**
     * A probe subject. {@code shots} are subject-age ticks to capture at;
     * the camera stands {@code back} blocks behind the stand point, aiming
     * {@code lookUp} above it; {@code spawn} places the subject. The camera
     * sits at -Z and looks toward +Z.
     */
    private record Subject(String name, int[] shots, double back, double lookUp,
                           Spawner spawn) {}

    /**
     * Places one subject's entities; spawn calls it on the server thread after the camera player
     * has been moved.
     */
    @FunctionalInterface
    private interface Spawner {
        void spawn(ServerLevel level, Vec3 at, ServerPlayer player);
    }

    /** Shot ticks for a subject. */
    private static int[] at(int... shots) {
        // Returns the varargs array as given. Ticks count from the spawn tick and should ascend:
        // each shot is scheduled at spawnedAt plus its value, so a smaller value just fires on the
        // next tick. Record mode uses the last entry as the end of the run.
        return shots;
    }

    /**
     * Every vanilla entity a spawner adds gets this tag, so clear can find and discard it along
     * with the mod's own entities.
     */
    private static final String PROP = "evdalix_probe";

    /**
     * List order is run order. Names go into screenshot file names and are also the keys matched
     * by only() and LIFT.
     */
    private static final List<Subject> SUBJECTS = List.of(
        new Subject("heaven_gate", at(90), 30, 24,
            (l, at, p) -> l.addFreshEntity(new GateEntity(l, at, p, 30, 28))),
        // the star is added first, then released onto the stand point
        new Subject("reckoning", at(45), 30, 18, (l, at, p) -> {
            ReckoningEntity star = new ReckoningEntity(l, p, 30, 14, 100);
            l.addFreshEntity(star);
            star.release(at);
        }),
        new Subject("black_coffin", at(75), 26, 8,
            (l, at, p) -> l.addFreshEntity(new CoffinEntity(l, at, p, 30, 5.5f))),
        new Subject("sunfall", at(120), 50, 60,
            (l, at, p) -> l.addFreshEntity(new SunEntity(l, at, p, 30, 24, l.getSunAngle(0f)))),
        // steep shot: the subject is too tall to fit a flat view
        new Subject("the_gaze", at(90), 60, 100,
            (l, at, p) -> l.addFreshEntity(new GazeEntity(l, at, p, 30, 30))),
        new Subject("skybreak", at(90), 40, 30,
            (l, at, p) -> l.addFreshEntity(new BoltEntity(l, at, p, 30, 24))),
        new Subject("colosseum", at(90), 40, 14,
            (l, at, p) -> l.addFreshEntity(new ArenaEntity(l, at, p, 30, 17))),
        new Subject("world_tree", at(110), 40, 20,
            (l, at, p) -> l.addFreshEntity(new TreeEntity(l, at, p, 30, 20))),
        new Subject("voidgrip", at(60), 40, 24,
            (l, at, p) -> l.addFreshEntity(new GripEntity(l, at, p, 30, 18))),
        new Subject("thousand_blades", at(20, 70, 120, 150, 172, 186, 196, 230), 40, 22, (l, at, p) -> {
            // the caster: a tagged armor stand facing the camera
            ArmorStand stand = new ArmorStand(l, at.x, at.y, at.z);
            // In Minecraft, yaw 180 faces -Z, toward the camera. Body and head yaw are set as well
            // so the whole model turns, not only the entity's facing value.
            stand.setYRot(180f);
            stand.setYBodyRot(180f);
            stand.setYHeadRot(180f);
            stand.addTag(PROP);
            l.addFreshEntity(stand);
            // targets: husks frozen in place on the ground around the stand
            double[][] ally = {
                {-10, -10}, {10, -12}, {-16, -18}, {14, -20}, {-6, -24}, {8, -26},
                {-22, -6}, {22, -8}};
            // Each pair is an (x, z) offset from the stand point; negative z is the camera side.
            // The y value comes from the heightmap, so each husk stands on the surface.
            for (double[] a : ally) {
                Husk soldier = EntityType.HUSK.create(l);
                // EntityType.create can return null; that slot is then skipped, so fewer husks
                // than offsets may appear.
                if (soldier == null) continue;
                double x = at.x + a[0], z = at.z + a[1];
                // MOTION_BLOCKING_NO_LEAVES gives the first free Y above the top solid non-leaf
                // block, so husks stand on the ground rather than on tree canopies.
                int gy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
                soldier.moveTo(x, gy, z, 0f, 0f);
                // With AI off the husks keep their positions and facing for the whole shot
                // sequence.
                soldier.setNoAi(true);
                // Amplifier 4 is Resistance V, which blocks all damage in vanilla. 600 ticks
                // outlasts the last shot at 230. The two false flags mean not ambient and no
                // particles, so no effect swirls appear in the frames.
                soldier.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE,
                    600, 4, false, false));
                soldier.addTag(PROP);
                l.addFreshEntity(soldier);
            }
            // Added after the stand and husks are already in the level, and given the stand rather
            // than the ground point.
            l.addFreshEntity(new ArsenalEntity(l, stand, 30f, 180f));
        }),
        new Subject("phoenix", at(14, 44, 100, 170, 214, 230, 238, 256, 270, 310), 68, 30, (l, at, p) -> {
            // the caster stands off to the side, behind the stage
            ArmorStand cmd = new ArmorStand(l, at.x + 10.0, at.y, at.z - 48.0);
            cmd.setYRot(0f);
            cmd.addTag(PROP);
            // Heightmap of the caster's own column, so it stands on the terrain there and not at
            // the stand point's height.
            int sy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.floor(at.x + 10.0), net.minecraft.util.Mth.floor(at.z - 48.0));
            // Yaw 0 faces +Z, so the caster looks toward the stage, away from the camera.
            cmd.moveTo(at.x + 10.0, sy, at.z - 48.0, 0f, 0f);
            l.addFreshEntity(cmd);
            double[][] ally = {
                {0, 0}, {4, 5}, {-20, 0}, {20, 3}, {0, 20}, {-34, 0}, {34, 2},
                {0, 34}};
            // The {0, 0} entry puts a husk exactly on the stand point, where the PhoenixEntity is
            // also given the location.
            for (double[] a : ally) {
                Husk m = EntityType.HUSK.create(l);
                if (m == null) continue;
                double x = at.x + a[0], z = at.z + a[1];
                int gy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
                m.moveTo(x, gy, z, 180f, 0f);
                m.setNoAi(true);
                // 600 ticks of each effect covers the last shot at 310 plus record mode's 30-tick
                // tail (340).
                m.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE,
                    600, 4, false, false));
                // Fire Resistance is given here in addition to Resistance.
                m.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE,
                    600, 0, false, false));
                m.addTag(PROP);
                l.addFreshEntity(m);
            }
            l.addFreshEntity(new PhoenixEntity(l, cmd, at, 30f));
        }),
        new Subject("thunder_dragon", at(40, 120, 200, 260, 290, 305, 314, 318, 330, 365), 135, 48, (l, at, p) -> {
            // The caster stands 4 blocks on the camera side of the stand point, on the terrain of
            // that column.
            int sy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.floor(at.x), net.minecraft.util.Mth.floor(at.z - 4));
            ArmorStand stand = new ArmorStand(l, at.x, sy, at.z - 4);
            stand.setYRot(0f);
            stand.moveTo(at.x, sy, at.z - 4, 0f, 0f);
            stand.addTag(PROP);
            l.addFreshEntity(stand);
            double[][] ally = {
                {8, 4}, {0, 0}, {12, 6}, {-14, 4}, {6, -12}, {-8, 14},
                {20, -4}, {-20, -8}, {2, 22}, {16, 16}, {-16, 18}};
            // Stays null until the first husk is created, which is what lets the setNoAi call
            // below tell the first husk from the rest.
            Husk quarry = null;
            for (double[] a : ally) {
                Husk m = EntityType.HUSK.create(l);
                if (m == null) continue;
                double x = at.x + a[0], z = at.z + a[1];
                int gy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
                m.moveTo(x, gy, z, 180f, 0f);
                // the first husk keeps its AI and becomes the dragon's quarry;
                // the rest stand still, all facing the camera
                m.setNoAi(quarry != null);
                // 900 ticks covers the last shot at 365 plus the 30-tick record tail (395).
                m.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE,
                    900, 4, false, false));
                m.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE,
                    900, 0, false, false));
                m.addTag(PROP);
                l.addFreshEntity(m);
                // setPersistenceRequired keeps the quarry from despawning naturally. If every
                // create call returns null, the dragon is built with a null quarry.
                if (quarry == null) { m.setPersistenceRequired(); quarry = m; }
            }
            l.addFreshEntity(new ThunderDragonEntity(l, stand, quarry, 30f));
        }),
        new Subject("full_bloom", at(20, 45, 75, 100, 150, 220, 280, 300, 320), 85, 24, (l, at, p) -> {
            // The caster stands 50 blocks on the camera side on its own column's surface; the
            // camera is 85 blocks back, so the caster is in view too.
            int sy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.floor(at.x), net.minecraft.util.Mth.floor(at.z - 50));
            ArmorStand stand = new ArmorStand(l, at.x, sy, at.z - 50);
            stand.moveTo(at.x, sy, at.z - 50, 0f, 0f);
            stand.addTag(PROP);
            l.addFreshEntity(stand);
            double[][] ally = {
                {0, 8}, {12, 4}, {-14, 6}, {6, -14}, {-8, 18}, {24, -6},
                {-26, -10}, {4, 30}, {30, 22}, {-30, 24}};
            for (double[] a : ally) {
                Husk m = EntityType.HUSK.create(l);
                if (m == null) continue;
                double x = at.x + a[0], z = at.z + a[1];
                int gy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
                m.moveTo(x, gy, z, 180f, 0f);
                m.setNoAi(true);
                m.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE,
                    900, 4, false, false));
                m.addTag(PROP);
                l.addFreshEntity(m);
            }
            l.addFreshEntity(new BloomEntity(l, stand, at, 30f));
        }),
        new Subject("ice_age", at(15, 35, 60, 100, 150, 200, 232, 247, 252, 262, 285), 125, 24, (l, at, p) -> {
            // Same layout as full_bloom: the caster is 50 blocks toward the camera and the husk
            // offsets are identical. The camera sits 125 blocks back, with 18 extra blocks of
            // height from LIFT.
            int sy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.floor(at.x), net.minecraft.util.Mth.floor(at.z - 50));
            ArmorStand stand = new ArmorStand(l, at.x, sy, at.z - 50);
            stand.moveTo(at.x, sy, at.z - 50, 0f, 0f);
            stand.addTag(PROP);
            l.addFreshEntity(stand);
            double[][] ally = {
                {0, 8}, {12, 4}, {-14, 6}, {6, -14}, {-8, 18}, {24, -6},
                {-26, -10}, {4, 30}, {30, 22}, {-30, 24}};
            for (double[] a : ally) {
                Husk m = EntityType.HUSK.create(l);
                if (m == null) continue;
                double x = at.x + a[0], z = at.z + a[1];
                int gy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
                m.moveTo(x, gy, z, 180f, 0f);
                m.setNoAi(true);
                m.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE,
                    900, 4, false, false));
                m.addTag(PROP);
                l.addFreshEntity(m);
            }
            l.addFreshEntity(new IceAgeEntity(l, stand, at, 30f));
        }),
        new Subject("crimson_threads", at(15, 35, 50, 80, 130, 190, 206, 212, 225, 232, 245, 262), 82, 20, (l, at, p) -> {
            // Unlike the other casters, this stand is on the stand point itself, dropped onto the
            // surface of that column.
            int sy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.floor(at.x), net.minecraft.util.Mth.floor(at.z));
            ArmorStand stand = new ArmorStand(l, at.x, sy, at.z);
            stand.moveTo(at.x, sy, at.z, 0f, 0f);
            stand.addTag(PROP);
            l.addFreshEntity(stand);
            double[][] ally = {
                {0, 12}, {12, 6}, {-14, 8}, {8, -16}, {-10, 20}, {24, -6},
                {-26, -10}, {4, 30}, {30, 18}, {-28, 22}, {18, 26}, {-18, -22},
                {32, 4}, {-34, 0}};
            for (double[] a : ally) {
                Husk m = EntityType.HUSK.create(l);
                if (m == null) continue;
                double x = at.x + a[0], z = at.z + a[1];
                int gy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
                m.moveTo(x, gy, z, 180f, 0f);
                m.setNoAi(true);
                m.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE,
                    900, 4, false, false));
                m.addTag(PROP);
                l.addFreshEntity(m);
            }
            l.addFreshEntity(new ThreadsEntity(l, stand, 30f));
        }),
        new Subject("dimension_cut", at(10, 18, 21, 22, 24, 30, 45, 70, 85, 90, 92, 96, 110), 66, 12, (l, at, p) -> {
            // The caster is 25 blocks toward the camera; with the camera 66 blocks back it is 41
            // blocks in front of the lens.
            int sy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.floor(at.x), net.minecraft.util.Mth.floor(at.z - 25));
            ArmorStand stand = new ArmorStand(l, at.x, sy, at.z - 25);
            stand.moveTo(at.x, sy, at.z - 25, 0f, 0f);
            stand.addTag(PROP);
            l.addFreshEntity(stand);
            // a wide line of husks across the stage for the cut to sweep through
            double[][] ally = {
                {0, 0}, {8, 2}, {-9, -2}, {16, -1}, {-18, 1}, {26, 3},
                {-27, -3}, {34, 0}, {-36, 2}, {4, 12}, {-6, -13}, {20, 14},
                {-22, -12}};
            for (double[] a : ally) {
                Husk hp = EntityType.HUSK.create(l);
                if (hp == null) continue;
                double x = at.x + a[0], z = at.z + a[1];
                int gy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
                hp.moveTo(x, gy, z, 180f, 0f);
                hp.setNoAi(true);
                hp.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE,
                    900, 4, false, false));
                hp.addTag(PROP);
                l.addFreshEntity(hp);
            }
            l.addFreshEntity(new CleaveEntity(l, stand, at, 0f, 30f));
        }),
        new Subject("stilled_world", at(6, 12, 18, 40, 80, 120, 150, 168, 176, 179, 186, 200, 230), 16, 3, (l, at, p) -> {
            int sy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.floor(at.x), net.minecraft.util.Mth.floor(at.z));
            ArmorStand stand = new ArmorStand(l, at.x, sy, at.z);
            stand.moveTo(at.x, sy, at.z, 0f, 0f);
            // Invisible, so only the StillnessEntity effect and the mobs show in frames.
            stand.setInvisible(true);
            stand.addTag(PROP);
            l.addFreshEntity(stand);
            // a mix of husks and sheep (every third), turned to different
            // yaws, with AI left on
            double[][] ally = {
                {-5, -6}, {6, -4}, {-10, 2}, {9, 3}, {0, 6}, {-14, 10},
                {14, 12}, {-4, 14}, {6, 18}, {-18, -2}, {18, 0}};
            for (int i = 0; i < ally.length; i++) {
                double[] a = ally[i];
                // Sheep and Husk both extend PathfinderMob, so the casts hold. i = 2, 5 and 8 give
                // the three sheep.
                PathfinderMob soldier =
                    (i % 3 == 2) ? (PathfinderMob) EntityType.SHEEP.create(l)
                                 : (PathfinderMob) EntityType.HUSK.create(l);
                if (soldier == null) continue;
                double x = at.x + a[0], z = at.z + a[1];
                int gy = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
                // Yaw 180 plus 30 per index, so i = 0 faces the camera and i = 6 faces away (360).
                soldier.moveTo(x, gy, z, 180f + i * 30f, 0f);
                soldier.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE,
                    900, 4, false, false));
                soldier.addTag(PROP);
                // every other mob is launched upward so it is caught mid-air
                if (i % 2 == 1) soldier.setDeltaMovement(0, 0.75, 0);
                l.addFreshEntity(soldier);
                // the first eight mobs get four arrows each, in flight toward them
                if (i < 8) {
                    for (int k = 0; k < 4; k++) {
                        // Arrow k starts 16 blocks toward -X, 3 plus k/2 blocks above ground and 6
                        // minus k blocks toward the camera. For k = 0 that is (x-16, gy+3, z-6);
                        // each later arrow is shifted a little so the four do not overlap.
                        double ax = x - 16 + k * 0.6, ay = gy + 3 + k * 0.5,
                            az = z - 6 + k;
                        Arrow shaft = new Arrow(l, ax, ay, az,
                            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW), null);
                        // Unit vector from the arrow to a point 1.2 blocks above the target's
                        // feet.
                        Vec3 d = new Vec3(x - ax, gy + 1.2 - ay,
                            z - az).normalize();
                        // The 0.06 raises the aim slightly above the target point. Speed is 2.2
                        // and inaccuracy 0, so the arrows fly straight along the computed line.
                        shaft.shoot(d.x, d.y + 0.06, d.z, 2.2f, 0);
                        shaft.setBaseDamage(2);
                        // Tagged so clear removes arrows that are still in flight or stuck in the
                        // ground.
                        shaft.addTag(PROP);
                        l.addFreshEntity(shaft);
                    }
                }
            }
            l.addFreshEntity(new StillnessEntity(l, stand, 30f));
        })
    );

    /** Extra camera height for subjects that need to be seen from higher up. */
    private static final java.util.Map<String, Double> LIFT = java.util.Map.of(
        "thunder_dragon", 20.0,
        "full_bloom", 10.0,
        "ice_age", 18.0,
        "crimson_threads", 12.0,
        "dimension_cut", 6.0,
        "stilled_world", 1.0);

    /**
     * Computed once when the class loads, so evdalix.probe.only is read a single time per game
     * session.
     */
    private static final List<Subject> RUN = only();

    /**
     * -Devdalix.probe.only=name,name runs just the named subjects.
     */
    private static List<Subject> only() {
        // Names are split on commas and matched exactly, with no trimming, so "a, b" does not
        // match b. If no name matches, RUN is empty and the client stops at the first phase check
        // after setup.
        String want = System.getProperty("evdalix.probe.only", "");
        if (want.isBlank()) return SUBJECTS;
        List<String> names = List.of(want.split(","));
        return SUBJECTS.stream().filter(s -> names.contains(s.name())).toList();
    }

    /**
     * Starts at -1 so the first counted tick is 0. It only advances on ticks where a world, player
     * and integrated server all exist.
     */
    private static int clock = -1;
    /**
     * Makes the window-state log line print only once.
     */
    private static boolean quieted;
    /**
     * Index of the next entry in the current subject's shots array.
     */
    private static int shot;
    /**
     * Client tick at which the spawn was queued; every shot tick is added to this value.
     */
    private static int spawnedAt;

    /**
     * Position in RUN of the subject being staged.
     */
    private static int index;
    private static int phase; // 0 spawn · 1 shooting · 2 clearing
    /**
     * The earliest clock value at which the current phase may act; ticks before it return early.
     */
    private static int phaseAt;
    /**
     * Written by setUp and read by spawn, both on the server thread.
     */
    private static Vec3 ground;

    private ShaderProbe() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        // With no integrated server the probe never acts, so a multiplayer connection is never
        // driven.
        if (mc.level == null || mc.player == null || server == null) return;

        mc.options.pauseOnLostFocus = false; // we drive the window ourselves
        // silence all sound
        mc.options.getSoundSourceOptionInstance(net.minecraft.sounds.SoundSource.MASTER).set(0.0);
        // Frame cap is 60 in record mode and 30 otherwise.
        mc.options.framerateLimit().set(RECORD ? 60 : 30);
        // Vsync is turned off so the frame cap above is what limits rendering.
        mc.options.enableVsync().set(false);

        if (!quieted) {
            quieted = true;
            EvdaLix.LOGGER.info("[probe] window visible={} focused={}",
                org.lwjgl.glfw.GLFW.glfwGetWindowAttrib(mc.getWindow().getWindow(), org.lwjgl.glfw.GLFW.GLFW_VISIBLE),
                org.lwjgl.glfw.GLFW.glfwGetWindowAttrib(mc.getWindow().getWindow(), org.lwjgl.glfw.GLFW.GLFW_FOCUSED));
        }

        // stay windowed
        if (mc.getWindow().isFullscreen()) {
            // The option is cleared as well, so the saved setting matches the windowed state.
            mc.getWindow().toggleFullScreen();
            mc.options.fullscreen().set(false);
        }
        if (mc.screen != null) mc.setScreen(null); // kill autopauses
        // Incremented before the checks, so the SETTLE test sees tick 120 exactly once.
        clock++;

        // At tick 120 the stage is queued and the first spawn is set for tick 160. Returning here
        // keeps the phase switch from running on the setup tick.
        if (clock == SETTLE) {
            // hide the HUD so it does not show in the shots
            mc.options.hideGui = true;
            server.execute(() -> setUp(server));
            phase = 0;
            phaseAt = clock + 40;
            return;
        }
        if (clock < SETTLE || clock < phaseAt) return;

        // Checked before RUN.get, so an empty or finished list stops the client instead of
        // throwing.
        if (index >= RUN.size()) {
            EvdaLix.LOGGER.info("[probe] done, {} subjects", RUN.size());
            mc.stop();
            return;
        }
        Subject s = RUN.get(index);

        switch (phase) {
            case 0 -> {
                // spawnedAt is the client tick at which the spawn was queued, not when the server
                // ran it, so shot times are measured from the queueing.
                server.execute(() -> spawn(server, s));
                phase = 1;
                shot = 0;
                spawnedAt = clock;
                // For example, heaven_gate spawned at tick 160 is shot at 250.
                phaseAt = clock + s.shots()[0];
                // Record mode ignores the first shot tick and grabs a frame on every tick starting
                // with the next one.
                if (RECORD) { frame = 0; phaseAt = clock + 1; }
            }
            case 1 -> {
                if (RECORD) {
                    // one frame per tick until 30 ticks past the last shot tick
                    String set = Shaders.packInUse() ? "on" : "off";
                    // For example rec_on_phoenix_00042.png. Phoenix ends once 340 ticks have
                    // passed (310 + 30), after frames 00000 to 00339.
                    String name = String.format("rec_%s_%s_%05d.png", set, s.name(), frame++);
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {});
                    int[] shots = s.shots();
                    // Uses the last shot tick plus 30 as the end, so the shots array must have its
                    // largest value last.
                    boolean finished = clock - spawnedAt >= shots[shots.length - 1] + 30;
                    if (finished) { phase = 2; phaseAt = clock + AFTER; }
                    else phaseAt = clock + 1;
                    // Leaves the switch so the discrete-shot block below is skipped.
                    break;
                }
                {
                    String set = Shaders.packInUse() ? "on" : "off";
                    int[] shots = s.shots();
                    // A single-shot subject gives probe_off_heaven_gate.png; multi-shot subjects
                    // add the tick, as in probe_on_phoenix_14.png.
                    String name = "probe_" + set + "_" + s.name()
                        + (shots.length > 1 ? "_" + shots[shot] : "") + ".png";
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {});
                    EvdaLix.LOGGER.info("[probe] {} -> {}", s.name(), name);
                    shot++;
                    if (shot < shots.length) {
                        // Scheduled from spawnedAt, not from the current clock, so a late tick
                        // does not push back the shots after it.
                        phaseAt = spawnedAt + shots[shot];
                    } else {
                        phase = 2;
                        // Waits AFTER (12) ticks before clearing. Heaven_gate: shot at 250, clear
                        // at 262, next spawn at 292.
                        phaseAt = clock + AFTER;
                    }
                }
            }
            default -> {
                // Clear is queued on the server before the index moves on, so the next spawn,
                // queued BETWEEN (30) ticks later, runs after it.
                server.execute(() -> clear(server));
                index++;
                phase = 0;
                phaseAt = clock + BETWEEN;
            }
        }
    }

    /** Sets the stage: creative flight, fixed noon, clear weather, no mob spawning. */
    private static void setUp(IntegratedServer server) {
        // Uses the first player in the list, which the spawner and spawn also treat as the camera.
        ServerLevel level = server.overworld();
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        // Day time 6000 is noon in Minecraft.
        level.setDayTime(6000);
        // Arguments are 12000 ticks of clear weather, 0 of rain, not raining and not thundering.
        level.setWeatherParameters(12000, 0, false, false);
        // With the daylight cycle off, the noon set above holds for the whole run.
        server.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
        // Mob spawning is turned off so only the probe's own mobs appear in the frames.
        server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);

        // The stand point is 40 blocks +Z of the world spawn, on the surface and at the block
        // centre.
        BlockPos spawn = level.getSharedSpawnPos();
        int x = spawn.getX();
        int z = spawn.getZ() + 40;
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        ground = new Vec3(x + 0.5, y, z + 0.5);

        EvdaLix.LOGGER.info("[probe] subjects stand at {}", ground);
    }

    private static void spawn(IntegratedServer server, Subject s) {
        ServerLevel level = server.overworld();
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        player.removeAllEffects(); // effects from the last subject must not carry into the next shot
        // put the camera above the highest terrain between it and the stand point
        int cover = (int) ground.y;
        for (int back = 0; back <= (int) s.back(); back++) {
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                net.minecraft.util.Mth.floor(ground.x), net.minecraft.util.Mth.floor(ground.z - back));
            cover = Math.max(cover, top);
        }
        // Two blocks above the highest column, plus the subject's LIFT (0 if the name is not in
        // that map).
        double feet = cover + 2.0 + LIFT.getOrDefault(s.name(), 0.0);
        double eyeY = feet + player.getEyeHeight();
        // camera backs off along -Z; yaw 0 looks toward the stand. Pitch
        // aims from the eye at lookUp above the stand.
        double lookY = ground.y + s.lookUp();
        // A negative pitch looks up in Minecraft. Example: ground 64, feet 66, eye height 1.62
        // gives an eye at 67.62. Heaven_gate looks at 88 from 30 blocks back: atan2(20.38, 30) ≈
        // 34.2°, so the pitch is -34.2.
        float pitch = (float) -Math.toDegrees(Math.atan2(lookY - eyeY, s.back()));
        player.teleportTo(level, ground.x, feet, ground.z - s.back(),
            0f, net.minecraft.util.Mth.clamp(pitch, -89f, 89f));
        // Runs after the teleport, so a spawner sees the player already in place.
        s.spawn().spawn(level, ground, player);
    }

    private static void clear(IntegratedServer server) {
        ServerLevel level = server.overworld();
        // remove every mod entity plus every tagged probe prop
        java.util.List<net.minecraft.world.entity.Entity> ours =
            new java.util.ArrayList<>();
        // Any entity whose class name starts with com.evdalix.entity is removed, tagged or not.
        // The entities are collected into a list first so the level's collection is not changed
        // while it is being iterated.
        for (net.minecraft.world.entity.Entity e : level.getAllEntities()) {
            if (e.getClass().getName().startsWith("com.evdalix.entity")
                || e.getTags().contains(PROP)) ours.add(e);
        }
        ours.forEach(net.minecraft.world.entity.Entity::discard);
        // Removes effects again after clearing; spawn also does this before the next subject.
        server.getPlayerList().getPlayers().get(0).removeAllEffects();
    }
}
