package com.evdalix.client;

import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.GazeEntity;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the gaze eye in the sky: the rift's cracks, the lens with its veins, the iris that
 * tracks the watched entity, and the pupil.
 */
public final class GazeRenderer {
    private GazeRenderer() {}

    private static final float[] SCLERA = {0.74f, 0.71f, 0.64f};
    private static final float[] IRIS = {0.44f, 0.18f, 0.78f};
    private static final float[] IRIS_HOT = {0.86f, 0.62f, 1.00f};
    private static final float[] PUPIL = {0.02f, 0.01f, 0.04f};
    private static final float[] VEIN = {0.46f, 0.08f, 0.15f};
    private static final float[] TEAR = {0.72f, 0.36f, 1.00f};

    // Distance of the eye from the camera; it is built nearer when a shader pack is in use,
    // and every size below scales with it.
    private static final float DOME = 300f;
    private static final float WORLD_DOME = 120f;

    private static float dome() {
        return Shaders.packInUse() ? WORLD_DOME : DOME;
    }
    private static final int RIM = 48;
    /** Lid height as a fraction of the lens' half-width. */
    private static final float ASPECT = 0.52f;
    /** Iris radius as a fraction of the lens' half-width, pupil inside it. */
    private static final float IRIS_R = 0.40f;
    private static final float PUPIL_R = 0.17f;

    private static final int TEARS = 22;

    /** Farthest distance at which an eye is drawn. */
    private static final double VIEW = 480d;

