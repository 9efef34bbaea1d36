/*
 * Draws the Reckoning's procedural geometry once per frame at the after-translucent-blocks stage,
 * for every `ReckoningEntity` within 512 blocks of the camera. Entities in stages 0–1 get the held
 * form: hoops, a filament leak and a seed billboard, placed in front of the caster. Later stages
 * get the column: a ground pool, shells, strands, climbing bands, spines and a beam-textured
 * heart. All geometry is written into one shared immediate buffer source, translated relative to
 * the camera, with each render type's batch ended right after its pieces so the draw order holds.
 * Sampled ground terrain is cached per entity id and dropped whenever the presence flag for
 * `RECKONING` is unset.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.ReckoningEntity;
import com.evdalix.entity.Terrain;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Procedural geometry for the Reckoning.
 *
 * Held stages (0–1) float in front of the caster: hoops, a leak of
 * filaments near full charge, and the seed. Standing stages (2–4) draw a
 * column with a ground pool, climbing bands, spines and a bright heart.
 *
 * Drawn after translucent blocks, only while the presence flag is set.
 */
public final class ReckoningRenderer {

    /**
     * Textures: the beam scrolls along the heart's cores, and the flare is the seed's billboard.
     */
    private static final ResourceLocation BEAM = EvdaLix.id("textures/entity/beam.png");
    private static final ResourceLocation FLARE = EvdaLix.id("textures/entity/flare.png");

