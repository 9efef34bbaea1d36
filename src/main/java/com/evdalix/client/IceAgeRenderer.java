/*
 * Draws the ice-age storm each frame and darkens the sky and fog near it. render collects each
 * nearby IceAgeEntity into a View, which computes the storm's phase curves once and holds its
 * cached terrain. It then runs a fixed order of batches: a night dome and shade, then textured
 * body passes, then additive glow passes, with each batch looping over every view. night gives one
 * 0..1 darkening strength, and fogColour and fog use it too. Terrain and shard landing heights are
 * cached per storm in weak maps, and random generators are reseeded from the storm's seed every
 * frame, so flakes and fragments come back in the same places.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.IceAgeEntity;
import com.evdalix.entity.Terrain;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side rendering of the ice-age storm: auroral curtains, a widening frost ground,
 *  the vortex, the falling shards, and after the shatter a dome, a pillar and a nova. */
public final class IceAgeRenderer {
    /**
     * Holds only static members and is never instantiated.
     */
    private IceAgeRenderer() {}

    /**
     * AURORA, BLIZZARD, FROST_FLOW and STREAK are each drawn by a matter pass and again by a glow
     * pass; FROST_GROUND is drawn only by a matter pass and FLARE only by a glow pass.
     */
    private static final ResourceLocation AURORA = EvdaLix.id("textures/entity/aurora.png");
    private static final ResourceLocation BLIZZARD = EvdaLix.id("textures/entity/blizzard.png");
    private static final ResourceLocation FROST_FLOW = EvdaLix.id("textures/entity/frost_flow.png");
    private static final ResourceLocation STREAK = EvdaLix.id("textures/entity/frost_streak.png");
    private static final ResourceLocation FROST_GROUND = EvdaLix.id("textures/entity/frost_ground.png");
    private static final ResourceLocation FLARE = EvdaLix.id("textures/entity/flare.png");

