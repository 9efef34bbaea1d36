/*
 * Draws every arena entity within 400 blocks of the camera, once per frame after translucent
 * blocks. `render` filters the level's entities, and `draw` moves the pose to the arena's position
 * and emits one layer at a time into a shared immediate buffer, flushing each layer before the
 * next. The order is stone, blood, spear shafts, script glow, floor, then spear cores. Random
 * layout data is built once per entity id and kept in a cache: bay jitter, 300 paired sky and
 * ground spears, and a floor sample. That cache is dropped when the client level changes or when
 * no arena is in range. Build progress raises the wall, collapse progress sinks bays one by one
 * and fades them, and spears follow counters read from the entity.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.ArenaEntity;
import com.evdalix.entity.Terrain;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the arena: a dark backing shell, tiered bone walls with piers, arches and a
 * broken rim of teeth, blood cascades, a glowing script band, the floor ring and the
 * spears that hover in the sky, fall and stay planted in the ground.
 */
public final class ArenaRenderer {
    //texture sets
    private static final ResourceLocation BLOOD = EvdaLix.id("textures/entity/blood.png");
    private static final ResourceLocation SCRIPT = EvdaLix.id("textures/entity/script.png");

    //palette
    private static final float[] MASS = {0.20f, 0.014f, 0.022f};
    private static final float[] BONE = {0.88f, 0.85f, 0.76f};
    private static final float[] SHADE = {0.52f, 0.49f, 0.43f};
    private static final float[] DEEP = {0.46f, 0.02f, 0.03f};
    private static final float[] BLEED = {0.92f, 0.055f, 0.075f};
    private static final float[] HOT = {1.0f, 0.22f, 0.22f};

    //geometry
    private static final float THICK = 2.6f;
    /**
     * Each higher tier is pulled inward by this distance, so the three tiers step back like
     * terraces.
     */
    private static final float STEP = 0.9f;
    /**
     * Sets pier thickness: each pier's half-width is tier height times COLUMN times 0.14.
     */
    private static final float COLUMN = 0.62f;
    /**
     * Piers sit at plus and minus half of this fraction of a bay's angular width, measured from
     * the bay's start angle.
     */
    private static final float PIER = 0.30f;
    /**
     * Total teeth around the rim, divided among the bays: 2 per bay with 24 bays, 4 per bay with
     * 12.
     */
    private static final int TEETH = 48;



    /**
     * Number of vertical segments in each blood cascade, which lets the alpha and width vary down
     * the sheet.
     */
    private static final int FALL_STEPS = 10;
    /**
     * Base spear length; `build` scales it by a random factor between 0.78 and 1.28.
     */
    private static final float LANCE = 5.6f;
    private static final float GIRTH = 0.26f;

    //size
    private static final float HEAD = 0.26f;
    /**
     * A planted spear's lower end sits this far below the sampled floor height.
     */
    private static final float BURIED = 1.4f;
    /**
     * Sky spears get a lean of at most ±0.09 and ground spears a magnitude from 0.12 to 0.57, so
     * falling spears look nearly upright and planted ones look tilted.
     */
    private static final float LEAN = 0.30f;
    /**
     * `render` compares squared distance with VIEW*VIEW (160000), so no square root is needed.
     */
    private static final double VIEW = 400.0;