    /**
     * RGB colour triples, indexed 0–2, shared by every piece below.
     */
    private static final float[] CORE = {0.78f, 1.0f, 0.84f};
    private static final float[] HALO = {1.0f, 0.84f, 0.36f};
    private static final float[] FLOOD = {1.0f, 0.94f, 0.72f};
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};

    /** Full column height in blocks. */
    private static final float DRAWN = 260.0f;

    private static final int RAYS = 30;
    /**
     * Fraction of the radius lost at full closing: radius times (1 − 0.72 × close), so a fully
     * closed column keeps 28% of its width.
     */
    private static final float PINCH = 0.72f;
    private static final int CLIMBERS = 6;
    /**
     * Climb speed factor; each band's phase advances 1.35 × 0.02 per tick, so a band loops about
     * every 37 ticks.
     */
    private static final float CLIMB = 1.35f;
    private static final int SPINES = 30;
    /**
     * Spines grow to at most 46 blocks and die after 30 ticks of spine age.
     */
    private static final float SPINE_LENGTH = 46.0f;
    private static final float SPINE_LIFE = 30.0f;
    private static final int HALOS = 3;

    /** Size factor for the held forms. */
    private static final float STAR = 1.15f;

    /**
     * Compared against squared distance, so the check needs no square root.
     */
    private static final double VIEW = 512.0; // draw distance in blocks

    /**
     * One shared 32768-byte buffer backs every batch this class draws; render-type batches are
     * ended in sequence rather than held open together.
     */
    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(32768);
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(BUILDER);

    /**
     * Terrain samples keyed by entity id; filled lazily by `column` and cleared only when the
     * presence flag goes unset.
     */
    private static final Map<Integer, Terrain> FLOORS = new HashMap<>();

    private ReckoningRenderer() {}

    public static void render(RenderLevelStageEvent event) {
        // The event fires for several stages, and only this one is drawn into.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        // Nothing to draw while the flag is unset; cached floors are dropped.
        if (!GsPresence.any(GsPresence.RECKONING)) {
            if (!FLOORS.isEmpty()) {
                FLOORS.clear();
            }
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        // The partial tick interpolates positions and animation clocks between game ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        // Tracks whether any entity was drawn, so the final batch flush only runs when something
        // was queued.
        boolean any = false;

        for (Entity entity : level.entitiesForRendering()) {
            // Skips other entities and any Reckoning more than 512 blocks from the eye.
            if (!(entity instanceof ReckoningEntity star) || star.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) {
                continue;
            }
            any = true;
            if (star.stage() <= 1) {
                held(pose, star, partial, eye, camera, level);
            } else {
                column(pose, star, partial, eye, level);
            }
        }
        if (any) {
            // Flushes whatever is still pending; each helper also ends its own batches.
            BUFFERS.endBatch();
        }
    }

    /** Where the held star hangs this frame, in world coordinates: in front
     *  of the caster's eyes, easing down to the star's position once thrown. */
    private static Vector3f where(ReckoningEntity star, ClientLevel level, float partial) {
        Entity caster = level.getEntity(star.casterId());
        // With no caster found, the star hangs 1.3 blocks above its own position; otherwise it
        // sits 0.55 blocks along the look direction and 0.42 below the eyes.
        Vec3 seat = caster == null
                ? star.position().add(0.0, 1.3, 0.0)
                : caster.getEyePosition(partial)
                        .add(caster.getViewVector(partial).scale(0.55))
                        .add(0.0, -0.42, 0.0);
        // Only stage 1 travels; stage 0 stays at the seat.
        if (star.stage() != 1) {
            return new Vector3f((float) seat.x, (float) seat.y, (float) seat.z);
        }
        // The throw lasts 8 ticks with quadratic easing: at 4 ticks t = 0.5 and ease = 0.25, a
        // quarter of the way to one block above the star.
        float t = Mth.clamp((star.stageAge() + partial) / 8.0f, 0.0f, 1.0f);
        float ease = t * t;
        Vec3 to = star.position();
        return new Vector3f(
                (float) Mth.lerp(ease, seat.x, to.x),
                (float) Mth.lerp(ease, seat.y, to.y + 1.0),
                (float) Mth.lerp(ease, seat.z, to.z));
    }

    /** Stages 0–1: the hoops, the leak once nearly full, and the seed. */
    private static void held(PoseStack pose, ReckoningEntity star, float partial,
                             Vec3 eye, Camera camera, ClientLevel level) {
        int detail = GsConfig.CLIENT.detail.get();
        boolean thrown = star.stage() == 1;
        // Thrown stars count as full. Otherwise fill is stage age over gather length, with the
        // divisor held at least 1 so a zero gather length cannot divide by zero.
        float fill = thrown
                ? 1.0f
                : Mth.clamp((star.stageAge() + partial) / Math.max(1.0f, star.gather()), 0.0f, 1.0f);
        float age = star.tickCount + partial;
        Vector3f at = where(star, level, partial);
        // Shrinks while thrown.
        float scale = thrown ? 1.0f - 0.45f * Mth.clamp((star.stageAge() + partial) / 8.0f, 0.0f, 1.0f) : 1.0f;

        pose.pushPose();
        // Geometry is built around the origin and moved relative to the eye, matching the
        // camera-relative pose.
        pose.translate(at.x - eye.x, at.y - eye.y, at.z - eye.z);
        Matrix4f m = pose.last().pose();
        // Camera right is the negated left vector; with up, it spans the billboard plane facing
        // the viewer.
        Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1.0f);
        Vector3f up = new Vector3f(camera.getUpVector());
        // Vector from the star to the eye, passed to the leak's tapered strips.
        Vector3f viewer = new Vector3f((float) (eye.x - at.x), (float) (eye.y - at.y), (float) (eye.z - at.z));

        VertexConsumer glow = BUFFERS.getBuffer(GsRenderTypes.glow());
        hoops(m, glow, fill, age, scale, detail);
        if (fill > 0.86f) {
            leak(m, glow, viewer, fill, age, scale);
        }
        // The glow batch is ended before the flare batch opens, so the seed is drawn over the
        // hoops.
        BUFFERS.endBatch(GsRenderTypes.glow());

        // The seed uses the flare texture, cyan climbing to white.
        VertexConsumer flare = BUFFERS.getBuffer(GsRenderTypes.glow(FLARE));
        seed(m, flare, right, up, fill, age, scale);
        BUFFERS.endBatch(GsRenderTypes.glow(FLARE));

        pose.popPose();
    }

    /** The seed billboard, plus a growing gold-to-white flare once fill
     *  passes 0.52. */
    private static void seed(Matrix4f m, VertexConsumer vc, Vector3f right, Vector3f up,
                             float fill, float age, float scale) {
        // Seed size grows with fill: 1.15 × 0.06 ≈ 0.07 when empty and 1.15 × 0.36 ≈ 0.41 when
        // full.
        float core = STAR * scale * (0.06f + 0.30f * fill);
        // Green and blue blend toward white between fill 0.45 and 0.85; red is already 0.78 and
        // stays at CORE's value.
        float toWhite = Mth.clamp((fill - 0.45f) / 0.40f, 0.0f, 1.0f);
        float g = Mth.lerp(toWhite, CORE[1], WHITE[1]);
        float b = Mth.lerp(toWhite, CORE[2], WHITE[2]);
        // A slow pulse between 0.8 and 1.0 of the size.
        float breathe = 0.9f + 0.1f * Mth.sin(age * 0.4f);
        Geo.billboard(m, vc, 0, 0, 0, right, up, core * breathe, 0, 0, 1, 1, CORE[0], g, b,
                Math.min(1.0f, 0.55f + fill * 0.6f));

        if (fill <= 0.52f) {
            return;
        }
        // t runs 0..1 over fill 0.52..1; its cube keeps the flare small until late, reaching 1.15
        // × 2.65 ≈ 3.05 at full.
        float t = (fill - 0.52f) / 0.48f;
        float size = STAR * scale * (0.35f + 2.3f * t * t * t);
        // The flare stays gold until t 0.55 and then whitens by t 1.0, with alpha capped at 0.85.
        float white = Mth.clamp((t - 0.55f) / 0.45f, 0.0f, 1.0f);
        Geo.billboard(m, vc, 0, 0, 0, right, up, size, 0, 0, 1, 1, 1,
                Mth.lerp(white, HALO[1], 1), Mth.lerp(white, HALO[2], 0.92f),
                Math.min(1.0f, t * 0.85f));
    }

    private static void hoops(Matrix4f m, VertexConsumer vc, float fill, float age,
                              float scale, int detail) {
        // Ring smoothness follows the client detail setting: 48, 28 or 16 segments.
        int segments = detail >= 2 ? 48 : detail == 1 ? 28 : 16;
        // The hoops fade out as fill passes 0.62.
        float swallowed = 1.0f - 0.78f * Mth.clamp((fill - 0.62f) / 0.30f, 0.0f, 1.0f);
        if (swallowed <= 0.02f) {
            return;
        }

        // Early in the fill: two flat rings closing in from above and below.
        if (fill > 0.08f && fill < 0.36f) {
            // Between fill 0.08 and 0.36 the two flat rings close from 0.71 scaled units apart to
            // meet, growing from 0.20 to 0.44 in radius.
            float t = Mth.clamp((fill - 0.08f) / 0.28f, 0.0f, 1.0f);
            float gap = STAR * scale * 0.62f * (1.0f - t);
            float rr = STAR * scale * (0.20f + 0.24f * t);
            Vector3f flatRight = new Vector3f(1, 0, 0);
            Vector3f flatUp = new Vector3f(0, 0, 1);
            // s takes only −1 and +1, mirroring the rings above and below and spinning them in
            // opposite directions.
            for (int s = -1; s <= 1; s += 2) {
                Geo.ringIn(m, vc, new Vector3f(0, gap * s, 0), flatRight, flatUp, rr * 0.8f, rr,
                        segments, age * 0.06f * s, 1.0f, HALO[0], HALO[1], HALO[2], 0.0f, t * 0.95f);
            }
        }

        for (int i = 0; i < HALOS; i++) {
            // Staggered: each hoop appears a little after the last.
            float born = 0.30f + i * 0.16f;
            if (fill <= born) {
                continue;
            }
            float t = Mth.clamp((fill - born) / 0.18f, 0.0f, 1.0f);
            // Each later hoop is 10% smaller than the first, and all of them grow with fill.
            float rr = STAR * scale * (0.30f + 0.32f * fill) * (1f - 0.10f * i);
            float alpha = t * swallowed;
            float spin = age * (0.045f + i * 0.013f) + i * 2.1f;
            float lean = 0.55f + i * 0.85f;
            // Unit normal from spherical angles: lean tilts it from vertical (0.55, 1.40, 2.25
            // radians) while spin turns it at a per-hoop rate.
            Vector3f n = new Vector3f(Mth.cos(spin) * Mth.sin(lean), Mth.cos(lean),
                    Mth.sin(spin) * Mth.sin(lean));
            Vector3f right = across(n);
            // `right` and `up` span the hoop's plane, both perpendicular to the normal.
            Vector3f up = new Vector3f(n).cross(right).normalize();
            Geo.ringIn(m, vc, new Vector3f(), right, up, rr * 0.86f, rr,
                    segments, age * 0.05f, 1.0f, HALO[0], HALO[1], HALO[2], alpha * 0.25f, alpha);
            // The first hoop gains white spokes past fill 0.4.
            if (i == 0 && fill > 0.40f && detail >= 1) {
                // The spokes fade in over fill 0.40 to 0.62 and are skipped at the lowest detail.
                float fibre = Mth.clamp((fill - 0.40f) / 0.22f, 0.0f, 1.0f);
                Geo.spokesIn(m, vc, new Vector3f(), right, up, rr * 0.22f, rr * 0.92f,
                        detail >= 2 ? 16 : 10, age * 0.05f, rr * 0.03f, 0.35f,
                        WHITE[0], WHITE[1], WHITE[2], fibre * swallowed * 0.7f, 0.0f);
            }
        }
    }

    /** From fill 0.86, gold filaments escape the hoops. */
    private static void leak(Matrix4f m, VertexConsumer vc, Vector3f viewer,
                             float fill, float age, float scale) {
        // t runs 0..1 over fill 0.86..1, driving both length and alpha.
        float t = (fill - 0.86f) / 0.14f;
        for (int i = 0; i < 12; i++) {
            // Steps of about 2.4 radians (the golden angle) spread the 12 filaments evenly around
            // the circle, and the whole set turns slowly with age.
            float a = i * 2.399963f + age * 0.02f;
            float lean = Mth.sin(i * 1.7f);
            Vector3f dir = new Vector3f(Mth.cos(a), lean * 0.8f, Mth.sin(a)).normalize();
            // Length grows from 1.6 to 5.0 scaled units, varied per filament between 0.6× and
            // 1.1×.
            float len = STAR * scale * (1.6f + 3.4f * t) * (0.6f + 0.5f * Mth.abs(Mth.cos(i * 2.3f)));
            Geo.taper(m, vc, new Vector3f(), new Vector3f(dir).mul(len), viewer,
                    STAR * scale * 0.1f, 0.0f, 1.0f, HALO[1], HALO[2], t * 0.8f, 0.0f);
        }
    }

    /** Stages 2–4: the standing column. */
    private static void column(PoseStack pose, ReckoningEntity star, float partial,
                               Vec3 eye, ClientLevel level) {
        // `standing` scales every alpha in the column; values at or below 0.004 draw nothing.
        float up = star.standing(partial);
        if (up <= 0.004f) {
            return;
        }

        int detail = GsConfig.CLIENT.detail.get();
        float r = star.radius();
        float age = star.tickCount + partial;
        // The flare value widens the shells and heart by up to 85%.
        float bulge = 1.0f + star.flare(partial) * 0.85f;
        float close = star.closing(partial);
        float tall = 1.0f - close;
        // Example: closing 0.5 gives tall 0.5 and pinch 0.64, so the column is half height and 64%
        // width.
        float pinch = 1.0f - PINCH * close;

        // Terrain is sampled once per entity id over 1.8 radii around its position at first draw,
        // and later frames reuse that sample.
        Terrain floor = FLOORS.computeIfAbsent(star.getId(),
                id -> Terrain.sample(level, star.position(), r * 1.8f));

        pose.pushPose();
        pose.translate(star.getX() - eye.x, star.getY() - eye.y, star.getZ() - eye.z);
        Matrix4f m = pose.last().pose();
        Vector3f viewer = new Vector3f((float) (eye.x - star.getX()),
                (float) (eye.y - star.getY()), (float) (eye.z - star.getZ()));

        // Ground pool first, then the glowing body.
        VertexConsumer ground = BUFFERS.getBuffer(GsRenderTypes.floor());
        // The pool is drawn and flushed first, so the glowing body blends over it.
        pool(m, ground, floor, r * pinch, up, age, star, partial, detail);
        BUFFERS.endBatch(GsRenderTypes.floor());

        VertexConsumer glow = BUFFERS.getBuffer(GsRenderTypes.glow());
        body(m, glow, r * pinch, up, bulge, tall, age, detail);
        climbers(m, glow, r * pinch, up, tall, age, detail);
        spines(m, glow, star, viewer, partial, r);
        BUFFERS.endBatch(GsRenderTypes.glow());

        // The beam-textured heart.
        VertexConsumer beam = BUFFERS.getBuffer(GsRenderTypes.glow(BEAM));
        // The heart goes last, in its own beam-textured batch.
        heart(m, beam, r * pinch, up, bulge, tall, age, detail);
        BUFFERS.endBatch(GsRenderTypes.glow(BEAM));

        pose.popPose();
    }

    private static void body(Matrix4f m, VertexConsumer vc, float r, float up,
                             float bulge, float tall, float age, int detail) {
        // Shell segment counts follow detail: 44, 24 or 14.
        int segments = detail >= 2 ? 44 : detail == 1 ? 24 : 14;
        // Full height is 260 blocks times `tall`; at tall 0.5 the shells reach 130.
        float top = DRAWN * tall;
        float foot = 0.10f;

        // Outer gold shell.
        Geo.columnPlain(m, vc, 0, 0, foot, top, r * 2.15f * bulge, r * 1.30f,
                segments, 0.0f, HALO[0], HALO[1], HALO[2], up * 0.15f, 0.0f);
        // Shorter flood shell.
        Geo.columnPlain(m, vc, 0, 0, foot, top * 0.72f, r * 1.42f * bulge, r * 0.98f,
                segments, 0.0f, FLOOD[0], FLOOD[1], FLOOD[2], up * 0.30f, up * 0.02f);
        // White inner shell.
        Geo.columnPlain(m, vc, 0, 0, foot, top, r * 0.95f * bulge, r * 0.70f,
                segments, 0.0f, WHITE[0], WHITE[1], WHITE[2], up * 0.34f, up * 0.05f);

        if (detail < 1) {
            return;
        }
        // Thin drifting strands inside the column, each placed by its own seed.
        for (int i = 0; i < 30; i++) {
            // Each strand's golden-angle seed fixes its start angle, distance and height; only
            // angle and fade change with age.
            float seed = i * 2.399963f;
            // The angular speed cycles through five rates by i % 5, so neighbouring strands drift
            // apart.
            float a = seed + age * (0.004f + (i % 5) * 0.0011f);
            // Strands sit between 0.10 and 0.92 of the radius from the axis.
            float rr = r * (0.10f + 0.82f * Mth.abs(Mth.sin(seed * 3.1f)));
            float x = Mth.cos(a) * rr;
            float z = Mth.sin(a) * rr;
            float fade = 0.4f + 0.45f * Mth.sin(age * 0.09f + seed);
            // Strand tops reach between 42% and 100% of the column height.
            float reach = top * (0.42f + 0.58f * Mth.abs(Mth.cos(seed)));
            Geo.columnPlain(m, vc, x, z, 0.20f, reach, r * 0.07f, r * 0.012f, 4,
                    0.0f, WHITE[0], WHITE[1], WHITE[2], up * fade * 0.55f, 0.0f);
        }
    }

    /** The heart: two scrolling, beam-textured white cores. */
    private static void heart(Matrix4f m, VertexConsumer vc, float r, float up,
                              float bulge, float tall, float age, int detail) {
        int segments = detail >= 2 ? 32 : detail == 1 ? 18 : 10;
        float top = DRAWN * tall;
        // The scroll offset moves steadily with age; the inner core runs at 1.6× that rate.
        float scroll = -age * 0.045f;
        Geo.column(m, vc, 0, 0, 0.10f, top, r * 0.52f * bulge, r * 0.40f,
                segments, 0.0f, 8.0f, scroll, WHITE[0], WHITE[1], WHITE[2], up * 0.85f, up * 0.10f);
        // Narrower, shorter core scrolling faster.
        Geo.column(m, vc, 0, 0, 0.10f, top * 0.55f, r * 0.20f, r * 0.14f,
                segments, 0.4f, 5.0f, scroll * 1.6f,
                WHITE[0], WHITE[1], WHITE[2], up * 0.95f, up * 0.15f);
    }

    /** Bands climbing the column, widening and fading as they rise. */
    private static void climbers(Matrix4f m, VertexConsumer vc, float r, float up,
                                 float tall, float age, int detail) {
        if (detail < 1) {
            return;
        }
        int segments = detail >= 2 ? 44 : 22;
        for (int i = 0; i < CLIMBERS; i++) {
            // Phase in 0..1 that wraps; the i / 6 offset spaces the six bands evenly along the
            // climb.
            float t = ((age * CLIMB * 0.02f + i / (float) CLIMBERS) % 1.0f);
            // Bands rise from 0.4 to 62 × `tall` blocks over one cycle.
            float y = 0.4f + t * 62.0f * tall;
            // Alpha falls quadratically with height, and nearly invisible bands are skipped.
            float alpha = up * (1.0f - t) * (1.0f - t) * 0.55f;
            if (alpha <= 0.004f) {
                continue;
            }
            // Band radius widens from 1.05 to 1.60 radii as it climbs.
            float rr = r * (1.05f + t * 0.55f);
            Geo.band(m, vc, Terrain.FLAT, y, rr * 0.94f, rr, segments,
                    i * 0.7f, 1.0f, FLOOD[0], FLOOD[1], FLOOD[2], 0.0f, alpha);
        }
    }

    /** Spines bursting out of the star early in stages 2–3, fading as they
     *  reach full length. */
    private static void spines(Matrix4f m, VertexConsumer vc, ReckoningEntity star,
                               Vector3f viewer, float partial, float r) {
        // Stage 2 uses its own age, and stage 3 adds 14 ticks to its age. Any other stage is set
        // past the spine life, so nothing draws.
        float age = switch (star.stage()) {
            case 2 -> star.stageAge() + partial;
            case 3 -> 14 + star.stageAge() + partial;
            default -> SPINE_LIFE + 1.0f;
        };
        if (age >= SPINE_LIFE) {
            return;
        }
        float t = age / SPINE_LIFE;
        float alpha = (1.0f - t) * (1.0f - t);
        // Cubic ease-out: at t 0.5 the reach is 46 × (1 − 0.125) = 40.25 blocks.
        float reach = SPINE_LENGTH * (1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t));
        Vector3f from = new Vector3f(0.0f, r * 0.20f, 0.0f);

        for (int i = 0; i < SPINES; i++) {
            // Golden-angle spiral, mostly above the centre.
            float u = (i + 0.5f) / SPINES;
            // Heights run from −0.35 to 1.0, so most spines point upward.
            float y = Mth.lerp(u, -0.35f, 1.0f);
            // The horizontal radius makes each direction a unit vector on the sphere.
            float ring = Mth.sqrt(Math.max(0.0f, 1.0f - y * y));
            float a = i * 2.399963f;
            Vector3f dir = new Vector3f(Mth.cos(a) * ring, y, Mth.sin(a) * ring);
            // Each spine's length varies between 55% and 110% of the current reach.
            float len = reach * (0.55f + 0.55f * Mth.abs(Mth.sin(i * 1.9f)));
            Geo.taper(m, vc, from, new Vector3f(dir).mul(len).add(from), viewer,
                    r * 0.11f, 0.0f, 1.0f,
                    Mth.lerp(t, 1.0f, HALO[1]), Mth.lerp(t, 0.95f, HALO[2]), alpha * 0.75f, 0.0f);
        }
    }

    /** The ground: a white disc, the rim band and ticks, and the shockwave
     *  ring. */
    private static void pool(Matrix4f m, VertexConsumer vc, Terrain floor, float r,
                             float up, float age, ReckoningEntity star, float partial, int detail) {
        // Pool segment counts follow detail: 96, 56 or 32.
        int segments = detail >= 2 ? 96 : detail == 1 ? 56 : 32;
        if (up > 0.004f) {
            Geo.disc(m, vc, floor, 0.07f, r * 1.50f, segments,
                    WHITE[0], WHITE[1], WHITE[2], up * 0.55f, 0.0f);
            Geo.band(m, vc, floor, 0.08f, r * 0.975f, r, segments,
                    age * 0.003f, 1.0f, FLOOD[0], FLOOD[1], FLOOD[2], up * 0.85f, up * 0.20f);
            if (detail >= 1) {
                // Rim ticks are drawn only at detail 1 and above, counter-rotating against the
                // band.
                Geo.ticks(m, vc, floor, 0.08f, r * 1.010f, r * 1.060f, r * 1.140f,
                        detail >= 2 ? 64 : 32, 8, -age * 0.003f, r * 0.006f,
                        1.0f, HALO[0], HALO[1], HALO[2], up * 0.60f);
            }
        }
        // The shockwave ring spreads outward over 60 ticks from the strike.
        float shock = switch (star.stage()) {
            case 2 -> star.stageAge() + partial;
            case 3 -> 14 + star.stageAge() + partial;
            default -> 60.0f + 1.0f;
        };
        if (shock >= 60.0f) {
            return;
        }
        // The ring starts at 0.8 radii and grows 0.1 radii per tick, so at shock 30 it is 3.8
        // radii out.
        float travelled = r * (0.8f + shock * 0.1f);
        // Quadratic fade from full to zero over the 60 ticks.
        float fade = (1.0f - shock / 60.0f) * (1.0f - shock / 60.0f);
        Geo.band(m, vc, floor, 0.10f, travelled * 0.94f, travelled, segments,
                0.0f, 1.0f, WHITE[0], WHITE[1], WHITE[2], 0.0f, fade * 0.70f);
    }

    /** A unit vector perpendicular to n, stable near the poles. */
    private static Vector3f across(Vector3f n) {
        // Crossing with the y axis fails when n is nearly vertical, so the x axis is used once
        // |n.y| exceeds 0.9.
        Vector3f axis = Math.abs(n.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        return new Vector3f(n).cross(axis).normalize();
    }
}