    /**
     * RGB triples in 0..1, read by index 0, 1 and 2 wherever a pass needs a tint.
     */
    private static final float[] ICE = {0.55f, 0.82f, 1.0f};
    private static final float[] PALE = {0.84f, 0.94f, 1.0f};
    private static final float[] DEEP = {0.30f, 0.55f, 1.0f};
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};

    // ── Bodies ──────────────────────────────────────────────────────────────────────────

    /** Draws every storm within view range after the translucent blocks. */
    public static void render(RenderLevelStageEvent event) {
        // The event fires at several stages each frame; drawing at one stage keeps the storm from
        // being drawn more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // An early exit before the entity scan when no ice-age storm is present.
        if (!GsPresence.any(GsPresence.ICE_AGE)) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        // The partial tick between game ticks, which View and night use to interpolate the storm's
        // age and animation time.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // At 2 or more, frostGround and rings use denser meshes.
        int detail = GsConfig.CLIENT.detail.get();

        List<View> views = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            // Squared distances are compared, so the 360-block range becomes 129600 and no square
            // root is needed.
            if (entity instanceof IceAgeEntity ice && ice.distanceToSqr(eye.x, eye.y, eye.z) < VIEW * VIEW) {
                views.add(new View(ice, partial, eye, level));
            }
        }
        // With no storm in range nothing is pushed, so the pose stack stays untouched.
        if (views.isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The camera-relative matrix; every pass places geometry at eye-relative offsets taken
        // from View.base.
        Matrix4f m = pose.last().pose();
        boolean pack = Shaders.packInUse();
        // Under a shaderpack the glow passes are scaled to 0.6 of their strength.
        float dim = pack ? 0.6f : 1.0f;
        // The camera's left vector is negated to get its right; right and up span the billboards,
        // which face the camera.
        Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1f);
        Vector3f up = new Vector3f(camera.getUpVector());

        // Night darkening while a storm is near.
        float night = night(level, eye, partial);
        // Below 0.01 the darkening would not be visible, so the dome and shade are skipped.
        if (night > 0.01f) {
            // The dome's radius follows the render distance, within limits.
            float far = Mth.clamp(mc.gameRenderer.getRenderDistance() * 0.9f, 96f, 300f);
            // The dome is drawn before any storm pass so the storm draws over it.
            batch(GsRenderTypes.glass(), vc -> nightDome(m, vc, far, night));
            // A faint dark shade close around the camera.
            batch(GsRenderTypes.veil(), vc -> shade(m, vc, night));
        }

        // Textured passes: the frost ground, the auroras, the vortex, the dome and the streaks.
        batch(GsRenderTypes.matter(FROST_GROUND), vc -> {
            for (View view : views) {
                // Ground vertices are built relative to the storm's base, so each view translates
                // the pose and pops it again, leaving the next view to start from the camera
                // origin.
                pose.pushPose();
                pose.translate(view.base.x, view.base.y, view.base.z);
                frostGround(pose.last().pose(), vc, view, detail);
                pose.popPose();
            }
        });
        // The aurora body is fainter under a shaderpack: 0.28 against 0.5.
        batch(GsRenderTypes.matter(AURORA), vc -> {
            for (View view : views) aurora(m, vc, view, pack ? 0.28f : 0.5f);
        });
        batch(GsRenderTypes.matter(BLIZZARD), vc -> {
            for (View view : views) vortex(m, vc, view, false, 1.0f);
        });
        batch(GsRenderTypes.matter(FROST_FLOW), vc -> {
            for (View view : views) dome(m, vc, view, false, 1.0f);
        });
        // The streak texture is shared by the falling shards, the landing bursts and the
        // post-shatter fragments.
        batch(GsRenderTypes.matter(STREAK), vc -> {
            for (View view : views) {
                shards(m, vc, view, 0.90f);
                radials(m, vc, view, 0.80f);
                fragments(m, vc, view, 0.90f);
            }
        });

        // Additive glow passes, dimmed under a shaderpack.
        float e = dim;
        // The glow aurora is boosted by up to 1.8 times, at its strongest right at the shatter
        // when View.flare reaches 1.
        batch(GsRenderTypes.glow(AURORA), vc -> {
            for (View view : views) aurora(m, vc, view, 0.14f * e * (1f + 0.8f * view.flare));
        });
        batch(GsRenderTypes.glow(BLIZZARD), vc -> {
            for (View view : views) vortex(m, vc, view, true, e);
        });
        batch(GsRenderTypes.glow(FROST_FLOW), vc -> {
            for (View view : views) dome(m, vc, view, true, e);
        });
        batch(GsRenderTypes.glow(STREAK), vc -> {
            for (View view : views) {
                shards(m, vc, view, 0.35f * e);
                radials(m, vc, view, 0.30f * e);
                fragments(m, vc, view, 0.35f * e);
            }
        });
        // An untextured glow batch for the flashes and the rings on the ground.
        batch(GsRenderTypes.glow(), vc -> {
            for (View view : views) {
                flashes(m, vc, view, right, up, e);
                pose.pushPose();
                pose.translate(view.base.x, view.base.y, view.base.z);
                rings(pose.last().pose(), vc, view, detail, e);
                pose.popPose();
            }
        });
        // The flakes go out in chunks, one batch each: plain quads under a shaderpack,
        // textured flares otherwise.
        for (View view : views) {
            // With 600 flakes and chunks of 200, each storm gets three batches; start is copied so
            // that each lambda captures its own chunk start.
            for (int from = 0; from < FLAKES; from += CHUNK) {
                int start = from;
                if (pack) {
                    batch(GsRenderTypes.glow(), vc -> flakes(m, vc, view, right, up, e, false, start));
                } else {
                    batch(GsRenderTypes.glow(FLARE), vc -> flakes(m, vc, view, right, up, e, true, start));
                }
            }
        }

        // Balances the pushPose above; endBatch then flushes whatever is still open in this
        // renderer's own buffers.
        pose.popPose();
        BUFFERS.endBatch();
    }

    private static final float[] ZENITH = {0.020f, 0.050f, 0.130f};
    private static final float[] HORIZON = {0.100f, 0.170f, 0.300f};

    /** How strongly the storm darkens the sky at the eye, 0..1, fading with horizontal
     *  distance from the nearest storm. */
    public static float night(ClientLevel level, Vec3 eye, float partial) {
        // Returns 0 without scanning entities when no storm is present, so the fog handlers cost
        // little.
        if (!GsPresence.any(GsPresence.ICE_AGE)) return 0f;
        float best = 0f;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof IceAgeEntity ice)) continue;
            double dx = ice.getX() - eye.x, dz = ice.getZ() - eye.z;
            // Full strength within 100 blocks horizontally, none beyond 250; at 175 blocks, 1 -
            // 75/150 gives 0.5.
            float near = Mth.clamp(1f - (float) (Math.sqrt(dx * dx + dz * dz) - 100.0) / 150.0f, 0f, 1f);
            // The strongest storm wins; overlapping storms do not add up.
            best = Math.max(best, IceAgeEntity.sky(ice.age(partial)) * near);
        }
        return best;
    }

    /** A sky dome shaded from the horizon colour up to the zenith colour. */
    private static void nightDome(Matrix4f m, VertexConsumer vc, float radius, float k) {
        // 12 bands of 48 quads, each quad emitted as four corners in order.
        int bands = 12, segs = 48;
        for (int i = 0; i < bands; i++) {
            // The first band starts 0.35 radians below the horizon, so the shading also covers the
            // space below eye level.
            float e0 = -0.35f + 1.9207964f * i / bands;
            float e1 = -0.35f + 1.9207964f * (i + 1) / bands;
            for (int j = 0; j < segs; j++) {
                // The azimuth runs once around the full circle, 48 steps in all.
                float a0 = (float) (2 * Math.PI) * j / segs;
                float a1 = (float) (2 * Math.PI) * (j + 1) / segs;
                domeVertex(m, vc, radius, e0, a0, k);
                domeVertex(m, vc, radius, e1, a0, k);
                domeVertex(m, vc, radius, e1, a1, k);
                domeVertex(m, vc, radius, e0, a1, k);
            }
        }
    }

    private static void domeVertex(Matrix4f m, VertexConsumer vc, float radius, float elevation, float azimuth, float k) {
        // The gradient follows the square root of the elevation, so the fade toward the
        // zenith is gradual.
        float up = Mth.clamp(elevation / (float) (Math.PI * 0.5), 0f, 1f);
        // For example, a quarter of the way up gives q = sqrt(0.25) = 0.5, halfway between the two
        // colours.
        float q = (float) Math.sqrt(up);
        float r = Mth.lerp(q, HORIZON[0], ZENITH[0]);
        float g = Mth.lerp(q, HORIZON[1], ZENITH[1]);
        float b = Mth.lerp(q, HORIZON[2], ZENITH[2]);
        // Opacity rises from 0.72 at the horizon to 0.86 at the zenith, then scales with the
        // darkening k.
        float a = k * Mth.lerp(q, 0.72f, 0.86f);
        // Spherical to cartesian around the origin, which in camera-relative space is the eye.
        float c = Mth.cos(elevation);
        Sculpt.vertex(m, vc, new Vector3f(Mth.cos(azimuth) * c * radius, Mth.sin(elevation) * radius,
                Mth.sin(azimuth) * c * radius), r, g, b, a, 0.5f, 0.5f);
    }

    /** A faint dark sphere around the camera. */
    private static void shade(Matrix4f m, VertexConsumer vc, float k) {
        // At full darkening the shade reaches 0.4 opacity.
        float a = 0.40f * k;
        int bands = 8, segs = 16;
        // A 1.5-block sphere centred on the eye, so it covers the whole view.
        float radius = 1.5f;
        for (int i = 0; i < bands; i++) {
            // Unlike the night dome, the bands span the full -π/2..π/2, giving a closed sphere.
            float e0 = -(float) Math.PI * 0.5f + (float) Math.PI * i / bands;
            float e1 = -(float) Math.PI * 0.5f + (float) Math.PI * (i + 1) / bands;
            for (int j = 0; j < segs; j++) {
                float a0 = (float) (2 * Math.PI) * j / segs;
                float a1 = (float) (2 * Math.PI) * (j + 1) / segs;
                shadeVertex(m, vc, radius, e0, a0, a);
                shadeVertex(m, vc, radius, e1, a0, a);
                shadeVertex(m, vc, radius, e1, a1, a);
                shadeVertex(m, vc, radius, e0, a1, a);
            }
        }
    }

    private static void shadeVertex(Matrix4f m, VertexConsumer vc, float radius, float elevation, float azimuth, float a) {
        float c = Mth.cos(elevation);
        Sculpt.vertex(m, vc, new Vector3f(Mth.cos(azimuth) * c * radius, Mth.sin(elevation) * radius,
                Mth.sin(azimuth) * c * radius), 0.03f, 0.06f, 0.15f, a, 0.5f, 0.5f);
    }

    // ── Fog ─────────────────────────────────────────────────────────────────────────────

    public static void fogColour(ViewportEvent.ComputeFogColor event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Uses the same strength as the render pass, so the fog matches the dome.
        float k = night(level, event.getCamera().getPosition(), (float) event.getPartialTick());
        if (k <= 0.01f) return;
        // Pulled toward the night dome's horizon colour.
        event.setRed(Mth.lerp(k, event.getRed(), HORIZON[0]));
        event.setGreen(Mth.lerp(k, event.getGreen(), HORIZON[1]));
        event.setBlue(Mth.lerp(k, event.getBlue(), HORIZON[2]));
    }

    public static void fog(ViewportEvent.RenderFog event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float k = night(level, event.getCamera().getPosition(), (float) event.getPartialTick());
        if (k <= 0.01f) return;
        // The far plane comes in to 60% and the near plane to zero.
        event.setFarPlaneDistance(Mth.lerp(k, event.getFarPlaneDistance(), event.getFarPlaneDistance() * 0.6f));
        event.setNearPlaneDistance(Mth.lerp(k, event.getNearPlaneDistance(), 0f));
        // The event is canceled so NeoForge applies the changed plane distances.
        event.setCanceled(true);
    }

    /**
     * Flakes per storm, split into CHUNK-sized batches by render.
     */
    private static final int FLAKES = 600;
    /** Flakes per draw call. */
    private static final int CHUNK = 200;

    /** A private buffer for this renderer's batches. */
    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(512 * 1024);
    /**
     * A buffer source of its own, so endBatch here flushes only this renderer's vertices.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);

    @FunctionalInterface private interface Pass { void draw(VertexConsumer vc); }

    /**
     * Fills one render type and draws it at once, so the order of batch calls in render is the
     * draw order.
     */
    private static void batch(RenderType type, Pass pass) {
        VertexConsumer vc = BUFFERS.getBuffer(type);
        pass.draw(vc);
        BUFFERS.endBatch(type);
    }

    /**
     * Storms farther than this from the eye are not drawn.
     */
    private static final double VIEW = 360.0;
    /**
     * Fragments per storm after the shatter.
     */
    private static final int FRAGMENTS = 70;

    /** Landing terrain is sampled once per storm, not per frame. */
    private static final Map<IceAgeEntity, Terrain> GROUND = new WeakHashMap<>();
    /** The ground height under each shard's landing, per storm. */
    private static final Map<IceAgeEntity, float[]> LANDINGS = new WeakHashMap<>();

    /** Everything about one storm that the frame's many passes share, computed once. */
    private static final class View {
        /**
         * The storm this view describes; it is also the key into GROUND and LANDINGS.
         */
        final IceAgeEntity storm;
        /**
         * t is the storm's interpolated age, which drives every phase curve; time is tickCount
         * plus partial, which drives the continuous animation.
         */
        final float t, time, flare;
        /**
         * The storm's position relative to the eye; passes add their local offsets to it.
         */
        final Vector3f base;
        final int seed;
        /**
         * Phase curves sampled once from IceAgeEntity at age t, then shared by every pass this
         * frame.
         */
        final float sky, vortex, descent, zero, frost, frostAlpha;
        final Terrain ground;
        final float[] landings;

        View(IceAgeEntity storm, float partial, Vec3 eye, ClientLevel level) {
            this.storm = storm;
            this.t = storm.age(partial);
            this.time = storm.tickCount + partial;
            this.base = new Vector3f((float) (storm.getX() - eye.x), (float) (storm.getY() - eye.y),
                    (float) (storm.getZ() - eye.z));
            this.seed = storm.seed();
            this.sky = IceAgeEntity.sky(t);
            this.vortex = IceAgeEntity.vortex(t);
            this.descent = IceAgeEntity.descent(t);
            this.zero = IceAgeEntity.zero(t);
            this.frost = IceAgeEntity.frost(t);
            this.frostAlpha = IceAgeEntity.frostAlpha(t);
            // Before the shatter flare follows zero; after it, it decays as exp(-since/14),
            // reaching about 0.37 at 14 ticks.
            float since = t - 244.0f;
            this.flare = since < 0 ? zero : (float) Math.exp(-since / 14.0f);
            // computeIfAbsent samples a 60-block patch once per storm; the weak map drops the
            // entry once the entity is no longer referenced elsewhere.
            this.ground = GROUND.computeIfAbsent(storm, s -> Terrain.sample(level, s.position(), 60f));
            this.landings = LANDINGS.computeIfAbsent(storm, s -> landings(level, s));
        }

        /**
         * Indexes landings, so i must be below 28.
         */
        Vector3f landing(int i) {
            Vec3 off = IceAgeEntity.shardTarget(seed, i);
            // Horizontal offsets come from the shard target, while the height comes from the
            // cached ground sample rather than from the target.
            return new Vector3f(base).add((float) off.x, landings[i], (float) off.z);
        }

        /**
         * Where shard i starts its fall, relative to the eye.
         */
        Vector3f origin(int i) {
            Vec3 off = IceAgeEntity.shardOrigin(seed, i);
            return new Vector3f(base).add((float) off.x, (float) off.y, (float) off.z);
        }

        /** Ticks since the shatter; negative before it. */
        float sinceShatter() { return t - 244.0f; }
    }

    /** The ground height under each shard's target relative to the storm, or 0 where it lies
     *  more than 24 blocks above or below. */
    private static float[] landings(ClientLevel level, IceAgeEntity storm) {
        // One entry per shard; the shard, radial and flash loops all use indices 0..27.
        float[] out = new float[28];
        for (int i = 0; i < out.length; i++) {
            Vec3 off = IceAgeEntity.shardTarget(storm.seed(), i);
            // The heightmap gives the top solid block at the target's column, ignoring leaves.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(storm.getX() + off.x), Mth.floor(storm.getZ() + off.z));
            float d = (float) (y - storm.getY());
            // For example, ground at 70 under a storm at y 64 stores 6; ground at 100 lies 36
            // above, past 24, so it stores 0, the storm's own level.
            out[i] = Math.abs(d) > 24f ? 0f : d;
        }
        return out;
    }

    // ── Animated ground ─────────────────────────────────────────────────────────────────

    /** The widening frozen circle, laid on the sampled terrain. */
    private static void frostGround(Matrix4f m, VertexConsumer vc, View v, int detail) {
        // The radius grows to 56 blocks with frost, and opacity is lifted by up to 30% as zero
        // rises.
        float R = 56.0f * v.frost, a = 0.50f * v.frostAlpha * (1.0f + 0.3f * v.zero);
        if (R < 0.5f || a <= 0.01f) return;
        // Concentric rings of quads, each vertex lifted onto the sampled terrain.
        int rings = detail >= 2 ? 28 : 18, segs = detail >= 2 ? 96 : 64;
        // A slow angle that turns the texture, not the geometry.
        float spin = v.time * 0.0015f;
        for (int i = 0; i < rings; i++) {
            // Ring i spans an equal share of R, so the rings divide the radius evenly.
            float r0 = R * i / rings, r1 = R * (i + 1) / rings;
            // Opacity is taken at each ring's inner and outer radius, so the fade at the rim is
            // smooth across quads.
            float a0 = a * frostEdge(r0, R), a1 = a * frostEdge(r1, R);
            for (int j = 0; j < segs; j++) {
                float t0 = (float) (2 * Math.PI) * j / segs;
                float t1 = (float) (2 * Math.PI) * (j + 1) / segs;
                frostVertex(m, vc, v, r0, t0, spin, a0);
                frostVertex(m, vc, v, r1, t0, spin, a1);
                frostVertex(m, vc, v, r1, t1, spin, a1);
                frostVertex(m, vc, v, r0, t1, spin, a0);
            }
        }
    }

    /**
     * Fades to zero over the outermost 7 blocks; with R = 56, a point at r = 52 gets 4/7.
     */
    private static float frostEdge(float r, float R) { return Mth.clamp((R - r) / 7.0f, 0f, 1f); }

    private static void frostVertex(Matrix4f m, VertexConsumer vc, View v, float r, float t, float spin, float a) {
        float x = Mth.cos(t) * r, z = Mth.sin(t) * r;
        // Lifted 0.07 above the sampled surface, so the layer sits just over the ground it
        // follows.
        float y = v.ground.lift(x, z) + 0.07f;
        float cs = Mth.cos(spin), sn = Mth.sin(spin);
        // The rotated coordinates divided by 18 make the texture repeat every 18 blocks and turn
        // with spin.
        float u = (x * cs - z * sn) / 18.0f, w = (x * sn + z * cs) / 18.0f;
        Sculpt.vertex(m, vc, new Vector3f(x, y, z), 0.78f, 0.90f, 1.00f, a, u, w);
    }

    // ── Rings ───────────────────────────────────────────────────────────────────────────

    private static void rings(Matrix4f m, VertexConsumer vc, View v, int detail, float dim) {
        // Ring segment count follows detail, as in frostGround.
        int segs = detail >= 2 ? 128 : 72;
        float R = 56.0f * v.frost;
        // The bright band at the edge shows only while the circle is still growing and R is over 1
        // block.
        if (v.frost < 0.999f && R > 1f) {
            Geo.band(m, vc, v.ground, 0.12f, Math.max(0f, R - 4f), R, segs, 0f, 1f, ICE[0], ICE[1], ICE[2], 0f, 0.30f * dim);
        }
        // The sheen reaches full coverage at half frost and brightens from 0.06 to 0.24 as zero
        // rises.
        float sheen = v.frostAlpha * Math.min(1f, v.frost * 2f) * (0.06f + 0.18f * v.zero) * dim;
        if (sheen > 0.01f) Geo.disc(m, vc, v.ground, 0.10f, R, segs, ICE[0], ICE[1], ICE[2], sheen, 0f);

        // The blast ring crossing the field after the shatter.
        float s = v.sinceShatter();
        // The blast ring lasts 40 ticks after the shatter.
        if (s >= 0 && s < 40) {
            // The radius closes in on its limit exponentially; at s = 6 it has covered 1 - e^-1,
            // about 63% of it.
            float r = 67.200005f * (1.0f - (float) Math.exp(-s / 6.0f));
            // Opacity falls linearly to zero at 40 ticks.
            float a = (1.0f - s / 40.0f) * dim;
            Geo.band(m, vc, v.ground, 0.20f, Math.max(0f, r - 10f), r, segs, 0f, 1f, ICE[0], ICE[1], ICE[2], 0f, 0.12f * a);
            // A second, deeper-coloured band follows at 70% of the radius.
            Geo.band(m, vc, v.ground, 0.18f, Math.max(0f, r * 0.70f - 6f), r * 0.70f, segs, 0f, 1f, DEEP[0], DEEP[1], DEEP[2], 0f, 0.12f * a);
        }
    }

    // ── Auroral curtains ────────────────────────────────────────────────────────────────

    /** {@code azimuth, radius, width, baseHeight, height, phase} per curtain. */
    private static final float[][] CURTAINS = {
            {0.30f, 190f, 1.2f, 120f, 70f, 0.0f},
            {2.40f, 210f, 1.0f, 135f, 64f, 1.3f},
            {4.30f, 185f, 1.1f, 115f, 74f, 2.1f},
            {1.40f, 170f, 0.9f, 140f, 58f, 0.7f},
            {3.40f, 225f, 1.3f, 145f, 66f, 3.1f},
            {5.40f, 175f, 0.8f, 130f, 60f, 4.4f},
    };

    /** Ribbons of curtain that unroll from their middle as the sky darkens, rippling along
     *  their length and pulsing in brightness. */
    private static void aurora(Matrix4f m, VertexConsumer vc, View v, float a) {
        // The curtains appear as the sky darkens; below 0.01 none are drawn.
        float k = v.sky * a;
        if (k <= 0.01f) return;
        int n = 64;
        // Under a shaderpack the curtains sit closer and lower.
        boolean pack = Shaders.packInUse();
        // Under a shaderpack the radius is halved and the heights are cut to 60%.
        float reach = pack ? 0.5f : 1.0f, lift = pack ? 0.6f : 1.0f;
        for (float[] c0 : CURTAINS) {
            // A scaled copy, so CURTAINS itself is never changed.
            float[] c = {c0[0], c0[1] * reach, c0[2], c0[3] * lift, c0[4] * lift, c0[5]};
            float unroll = v.sky;
            Vector3f[] hem = new Vector3f[n + 1], top = new Vector3f[n + 1];
            float[] alpha = new float[n + 1], u = new float[n + 1];
            for (int i = 0; i <= n; i++) {
                float s = i / (float) n;
                // The curtain spans its width in radians around its azimuth and drifts slowly
                // round the storm.
                float az = c[0] + (s - 0.5f) * c[2] + v.time * 0.0008f;
                // Two sine waves of different frequency ripple the radius along the length.
                float r = c[1] + 18f * Mth.sin(s * 6f + v.time * 0.018f + c[5])
                        + 6f * Mth.sin(s * 15f - v.time * 0.030f + c[5]);
                float h = c[3] + 5f * Mth.sin(s * 5f + v.time * 0.015f + c[5]);
                float lean = 10.0f;
                hem[i] = new Vector3f(v.base).add(Mth.cos(az) * r, h, Mth.sin(az) * r);
                top[i] = new Vector3f(v.base).add(Mth.cos(az) * (r + lean), h + c[4], Mth.sin(az) * (r + lean));
                // With unroll = 1 the whole length is open; at 0.4 only |s - 0.5| < 0.2 shows,
                // with a soft edge 0.08 wide.
                float open = Mth.clamp((unroll * 0.5f - Math.abs(s - 0.5f)) / 0.08f, 0f, 1f);
                // sin(πs) raised to 0.6 tapers both ends to zero, and the last factor pulses
                // between 0.5 and 1.
                alpha[i] = k * open * (float) Math.pow(Mth.sin((float) Math.PI * s), 0.6)
                        * (0.75f + 0.25f * Mth.sin(s * 11f + v.time * 0.05f + c[5]));
                // Scales u with the curtain's arc length, width times radius, so wider or farther
                // curtains repeat the texture more often.
                u[i] = s * c[2] * c[1] / 90f + v.time * 0.0012f;
            }
            for (int i = 0; i < n; i++) {
                curtainQuad(m, vc, hem[i], top[i], hem[i + 1], top[i + 1], u[i], u[i + 1], alpha[i], alpha[i + 1]);
            }
        }
    }

    private static void curtainQuad(Matrix4f m, VertexConsumer vc, Vector3f h0, Vector3f t0, Vector3f h1, Vector3f t1,
            float u0, float u1, float a0, float a1) {
        // Quads that would be invisible at both ends are skipped.
        if (a0 <= 0.005f && a1 <= 0.005f) return;
        // The curtain reaches a quarter of its height below the hem.
        float below = 0.25f;
        // Each hem is pushed a quarter of the hem-to-top vector below the hem, along the same
        // line.
        Vector3f b0 = new Vector3f(h0).sub(new Vector3f(t0).sub(h0).mul(below));
        Vector3f b1 = new Vector3f(h1).sub(new Vector3f(t1).sub(h1).mul(below));
        // v runs 0 at the top to 1 at the extended hem.
        Sculpt.vertex(m, vc, b0, 1f, 1f, 1f, a0, u0, 1f);
        Sculpt.vertex(m, vc, b1, 1f, 1f, 1f, a1, u1, 1f);
        Sculpt.vertex(m, vc, t1, 1f, 1f, 1f, a1, u1, 0f);
        Sculpt.vertex(m, vc, t0, 1f, 1f, 1f, a0, u0, 0f);
    }

    // ── The funnel ──────────────────────────────────────────────────────────────────────

    private static float funnel(float h) { return 5.0f + 31.0f * (float) Math.pow(h, 2.3); }

    /** The column's axis above {@code base}: it wanders sideways, most near the foot. */
    private static Vector3f axis(View v, float h) {
        // The sideways wander is (1 - h)²: a full 4 blocks at the foot and none at the top, so the
        // column meets the crown's fixed centre.
        float loose = (1.0f - h) * (1.0f - h);
        return new Vector3f(v.base).add(
                4.0f * Mth.sin(v.time * 0.031f) * loose, 70.0f * h,
                4.0f * Mth.cos(v.time * 0.023f) * loose);
    }

    /** Nested funnel shells topped by a spreading crown. The foot comes down with the descent,
     *  and as zero rises every shell tightens and spins faster. */
    private static void vortex(Matrix4f m, VertexConsumer vc, View v, boolean light, float dim) {
        // Nothing is drawn until the vortex curve passes 0.01.
        if (v.vortex <= 0.01f) return;
        // At zero = 1 every radius shrinks to 10%.
        float squeeze = 1.0f - 0.9f * v.zero;
        // At descent 0 the foot sits at the top, so the column has no length; at 1 it reaches the
        // base.
        float foot = 1.0f - v.descent;
        int n = 26, crown = 8;
        for (int si = 0; si < SHELLS.length; si++) {
            float[] shell = SHELLS[si];
            float[] tint = SHELL_TINT[si];
            Sculpt.Ring[] rings = new Sculpt.Ring[n + 1 + crown];
            for (int k = 0; k <= n; k++) {
                // Rings span only from foot to top, so a short column keeps all 27 rings.
                float h = foot + (1.0f - foot) * k / n;
                float r = funnel(h) * shell[0] * squeeze;
                // The spin speeds up as zero rises.
                float spin = v.time * shell[2] * (1.0f + 2.5f * v.zero) + h * shell[1] * (float) Math.PI;
                // Ring opacity ramps up over the lowest 18% of ring indices.
                float tip = Mth.clamp(k / (float) n / 0.18f, 0f, 1f);
                rings[k] = ring(axis(v, h), r, spin, h * 3.0f, tip);
            }
            // The crown spreads and rises out of the column's top.
            float top = funnel(1.0f) * shell[0];
            for (int k = 1; k <= crown; k++) {
                float q = k / (float) crown;
                // It spreads out to a radius of 58 times 0.7 + 0.3 times the shell scale.
                float r = Mth.lerp(q, top, 58f * (0.7f + 0.3f * shell[0])) * squeeze;
                float spin = v.time * shell[2] * (1.0f + 2.5f * v.zero) + shell[1] * (float) Math.PI + q * 1.2f;
                // The crown rises from 70 to 77 blocks: 7q(2 - q) is 7 at q = 1.
                Vector3f c = new Vector3f(v.base).add(0f, 70f + 7f * q * (2f - q), 0f);
                rings[n + k] = ring(c, r, spin, 3.0f + q * 2.0f, 1.0f - q * q);
            }
            // Both the body and glow strengths scale with the vortex curve.
            float alpha = v.vortex;
            if (light) {
                // The glow pass uses the deep tint, with no body alpha, and grows up to 3.5 times
                // brighter as zero rises.
                Sculpt.energy(m, vc, rings, 24, 3.0f, -v.time * 0.012f, 1.02f,
                        DEEP[0], DEEP[1], DEEP[2], 0f, shell[4] * 0.18f * dim * alpha * (1f + 2.5f * v.zero),
                        1.5f, 0.06f, v.time);
            } else {
                Sculpt.energy(m, vc, rings, 28, 3.0f, -v.time * 0.010f, 1.0f,
                        tint[0], tint[1], tint[2], shell[3] * alpha, shell[4] * alpha,
                        1.2f, 0.08f, v.time);
            }
        }
    }

    /** {@code radius scale, twist, spin rate, body alpha, glow alpha} per shell. */
    private static final float[][] SHELLS = {
            {1.30f, 1.6f, 0.035f, 0.10f, 0.45f},   // outer
            {1.00f, 2.2f, 0.050f, 0.30f, 0.92f},
            {0.78f, 2.8f, 0.075f, 0.30f, 0.85f},
            {0.55f, 3.4f, 0.110f, 0.32f, 0.80f},   // innermost
    };
    /**
     * Body tints per shell, in the same order as SHELLS, from outer to innermost.
     */
    private static final float[][] SHELL_TINT = {
            {0.66f, 0.74f, 0.88f}, {0.66f, 0.78f, 0.95f}, {0.78f, 0.88f, 1.0f}, {0.90f, 0.96f, 1.0f},
    };

    /**
     * The two vectors are horizontal and at right angles, turned by spin, so every ring lies flat.
     */
    private static Sculpt.Ring ring(Vector3f center, float r, float spin, float vCoord, float alpha) {
        Vector3f side = new Vector3f(Mth.cos(spin), 0f, Mth.sin(spin));
        Vector3f up = new Vector3f(-Mth.sin(spin), 0f, Mth.cos(spin));
        return new Sculpt.Ring(center, side, up, r, r, vCoord, alpha);
    }

    // ── Billboard passes ────────────────────────────────────────────────────────────────

    /** The blizzard: flakes spiralling up the funnel, swirling faster as zero rises. */
    private static void flakes(Matrix4f m, VertexConsumer vc, View v, Vector3f right, Vector3f up, float dim, boolean soft, int from) {
        // After the shatter the flakes become the nova.
        if (v.sinceShatter() >= 0) { nova(m, vc, v, right, up, dim, soft, from); return; }
        // Flakes follow the vortex and are dimmed under a shaderpack.
        float k = v.vortex * dim;
        if (k <= 0.01f) return;
        float squeeze = 1.0f - 0.9f * v.zero;
        float foot = 1.0f - v.descent;
        // The seed is mixed with the chunk start, so each chunk draws its own flakes and they stay
        // the same from frame to frame.
        RandomSource random = RandomSource.create(v.seed * 131L + from);
        // Covers this chunk only; the last index is capped at FLAKES.
        for (int j = from; j < Math.min(FLAKES, from + CHUNK); j++) {
            // All random draws come before the continue below, so a skipped flake does not shift
            // the values of the next ones.
            float h0 = random.nextFloat(), climb = 0.0015f + 0.0020f * random.nextFloat();
            float spread = 0.55f + 0.75f * random.nextFloat(), a0 = random.nextFloat() * (float) Math.PI * 2f;
            float size = 0.22f + 0.40f * random.nextFloat();
            boolean blue = random.nextInt(3) == 0;
            // Height climbs with time and wraps at 1, so flakes reenter at the foot of the funnel.
            float h = (h0 + v.time * climb) % 1.0f;
            // Flakes below the lowered foot are hidden.
            if (h < foot) continue;
            float r = funnel(h) * spread * squeeze;
            // Faster near the narrow axis, and faster still as zero rises.
            float ang = a0 + v.time * 1.3f / Math.max(3.0f, r) * (1.0f + 2.0f * v.zero);
            Vector3f c = axis(v, h);
            float x = c.x + Mth.cos(ang) * r, z = c.z + Mth.sin(ang) * r;
            // Fades in over 0.10 of height above the foot and out over the top 0.08.
            float alpha = k * 0.75f * Mth.clamp((h - foot) / 0.10f, 0f, 1f)
                    * Mth.clamp((1f - h) / 0.08f, 0f, 1f);
            float[] col = blue ? ICE : WHITE;
            // The soft path draws a textured flare 1.6 times the size; the plain path builds a
            // diamond from right and up.
            if (soft) Geo.billboard(m, vc, x, c.y, z, right, up, size * 1.6f, 0, 0, 1, 1, col[0], col[1], col[2], alpha);
            else {
                // A plain diamond quad.
                Vector3f p = new Vector3f(x, c.y, z), rr = new Vector3f(right).mul(size * 0.4f), uu = new Vector3f(up).mul(size * 0.4f);
                // Corners left, down, right, up form the diamond.
                Sculpt.vertex(m, vc, new Vector3f(p).sub(rr), col[0], col[1], col[2], alpha, 0.5f, 0.5f);
                Sculpt.vertex(m, vc, new Vector3f(p).sub(uu), col[0], col[1], col[2], alpha, 0.5f, 0.5f);
                Sculpt.vertex(m, vc, new Vector3f(p).add(rr), col[0], col[1], col[2], alpha, 0.5f, 0.5f);
                Sculpt.vertex(m, vc, new Vector3f(p).add(uu), col[0], col[1], col[2], alpha, 0.5f, 0.5f);
            }
        }
    }

    /** After the shatter: flakes thrown outward from just above the base, falling and
     *  fading away. */
    private static void nova(Matrix4f m, VertexConsumer vc, View v, Vector3f right, Vector3f up, float dim, boolean soft, int from) {
        // The nova replaces the flakes from the shatter on and lasts 56 ticks.
        float s = v.sinceShatter();
        float life = 56.0f;
        if (s > life) return;
        // The seed is mixed with a different factor than flakes uses, so the nova's pieces are new
        // ones.
        RandomSource random = RandomSource.create(v.seed * 389L + from);
        // The last 20 ticks fade to zero.
        float fade = Mth.clamp((life - s) / 20.0f, 0f, 1f) * dim;
        for (int j = from; j < Math.min(FLAKES, from + CHUNK); j++) {
            float az = random.nextFloat() * (float) Math.PI * 2f, el = 0.05f + random.nextFloat() * 1.2f;
            float speed = 2.5f + random.nextFloat() * 5.5f;
            float size = 0.25f + 0.5f * random.nextFloat();
            boolean blue = random.nextInt(3) == 0;
            float tau = 7.0f;
            // Outward distance approaches speed times 7; at s = 7 it has covered 1 - e^-1 of it.
            float d = speed * tau * (1.0f - (float) Math.exp(-s / tau));
            // A quadratic drop, like gravity, with a random 0.5 to 1.5 factor.
            float drop = 0.012f * s * s * (0.5f + random.nextFloat());
            float x = v.base.x + Mth.cos(az) * Mth.cos(el) * d;
            float y = v.base.y + 3.0f + Mth.sin(el) * d - drop;
            float z = v.base.z + Mth.sin(az) * Mth.cos(el) * d;
            // Fades in over the first 2 ticks after the shatter.
            float alpha = 0.8f * fade * Mth.clamp(s / 2.0f, 0f, 1f);
            float[] col = blue ? ICE : WHITE;
            if (soft) {
                Geo.billboard(m, vc, x, y, z, right, up, size * 1.8f, 0, 0, 1, 1, col[0], col[1], col[2], alpha);
            } else {
                Vector3f p = new Vector3f(x, y, z), rr = new Vector3f(right).mul(size * 0.45f), uu = new Vector3f(up).mul(size * 0.45f);
                Sculpt.vertex(m, vc, new Vector3f(p).sub(rr), col[0], col[1], col[2], alpha, 0.5f, 0.5f);
                Sculpt.vertex(m, vc, new Vector3f(p).sub(uu), col[0], col[1], col[2], alpha, 0.5f, 0.5f);
                Sculpt.vertex(m, vc, new Vector3f(p).add(rr), col[0], col[1], col[2], alpha, 0.5f, 0.5f);
                Sculpt.vertex(m, vc, new Vector3f(p).add(uu), col[0], col[1], col[2], alpha, 0.5f, 0.5f);
            }
        }
    }

    // ── Shards ──────────────────────────────────────────────────────────────────────────

    /** Each shard's fall from its origin to its landing, as a tapering ribbon. */
    private static void shards(Matrix4f m, VertexConsumer vc, View v, float a) {
        // One ribbon per shard in flight.
        for (int i = 0; i < 28; i++) {
            // u runs from 0 to 1 over the 10 ticks after each shard starts.
            float u = (v.t - IceAgeEntity.shardStart(i)) / 10.0f;
            if (u < 0 || u > 1) continue;
            Vector3f from = v.origin(i), to = v.landing(i);
            int n = 8;
            Vector3f[] pts = new Vector3f[n];
            float[] half = new float[n];
            for (int k = 0; k < n; k++) {
                float q = k / (float) (n - 1);
                // Points toward the tail lag behind by up to 0.4, which stretches the ribbon along
                // its path.
                float uu = Math.max(0f, u - 0.4f * (1f - q));
                // The eased fraction u²(0.4 + 0.6u) starts slowly and ends at exactly 1, the
                // landing.
                pts[k] = new Vector3f(from).lerp(to, uu * uu * (0.4f + 0.6f * uu));
                // Half-widths grow from 0.5 at the tail to 2.9 at the head.
                half[k] = 0.5f + 2.4f * q * q;
            }
            Sculpt.ribbon(m, vc, pts, half, ICE[0], ICE[1], ICE[2], a, a);
        }
    }

    /** Streaks bursting up from each shard's landing, then a ring of low streaks flung
     *  outward after the shatter. */
    private static void radials(Matrix4f m, VertexConsumer vc, View v, float a) {
        for (int i = 0; i < 28; i++) {
            // The burst starts when the shard lands, 10 ticks after its start, and lasts 12 ticks.
            float since = v.t - (IceAgeEntity.shardStart(i) + 10);
            if (since < 0 || since > 12) continue;
            Vector3f at = v.landing(i);
            // The length grows as 1 - exp(-since/3) while opacity fades linearly.
            float q = 1.0f - (float) Math.exp(-since / 3.0f), alpha = a * (1.0f - since / 12.0f);
            for (int k = 0; k < 7; k++) {
                // Adding i turns each landing's seven directions differently.
                float az = k * (float) (Math.PI * 2) / 7 + i;
                Vector3f dir = new Vector3f(Mth.cos(az), 0.7f + 0.3f * Mth.sin(k * 2.3f + i), Mth.sin(az));
                streak(m, vc, at, dir, 2.0f + 6.0f * q, 2.2f, alpha);
            }
        }

        float s = v.sinceShatter();
        if (s >= 0 && s < 30) {
            float q = 1.0f - (float) Math.exp(-s / 6.0f), alpha = a * (1.0f - s / 30.0f);
            for (int k = 0; k < 30; k++) {
                float az = k * (float) (Math.PI * 2) / 30 + 0.2f * Mth.sin(k * 1.7f);
                // Streak range grows toward the constant's limit, with the same 6-tick rate as the
                // blast ring.
                float r = 61.600002f * q;
                Vector3f dir = new Vector3f(Mth.cos(az), 0.12f + 0.08f * Mth.sin(k * 2.9f), Mth.sin(az));
                // Starting low, just above the base.
                Vector3f from = new Vector3f(v.base).add(dir.x * r * 0.4f, 1.5f + 2.0f * Mth.abs(Mth.sin(k * 0.9f)), dir.z * r * 0.4f);
                // Each streak starts at 40% of the range and reaches 60% farther, so its tip lies
                // at r.
                streak(m, vc, from, dir, r * 0.6f, 5.5f, alpha * 0.7f);
            }
        }
    }

    private static void streak(Matrix4f m, VertexConsumer vc, Vector3f from, Vector3f dir, float length, float width, float a) {
        // Invisible or near-zero streaks are skipped.
        if (a <= 0.01f || length <= 0.1f) return;
        Vector3f d = new Vector3f(dir).normalize();
        // Three points along the normalized direction, widening toward the tip.
        Vector3f[] pts = {new Vector3f(from), new Vector3f(from).add(new Vector3f(d).mul(length * 0.5f)),
                new Vector3f(from).add(new Vector3f(d).mul(length))};
        float[] half = {width * 0.2f, width * 0.6f, width};
        Sculpt.ribbon(m, vc, pts, half, ICE[0], ICE[1], ICE[2], a, a);
    }

    // ── The shell and the spire ─────────────────────────────────────────────────────────

    /** The shell that swells out from the base after the shatter, with the pillar inside it. */
    private static void dome(Matrix4f m, VertexConsumer vc, View v, boolean light, float dim) {
        // The shell shows for 34 ticks after the shatter.
        float s = v.sinceShatter();
        if (s < 0 || s > 34) return;
        // The radius starts at 2 and grows toward 66.4.
        float R = 64.4f * (1.0f - (float) Math.exp(-s / 6.0f)) + 2.0f;
        float fade = 1.0f - s / 34.0f;
        // Squaring the linear fade makes it drop off faster early on.
        fade *= fade;
        int n = 14;
        Sculpt.Ring[] rings = new Sculpt.Ring[n + 1];
        for (int k = 0; k <= n; k++) {
            // Rings run from the equator (phi = 0) to the top (phi = π/2).
            float phi = (float) Math.PI * 0.5f * k / n;
            // Held to at least 0.05 so the top ring never collapses to a point.
            float r = Math.max(0.05f, R * Mth.cos(phi));
            Vector3f center = new Vector3f(v.base).add(0f, R * 0.5f * Mth.sin(phi), 0f);
            // Heights use half of R, so the shell is flattened; opacity also fades over three
            // rings at each end.
            rings[k] = ring(center, r, v.time * 0.020f, k / (float) n * 2.0f,
                    fade * Mth.clamp((n - k) / 3.0f, 0f, 1f) * Mth.clamp(k / 3.0f, 0f, 1f));
        }
        // Both dome passes also draw the pillar, so it appears in the same batches.
        if (light) {
            Sculpt.energy(m, vc, rings, 48, 4.0f, -s * 0.05f, 1.01f, DEEP[0], DEEP[1], DEEP[2], 0f, 0.25f * dim, 1.0f, 0.05f, v.time);
            pillar(m, vc, v, true, dim);
        } else {
            Sculpt.energy(m, vc, rings, 48, 4.0f, -s * 0.04f, 1.0f, ICE[0], ICE[1], ICE[2], 0.06f, 0.45f, 0.9f, 0.06f, v.time);
            pillar(m, vc, v, false, 1.0f);
        }
    }

    /** A swaying column of ice rising from the base after the shatter. */
    private static void pillar(Matrix4f m, VertexConsumer vc, View v, boolean light, float dim) {
        float s = v.sinceShatter();
        if (s < 0 || s > 30) return;
        // Height rises fast toward 129 blocks.
        float height = 125.0f * (1.0f - (float) Math.exp(-s / 4.0f)) + 4.0f;
        // Width grows from 4 toward 16.
        float width = 4.0f + 12.0f * (1.0f - (float) Math.exp(-s / 5.0f));
        float fade = 1.0f - s / 30.0f;
        fade *= fade;
        int n = 18;
        Sculpt.Ring[] rings = new Sculpt.Ring[n + 1];
        for (int k = 0; k <= n; k++) {
            float h = k / (float) n;
            // The radius widens upward and ripples with a wave that travels over time.
            float r = width * (0.7f + 0.9f * h) * (1.0f + 0.15f * Mth.sin(h * 9.0f - s * 0.6f));
            // Fades in over the bottom 8% of height and out over the top 30%.
            float a = fade * Mth.clamp(h / 0.08f, 0f, 1f) * Mth.clamp((1.0f - h) / 0.30f, 0f, 1f);
            // Rings are spaced evenly up to the current height, and each rotates with time and
            // height.
            rings[k] = ring(new Vector3f(v.base).add(0f, height * h, 0f), r, s * 0.15f + h * 2.0f, h * 4.0f, a);
        }
        if (light) {
            Sculpt.energy(m, vc, rings, 32, 3.0f, -s * 0.12f, 1.02f, DEEP[0], DEEP[1], DEEP[2], 0.05f * dim, 0.40f * dim, 1.2f, 0.1f, v.time);
        } else {
            Sculpt.energy(m, vc, rings, 32, 3.0f, -s * 0.10f, 1.0f, PALE[0], PALE[1], PALE[2], 0.25f, 0.80f, 1.2f, 0.1f, v.time);
        }
    }

    /** Fragments thrown up and outward from the frost field after the shatter, starting later
     *  the farther they lie from the centre. */
    private static void fragments(Matrix4f m, VertexConsumer vc, View v, float a) {
        float s = v.sinceShatter();
        if (s < 0 || s > 36) return;
        // Fixed seed, so every frame rebuilds the same fragments.
        RandomSource random = RandomSource.create(v.seed * 977L);
        float alpha = a * Mth.clamp((36.0f - s) / 14.0f, 0f, 1f);
        for (int j = 0; j < FRAGMENTS; j++) {
            float az = random.nextFloat() * (float) Math.PI * 2f;
            // The square root spreads start points evenly over the area of the 39.2-block disc.
            float r0 = 39.2f * (float) Math.sqrt(random.nextFloat());
            float out = 0.5f + random.nextFloat() * 0.9f, rise = 1.4f + random.nextFloat() * 1.8f;
            // Delay grows with distance: 0 at the centre and 6 ticks at the rim.
            float delay = r0 / 39.2f * 6.0f;
            float tt = s - delay;
            // All random draws are done before this continue, so waiting fragments keep the
            // sequence aligned.
            if (tt <= 0) continue;
            Vector3f start = new Vector3f(v.base).add(Mth.cos(az) * r0, 0.5f, Mth.sin(az) * r0);
            int n = 6;
            Vector3f[] pts = new Vector3f[n];
            float[] half = new float[n];
            for (int k = 0; k < n; k++) {
                float q = k / (float) (n - 1);
                // Tail points trail the head by up to 5 ticks.
                float ts = Math.max(0f, tt - 5.0f * (1.0f - q));
                float d = out * ts;
                // A ballistic arc, rising at rise per tick and pulled down by 0.045 t²; it is
                // clamped at start height below.
                float y = rise * ts - 0.045f * ts * ts;
                // Outward travel follows the fragment's own azimuth.
                pts[k] = new Vector3f(start).add(Mth.cos(az) * d, Math.max(0f, y), Mth.sin(az) * d);
                half[k] = 0.4f + 1.6f * q;
            }
            Sculpt.ribbon(m, vc, pts, half, ICE[0], ICE[1], ICE[2], alpha * 0.55f, alpha * 0.55f);
        }
    }

    // ── Flashes ─────────────────────────────────────────────────────────────────────────

    private static void flashes(Matrix4f m, VertexConsumer vc, View v, Vector3f right, Vector3f up, float dim) {
        // Three flashes per shard, each in its own time window.
        for (int i = 0; i < 28; i++) {
            float u = (v.t - IceAgeEntity.shardStart(i)) / 10.0f;
            // Nothing shows until 6 ticks before launch.
            if (u < -0.6f) continue;
            if (u < 0) {
                // A glow at the shard's origin, growing toward its launch.
                float k = (1.0f - u / -0.6f) * dim;
                Geo.discIn(m, vc, v.origin(i), right, up, 4.0f * k + 0.5f, 20, ICE[0], ICE[1], ICE[2], 0.35f * k, 0f);
            }
            float since = v.t - (IceAgeEntity.shardStart(i) + 10);
            // A ring on the ground spreads out for 16 ticks after landing.
            if (since >= 0 && since < 16) {
                float q = 1.0f - (float) Math.exp(-since / 3.5f);
                // The radius grows from 1 with the same exponential shape as the bursts; opacity
                // fades linearly.
                float r = 1.0f + 9.099999f * q, a = (1.0f - since / 16.0f) * dim;
                Vector3f at = new Vector3f(v.landing(i)).add(0f, 0.25f, 0f);
                Vector3f ex = new Vector3f(1, 0, 0), ez = new Vector3f(0, 0, 1);
                Geo.ringIn(m, vc, at, ex, ez, Math.max(0f, r - 3f), r, 40, 0f, 1f, ICE[0], ICE[1], ICE[2], 0f, 0.45f * a);
                Geo.discIn(m, vc, at, ex, ez, r * 0.8f, 32, ICE[0], ICE[1], ICE[2], 0.25f * a, 0f);
            }
            if (since >= 0 && since < 10) {
                // A camera-facing glow just above the landing, decaying with a 2.5-tick time
                // constant and growing 1.2 blocks per tick.
                float k = (float) Math.exp(-since / 2.5f) * dim;
                Geo.discIn(m, vc, new Vector3f(v.landing(i)).add(0f, 1.2f, 0f), right, up, 4.0f + since * 1.2f,
                        24, PALE[0], PALE[1], PALE[2], 0.5f * k, 0f);
            }
        }

        // A white glow above the base as zero rises, until the shatter.
        if (v.zero > 0.01f && v.t < 244.0f) {
            // A pale outer disc and a white core, both growing with zero.
            Vector3f c = new Vector3f(v.base).add(0f, 3.0f, 0f);
            float k = v.zero * dim;
            Geo.discIn(m, vc, c, right, up, 2.0f + 9.0f * v.zero, 32, PALE[0], PALE[1], PALE[2], 0.9f * k, 0f);
            Geo.discIn(m, vc, c, right, up, 1.0f + 3.0f * v.zero, 24, WHITE[0], WHITE[1], WHITE[2], k, 0f);
        }

        // A flash above the base on the shatter.
        float s = v.sinceShatter();
        // The shatter flash lasts 24 ticks, growing as it decays with a 4-tick time constant.
        if (s >= 0 && s < 24) {
            Vector3f c = new Vector3f(v.base).add(0f, 4.0f, 0f);
            float k = (float) Math.exp(-s / 4.0f) * dim;
            Geo.discIn(m, vc, c, right, up, 14.0f + s * 3.0f, 40, ICE[0], ICE[1], ICE[2], 0.60f * k, 0f);
            Geo.discIn(m, vc, c, right, up, 6.0f + s, 32, PALE[0], PALE[1], PALE[2], 0.70f * k, 0f);
        }
    }
}