    /**
     * One 512 KiB builder serves every arena and every layer. It is only reusable because each
     * layer is flushed with `endBatch` before the next is requested.
     */
    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(1 << 19);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);


    /**
     * Per-arena layout that depends only on the entity id, the radius at build time and the
     * terrain. It is computed once, so a later radius change does not reach it until the cache is
     * cleared.
     */
    private static final class Cached {
        float[] jitter;
        List<Spear> sky;
        List<Spear> ground;
        Terrain floor;
    }

    /**
     * Positions are relative to the arena centre. `y` is the hover height (0 for planted spears),
     * `lean` is the fraction of length by which the ends are pushed apart sideways, `roll` is that
     * push's direction, and `phase` offsets the hover bob.
     */
    private record Spear(float x, float z, float y, float length, float girth, float lean, float roll, float phase) {
    }

    /**
     * Keyed by entity id, which is only unique within one level. That is why the map is emptied
     * whenever the level changes.
     */
    private static final Map<Integer, Cached> CACHE = new HashMap<>();
    /**
     * A weak reference does not keep the level alive; it is only compared by identity to notice a
     * level swap.
     */
    private static WeakReference<ClientLevel> lastLevel = new WeakReference<>(null);

    private ArenaRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        // Filtering to a single stage makes the arena draw once per frame rather than once per
        // stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!GsPresence.any(GsPresence.ARENA)) return;

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        // Entries from the previous level could otherwise be matched to a new entity that reuses
        // the same id.
        if (lastLevel.get() != level) {
            CACHE.clear();
            lastLevel = new WeakReference<>(level);
        }

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        boolean any = false;

        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof ArenaEntity arena)) continue;
            // Squared-distance check; with VIEW at 400, an arena 500 blocks away is skipped.
            if (arena.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) continue;
            any = true;
            draw(pose, arena, level, partial, eye);
        }

        // Ends any batch left open. When no arena is drawn, the cache is emptied so arenas met
        // later are rebuilt fresh; entries for vanished arenas persist while another arena stays
        // in range.
        if (any) BUFFERS.endBatch();
        else if (!CACHE.isEmpty()) CACHE.clear();
    }

    private static void draw(PoseStack pose, ArenaEntity arena, ClientLevel level,
                             float partial, Vec3 eye) {
        // A detail setting of 2 or more doubles the segment counts in every part below.
        int detail = GsConfig.CLIENT.detail.get();

        //phase gates
        float built = arena.built(partial);
        float fall = arena.falling(partial);
        // Nothing is emitted while the build is barely started or once the collapse is complete.
        if (built <= 0.004f || fall >= 1f) return;

        float radius = arena.radius();
        float age = arena.tickCount + partial;
        // Wall height grows with build progress, so every part keyed to `tall` rises together.
        float tall = arena.height() * built;

        Cached cached = CACHE.computeIfAbsent(arena.getId(), id -> build(arena, level, radius));

        pose.pushPose();
        // After this translation all vertices below are in arena-local coordinates, with the
        // camera offset already applied.
        pose.translate(arena.getX() - eye.x, arena.getY() - eye.y, arena.getZ() - eye.z);
        Matrix4f m = pose.last().pose();

        //stone layer: the dark backing shell and the tiered bone wall.
        VertexConsumer stone = BUFFERS.getBuffer(GsRenderTypes.stone());
        backing(m, stone, cached, radius, tall, fall, detail);
        wall(m, stone, cached, radius, tall, fall, age, detail);
        // Each layer is flushed right after its geometry, because the shared source holds only one
        // open buffer per render type and the layers must be drawn in this order.
        BUFFERS.endBatch(GsRenderTypes.stone());

        //slow blood grain over the wall.
        VertexConsumer grain = BUFFERS.getBuffer(GsRenderTypes.matter(BLOOD));
        grain(m, grain, cached, radius, tall, fall, age, detail);
        //blood cascades running down each bay
        cascades(m, grain, cached, radius, tall, age, fall, arena.fed(), detail);
        BUFFERS.endBatch(GsRenderTypes.matter(BLOOD));

        // Eye position in the same arena-local space as the spear vertices, passed to the tapers
        // that draw each spear.
        Vector3f viewer = new Vector3f((float) (eye.x - arena.getX()),
                (float) (eye.y - arena.getY()), (float) (eye.z - arena.getZ()));
        //spear shafts in the glass layer
        VertexConsumer shafts = BUFFERS.getBuffer(GsRenderTypes.glass());
        // First pass over the spears draws only the shafts and heads; the second pass, after the
        // floor, draws the emissive cores.
        rain(m, shafts, cached, arena, viewer, partial, false);
        BUFFERS.endBatch(GsRenderTypes.glass());

        //glowing script ring near the top of the wall
        VertexConsumer glow = BUFFERS.getBuffer(GsRenderTypes.glow(SCRIPT));
        band(m, glow, radius, tall, age, fall, built);
        BUFFERS.endBatch(GsRenderTypes.glow(SCRIPT));

        VertexConsumer floor = BUFFERS.getBuffer(GsRenderTypes.floor());
        ground(m, floor, cached, radius, built, age, fall, detail);
        BUFFERS.endBatch(GsRenderTypes.floor());

        //emissive spear cores
        VertexConsumer cores = BUFFERS.getBuffer(GsRenderTypes.glow());
        rain(m, cores, cached, arena, viewer, partial, true);
        BUFFERS.endBatch(GsRenderTypes.glow());

        pose.popPose();
    }

    /* ------------------------------------------------------------------ */
    /*  Architecture                                                      */
    /* ------------------------------------------------------------------ */

    //dark outer shell behind the bone wall, one quad per bay and course.

    private static void backing(Matrix4f m, VertexConsumer vc, Cached c, float r,
                                float tall, float fall, int detail) {
        // Backing bays are always twice the wall bays (48 vs 24, or 24 vs 12).
        int bays = detail >= 2 ? 48 : 24;
        int steps = detail >= 2 ? 8 : 4;
        float rr = r + 0.6f;
        for (int b = 0; b < bays; b++) {
            float a0 = (float) (Math.PI * 2 * b / bays);
            float a1 = (float) (Math.PI * 2 * (b + 1) / bays);
            // Halving the index maps each pair of backing bays onto one wall bay's jitter, so the
            // shell sinks in step with the wall in front of it.
            float shake = c.jitter[(b / 2) % c.jitter.length];
            float dropped = fall > 0f ? sag(fall, shake) : 0f;
            if (dropped >= 1f) continue;
            // The whole bay slides down by `tall*dropped` while keeping its full height, so it
            // sinks below the floor rather than shrinking.
            float top = tall * (1f - dropped);
            float base = -tall * dropped;
            for (int i = 0; i < steps; i++) {
                float y0 = base + (top - base) * i / steps;
                float y1 = base + (top - base) * (i + 1) / steps;
                //darken toward the lower courses.
                float k0 = 0.55f + 0.45f * ((float) i / steps);
                float k1 = 0.55f + 0.45f * ((float) (i + 1) / steps);
                panel(m, vc, a0, a1, rr, y0, y1, k0, k1);
            }
        }
    }

    private static void panel(Matrix4f m, VertexConsumer vc, float a0, float a1, float r,
                              float y0, float y1, float k0, float k1) {
        float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
        // One flat vertical quad on the circle of radius `r`. Its bottom edge gets brightness `k0`
        // and its top edge `k1`, and the UV is fixed at the centre for every vertex.
        vc.addVertex(m, c0 * r, y0, s0 * r).setColor(MASS[0] * k0, MASS[1] * k0, MASS[2] * k0, 1f).setUv(0.5f, 0.5f);
        vc.addVertex(m, c1 * r, y0, s1 * r).setColor(MASS[0] * k0, MASS[1] * k0, MASS[2] * k0, 1f).setUv(0.5f, 0.5f);
        vc.addVertex(m, c1 * r, y1, s1 * r).setColor(MASS[0] * k1, MASS[1] * k1, MASS[2] * k1, 1f).setUv(0.5f, 0.5f);
        vc.addVertex(m, c0 * r, y1, s0 * r).setColor(MASS[0] * k1, MASS[1] * k1, MASS[2] * k1, 1f).setUv(0.5f, 0.5f);
    }

    /**
     * A slowly drifting, half-transparent blood skin just outside the wall.
     */
    private static void grain(Matrix4f m, VertexConsumer vc, Cached c, float r,
                              float tall, float fall, float age, int detail) {
        // Uses the same bay count as `wall`, so `b % jitter.length` picks the same jitter as the
        // wall bay and sinks with it.
        int bays = detail >= 2 ? 24 : 12;
        int steps = detail >= 2 ? 6 : 3;
        //very slow drift
        float slide = age * 0.0006f;
        float rr = r + 0.5f;
        for (int b = 0; b < bays; b++) {
            float a0 = (float) (Math.PI * 2 * b / bays);
            float a1 = (float) (Math.PI * 2 * (b + 1) / bays);
            float shake = c.jitter[b % c.jitter.length];
            float dropped = fall > 0f ? sag(fall, shake) : 0f;
            if (dropped >= 1f) continue;
            float top = tall * (1f - dropped);
            float base = -tall * dropped;
            for (int i = 0; i < steps; i++) {
                float y0 = base + (top - base) * i / steps;
                float y1 = base + (top - base) * (i + 1) / steps;
                // U advances by 2.2 per radian around the ring plus the slow drift, and V by 0.045
                // per block, so the texture repeats about every 22 blocks of height.
                skin(m, vc, a0, a1, rr, y0, y1, slide + a0 * 2.2f, y0 * 0.045f, y1 * 0.045f);
            }
        }
    }

    private static void skin(Matrix4f m, VertexConsumer vc, float a0, float a1, float r,
                             float y0, float y1, float u, float v0, float v1) {
        float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
        // Each bay covers half a texture width horizontally.
        float du = 0.5f;
        vc.addVertex(m, c0 * r, y0, s0 * r).setColor(DEEP[0], DEEP[1], DEEP[2], 0.5f).setUv(u, v0);
        vc.addVertex(m, c1 * r, y0, s1 * r).setColor(DEEP[0], DEEP[1], DEEP[2], 0.5f).setUv(u + du, v0);
        vc.addVertex(m, c1 * r, y1, s1 * r).setColor(DEEP[0], DEEP[1], DEEP[2], 0.5f).setUv(u + du, v1);
        vc.addVertex(m, c0 * r, y1, s0 * r).setColor(DEEP[0], DEEP[1], DEEP[2], 0.5f).setUv(u, v1);
    }

    private static void wall(Matrix4f m, VertexConsumer vc, Cached c, float radius,
                             float tall, float fall, float age, int detail) {
        int bays = detail >= 2 ? 24 : 12;
        float step = (float) (Math.PI * 2 / bays);
        // Three equal tiers fill the current height; the `t` loop below draws exactly three.
        float tier = tall / 3f;
        for (int b = 0; b < bays; b++) {
            float a0 = b * step;
            float shake = c.jitter[b % c.jitter.length];
            float dropped = fall > 0f ? sag(fall, shake) : 0f;
            if (dropped >= 1f) continue;
            // Outward-to-inward pull during collapse. Example: fall 0.5 and shake 0.4 give 0.5 ×
            // 1.0 × 6 = 3 blocks, and higher tiers multiply it further.
            float lean = fall * (0.6f + shake) * 6f;

            for (int t = 0; t < 3; t++) {
                float y0 = tier * t - tall * dropped;
                float y1 = y0 + tier;
                // Example with radius 30, shake 0.4, tier 1 and no lean: 30 + 0.2 − 0.9 = 29.3.
                float r = radius + shake * 0.5f - t * STEP - lean * (t + 1) * 0.2f;
                float shadeTop = 1f - t * 0.06f; //higher tiers slightly darker

                // Two piers flank each bay's start angle; the arch spans between them and the slab
                // forms the tier floor.
                pier(m, vc, a0 - step * PIER * 0.5f, r, y0, y1, tier, shadeTop);
                pier(m, vc, a0 + step * PIER * 0.5f, r, y0, y1, tier, shadeTop);
                arch(m, vc, a0, step, r, y0, tier, shadeTop, detail);
                slab(m, vc, a0, step, r, y0, shadeTop);
            }

            //broken teeth along the rim above the tiers.
            float rimY = tall * (1f - dropped);
            float rimR = radius + shake * 0.5f - 2.6999998f - lean * 0.8f;
            teeth(m, vc, a0, step, rimR, rimY, bays);
        }
    }

    private static void pier(Matrix4f m, VertexConsumer vc, float a, float r,
                             float y0, float y1, float tier, float shade) {
        float c = Mth.cos(a), s = Mth.sin(a);
        // With a 6-block tier, the half-width is 6 × 0.62 × 0.14 ≈ 0.52.
        float half = tier * COLUMN * 0.14f;
        Vector3f base = new Vector3f(c * r, y0, s * r);
        Vector3f axis = new Vector3f(0, 1, 0);
        // The shaft takes 86% of the tier and the capital the other 14%, so pier plus capital
        // exactly fill one tier.
        float body = (y1 - y0) * 0.86f;
        Geo.prism(m, vc, base, axis, body, half, 0.99f, 6, 0.12f,
                BONE[0] * shade, BONE[1] * shade, BONE[2] * shade, 1f, 0.92f);
        //widened capital on top of the pier shaft.
        Geo.prism(m, vc, new Vector3f(c * r, y0 + body, s * r), axis,
                (y1 - y0) * 0.14f, half * 1.5f, 0.99f, 6, 0f,
                BONE[0] * shade, BONE[1] * shade, BONE[2] * shade, 1f, 1f);
    }

    private static void arch(Matrix4f m, VertexConsumer vc, float a, float step, float r,
                             float y0, float tier, float shade, int detail) {
        int spans = detail >= 2 ? 9 : 5;
        float rise = tier * 0.58f;
        // The arch reaches ±0.34 of the bay's angle from its centre, landing just inside the two
        // piers at ±0.15.
        float wide = step * 0.34f;
        // The arch ends start at capital height, the top of the pier shaft.
        float top = y0 + tier * 0.86f;
        for (int i = 0; i < spans; i++) {
            //walk a half circle from one side of the bay to the other
            float t0 = (float) i / spans, t1 = (float) (i + 1) / spans;
            // As `t` goes from 0 to 1, the angle offset sweeps from +wide to −wide. The height
            // dips from `top` to `top−rise` at the middle and back: with a 6-block tier, the
            // middle sits 3.48 below the ends.
            float o0 = Mth.cos((float) Math.PI * t0) * wide;
            float o1 = Mth.cos((float) Math.PI * t1) * wide;
            float h0 = top - rise * Mth.sin((float) Math.PI * t0);
            float h1 = top - rise * Mth.sin((float) Math.PI * t1);
            // Equal radii at both ends, but `h0` and `h1` differ, so each segment is a short
            // sloped block following the curve.
            block(m, vc, a + o0, a + o1, r, r, h0, h1, THICK * 0.5f, tier * 0.1f,
                    BONE[0] * shade, BONE[1] * shade, BONE[2] * shade);
        }
    }

    private static void slab(Matrix4f m, VertexConsumer vc, float a, float step, float r,
                             float y, float shade) {
        // Spans the full bay at the tier's base height, 0.55 tall, in the darker shade colour.
        block(m, vc, a - step * 0.5f, a + step * 0.5f, r, r, y, y, THICK,
                0.55f, SHADE[0] * shade, SHADE[1] * shade, SHADE[2] * shade);
    }

    private static void teeth(Matrix4f m, VertexConsumer vc, float a, float step, float r,
                              float y, int bays) {
        // `max(1, …)` keeps at least one tooth per bay if the bay count ever exceeds TEETH.
        int perBay = Math.max(1, TEETH / bays);
        for (int i = 0; i < perBay; i++) {
            // Tooth centres are spread evenly across the bay at (i+0.5)/perBay, and each tooth
            // spans ±0.14 of the bay angle.
            float t = a - step * 0.5f + step * (i + 0.5f) / perBay;
            block(m, vc, t - step * 0.14f, t + step * 0.14f, r, r, y, y,
                    THICK * 0.8f, 2.2f, BONE[0], BONE[1], BONE[2]);
        }
    }

    /**
     * One wall block as an extruded ring segment: outer and inner faces plus top and
     * bottom caps. {@code r0}/{@code r1} are the outer radii at either end.
     */
    private static void block(Matrix4f m, VertexConsumer vc, float a0, float a1, float r0,
                              float r1, float y0, float y1, float thick, float rise,
                              float r, float g, float b) {
        float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
        float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
        // The inner face sits `thick` inside the outer radius at each end.
        float in0 = r0 - thick, in1 = r1 - thick;
        //outer face full, inner face darker, top lit, underside shaded
        face(m, vc, c0 * r0, y0, s0 * r0, c1 * r1, y1, s1 * r1, rise, r, g, b, 1f);
        face(m, vc, c0 * in0, y0, s0 * in0, c1 * in1, y1, s1 * in1, rise, r, g, b, 0.72f);
        cap(m, vc, c0, s0, c1, s1, r0, r1, in0, in1, y0 + rise, y1 + rise, r, g, b, 1.14f);
        cap(m, vc, c0, s0, c1, s1, r0, r1, in0, in1, y0, y1, r, g, b, 0.5f);
    }

    private static void face(Matrix4f m, VertexConsumer vc, float x0, float y0, float z0,
                             float x1, float y1, float z1, float rise,
                             float r, float g, float b, float shade) {
        // Quad runs along the bottom edge from end 0 to end 1, then back along the top edge raised
        // by `rise`.
        vc.addVertex(m, x0, y0, z0).setColor(r * shade, g * shade, b * shade, 1f).setUv(0.5f, 0.5f);
        vc.addVertex(m, x1, y1, z1).setColor(r * shade, g * shade, b * shade, 1f).setUv(0.5f, 0.5f);
        vc.addVertex(m, x1, y1 + rise, z1).setColor(r * shade, g * shade, b * shade, 1f).setUv(0.5f, 0.5f);
        vc.addVertex(m, x0, y0 + rise, z0).setColor(r * shade, g * shade, b * shade, 1f).setUv(0.5f, 0.5f);
    }

    private static void cap(Matrix4f m, VertexConsumer vc, float c0, float s0, float c1,
                            float s1, float r0, float r1, float in0, float in1,
                            float y0, float y1, float r, float g, float b, float shade) {
        // Clamped because the top cap uses a shade above 1; bone at 0.88 × 1.14 would otherwise
        // exceed 1.
        float cr = Math.min(1f, r * shade), cg = Math.min(1f, g * shade), cb = Math.min(1f, b * shade);
        vc.addVertex(m, c0 * r0, y0, s0 * r0).setColor(cr, cg, cb, 1f).setUv(0.5f, 0.5f);
        vc.addVertex(m, c1 * r1, y1, s1 * r1).setColor(cr, cg, cb, 1f).setUv(0.5f, 0.5f);
        vc.addVertex(m, c1 * in1, y1, s1 * in1).setColor(cr, cg, cb, 1f).setUv(0.5f, 0.5f);
        vc.addVertex(m, c0 * in0, y0, s0 * in0).setColor(cr, cg, cb, 1f).setUv(0.5f, 0.5f);
    }

    /* ------------------------------------------------------------------ */
    /*  Rain                                                              */
    /* ------------------------------------------------------------------ */

    /**
     * Blood sheets pouring down the wall, one per bay, fading in at the top and out at the bottom.
     */
    private static void cascades(Matrix4f m, VertexConsumer vc, Cached c, float radius,
                                float tall, float age, float fall, int fed, int detail) {
        //one cascade per bay.
        int bays = detail >= 2 ? 24 : 12;
        float step = (float) (Math.PI * 2 / bays);
        // The base scroll rate for the cascade texture; each bay scales it by its own `flow`.
        float slide = age * 0.035f;
        //the more the arena has fed, the wider and stronger the cascades.
        float gorged = Math.min(1f, fed * 0.1f);
        float alpha = (1f - fall) * (0.9f + 0.25f * gorged);
        float wider = 1f + 0.55f * gorged;
        for (int b = 0; b < bays; b++) {
            float a = b * step;
            float shake = c.jitter[b % c.jitter.length];
            // Deterministic per-bay speed between 0.7 and 1.2, taken from the bay index rather
            // than the random jitter.
            float flow = 0.7f + 0.5f * Mth.abs(Mth.sin(b * 2.4f));
            // Just outside the wall radius, so the sheet covers the outer face.
            float r = radius + 0.45f + shake * 0.1f;
            for (int i = 0; i < FALL_STEPS; i++) {
                float t0 = i / (float) FALL_STEPS;
                float t1 = (i + 1) / (float) FALL_STEPS;
                // `t` runs from the rim (t=0) down to the floor (t=1).
                float y0 = tall * (1f - t0);
                float y1 = tall * (1f - t1);
                //the sheet widens as it falls.
                float w0 = step * (0.10f + 0.16f * t0) * wider;
                float w1 = step * (0.10f + 0.16f * t1) * wider;
                // Alpha is zero at both ends, so the sheet fades in below the rim and out above
                // the floor.
                float a0 = alpha * fadeIn(t0);
                float a1 = alpha * fadeIn(t1);
                // V scrolls downward over time by the bay's `flow`, so the blood appears to run.
                sheet(m, vc, a - w0, a + w0, a - w1, a + w1, r, y0, y1,
                        t0 * 2.2f - slide * flow, t1 * 2.2f - slide * flow, a0, a1);
            }
        }
    }

    /** A running band of script near the top of the wall, rising as the arena is built. */
    private static void band(Matrix4f m, VertexConsumer vc, float r, float tall,
                             float age, float fall, float built) {
        // The band uses the same fixed inset as the rim teeth, spans ±1.2 blocks around it, and
        // sits at 99% of the wall height.
        float rr = r - 2.6999998f;
        // Pulses between 0.4 and 1.0, and fades out with the collapse.
        float pulse = 0.7f + 0.3f * Mth.sin(age * 0.05f);
        Geo.script(m, vc, Terrain.FLAT, tall * 0.99f, rr - 1.2f, rr + 1.2f,
                96, age * 0.002f, built, 24f, -age * 0.003f,
                HOT[0], HOT[1], HOT[2], pulse * (1f - fall) * 0.9f);
    }

    private static void ground(Matrix4f m, VertexConsumer vc, Cached c, float r,
                               float built, float age, float fall, int detail) {
        int segments = detail >= 2 ? 96 : 48;
        // Brightens as the collapse proceeds: with built 1 and fall 0.5, alpha is 0.825.
        float alpha = 0.55f * built * (1f + fall);
        //the boundary rim, just inside the wall.
        Geo.band(m, vc, c.floor, 0.05f, r * 0.975f, r, segments, age * 0.003f, 1f,
                HOT[0], HOT[1], HOT[2], alpha, 0f);
        //tick marks inside the rim.
        Geo.ticks(m, vc, c.floor, 0.05f, r * 0.9f, r * 0.95f, r * 1f, 24, 4,
                -age * 0.004f, 0.3f, 1f, BLEED[0], BLEED[1], BLEED[2], alpha * 0.8f);
    }

    private static void rain(Matrix4f m, VertexConsumer vc, Cached c, ArenaEntity arena,
                             Vector3f viewer, float partial, boolean lit) {
        if (c.sky == null) return;
        float clock = arena.loosed(partial);
        // Clamped so a counter above the 300 prepared ground spears never indexes past the list.
        int planted = Math.min(arena.planted(partial), c.ground.size());
        float age = arena.tickCount + partial;
        float fall = arena.falling(partial);
        float alpha = 1f - fall;
        //sky spears hover until their turn is loosed, then accelerate down onto
        //the floor; spears far from their turn or already landed are skipped.
        for (int i = 0; i < c.sky.size(); i++) {
            Spear p = c.sky.get(i);
            // Spear i is loosed when the clock passes i. Example: clock 10.5 and i=10 give since ≈
            // 0.53.
            float since = (clock - i) / 0.95f;
            // After 16 units the fall is over, and the spear is hidden in the sky list.
            if (since > 16f) continue;
            float y, speed;
            if (since <= 0f) {
                // Spears more than 60 units from their turn are not drawn while they wait.
                if (since < -60f) continue;
                // Waiting spears bob ±0.7 blocks, out of step with each other through `phase`.
                y = p.y + Mth.sin(age * 0.05f + p.phase) * 0.7f;
                speed = 0f;
            } else {
                float t = since / 16f;
                // Cubic ease: halfway through the fall (t=0.5), the spear has covered only 12.5%
                // of the drop.
                float drop = t * t * t;
                y = p.y * (1f - drop) + c.floor.lift(p.x, p.z) * drop;
                speed = t;
            }
            if (y < 0.2f) continue;
            // A falling spear stretches up to 2.7× its length, heats up to 3.2, and straightens as
            // `speed` nears 1.
            one(m, vc, viewer, p.x, y, p.z, p.length * (1f + speed * 1.7f), p.girth,
                    p.lean * (1f - speed), p.roll, 1f + speed * 2.2f, alpha, lit);
        }
        // Ground spear i shares its position with sky spear i, because `build` shuffles both lists
        // together.
        for (int i = 0; i < planted; i++) {
            Spear p = c.ground.get(i);
            float floor = c.floor.lift(p.x, p.z);
            // Only the last 26 planted spears glow more than the minimum. The newest has fresh ≈
            // 0.96, and spears 26 or more back have fresh 0.
            float fresh = Mth.clamp(1f - (planted - i) / 26f, 0f, 1f);
            // The centre is placed at floor + length/2 − BURIED, so the bottom end sits BURIED
            // below the floor.
            one(m, vc, viewer, p.x, floor + p.length * 0.5f - BURIED, p.z,
                    p.length, p.girth, p.lean, p.roll, 0.3f + 0.9f * fresh, alpha, lit);
        }
    }

    private static void one(Matrix4f m, VertexConsumer vc, Vector3f viewer,
                            float x, float y, float z, float length, float girth,
                            float lean, float roll, float heat, float alpha, boolean lit) {
        // The tip and butt move in opposite directions by half of lean×length. Example: length 5.6
        // and lean 0.3 give 0.84 blocks each way.
        float tipX = x + Mth.cos(roll) * lean * length * 0.5f;
        float tipZ = z + Mth.sin(roll) * lean * length * 0.5f;
        //the tip points down; the butt is the upper end
        Vector3f tip = new Vector3f(tipX, y - length * 0.5f, tipZ);
        Vector3f butt = new Vector3f(x - Mth.cos(roll) * lean * length * 0.5f,
                y + length * 0.5f, z - Mth.sin(roll) * lean * length * 0.5f);
        // The neck lies 26% of the way from tip to butt, splitting the head from the shaft.
        Vector3f neck = new Vector3f(tip).lerp(butt, HEAD);
        if (!lit) {
            //bone shaft above the neck and a darker head below it.
            Geo.taper(m, vc, neck, butt, viewer, girth, girth * 0.35f,
                    BONE[0], BONE[1], BONE[2], alpha * 0.95f, alpha * 0.8f);
            Geo.taper(m, vc, neck, tip, viewer, girth * 1.35f, 0.01f,
                    SHADE[0], SHADE[1], SHADE[2], alpha, alpha);
        } else {
            //a thin red glowing core along the whole spear, brighter with heat.
            Geo.taper(m, vc, butt, tip, viewer, girth * 0.34f, 0.01f,
                    BLEED[0], BLEED[1], BLEED[2], alpha * 0.5f * heat, alpha * 0.95f * heat);
        }
    }

    private static void sheet(Matrix4f m, VertexConsumer vc, float a0, float a1,
                              float b0, float b1, float r, float y0, float y1,
                              float v0, float v1, float alpha0, float alpha1) {
        // The top edge spans a0..a1 in the bright colour at `alpha0`, and the bottom edge spans
        // the wider b0..b1 in the deep colour at `alpha1`. U runs 0..1 across the sheet.
        vc.addVertex(m, Mth.cos(a0) * r, y0, Mth.sin(a0) * r)
                .setColor(BLEED[0], BLEED[1], BLEED[2], alpha0).setUv(0f, v0);
        vc.addVertex(m, Mth.cos(a1) * r, y0, Mth.sin(a1) * r)
                .setColor(BLEED[0], BLEED[1], BLEED[2], alpha0).setUv(1f, v0);
        vc.addVertex(m, Mth.cos(b1) * r, y1, Mth.sin(b1) * r)
                .setColor(DEEP[0], DEEP[1], DEEP[2], alpha1).setUv(1f, v1);
        vc.addVertex(m, Mth.cos(b0) * r, y1, Mth.sin(b0) * r)
                .setColor(DEEP[0], DEEP[1], DEEP[2], alpha1).setUv(0f, v1);
    }

    private static float fadeIn(float t) {
        // Rises over the first ~31% and falls over the last ~38%. Example: t=0.1 gives 0.32, t=0.5
        // gives 1, and t=0.9 gives 0.26.
        return Mth.clamp(t * 3.2f, 0f, 1f) * Mth.clamp((1f - t) * 2.6f, 0f, 1f);
    }

    //how far one bay has sunk during the collapse: each bay starts later by
    //its own jitter, then eases in.
    private static float sag(float fall, float shake) {
        // Example: shake 0.4 starts sinking at fall 0.14, and at fall 0.5 gives 0.554² ≈ 0.31.
        // Since jitter is below 1, every bay has reached 1 by fall 1.
        float own = Mth.clamp((fall - shake * 0.35f) / 0.65f, 0f, 1f);
        return own * own;
    }

    /** Builds the per-arena jitter, spear fields and floor sample once. */
    private static Cached build(ArenaEntity arena, ClientLevel level, float radius) {
        Cached c = new Cached();
        // Seeded from the entity id, so a rebuild after a cache clear reproduces the same layout.
        RandomSource random = RandomSource.create(arena.getId() * 5471L + 37L);
        // 24 slots match the largest wall bay count, so each wall bay gets its own value at full
        // detail.
        c.jitter = new float[24];
        for (int i = 0; i < c.jitter.length; i++) c.jitter[i] = random.nextFloat();

        final int n = 300;
        // Spears stay within 86% of the radius, inside the stepped tiers.
        float inset = radius * 0.86f;
        List<Spear> sky = new ArrayList<>(n);
        List<Spear> ground = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            float t = (i + 0.5f) / n;
            float rr = Mth.sqrt(t) * inset;          //even area distribution
            float a = i * 2.39996323f;              //golden angle: even and deterministic
            // Each spear also gets up to ±1 block of random offset in x and z, so the spiral
            // pattern does not show.
            sky.add(new Spear(Mth.cos(a) * rr + (random.nextFloat() - 0.5f) * 2f,
                    Mth.sin(a) * rr + (random.nextFloat() - 0.5f) * 2f,
                    50f + random.nextFloat() * 46f, //spear height between 50 and 96 blocks
                    LANCE * (0.78f + random.nextFloat() * 0.5f),
                    GIRTH * (0.82f + random.nextFloat() * 0.45f),
                    LEAN * (random.nextFloat() - 0.5f) * 0.6f,
                    random.nextFloat() * Mth.TWO_PI,
                    random.nextFloat() * Mth.TWO_PI));
            //planted spears: where the matching sky spear lands, leaning either way.
            ground.add(new Spear(sky.get(i).x(), sky.get(i).z(), 0f,
                    LANCE * (0.78f + random.nextFloat() * 0.5f),
                    GIRTH * (0.82f + random.nextFloat() * 0.45f),
                    LEAN * (0.4f + random.nextFloat() * 1.5f)
                            * (random.nextBoolean() ? 1f : -1f),
                    random.nextFloat() * Mth.TWO_PI, 0f));
        }
        //The loosing order is shuffled, so spears fall across the whole field
        //instead of spiralling out from the center.
        for (int i = sky.size() - 1; i > 0; i--) {
            // Swapping both lists with the same `j` keeps sky spear i and ground spear i at one
            // shared position after the shuffle.
            int j = random.nextInt(i + 1);
            Spear swap = sky.get(i);
            sky.set(i, sky.get(j));
            sky.set(j, swap);
            Spear planted = ground.get(i);
            ground.set(i, ground.get(j));
            ground.set(j, planted);
        }
        c.sky = sky;
        c.ground = ground;
        // The floor is sampled only once per build; `rain` and `ground` reuse it for every landing
        // and planting height.
        c.floor = Terrain.sample(level, arena.position(), radius);
        return c;
    }
}