    /**
     * One builder and buffer source are shared by every eye on every frame.
     */
    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(65536);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);

    /** Per-eye state the renderer computes once and reuses across frames. */
    private static final class Cached {
        List<Bolt.Arc> cracks;
        float crackReach;
    }

    private static final Map<Integer, Cached> CACHE = new HashMap<>();

    public static void render(RenderLevelStageEvent event) {
        // With a shader pack the eye is drawn after translucent blocks, otherwise right after the sky.
        RenderLevelStageEvent.Stage stage = Shaders.packInUse()
                ? RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                : RenderLevelStageEvent.Stage.AFTER_SKY;
        if (event.getStage() != stage) return;
        if (!GsPresence.any(GsPresence.GAZE)) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        PoseStack pose = event.getPoseStack();

        // Pose built from the event's model-view matrix, used when no shader pack is active.
        PoseStack rot = new PoseStack();
        rot.mulPose(event.getModelViewMatrix());

        boolean drawn = false;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof GazeEntity gaze)) continue;
            // Comparing squared distances avoids a square root: 480² = 230400.
            if (gaze.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) continue;
            drawn = true;
            Cached cached = CACHE.computeIfAbsent(gaze.getId(), id -> new Cached());
            // A shader pack uses the event's pose stack; otherwise the pose rebuilt from the
            // model-view matrix is used.
            sky(Shaders.packInUse() ? pose : rot, gaze, cached, level, partial, eye);
        }
        // Entries are only dropped on a frame with no eye in range, so ids of removed eyes stay in
        // the cache until then.
        if (drawn) BUFFERS.endBatch();
        else if (!CACHE.isEmpty()) CACHE.clear();
    }

    private static void sky(PoseStack pose, GazeEntity gaze, Cached cached, ClientLevel level,
                            float partial, Vec3 eye) {
        float open = gaze.open(partial);
        if (open <= 0.004f) return;

        int detail = GsConfig.CLIENT.detail.get();
        float age = gaze.tickCount + partial;

        // Direction from the camera to a point 150 blocks above the eye entity.
        Vector3f centre = new Vector3f((float) (gaze.getX() - eye.x),
                (float) (gaze.getY() + 150 - eye.y),
                (float) (gaze.getZ() - eye.z));
        // Within 1 block of the sky point the vector cannot be normalized, so straight up is used
        // instead.
        if (centre.lengthSquared() < 1f) centre.set(0, 1, 0);
        centre.normalize();
        Vector3f fwd = new Vector3f(centre).mul(dome());

        // A basis perpendicular to the view direction: the eye is built flat, facing the camera.
        Vector3f right = across(centre);
        Vector3f up = new Vector3f(centre).cross(right).normalize();

        // Half-width is 0.4 of the dome distance: 120 blocks at 300, 48 with a shader pack. At
        // full opening the lid height is 120 × 0.52 = 62.4.
        float semi = dome() * 0.40f;
        float vert = semi * ASPECT * open;

        pose.pushPose();
        Matrix4f m = pose.last().pose();

        // The rift first, so the lens lies on top of it.
        VertexConsumer sky = BUFFERS.getBuffer(GsRenderTypes.sky());
        tear(m, sky, cached, gaze, centre, open, age, detail);
        // Flushing here fixes the order: the rift reaches the screen before the lens drawn over
        // it.
        BUFFERS.endBatch(GsRenderTypes.sky());

        // Sclera and its veins.
        VertexConsumer veil = BUFFERS.getBuffer(GsRenderTypes.veil());
        lens(m, veil, fwd, right, up, semi, vert, detail,
                SCLERA[0], SCLERA[1], SCLERA[2], open * 0.94f, open * 0.55f);
        veins(m, veil, fwd, right, up, semi, vert, age, open, detail);
        BUFFERS.endBatch(GsRenderTypes.veil());

        VertexConsumer glass = BUFFERS.getBuffer(GsRenderTypes.sky());

        // The iris centre is shifted toward the entity the eye is watching.
        Vector3f gaze1 = tracking(gaze, level, fwd, right, up, semi, eye, partial);

        float pupil = semi * PUPIL_R;

        iris(m, glass, gaze1, right, up, semi, age, open, detail);

        // The iris is flushed before the pupil batch so the pupil lies on top of the rings.
        BUFFERS.endBatch(GsRenderTypes.sky());

        // The pupil, slowly pulsing in size.
        VertexConsumer pupilBuf = BUFFERS.getBuffer(GsRenderTypes.veil());
        // The radius swings between 0.72 and 1.00 of semi × 0.17, for example 14.7 to 20.4 blocks
        // when semi is 120.
        Geo.discIn(m, pupilBuf, gaze1, right, up, pupil * (0.86f + 0.14f * Mth.sin(age * 0.03f)),
                detail >= 2 ? 48 : 24, PUPIL[0], PUPIL[1], PUPIL[2], open, open * 0.9f);
        BUFFERS.endBatch(GsRenderTypes.veil());

        pose.popPose();
    }

    /**
     * The lens: a strip of quads above and below the horizontal axis, their height following
     * {@link #profile(float)} across the width.
     */
    private static void lens(Matrix4f m, VertexConsumer vc, Vector3f fwd, Vector3f right,
                             Vector3f up, float semi, float vert, int detail,
                             float tr, float tg, float tb, float centreAlpha, float edgeAlpha) {
        int seg = detail >= 2 ? 48 : 24;
        for (int i = 0; i < seg; i++) {
            float x0 = -semi + 2f * semi * (i / (float) seg);
            float x1 = -semi + 2f * semi * ((i + 1) / (float) seg);
            // The profile is 1 - t², zero at both corners. The clamp keeps rounding past ±1 from
            // producing a negative height.
            float y0 = vert * profile(x0 / semi);
            float y1 = vert * profile(x1 / semi);
            // The inner edge sits on the axis with the centre alpha and the outer edge on the lid
            // with the edge alpha. The second quad mirrors it below the axis.
            quad(m, vc, fwd, right, up, x0, 0, x1, 0, x1, y1, x0, y0, tr, tg, tb, centreAlpha, edgeAlpha);
            quad(m, vc, fwd, right, up, x0, 0, x1, 0, x1, -y1, x0, -y0, tr, tg, tb, centreAlpha, edgeAlpha);
        }
    }

    private static float profile(float t) {
        return Math.max(0f, 1f - t * t);
    }

    /** The iris: rotating rings and spokes around the pupil. */
    private static void iris(Matrix4f m, VertexConsumer vc, Vector3f c, Vector3f right, Vector3f up,
                             float semi, float age, float open, int detail) {
        int seg = detail >= 2 ? 96 : 48;
        float r = semi * IRIS_R * open;
        float pupil = semi * PUPIL_R * open;
        // The rings turn at different speeds, and a negative rate turns a ring the other way.
        Geo.ringIn(m, vc, c, right, up, pupil, r, seg, age * 0.012f, 1f, IRIS[0], IRIS[1], IRIS[2], open * 0.85f, open * 0.35f);
        Geo.ringIn(m, vc, c, right, up, r * 0.72f, r * 0.86f, seg, -age * 0.020f, 1f, IRIS_HOT[0], IRIS_HOT[1], IRIS_HOT[2], open * 0.70f, open * 0.50f);
        Geo.ringIn(m, vc, c, right, up, r * 0.97f, r * 1.06f, seg, age * 0.007f, 1f, IRIS_HOT[0], IRIS_HOT[1], IRIS_HOT[2], open * 0.90f, open * 0.20f);
        Geo.spokesIn(m, vc, c, right, up, pupil * 1.05f, r * 0.95f, detail >= 2 ? 64 : 32, -age * 0.009f, semi * 0.006f, 0.35f, IRIS_HOT[0], IRIS_HOT[1], IRIS_HOT[2], open * 0.55f, open * 0.12f);
        Geo.ringIn(m, vc, c, right, up, pupil * 0.98f, pupil * 1.12f, seg, 0f, 1f, IRIS_HOT[0], IRIS_HOT[1], IRIS_HOT[2], open, open * 0.60f);
    }

    /** Pulsing veins across the sclera; skipped at the lowest detail level. */
    private static void veins(Matrix4f m, VertexConsumer vc, Vector3f c, Vector3f right,
                              Vector3f up, float semi, float vert, float age, float open, int detail) {
        if (detail < 1) return;
        // The pulse ranges from 0.17 to 0.93, so vein alpha never exceeds about 0.47 of the
        // opening.
        float pulse = 0.55f + 0.28f * Mth.sin(age * 0.06f) + 0.10f * Mth.sin(age * 0.017f);
        float minor = semi * IRIS_R * 1.20f;
        Geo.spokesIn(m, vc, c, right, up, minor, semi * 0.92f, detail >= 2 ? 26 : 14,
                age * 0.0015f, vert * 0.012f, 0.55f, VEIN[0], VEIN[1], VEIN[2], open * pulse * 0.5f, 0.0f);
    }

    /**
     * Where the iris looks: its centre offset toward the entity the eye is watching, clamped
     * to a small reach within the lens.
     */
    private static Vector3f tracking(GazeEntity gaze, ClientLevel level, Vector3f c, Vector3f right,
                                     Vector3f up, float semi, Vec3 eye, float partial) {
        Entity watched = GazeSwarm.watched(gaze, level);
        if (watched == null) return new Vector3f(c);

        // The offset is measured from the same point 150 blocks above the entity that sky() aims
        // at.
        Vector3f to = new Vector3f((float) (watched.getX() - gaze.getX()),
                (float) (watched.getY() - (gaze.getY() + 150)),
                (float) (watched.getZ() - gaze.getZ()));
        // A watched entity within 1 block of that point cannot be normalized, so the iris stays
        // centred.
        if (to.lengthSquared() < 1f) return new Vector3f(c);
        to.normalize();

        // The reach is semi × 0.368, about 44 blocks when semi is 120. With the gain of 2.4,
        // direction components beyond about 0.42 saturate at the full reach.
        float kappa = semi * 0.23f * 1.6f;
        float dx = Mth.clamp(to.dot(right) * 2.4f, -1f, 1f) * kappa;
        float dy = Mth.clamp(to.dot(up) * 2.4f, -1f, 1f) * kappa;

        return new Vector3f(
                c.x + right.x * dx + up.x * dy,
                c.y + right.y * dx + up.y * dy,
                c.z + right.z * dx + up.z * dy);
    }

    /**
     * The rift's cracks, revealed outward from the sphere's pole as the eye opens; dimmed once
     * the eye is past its first stage.
     */
    private static void tear(Matrix4f m, VertexConsumer vc, Cached cached, GazeEntity gaze,
                             Vector3f c, float open, float age, int detail) {
        if (cached.cracks == null) build(gaze, cached, detail);

        // After stage 0 the cracks keep 32% of their brightness.
        float glow = gaze.stage() == 0 ? open : 0.32f * open;
        if (glow <= 0.004f) return;

        // Vertex positions are camera-relative, so the camera sits at the origin.
        Vector3f cam = new Vector3f(0, 0, 0);
        for (Bolt.Arc a : cached.cracks) {
            // Reveal each arc by its distance from the pole, relative to the farthest arc.
            float reach = a.from().distance(new Vector3f(0, 1, 0)) / cached.crackReach;
            if (reach > open) continue;
            // Each arc fades in over 0.2 of opening past its reach: with reach 0.5 and open 0.6,
            // seen is 0.5.
            float seen = Mth.clamp((open - reach) * 5f, 0f, 1f);
            // Unit-sphere points are turned so their pole faces the eye, then pushed out to the
            // dome distance.
            Vector3f from = turned(a.from(), c).mul(dome());
            Vector3f to = turned(a.to(), c).mul(dome());
            float al = a.alpha() * glow * seen;
            // A wide dim body, then a thin bright core.
            Geo.strand(m, vc, from, to, cam, a.width() * dome() * 2.8f, IRIS[0], IRIS[1], IRIS[2], al * 0.2f, al * 0.2f);
            Geo.strand(m, vc, from, to, cam, a.width() * dome(), TEAR[0], TEAR[1], TEAR[2], al, al);
        }
    }

    /** Spin +Y onto the eye's forward without banking. */
    private static Vector3f turned(Vector3f unit, Vector3f fwd) {
        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f axis = new Vector3f(up).cross(fwd);
        float sin = axis.length();
        float cos = up.dot(fwd);
        // If forward is parallel to +Y the cross product vanishes and has no axis, so the point is
        // copied, or negated when forward is -Y, instead of rotated.
        if (sin < 1e-5f) return cos < 0 ? unit.mul(-1, new Vector3f()) : new Vector3f(unit);
        axis.normalize();
        return unit.rotateAxis((float) Math.atan2(sin, cos), axis.x, axis.y, axis.z, new Vector3f());
    }

    private static void build(GazeEntity gaze, Cached cached, int detail) {
        // The seed comes from the entity id, so a rebuild gives the same cracks. The detail level
        // is fixed at build time and stays until the cache entry is dropped.
        RandomSource rng = RandomSource.create(gaze.getId() * 4517L + 29);
        List<Bolt.Arc> out = new ArrayList<>();
        Vector3f centre = new Vector3f(0, 0, 0);
        Vector3f cam = new Vector3f(0, 1, 0);

        // Each crack runs across the unit sphere from near the pole outward to its own reach.
        int roots = detail >= 2 ? 22 : 11;
        for (int i = 0; i < roots; i++) {
            // Roots are spaced evenly around the pole, each jittered by up to 0.4 radians.
            float theta = (float) (Math.PI * 2 * i / roots) + rng.nextFloat() * 0.4f;
            float tip = 0.42f;
            // The polar angle runs from 0.42 radians at the inner end to between 0.72 and 1.47 at
            // the outer end.
            float reach = tip + 0.30f + rng.nextFloat() * 0.75f;
            Vector3f inner = new Vector3f(
                    Mth.cos(theta) * Mth.sin(tip), Mth.cos(tip), Mth.sin(theta) * Mth.sin(tip));
            Vector3f outer = new Vector3f(
                    Mth.cos(theta) * Mth.sin(reach), Mth.cos(reach), Mth.sin(theta) * Mth.sin(reach));
            Bolt.onSphere(out, centre, 1f, inner, outer, rng,
                    detail >= 2 ? 5 : 4, 0.13f, 0.0014f, 1f, 2);
        }

        // Starting above zero keeps the division in tear() finite when every arc starts at the
        // pole.
        float max = 0.001f;
        for (Bolt.Arc arc : out) max = Math.max(max, arc.from().distance(cam));
        cached.cracks = out;
        cached.crackReach = max;
    }

    // ----------------------------------------------------------------------- //
    // Primitives
    // ----------------------------------------------------------------------- //

    private static void quad(Matrix4f m, VertexConsumer vc, Vector3f c, Vector3f right, Vector3f up,
                             float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy,
                             float r, float g, float b, float aCentre, float aEdge) {
        at(m, vc, c, right, up, ax, ay, r, g, b, aCentre);
        at(m, vc, c, right, up, bx, by, r, g, b, aCentre);
        at(m, vc, c, right, up, cx, cy, r, g, b, aEdge);
        at(m, vc, c, right, up, dx, dy, r, g, b, aEdge);
    }

    private static void at(Matrix4f m, VertexConsumer vc, Vector3f c, Vector3f right, Vector3f up,
                           float x, float y, float r, float g, float b, float a) {
        vc.addVertex(m, c.x + right.x * x + up.x * y,
                        c.y + right.y * x + up.y * y,
                        c.z + right.z * x + up.z * y)
                .setColor(r, g, b, a)
                .setUv(0.5f, 0.5f);
    }

    private static Vector3f across(Vector3f fwd) {
        // When forward is within about 25° of vertical, crossing with +Y would nearly vanish, so
        // +X is used as the reference instead.
        Vector3f ref = Math.abs(fwd.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        return new Vector3f(fwd).cross(ref).normalize();
    }
}
