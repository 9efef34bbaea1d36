/*
 * Renders every grip entity within 400 blocks of the camera once translucent blocks have been
 * drawn. render drops the per-entity cache when the client level changes, then hands each grip to
 * draw. draw fetches or builds that grip's cached layout and works in grip-local coordinates. It
 * draws the block models (isles, rubble) through the game's shared buffers, then cages, tethers
 * and marks in the glow type, then the ground band in the floor type. The glow and floor types go
 * through this class's own immediate buffer. The static CACHE and lastLevel are the only state
 * kept across frames.
 */
package com.evdalix.client;

import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.GripEntity;
import com.evdalix.entity.Terrain;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws grip entities: floating isles of end stone and obsidian, rubble lifted
 * off the floor, energy cages and tethers around caught targets, and the
 * boundary band on the ground. Per-entity geometry is cached by entity id.
 */
public final class GripRenderer {

    /**
     * RGB colours with components in 0..1; FORCE tints rings, tethers and the boundary band, HOT
     * the bright accents and shockwave, MARK the floor dashes and ticks.
     */
    private static final float[] FORCE = {0.62F, 0.24F, 0.94F};
    private static final float[] HOT = {0.92F, 0.62F, 1.0F};
    private static final float[] MARK = {0.86F, 0.30F, 0.98F};
    /**
     * Rings per cage; cages picks axes by index 0, 1 and default, so any ring past the third
     * reuses the default axis formula.
     */
    private static final int RINGS = 3;
    /**
     * Base cage radius in blocks; also sets the inward line span (1.5x and 0.6x) and the tether
     * end height above a target.
     */
    private static final float CAGE = 1.9F;
    /**
     * Stone count at detail 2 or more; lower detail builds half, 20.
     */
    private static final int RUBBLE = 40;
    /**
     * Maximum camera distance, compared squared (160000) against distanceToSqr.
     */
    private static final double VIEW = 400.0;

