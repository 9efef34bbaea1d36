package com.evdalix.client;

import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.ThreadsEntity;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Crimson Threads on the client: the root rising to the heart that hangs above it, beating; a
 * thread from the heart to every bound body with blood running up it; the caster's own thread
 * fed from the heart; and the heart's plunge at the snap. The fog turns crimson around it.
 */
public final class ThreadsRenderer {
    private ThreadsRenderer() {}

    private static final float[] CLOT = {0.42f, 0.02f, 0.05f};
    private static final float[] BLOOD = {0.78f, 0.06f, 0.10f};
    private static final float[] ARTERIAL = {1.00f, 0.24f, 0.26f};
    /** The fog's crimson. */
    private static final float[] HORIZON = {0.30f, 0.03f, 0.05f};

    /** The heart is lit evenly all round. */
    private static final Geo.Shade EVEN = (nx, ny, nz, u, v) -> 1f;

    /** The same 320 blocks the entity is rendered to. */
    private static final double VIEW = 320.0;

    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(1 << 17);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);

    @FunctionalInterface private interface Pass { void draw(VertexConsumer vc); }

    /** Each pass is flushed as soon as it is drawn, so layers reach the screen in call order. */
    private static void batch(RenderType type, Pass pass) {
        VertexConsumer vc = BUFFERS.getBuffer(type);
        pass.draw(vc);
        BUFFERS.endBatch(type);
    }

    /** One rite on this frame, read from its synced data. */
    private static final class View {
        final float t;
        final float presence;
        final float beat;
        /** The root, relative to the eye. */
        final Vector3f base;
        /** The heart's centre, relative to the eye, lowered by the plunge. */
        final Vector3f heart;
        final float size;
        /** Where each bound body is held by its thread, and how far its thread has run out. */
        final List<Vector3f> bound = new ArrayList<>();
        final List<Float> reach = new ArrayList<>();
        Vector3f caster;

        View(ThreadsEntity threads, ClientLevel level, float partial, Vec3 eye) {
            this.t = threads.age(partial);
            this.presence = ThreadsEntity.presence(t);
            // The heart beats only until the snap.
            this.beat = t < ThreadsEntity.T_SNAP ? ThreadsEntity.beat(t) : 0f;
            this.base = new Vector3f((float) (threads.getX() - eye.x),
                    (float) (threads.getY() - eye.y), (float) (threads.getZ() - eye.z));
            // Half the heart's size is its radius, swelling by an eighth on each thump.
            this.size = ThreadsEntity.heart(t) * 0.5f * (1f + 0.12f * beat);
            this.heart = new Vector3f(base).add(0f, ThreadsEntity.HEIGHT * (1f - ThreadsEntity.descent(t)), 0f);

            int[] ids = threads.boundIds();
            int[] at = threads.boundTicks();
            for (int i = 0; i < ids.length; i++) {
                Entity e = level.getEntity(ids[i]);
                // Ids that no longer resolve, or bodies already dead, have no thread.
                if (e == null || !e.isAlive()) continue;
                bound.add(chest(e, eye));
                // A thread runs out over six ticks from the tick its body was bound.
                float since = t - at[i];
                reach.add(ThreadsEntity.smooth(since / 6f));
            }
            Entity owner = level.getEntity(threads.casterEntityId());
            if (owner != null && t >= ThreadsEntity.T_DRAIN) caster = chest(owner, eye);
        }
    }

    private static Vector3f chest(Entity e, Vec3 eye) {
        return new Vector3f((float) (e.getX() - eye.x), (float) (e.getY() + e.getBbHeight() * 0.6 - eye.y),
                (float) (e.getZ() - eye.z));
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!GsPresence.any(GsPresence.THREADS)) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        int detail = GsConfig.CLIENT.detail.get();

        List<View> views = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            // Compared squared, so no square root is taken.
            if (entity instanceof ThreadsEntity threads && threads.distanceToSqr(eye.x, eye.y, eye.z) < VIEW * VIEW) {
                View v = new View(threads, level, partial, eye);
                if (v.presence > 0.004f) views.add(v);
            }
        }
        if (views.isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        Matrix4f m = pose.last().pose();
        float dim = Shaders.packInUse() ? 0.6f : 1f;
        // The camera only exposes a left vector, so it is negated to get right.
        Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1f);
        Vector3f up = new Vector3f(camera.getUpVector());
        int segments = detail >= 2 ? 24 : detail == 1 ? 16 : 10;

        // The heart's flesh and the root first, translucent.
        batch(GsRenderTypes.glass(), vc -> views.forEach(v -> {
            root(m, vc, v, segments);
            Geo.sphere(m, vc, v.heart.x, v.heart.y, v.heart.z, v.size, segments, segments / 2, 1f, 0f, 0f,
                    CLOT[0], CLOT[1], CLOT[2], 0.85f * v.presence, EVEN);
        }));
        // Then the light: the heart's glow on each beat, the threads and the blood running on them.
        batch(GsRenderTypes.glow(), vc -> views.forEach(v -> {
            Geo.sphere(m, vc, v.heart.x, v.heart.y, v.heart.z, v.size * (1.15f + 0.2f * v.beat), segments,
                    segments / 2, 1f, 0f, 0f, ARTERIAL[0], ARTERIAL[1], ARTERIAL[2],
                    (0.12f + 0.38f * v.beat) * v.presence * dim, EVEN);
            threads(m, vc, v, right, up, dim, detail);
        }));
        pose.popPose();
    }

    /** The root writhing up from the ground to the heart over the rise. */
    private static void root(Matrix4f m, VertexConsumer vc, View v, int segments) {
        float top = (v.heart.y - v.size - v.base.y) * ThreadsEntity.smooth(v.t / ThreadsEntity.RISE);
        if (top <= 0.05f) return;
        // The root twists slowly as it stands.
        Geo.columnPlain(m, vc, v.base.x, v.base.z, v.base.y, v.base.y + top, 0.9f, 0.35f, segments,
                v.t * 0.02f, CLOT[0], CLOT[1], CLOT[2], 0.8f * v.presence, 0.5f * v.presence);
    }

    /** Every bound body's thread, and the caster's, each sagging toward its body. */
    private static void threads(Matrix4f m, VertexConsumer vc, View v, Vector3f right, Vector3f up,
                                float dim, int detail) {
        // At the snap every thread lets go, fading as the heart plunges.
        float hold = v.presence * (1f - ThreadsEntity.descent(v.t)) * dim;
        if (hold <= 0.004f) return;
        Vector3f from = new Vector3f(v.heart).add(0f, -v.size * 0.8f, 0f);
        int steps = detail >= 2 ? 16 : 8;
        for (int i = 0; i < v.bound.size(); i++) {
            Vector3f to = new Vector3f(from).lerp(v.bound.get(i), v.reach.get(i));
            // Blood runs up from the body to the heart while the rite drains.
            thread(m, vc, from, to, right, up, v.t, i, steps, 0.07f + 0.05f * v.beat, BLOOD, hold, true,
                    v.t >= ThreadsEntity.T_DRAIN);
        }
        if (v.caster != null) {
            // The caster's thread is fed from the heart, so its blood runs down.
            thread(m, vc, from, v.caster, right, up, v.t, v.bound.size(), steps, 0.1f + 0.06f * v.beat, ARTERIAL,
                    hold, false, true);
        }
    }

    private static void thread(Matrix4f m, VertexConsumer vc, Vector3f from, Vector3f to, Vector3f right,
                               Vector3f up, float t, int index, int steps, float half, float[] tint,
                               float alpha, boolean upward, boolean flowing) {
        // The control point hangs below the midpoint by a sixth of the span, so the thread sags.
        Vector3f control = new Vector3f(from).add(to).mul(0.5f).add(0f, -from.distance(to) / 6f, 0f);
        // The camera sits at the origin of these coordinates.
        Geo.arc(m, vc, from, control, to, new Vector3f(), steps, half, 0.4f, tint[0], tint[1], tint[2],
                alpha * 0.9f, alpha * 0.7f);
        if (!flowing) return;
        // Three beads of blood on each thread, out of step with the next thread's.
        for (int k = 0; k < 3; k++) {
            float u = (t * 0.04f + k / 3f + index * 0.37f) % 1f;
            float s = upward ? 1f - u : u;
            float w = 1f - s;
            Vector3f p = new Vector3f(from).mul(w * w).add(new Vector3f(control).mul(2f * w * s))
                    .add(new Vector3f(to).mul(s * s));
            Geo.billboard(m, vc, p.x, p.y, p.z, right, up, half * 3.5f, 0f, 0f, 1f, 1f,
                    ARTERIAL[0], ARTERIAL[1], ARTERIAL[2], alpha * Mth.sin(Mth.PI * u));
        }
    }

    // ── Fog ─────────────────────────────────────────────────────────────────────────────

    /** How strongly the rite reddens the air at the eye, 0..1, fading with horizontal distance. */
    private static float crimson(ClientLevel level, Vec3 eye, float partial) {
        if (!GsPresence.any(GsPresence.THREADS)) return 0f;
        float best = 0f;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof ThreadsEntity threads)) continue;
            double dx = threads.getX() - eye.x, dz = threads.getZ() - eye.z;
            // Full strength within 60 blocks horizontally, none past 180.
            float near = Mth.clamp(1f - (float) (Math.sqrt(dx * dx + dz * dz) - 60.0) / 120.0f, 0f, 1f);
            // The strongest rite wins; overlapping rites do not add up.
            best = Math.max(best, 0.7f * ThreadsEntity.presence(threads.age(partial)) * near);
        }
        return best;
    }

    public static void fogColour(ViewportEvent.ComputeFogColor event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float k = crimson(level, event.getCamera().getPosition(), (float) event.getPartialTick());
        // Below 0.01 the fog colour is left untouched.
        if (k <= 0.01f) return;
        event.setRed(Mth.lerp(k, event.getRed(), HORIZON[0]));
        event.setGreen(Mth.lerp(k, event.getGreen(), HORIZON[1]));
        event.setBlue(Mth.lerp(k, event.getBlue(), HORIZON[2]));
    }

    public static void fog(ViewportEvent.RenderFog event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float k = crimson(level, event.getCamera().getPosition(), (float) event.getPartialTick());
        if (k <= 0.01f) return;
        // The far plane comes in to 60% and the near plane to zero.
        event.setFarPlaneDistance(Mth.lerp(k, event.getFarPlaneDistance(), event.getFarPlaneDistance() * 0.6f));
        event.setNearPlaneDistance(Mth.lerp(k, event.getNearPlaneDistance(), 0f));
        // NeoForge applies the changed fog planes only when this event is cancelled.
        event.setCanceled(true);
    }
}
