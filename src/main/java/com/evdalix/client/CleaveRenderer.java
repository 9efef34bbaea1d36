package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.entity.CleaveEntity;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the Cleave: the void tear and its glowing lips, the wisps drawn into
 * it, the stroke, its hairline cuts and the snap, plus the dusk dome and fog
 * it casts over the camera.
 */
public final class CleaveRenderer {

    private static final ResourceLocation VOID =
            EvdaLix.id("textures/entity/void_rift.png");
    private static final ResourceLocation EDGE =
            EvdaLix.id("textures/entity/rift_edge.png");
    private static final ResourceLocation FLOW =
            EvdaLix.id("textures/entity/ender_flow.png");
    private static final ResourceLocation STREAK =
            EvdaLix.id("textures/entity/cut_streak.png");

    /**
     * The Cleave's violet accent, shared by the rift's outer lip, the stroke's
     * glow, the scar and the flash.
     */
    private static final float[] VIOLET = {0.72F, 0.45F, 1.0F};
    private static final float[] WHITE = {1.0F, 0.96F, 1.0F};

    private static final double VIEW = 340.0;

    private static final int STATIONS = 56;
    private static final int HAIRLINES = 36; // cuts in the first flurry
    private static final int WISPS = 44;

    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(512 * 1024);
    /**
     * A private immediate source over its own 512 KiB builder, so these batches flush only when
     * endBatch asks.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);

    private interface Pass {
        void draw(VertexConsumer vc);
    }

    /**
     * Each pass is flushed as soon as it is drawn, so layers stack in call order: void, wisps,
     * lips, stroke, flash.
     */
    private static void batch(RenderType type, Pass pass) {
        VertexConsumer vc = BUFFERS.getBuffer(type);
        pass.draw(vc);
        BUFFERS.endBatch(type);
    }