    /**
     * Backing memory for the private immediate source, starting at 262144 bytes; only glow and
     * floor geometry is requested from it.
     */
    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(1 << 18);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);

    /** One block of an isle, in local units then scaled. */
    private record Slab(float x, float y, float z, float size, BlockState state) {}

    /**
     * x and z are the offset from the grip, y the rest height before scaling by the grip's seized
     * value, turn the starting yaw, spin radians per tick, phase the bob offset.
     */
    private record Isle(float x, float y, float z, float turn, float spin,
            float phase, List<Slab> slabs) {}

    private record Stone(float x, float z, float lift, float size, float spin,
            float phase, BlockState state) {}

    /**
     * Layout built once per entity id and then reused every frame until the cache is cleared.
     */
    private static final class Cached {
        List<Isle> isles;
        List<Stone> rubble;
        Terrain floor;
    }

    /**
     * Keyed by entity id, which is only unique within one level, so render clears it whenever the
     * level object changes.
     */
    private static final Map<Integer, Cached> CACHE = new HashMap<>();
    /**
     * Held weakly so this field alone does not keep an old level reachable; a cleared reference
     * never equals a live level, which also forces a reset.
     */
    private static WeakReference<ClientLevel> lastLevel = new WeakReference<>(null);

    private GripRenderer() {}

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!GsPresence.any(GsPresence.GRIP)) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        if (lastLevel.get() != level) {
            CACHE.clear();
            lastLevel = new WeakReference<>(level);
        }
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        // Fraction of the current tick, used to interpolate all grip animation values.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        boolean any = false;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof GripEntity grip)) continue;
            if (grip.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) continue;
            any = true;
            draw(pose, grip, level, partial, eye, camera);
        }
        // If nothing was drawn this frame, stale layouts are dropped; while any grip is drawn,
        // entries for grips that have gone away stay in the cache.
        if (any) BUFFERS.endBatch();
        else if (!CACHE.isEmpty()) CACHE.clear();
    }

    private static void draw(PoseStack pose, GripEntity grip, ClientLevel level,
            float partial, Vec3 eye, Camera camera) {
        int detail = GsConfig.CLIENT.detail.get();
        // Overall presence of the grip; at 0.004 or less nothing is drawn and no layout is built.
        float here = grip.seized(partial);
        if (here <= 0.004F) return;
        float radius = grip.radius();
        float age = grip.tickCount + partial;
        float risen = grip.risen(partial);
        float slam = grip.slam(partial);
        // Radius and detail are captured only on first build, so later changes to either have no
        // effect until the cache is cleared.
        Cached cached = CACHE.computeIfAbsent(grip.getId(),
                id -> build(grip, level, radius, detail));
        pose.pushPose();
        // Everything below is expressed relative to the grip, with the camera offset folded into
        // the pose.
        pose.translate(grip.getX() - eye.x, grip.getY() - eye.y, grip.getZ() - eye.z);
        Matrix4f m = pose.last().pose();
        // Camera position in grip-local space, used when facing the cage lines toward the viewer.
        Vector3f viewer = new Vector3f((float) (eye.x - grip.getX()),
                (float) (eye.y - grip.getY()), (float) (eye.z - grip.getZ()));
        Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1.0F);
        Vector3f up = new Vector3f(camera.getUpVector());

        // Solid blocks go through the shared world buffers.
        MultiBufferSource.BufferSource world = Minecraft.getInstance()
                .renderBuffers().bufferSource();
        isles(pose, world, cached, here, age, detail);
        rubble(pose, world, cached, risen, slam, age, detail);
        // Flushes all pending layers of the shared source so the block models are submitted before
        // any glow is drawn.
        world.endBatch();

        // Energy first, ground after it.
        VertexConsumer glow = BUFFERS.getBuffer(GsRenderTypes.glow());
        // Target positions relative to the grip, shared by cages, tethers and marks.
        List<Vec3> caught = caught(grip, level);
        cages(m, glow, caught, right, up, viewer, age, slam);
        tethers(m, glow, cached, caught, here, age);
        marks(m, glow, cached, caught, radius, age, slam, detail);
        BUFFERS.endBatch(GsRenderTypes.glow());
        VertexConsumer floor = BUFFERS.getBuffer(GsRenderTypes.floor());
        ground(m, floor, cached, radius, here, age, slam, detail);
        BUFFERS.endBatch(GsRenderTypes.floor());
        pose.popPose();
    }

    /** Floating islands, dropping in from above as the grip closes. */
    private static void isles(PoseStack pose, MultiBufferSource buffers, Cached cached,
            float here, float age, int detail) {
        if (detail < 1) return;
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        // Packed full block and sky light, so the models look fully lit wherever the grip is.
        int light = 0xF000F0;
        for (Isle isle : cached.isles) {
            // Bob of up to 1.4 blocks with a period of about 524 ticks; phase staggers the isles.
            float bob = Mth.sin(age * 0.012F + isle.phase()) * 1.4F;
            float arrive = 1.0F - here;
            for (Slab slab : isle.slabs()) {
                pose.pushPose();
                // Isles sink into place as presence rises: at here 0.5 an isle sits at half its
                // rest height plus 20 blocks, and at here 1 it sits at rest.
                pose.translate(isle.x(), isle.y() * here + bob + arrive * 40.0F,
                        isle.z());
                // The yaw is applied before the slab offset, so the whole isle turns about its own
                // centre.
                pose.mulPose(Axis.YP.rotation(isle.turn() + age * isle.spin()));
                pose.translate(slab.x(), slab.y(), slab.z());
                pose.scale(slab.size(), slab.size(), slab.size());
                // Shifts the unit block model so it is centred on the slab position and scales
                // about its centre.
                pose.translate(-0.5F, -0.5F, -0.5F);
                blocks.renderSingleBlock(slab.state(), pose, buffers, light,
                        OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
    }

    /** Tumbling stones lifted off the floor. */
    private static void rubble(PoseStack pose, MultiBufferSource buffers, Cached cached,
            float risen, float slam, float age, int detail) {
        if (detail < 1 || risen <= 0.01F) return;
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        int light = 0xF000F0;
        for (Stone stone : cached.rubble) {
            // Base height comes from the cached Terrain at the stone's column, plus its own lift
            // scaled by risen.
            float y = cached.floor.lift(stone.x(), stone.z()) + stone.lift() * risen;
            pose.pushPose();
            pose.translate(stone.x(), y, stone.z());
            pose.mulPose(Axis.YP.rotation(age * stone.spin() + stone.phase()));
            pose.mulPose(Axis.XP.rotation(age * stone.spin() * 0.7F));
            pose.scale(stone.size(), stone.size(), stone.size());
            pose.translate(-0.5F, -0.5F, -0.5F);
            blocks.renderSingleBlock(stone.state(), pose, buffers, light,
                    OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    /** Spinning rings and inward-drawn lines around each caught target. */
    private static void cages(Matrix4f m, VertexConsumer vc, List<Vec3> caught,
            Vector3f right, Vector3f up, Vector3f viewer, float age, float slam) {
        // Alpha multiplier that rises from 1 at no slam to 3.5 at full slam.
        float heat = 1.0F + slam * 2.5F;
        for (Vec3 at : caught) {
            Vector3f centre = new Vector3f((float) at.x, (float) at.y, (float) at.z);
            for (int i = 0; i < RINGS; i++) {
                // Rings 0, 1 and 2 turn at 0.06, 0.095 and 0.13 radians per tick, and odd rings
                // turn the other way.
                float turn = age * (0.06F + i * 0.035F) * (i % 2 == 0 ? 1.0F : -1.0F);
                // Ring 0 stays horizontal; the other two precess with tilted axes, ring 2 more
                // upright than ring 1.
                Vector3f axis = switch (i) {
                    case 0 -> new Vector3f(0.0F, 1.0F, 0.0F);
                    case 1 -> new Vector3f(Mth.cos(turn * 0.3F), 0.25F,
                            Mth.sin(turn * 0.3F)).normalize();
                    default -> new Vector3f(Mth.sin(turn * 0.2F), 0.7F,
                            Mth.cos(turn * 0.2F)).normalize();
                };
                // a and b form an orthonormal pair in the plane of the ring.
                Vector3f a = perpendicular(axis);
                Vector3f b = new Vector3f(axis).cross(a).normalize();
                // The radius breathes between 0.64 and 1.0 of CAGE, about 1.22 to 1.9 blocks.
                float r = CAGE * (0.82F + 0.18F * Mth.sin(age * 0.09F + i));
                Geo.ringIn(m, vc, centre, a, b, r * 0.94F, r, 28, turn, 1.0F,
                        FORCE[0], FORCE[1], FORCE[2], 0.85F * heat, 0.20F * heat);
            }
            // Lines drawn inward toward the target.
            for (int i = 0; i < 4; i++) {
                // Four spokes 90 degrees apart, rotating at 0.05 radians per tick, running from
                // 2.85 to 1.14 blocks out at the target's mid-height.
                float a = age * 0.05F + (float) (Math.PI * 2.0 * i / 4.0);
                Vector3f from = new Vector3f(centre).add(Mth.cos(a) * CAGE * 1.5F, 0.0F,
                        Mth.sin(a) * CAGE * 1.5F);
                Vector3f to = new Vector3f(centre).add(Mth.cos(a) * CAGE * 0.6F, 0.0F,
                        Mth.sin(a) * CAGE * 0.6F);
                Geo.taper(m, vc, from, to, viewer, 0.02F, 0.16F, HOT[0], HOT[1], HOT[2],
                        0.0F, 0.9F * heat);
            }
        }
    }

    /** A tether from each caught target to an isle, with a bright pulse travelling along it. */
    private static void tethers(Matrix4f m, VertexConsumer vc, Cached cached,
            List<Vec3> caught, float here, float age) {
        // Also keeps the modulo below from dividing by zero.
        if (cached.isles.isEmpty()) return;
        // Lines are faced toward a fixed point 40 blocks above the grip, not toward the camera.
        Vector3f viewer = new Vector3f(0.0F, 40.0F, 0.0F);
        int i = 0;
        for (Vec3 at : caught) {
            // Targets are dealt out to isles in turn; with 4 isles the fifth target shares isle 0.
            Isle isle = cached.isles.get(i++ % cached.isles.size());
            Vector3f from = new Vector3f(isle.x(), isle.y() * here, isle.z());
            Vector3f to = new Vector3f((float) at.x, (float) at.y + CAGE, (float) at.z);
            // Pulse position as a fraction of the tether, repeating about every 16.7 ticks; i has
            // already been incremented, so target k is offset by (k+1)*0.37, e.g. age 10 and the
            // first target give 0.97.
            float travel = (age * 0.06F + i * 0.37F) % 1.0F;
            Vector3f mid = new Vector3f(from).lerp(to, travel);
            Geo.taper(m, vc, from, to, viewer, 0.06F, 0.06F, FORCE[0], FORCE[1], FORCE[2],
                    0.30F, 0.30F);
            // The pulse reaches 6% of the way from mid toward each end, so it always covers 6% of
            // the tether's length.
            Geo.taper(m, vc, new Vector3f(mid).lerp(from, 0.06F),
                    new Vector3f(mid).lerp(to, 0.06F), viewer, 0.2F, 0.2F,
                    HOT[0], HOT[1], HOT[2], 0.85F, 0.85F);
        }
    }

    /** Rotating marks on the ground around each caught target. */
    private static void marks(Matrix4f m, VertexConsumer vc, Cached cached,
            List<Vec3> caught, float radius, float age, float slam, int detail) {
        if (detail < 1) return;
        Vector3f viewer = new Vector3f(0.0F, 40.0F, 0.0F);
        for (Vec3 at : caught) {
            // Marks are drawn 0.08 above the terrain height under the target.
            float floor = cached.floor.lift((float) at.x, (float) at.z);
            // Ring radius shrinks from 3.2 to 1.44 at full slam while alpha rises from 0.35 to
            // 0.85.
            float r = 3.2F * (1.0F - slam * 0.55F);
            float alpha = 0.35F + 0.5F * slam;
            // Eight dashes, each spanning 0.42 of its 0.785-radian slot and leaving a gap before
            // the next.
            for (int i = 0; i < 8; i++) {
                float a0 = age * 0.03F + (float) (Math.PI * 2.0 * i / 8.0);
                float a1 = a0 + 0.42F;
                Geo.taper(m, vc,
                        new Vector3f((float) at.x + Mth.cos(a0) * r, floor + 0.08F,
                                (float) at.z + Mth.sin(a0) * r),
                        new Vector3f((float) at.x + Mth.cos(a1) * r, floor + 0.08F,
                                (float) at.z + Mth.sin(a1) * r),
                        viewer, 0.16F, 0.16F, MARK[0], MARK[1], MARK[2], alpha, alpha);
            }
        }
    }

    /** Boundary band and ticks on the floor, plus a shockwave while slamming. */
    private static void ground(Matrix4f m, VertexConsumer vc, Cached cached, float radius,
            float here, float age, float slam, int detail) {
        int segments = detail >= 2 ? 96 : 48;
        float r = radius * here;
        // Slam can push this past 0.5, e.g. here 1 and slam 1 give 1.2.
        float alpha = 0.5F * here * (1.0F + slam * 1.4F);
        Geo.band(m, vc, cached.floor, 0.05F, r * 0.985F, r, segments, age * 0.004F,
                1.0F, FORCE[0], FORCE[1], FORCE[2], alpha, 0.0F);
        Geo.ticks(m, vc, cached.floor, 0.05F, r * 0.90F, r * 0.96F, r * 1.02F,
                24, 4, -age * 0.006F, 0.22F, 1.0F, MARK[0], MARK[1], MARK[2],
                alpha * 0.8F);
        // The shockwave maps slam 0.2..1 onto wave 0..1; at slam 0.6 the band spans 0.45 to 0.5 of
        // the radius with alpha 0.4, and it fades out as it reaches the edge.
        if (slam > 0.2F) {
            float wave = (slam - 0.2F) / 0.8F;
            Geo.band(m, vc, cached.floor, 0.06F, radius * wave * 0.90F, radius * wave,
                    segments, 0.0F, 1.0F, HOT[0], HOT[1], HOT[2], (1.0F - wave) * 0.8F, 0.0F);
        }
    }

    /** Mid-body positions of living targets held by the grip, relative to the grip. */
    private static List<Vec3> caught(GripEntity grip, ClientLevel level) {
        float r = grip.radius();
        // A coarse box, 2r wide and from 8 below to 42 above the grip; grip.grips decides which
        // targets actually count.
        AABB box = new AABB(grip.getX() - r, grip.getY() - 8.0, grip.getZ() - r, grip.getX() + r,
                grip.getY() + 30.0 + 12.0, grip.getZ() + r);
        List<Vec3> out = new ArrayList<>();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> t.isAlive() && grip.grips(t))) {
            out.add(new Vec3(target.getX() - grip.getX(),
                    target.getY() + target.getBbHeight() * 0.5 - grip.getY(),
                    target.getZ() - grip.getZ()));
        }
        return out;
    }

    /**
     * Crosses with the x axis when the axis is close to vertical, so the result never degenerates
     * to zero length.
     */
    private static Vector3f perpendicular(Vector3f axis) {
        Vector3f other = Math.abs(axis.y) > 0.9F ? new Vector3f(1.0F, 0.0F, 0.0F)
                : new Vector3f(0.0F, 1.0F, 0.0F);
        return new Vector3f(axis).cross(other).normalize();
    }

    private static Cached build(GripEntity grip, ClientLevel level, float radius, int detail) {
        Cached cached = new Cached();
        // Seeded from the entity id, so a rebuild after a cache clear gives the same layout.
        RandomSource random = RandomSource.create(grip.getId() * 9173L + 31L);
        int count = detail >= 2 ? 7 : 4;
        List<Isle> isles = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            List<Slab> slabs = new ArrayList<>();
            // Span is 3 to 8 and the isle has 2 to 4 layers, stacked downward.
            float span = 3.0F + random.nextFloat() * 5.0F;
            int layers = 2 + random.nextInt(3);
            for (int layer = 0; layer < layers; layer++) {
                // Each lower layer is narrower: with 3 layers shrink is 1, about 0.72 and about
                // 0.44.
                float shrink = 1.0F - layer / (layers + 0.6F);
                int wide = Math.max(1, Mth.floor(span * shrink * 0.45F));
                for (int a = -wide; a <= wide; a++) {
                    for (int o = -wide; o <= wide; o++) {
                        // Keeps a rough disc, with +1 tolerance: at wide 1 all 9 cells pass, and
                        // at wide 3 the corners (18 > 10) are cut.
                        if (a * a + o * o > wide * wide + 1) continue;
                        // Each slab gets its own size, and its offset is its grid index times that
                        // size, so spacing varies between slabs.
                        float size = 2.4F + random.nextFloat() * 1.2F;
                        slabs.add(new Slab(a * size, -layer * size, o * size, size,
                                Blocks.END_STONE.defaultBlockState()));
                    }
                }
            }
            // An obsidian column on the larger isles.
            if (span > 5.5F) {
                int tall = 2 + random.nextInt(3);
                for (int h = 1; h <= tall; h++) {
                    slabs.add(new Slab(0.0F, h * 2.8F, 0.0F, 2.8F,
                            Blocks.OBSIDIAN.defaultBlockState()));
                }
            }
            // Isles are spread evenly by angle, each jittered by up to 0.5 radians.
            float a = (float) (Math.PI * 2.0 * i / count) + random.nextFloat() * 0.5F;
            // The distance is 0.35 to 1.1 of the radius, so some isles float beyond the boundary
            // band.
            float rr = radius * (0.35F + random.nextFloat() * 0.75F);
            // Rest height is 26 to 62 blocks above the grip.
            isles.add(new Isle(Mth.cos(a) * rr, 26.0F + random.nextFloat() * 36.0F,
                    Mth.sin(a) * rr, random.nextFloat() * 6.2831855F,
                    (random.nextFloat() - 0.5F) * 0.004F, random.nextFloat() * 6.2831855F,
                    slabs));
        }
        cached.isles = isles;
        List<Stone> rubble = new ArrayList<>();
        int stones = detail >= 2 ? RUBBLE : RUBBLE / 2;
        BlockState[] kinds = {Blocks.END_STONE.defaultBlockState(),
                Blocks.OBSIDIAN.defaultBlockState(), Blocks.END_STONE_BRICKS.defaultBlockState()};
        for (int i = 0; i < stones; i++) {
            // Golden-angle spiral: a sqrt(t) radius keeps stones evenly spread by area; with 40
            // stones, stone 0 sits at about 0.10 of the radius.
            float t = (i + 0.5F) / stones;
            float rr = Mth.sqrt(t) * radius * 0.92F;
            float a = i * 2.3999631F;
            // Lift is 2 to 27.5 blocks, size 0.6 to 2.1, and spin up to 0.025 radians per tick
            // either way.
            rubble.add(new Stone(Mth.cos(a) * rr, Mth.sin(a) * rr,
                    2.0F + random.nextFloat() * 25.5F, 0.6F + random.nextFloat() * 1.5F,
                    (random.nextFloat() - 0.5F) * 0.05F, random.nextFloat() * 6.2831855F,
                    kinds[random.nextInt(kinds.length)]));
        }
        cached.rubble = rubble;
        // The floor is sampled once here, at the grip's position at build time, and is not
        // resampled while the entry lives.
        cached.floor = Terrain.sample(level, grip.position(), radius);
        return cached;
    }
}