    private CleaveRenderer() { }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!GsPresence.any(GsPresence.CLEAVE)) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        List<View> views = new ArrayList<>();
        for (Entity e : level.entitiesForRendering()) {
            // Comparing squared distances avoids a square root. 340² is 115600.
            if (e instanceof CleaveEntity c && c.distanceToSqr(eye.x, eye.y, eye.z) < VIEW * VIEW) {
                views.add(new View(c, partial, eye));
            }
        }
        if (views.isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The pose is left untransformed, since every vertex is already relative to the camera.
        Matrix4f m = pose.last().pose();

        boolean pack = Shaders.packInUse();
        // Under a shader pack the dusk is skipped and the glowing layers are
        // drawn dimmer.
        float dim = pack ? 0.7F : 1.0F;

        // The negated left vector, used with up to lay the flash disc flat to the screen.
        Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1);
        Vector3f up = new Vector3f(camera.getUpVector());
        float dusk = dusk(level, eye, partial);

        if (dusk > 0.01F && !pack) {
            // Darken the sky around the camera with a dome at the edge of view.
            float far = net.minecraft.util.Mth.clamp(mc.gameRenderer.getRenderDistance() * 0.9F, 96.0F, 300.0F);
            batch(GsRenderTypes.glass(), vc -> duskDome(m, vc, far, dusk));
            // And a small veil right around the camera.
            batch(GsRenderTypes.veil(), vc -> shade(m, vc, dusk));
        }

        // The tear itself: pure void.
        batch(GsRenderTypes.matter(VOID), vc -> views.forEach(v -> tear(m, vc, v)));
        // Wisps drawn in toward the mouth, once solid and once glowing.
        batch(GsRenderTypes.matter(FLOW), vc -> views.forEach(v -> wisps(m, vc, v, 0.9F)));
        batch(GsRenderTypes.glow(FLOW), vc -> views.forEach(v -> wisps(m, vc, v, 0.55F * dim)));
        // The glowing lips around the rift.
        batch(GsRenderTypes.glow(EDGE), vc -> views.forEach(v -> lips(m, vc, v, dim)));

        // The stroke and its cuts — the same texture, laid along the line.
        batch(GsRenderTypes.glow(STREAK), vc -> views.forEach(v -> {
            trace(m, vc, v, dim);
            stroke(m, vc, v, dim);
            hairlines(m, vc, v, dim);
            snap(m, vc, v, dim);
        }));

        // The flash at the snap, untextured.
        batch(GsRenderTypes.glow(), vc -> views.forEach(v -> flashes(m, vc, v, right, up, dim)));

        pose.popPose();
        // Flushes anything still pending in the shared buffer.
        BUFFERS.endBatch();
    }

    /**
     * One Cleave as this frame sees it: its age and the values every layer
     * needs.
     */
    private static final class View {
        final CleaveEntity cleave;
        final float t;
        final float time;
        final Vector3f base; // camera-relative
        final float heading;
        final float open;
        final int seed;

        View(CleaveEntity cleave, float partial, Vec3 eye) {
            this.cleave = cleave;
            this.t = cleave.age(partial);
            this.time = cleave.tickCount + partial;
            // Subtracting the eye in double before narrowing to float keeps precision far from the
            // world origin.
            this.base = new Vector3f(
                    (float) (cleave.getX() - eye.x),
                    (float) (cleave.getY() - eye.y),
                    (float) (cleave.getZ() - eye.z));
            this.heading = cleave.heading();
            this.open = CleaveEntity.open(t);
            this.seed = cleave.seed();
        }

        /** A point on the blade's line. */
        Vector3f at(float s) {
            Vec3 p = CleaveEntity.along(heading, s);
            return new Vector3f(base).add((float) p.x, (float) p.y, (float) p.z);
        }

        /** Across the line, flat to the world. */
        Vector3f across() {
            // This is at right angles to (cos heading, 0, sin heading), the direction the cuts and
            // wisps treat as along the line.
            return new Vector3f(-net.minecraft.util.Mth.sin(heading), 0, net.minecraft.util.Mth.cos(heading));
        }
    }

    /**
     * Half-width of a band at a point on the line. A band is laid along the
     * blade's line between two line parameters, facing the camera, textured
     * across its width and along its length.
     */
    private interface Width {
        float at(float s);
    }

    private static void strip(Matrix4f m, VertexConsumer vc, View v,
                              float s0, float s1, Width half, Vector3f offset,
                              float r, float g, float b, float a,
                              float vScale, float vScroll) {
        // Spans too short to see, or layers too faint to see, are skipped.
        if (s1 - s0 < 0.002F || a <= 0.01F) return;
        // About STATIONS points per full line, which spans s from -1 to 1. For the whole line that
        // is 56 + 2 = 58 points; for a span of 0.5 it is 14 + 2 = 16.
        int n = Math.max(2, (int) (STATIONS * (s1 - s0) / 2.0F) + 2);

        Vector3f[] pts = new Vector3f[n];
        float[] hw = new float[n];
        for (int k = 0; k < n; k++) {
            float s = net.minecraft.util.Mth.lerp((float) k / (n - 1), s0, s1);
            pts[k] = v.at(s).add(offset);
            hw[k] = half.at(s);
        }

        Vector3f[] side = new Vector3f[n];
        for (int k = 0; k < n; k++) {
            // A central difference, clamped to one side at the two ends.
            Vector3f run = new Vector3f(pts[Math.min(n - 1, k + 1)]).sub(pts[Math.max(0, k - 1)]);
            // Crossing the run with the direction back to the camera (the origin, as points are
            // camera-relative) gives a side that lies across the line and faces the viewer. When
            // looking straight down the line this is near zero, so the side falls back to straight
            // up.
            Vector3f s = run.cross(new Vector3f(pts[k]).negate());
            if (s.lengthSquared() < 1.0e-8F) s.set(0, 1, 0);
            side[k] = s.normalize().mul(hw[k]);
        }

        // V runs along the line, offset by vScroll so the texture can move.
        float len = 100.0F * (s1 - s0) / 2.0F;
        for (int k = 0; k + 1 < n; k++) {
            float v0 = vScroll + vScale * len * k / (n - 1);
            float v1 = vScroll + vScale * len * (k + 1) / (n - 1);
            Sculpt.vertex(m, vc, new Vector3f(pts[k]).sub(side[k]), r, g, b, a, 0, v0);
            Sculpt.vertex(m, vc, new Vector3f(pts[k]).add(side[k]), r, g, b, a, 1, v0);
            Sculpt.vertex(m, vc, new Vector3f(pts[k + 1]).add(side[k + 1]), r, g, b, a, 1, v1);
            Sculpt.vertex(m, vc, new Vector3f(pts[k + 1]).sub(side[k + 1]), r, g, b, a, 0, v1);
        }
    }

    /** Zero offset for layers drawn on the line itself. One allocation, not one per frame. */
    private static final Vector3f NONE = new Vector3f();

    /**
     * Half-width of the mouth at a point on the line, rippled over time;
     * shared by the fill and its lips so they stay together.
     */
    private static float mouth(View v, float s) {
        // The ripple stays within 0.87 to 1.13 of the unrippled width.
        float ripple = 1.0F + 0.08F * net.minecraft.util.Mth.sin(s * 9.0F + v.time * 0.2F)
                + 0.05F * net.minecraft.util.Mth.sin(s * 23.0F - v.time * 0.31F);
        return 8.0F * CleaveEntity.profile(s) * v.open * ripple;
    }

    // ---- The tear itself: pure void. --------------------------------------

    private static void tear(Matrix4f m, VertexConsumer vc, View v) {
        if (v.open <= 0.005F) return;
        strip(m, vc, v, -1, 1, s -> mouth(v, s),
                NONE, 1, 1, 1, 1, 0.05F, v.time * 0.004F);
    }

    // ---- The rift's edge: a white lip and a violet halo. -------------------

    private static void lips(Matrix4f m, VertexConsumer vc, View v, float dim) {
        if (v.open <= 0.005F) return;

        // Flicker stays between 0.7 and 1.0.
        float flicker = 0.85F + 0.15F * net.minecraft.util.Mth.sin(v.time * 0.9F)
                * net.minecraft.util.Mth.sin(v.time * 0.37F);

        // The burning lip — a little proud of the mouth, bright and thin.
        strip(m, vc, v, -1, 1, s -> mouth(v, s) * 1.3F + 0.6F,
                NONE, 1, 1, 1, 0.95F * dim * flicker, 0.03F, -v.time * 0.03F);
        // The wider, fainter violet around it.
        strip(m, vc, v, -1, 1, s -> mouth(v, s) * 1.6F + 1.5F,
                NONE, VIOLET[0], VIOLET[1], VIOLET[2], 0.35F * dim,
                0.02F, v.time * 0.02F);
    }

    // ---- The trace before the strike, and the strike itself. ---------------

    private static void trace(Matrix4f m, VertexConsumer vc, View v, float dim) {
        float end = 21.0F;
        if (v.t >= end) return;

        // The trace grows out from the centre over 15 ticks. It runs until tick 21, one tick into
        // the stroke.
        float e = CleaveEntity.smooth(v.t / 15.0F);
        float flicker = 0.6F + 0.4F * net.minecraft.util.Mth.sin(v.time * 1.7F);

        line(m, vc, v.at(-e), v.at(e),
                1.4F, 1, 1, 1, 0.8F * flicker * dim);
    }

    private static void stroke(Matrix4f m, VertexConsumer vc, View v, float dim) {
        float since = v.t - 20.0F;
        if (since < 0 || since > 14.0F) return;

        // The head sweeps from one end of the line, s = -1, to the other, s = 1, over 3 ticks.
        float head = Math.min(1.0F, since / 3.0F) * 2.0F - 1.0F;
        // Full strength for 3 ticks, then an e-fold every 3 ticks. At the cutoff of 14 ticks,
        // exp(-11/3) is about 0.026.
        float k = since < 3.0F ? 1.0F : (float) Math.exp(-(since - 3.0F) / 3.0F);

        // The white core, then a wide violet glow.
        line(m, vc, v.at(-1), v.at(head), 2.4F, 1, 1, 1, k * dim);
        line(m, vc, v.at(-1), v.at(head), 9.0F, VIOLET[0], VIOLET[1], VIOLET[2], 0.5F * k * dim);
    }

    // ---- Hairline cuts released along the line. ----------------------------

    private static void hairlines(Matrix4f m, VertexConsumer vc, View v, float dim) {
        // The first flurry starts with the stroke at tick 20.
        flurry(m, vc, v, v.t - 20.0F, v.seed * 173L, HAIRLINES, 1.0F, dim);

        // A second, larger flurry around the snap.
        float done = v.t - 91.0F;
        // This flurry starts at tick 90, one tick before the snap, with (int)(36 × 1.35) = 48 cuts
        // spread 1.4 times wider.
        flurry(m, vc, v, done + 1.0F, v.seed * 331L, (int) (HAIRLINES * 1.35F), 1.4F, dim);
    }

    /**
     * A flurry of hairline cuts sown along the line, each appearing at its own
     * moment, growing in and fading over 3.5 ticks.
     */
    private static void flurry(Matrix4f m, VertexConsumer vc, View v,
                               float since, long seed, int count, float spread, float dim) {
        // Cut start times fall between 1 and 12 ticks and each lasts 3.5, so all of them are done
        // by 15.5, inside this 16-tick window.
        if (since < 0 || since > 16.0F) return;
        RandomSource random = RandomSource.create(seed);

        for (int i = 0; i < count; i++) {
            // All six draws happen before the age check below, so every cut keeps the same random
            // values each frame. Skipping draws for hidden cuts would shift the values of every
            // later cut.
            float s = random.nextFloat() * 1.8F - 0.9F;
            float at = 1.0F + random.nextFloat() * 11.0F;
            float len = (8.0F + random.nextFloat() * 18.0F) * spread;
            float ang = (random.nextFloat() - 0.5F) * 2.4F;
            float off = (random.nextFloat() - 0.5F) * 16.0F * spread;
            float lean = (random.nextFloat() - 0.5F) * 0.8F;

            float age = since - at;
            if (age < 0 || age > 3.5F) continue;

            float k = (1.0F - age / 3.5F) * dim;
            Vector3f c = v.at(s)
                    .add(v.across().mul(off * 0.4F))
                    .add(0, off * 0.5F, 0);
            Vector3f along = new Vector3f(net.minecraft.util.Mth.cos(v.heading), 0, net.minecraft.util.Mth.sin(v.heading));
            Vector3f dir = new Vector3f(along).mul(net.minecraft.util.Mth.cos(ang)).add(0, net.minecraft.util.Mth.sin(ang), 0)
                    .add(v.across().mul(lean)).normalize();

            // Each cut grows from one end over its first 0.8 ticks.
            Vector3f a = new Vector3f(c).sub(new Vector3f(dir).mul(len * 0.5F));
            Vector3f b = new Vector3f(c).add(new Vector3f(dir).mul(len * 0.5F));
            float grow = Math.min(1.0F, age / 0.8F);
            Vector3f bb = new Vector3f(a).lerp(b, grow);
            // The half-width widens from 1.4 to 3.5 over the cut's life as its alpha falls to
            // zero.
            line(m, vc, a, bb, 1.4F + 0.6F * age, 1, 1, 1, k);
        }
    }

    /**
     * A straight ribbon from a to b, split into segments and turned to face
     * the camera, the texture's width across it and its length along it.
     */
    private static void line(Matrix4f m, VertexConsumer vc,
                             Vector3f a, Vector3f b, float half, float r, float g, float bl, float alpha) {
        // Twelve segments per line. V runs 0 to 1 once along the whole line, however long it is.
        final int n = 12;
        Vector3f run = new Vector3f(b).sub(a);
        for (int k = 0; k < n; k++) {
            float q0 = (float) k / n;
            float q1 = (float) (k + 1) / n;
            Vector3f p0 = new Vector3f(a).lerp(b, q0);
            Vector3f p1 = new Vector3f(a).lerp(b, q1);
            // The same camera-facing cross as in strip. It is taken per segment, from p0, so a
            // long ribbon keeps facing the viewer along its length.
            Vector3f s = new Vector3f(run).cross(new Vector3f(p0).negate());
            if (s.lengthSquared() < 1.0e-8F) s.set(0, 1, 0);
            // Full width along the whole length.
            float taper0 = 1.0F;
            float taper1 = 1.0F;
            Vector3f s0 = new Vector3f(s).normalize().mul(half * taper0);
            Vector3f s1 = new Vector3f(s).normalize().mul(half * taper1);
            Sculpt.vertex(m, vc, new Vector3f(p0).sub(s0), r, g, bl, alpha, 0, q0);
            Sculpt.vertex(m, vc, new Vector3f(p0).add(s0), r, g, bl, alpha, 1, q0);
            Sculpt.vertex(m, vc, new Vector3f(p1).add(s1), r, g, bl, alpha, 1, q1);
            Sculpt.vertex(m, vc, new Vector3f(p1).sub(s1), r, g, bl, alpha, 0, q1);
        }
    }

    /**
     * Wisps being drawn IN: each follows a curve from beside the line into the
     * mouth, looping, with the fine end leading.
     */
    private static void wisps(Matrix4f m, VertexConsumer vc, View v, float a) {
        float open = v.open;
        // Wisps wait for a wider opening than the tear and lips do.
        if (open <= 0.05F) return;

        // A fixed seed per Cleave gives the same wisps every frame. Both wisp passes use it, so
        // the solid and glowing copies coincide.
        RandomSource random = RandomSource.create(v.seed * 911L);
        for (int j = 0; j < WISPS; j++) {
            float s = random.nextFloat() * 1.7F - 0.85F;
            float side = random.nextBoolean() ? 1.0F : -1.0F;
            float dist = 8.0F + random.nextFloat() * 14.0F;
            float lift = (random.nextFloat() - 0.5F) * 16.0F;
            float speed = 0.012F + random.nextFloat() * 0.015F;
            float phase = random.nextFloat();
            float swirl = (random.nextFloat() - 0.5F) * 10.0F;

            Vector3f mouth = v.at(s);
            Vector3f from = new Vector3f(mouth).add(v.across().mul(side * dist)).add(0, lift, 0);
            Vector3f ctrl = new Vector3f(mouth).lerp(from, 0.5F)
                    .add(new Vector3f(
                            net.minecraft.util.Mth.cos(v.heading), 0, net.minecraft.util.Mth.sin(v.heading)).mul(swirl))
                    .add(0, lift * 0.3F, 0);

            // Progress of this wisp along its curve, looping from 0 to 1.
            float q = (v.time * speed + phase) % 1.0F;

            int n = 10;
            float half0 = 0.3F, half1 = 1.6F;
            Vector3f[] pts = new Vector3f[n];
            float[] half = new float[n];
            for (int i = 0; i < n; i++) {
                // The ten samples span progress q-0.4 to q, so the body trails behind the point at
                // q, clamped to the curve's ends.
                float u = net.minecraft.util.Mth.clamp(q - 0.4F + 0.4F * i / (n - 1), 0, 1);
                float w = u * u * (3 - 2 * u); // smoothstep
                // A quadratic Bézier from the start point through ctrl to the mouth, taken by two
                // nested lerps with the eased parameter.
                Vector3f p = new Vector3f(from).lerp(ctrl, w)
                        .lerp(new Vector3f(ctrl).lerp(mouth, w), w);
                pts[i] = p;
                half[i] = (half0 + half1 * i / (n - 1)) * (1.0F - 0.5F * u); // the fine end leads
            }
            // sin(πq) is zero at q = 0 and q = 1, so a wisp is invisible at the moment it loops
            // back to the start of its curve.
            float fade = a * open * net.minecraft.util.Mth.sin(net.minecraft.util.Mth.PI * q);
            Sculpt.ribbon(m, vc, pts, half, 1, 1, 1, fade * 0.2F, fade);
        }
    }

    // ---- The snap and the scar it leaves. ----------------------------------

    private static void snap(Matrix4f m, VertexConsumer vc, View v, float dim) {
        float s = v.t - 91.0F;
        if (s < -2.0F || s > 30.0F) return;

        // Full strength for the 2 ticks before the snap, then an e-fold every 4 ticks. At 24
        // ticks, exp(-6) is about 0.0025.
        float k = s < 0 ? 1.0F : (float) Math.exp(-s / 4.0F);
        line(m, vc, v.at(-1), v.at(1), 3.0F, 1, 1, 1, k * dim);
        if (s >= 0) {
            // The violet scar, fading out over 30 ticks.
            float scar = (1.0F - net.minecraft.util.Mth.clamp(s / 30.0F, 0, 1)) * 0.5F * dim;
            line(m, vc, v.at(-1), v.at(1), 1.2F, VIOLET[0], VIOLET[1], VIOLET[2], scar);
        }
    }

    /**
     * A violet disc at the centre of the line that blooms at the snap, grows
     * and fades over 12 ticks. Skipped under a shader pack.
     */
    private static void flashes(Matrix4f m, VertexConsumer vc, View v,
                                Vector3f right, Vector3f up, float dim) {
        float since = v.t - 20.0F;
        float s = v.t - 91.0F;

        if (s >= 0 && s < 12.0F && !Shaders.packInUse()) {
            float k = (float) Math.exp(-s / 3.0F) * dim;
            // The radius starts at 22 and grows 3 per tick, to 55 by tick 11. The alpha starts at
            // 0.22 and falls by an e-fold every 3 ticks.
            Geo.discIn(m, vc, v.at(0), right, up, 22.0F + s * 3.0F, 32,
                    VIOLET[0], VIOLET[1], VIOLET[2], 0.22F * k, 0);
        }
    }

    // ---- The dusk: sky dome, veil and fog. ---------------------------------

    // Dome colours: a deep indigo zenith over a lighter horizon, which the fog
    // colour is also pulled toward.
    private static final float[] ZENITH = {0.04F, 0.02F, 0.10F};
    private static final float[] HORIZON = {0.16F, 0.08F, 0.26F};

    /** Strength of the dusk at the eye, from the nearest present Cleave. Zero when none is out. */
    public static float dusk(ClientLevel level, Vec3 eye, float partial) {
        if (!GsPresence.any(GsPresence.CLEAVE)) return 0;
        float best = 0;
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof CleaveEntity c) {
                // Full strength within 90 blocks horizontally, gone by 210.
                double dx = c.getX() - eye.x, dz = c.getZ() - eye.z;
                // Horizontal distance only. At 90 blocks this is 1, at 150 it is 0.5, and at 210
                // or more it is 0.
                float near = net.minecraft.util.Mth.clamp(
                        1.0F - (float) (Math.sqrt(dx * dx + dz * dz) - 90.0) / 120.0F, 0, 1);
                // The strongest Cleave wins; the values are not summed.
                best = Math.max(best, 0.8F * CleaveEntity.presence(c.age(partial)) * near);
            }
        }
        return best;
    }

    /** A sky dome around the camera, from a little below the horizon up past the zenith. */
    private static void duskDome(Matrix4f m, VertexConsumer vc, float radius, float k) {
        final int bands = 12;
        final int segs = 48;
        for (int i = 0; i < bands; i++) {
            // Twelve bands climb from 0.35 rad below the horizon. -0.35 + 1.9207964 = 1.5707964,
            // which is π/2.
            float e0 = -0.35F + 1.9207964F * i / bands;
            float e1 = -0.35F + 1.9207964F * (i + 1) / bands;
            for (int j = 0; j < segs; j++) {
                float a0 = net.minecraft.util.Mth.TWO_PI * j / segs;
                float a1 = net.minecraft.util.Mth.TWO_PI * (j + 1) / segs;
                domeVertex(m, vc, radius, e0, a0, k);
                domeVertex(m, vc, radius, e1, a0, k);
                domeVertex(m, vc, radius, e1, a1, k);
                domeVertex(m, vc, radius, e0, a1, k);
            }
        }
    }

    private static void domeVertex(Matrix4f m, VertexConsumer vc, float radius,
                                   float elevation, float azimuth, float k) {
        // √ of the upward fraction: the horizon colour stays low in the sky.
        float q = (float) Math.sqrt(net.minecraft.util.Mth.clamp(elevation / 1.5707964F, 0, 1));
        float c = net.minecraft.util.Mth.cos(elevation);
        Sculpt.vertex(m, vc, new Vector3f(
                        net.minecraft.util.Mth.cos(azimuth) * c * radius,
                        net.minecraft.util.Mth.sin(elevation) * radius,
                        net.minecraft.util.Mth.sin(azimuth) * c * radius),
                net.minecraft.util.Mth.lerp(q, HORIZON[0], ZENITH[0]),
                net.minecraft.util.Mth.lerp(q, HORIZON[1], ZENITH[1]),
                net.minecraft.util.Mth.lerp(q, HORIZON[2], ZENITH[2]),
                k * net.minecraft.util.Mth.lerp(q, 0.72F, 0.88F),
                0.5F, 0.5F);
    }

    /** A small dark sphere around the camera that dims everything seen through it. */
    private static void shade(Matrix4f m, VertexConsumer vc, float k) {
        // A radius-1.5 sphere centred on the camera. Every view ray passes through it.
        float a = 0.38F * k;
        final int ringsV = 8, segs = 16;
        for (int i = 0; i < ringsV; i++) {
            float e0 = -net.minecraft.util.Mth.HALF_PI + net.minecraft.util.Mth.PI * i / ringsV;
            float e1 = -net.minecraft.util.Mth.HALF_PI + net.minecraft.util.Mth.PI * (i + 1) / ringsV;
            for (int j = 0; j < segs; j++) {
                float a0 = net.minecraft.util.Mth.TWO_PI * j / segs;
                float a1 = net.minecraft.util.Mth.TWO_PI * (j + 1) / segs;
                shadeVertex(m, vc, e0, a0, a);
                shadeVertex(m, vc, e1, a0, a);
                shadeVertex(m, vc, e1, a1, a);
                shadeVertex(m, vc, e0, a1, a);
            }
        }
    }

    private static void shadeVertex(Matrix4f m, VertexConsumer vc, float elevation, float azimuth, float a) {
        float c = net.minecraft.util.Mth.cos(elevation);
        Sculpt.vertex(m, vc, new Vector3f(
                        net.minecraft.util.Mth.cos(azimuth) * c * 1.5F,
                        net.minecraft.util.Mth.sin(elevation) * 1.5F,
                        net.minecraft.util.Mth.sin(azimuth) * c * 1.5F),
                0.05F, 0.02F, 0.12F, a, 0.5F, 0.5F);
    }

    /** Pulls the fog colour toward the dusk horizon as the dusk deepens. */
    public static void fogColour(ViewportEvent.ComputeFogColor event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float k = dusk(level, event.getCamera().getPosition(), (float) event.getPartialTick());
        if (k <= 0.01F) return;
        // At dusk 0.8 the fog colour is 80% of the way to the horizon colour.
        event.setRed(net.minecraft.util.Mth.lerp(k, event.getRed(), HORIZON[0]));
        event.setGreen(net.minecraft.util.Mth.lerp(k, event.getGreen(), HORIZON[1]));
        event.setBlue(net.minecraft.util.Mth.lerp(k, event.getBlue(), HORIZON[2]));
    }

    /** Pulls the fog in as the dusk deepens. */
    public static void fog(ViewportEvent.RenderFog event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float k = dusk(level, event.getCamera().getPosition(), (float) event.getPartialTick());
        if (k <= 0.01F) return;
        // At dusk 0.8 the far plane lands at 1 - 0.8 × 0.4 = 0.68 of its value.
        event.setFarPlaneDistance(net.minecraft.util.Mth.lerp(k, event.getFarPlaneDistance(), event.getFarPlaneDistance() * 0.6F));
        // At full dusk the fog starts right at the eye.
        event.setNearPlaneDistance(net.minecraft.util.Mth.lerp(k, event.getNearPlaneDistance(), 0));
        event.setCanceled(true); // so the changed planes are used
    }
}
