package com.evdalix.client;

import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.CoffinEntity;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The coffin: walls of slabs rising with a stagger, glowing seams and a
 * crown along the rim, a glowing footprint on the ground, and lances driven
 * into the walls once the first stage is over. While breaking, the stone
 * fades to glass and the glow fades out.
 */
public final class CoffinRenderer {

    /** Stone colour. */
    private static final float[] SLAB = {0.055f, 0.048f, 0.078f};
    /** Seam and footprint colour. */
    private static final float[] EDGE = {0.62f, 0.24f, 0.95f};
    /** Core light. */
    private static final float[] CORE = {0.96f, 0.36f, 1.0f};
    /** Pale skin over the open top. */
    private static final float[] PALE = {1.0f, 0.86f, 1.0f};

    private static final int SLABS = 9;
    /** How far a slab's height may fall short of the full height. */
    private static final float RAGGED = 0.16f;
    /** Each slab's thickness (the wall is a skin, not a block). */
    private static final float DEPTH = 0.34f;
    /** Largest delay of a slab's rise, as a share of the sealing progress. */
    private static final float STAGGER = 0.45f;
    /** Breaking progress before the stone starts to fade. */
    private static final float HOLDS = 0.12f;
    /** Opacity the stone drops to once it starts fading. */
    private static final float HANDOVER = 0.92f;
    /** Where a lance's point starts and ends along its axis, in halves. */
    private static final float LANCE_OUT = -2.2f;
    private static final float LANCE_IN = 0.35f;
    private static final float LANCE_LENGTH = 1.9f;

    private static final double VIEW = 320.0;

    /** Opacity of the stone: full until HOLDS, then fading from HANDOVER to zero. */
    private static float ghost(float breaking) {
        // Just past HOLDS the opacity jumps from 1 to HANDOVER, which also switches draw to the
        // glass type. Breaking 0.56 gives t 0.5 and opacity 0.46, and breaking 1 gives zero.
        if (breaking <= HOLDS) return 1.0f;
        float t = (breaking - HOLDS) / (1.0f - HOLDS);
        return HANDOVER * (1.0f - t);
    }

    /**
     * One builder shared by every coffin and every frame. 32768 bytes is its initial size.
     */
    private static final ByteBufferBuilder BUFFERS = new ByteBufferBuilder(32768);
    private static final MultiBufferSource.BufferSource SOURCE = MultiBufferSource.immediate(BUFFERS);

    private CoffinRenderer() {}

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!GsPresence.any(GsPresence.COFFIN)) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Camera camera = event.getCamera();
        Vec3 view = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();

        boolean drew = false;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof CoffinEntity coffin)) continue;
            // Squared distances compare against 320 blocks without a square root.
            if (coffin.distanceToSqr(view.x, view.y, view.z) > VIEW * VIEW) continue;
            drew = true;
            draw(pose, coffin, partial, view);
        }
        // Flushes anything left in the shared buffer. draw already ends each of its own types.
        if (drew) SOURCE.endBatch();
    }

    private static void draw(PoseStack pose, CoffinEntity coffin, float partial, Vec3 view) {
        float sealed = coffin.sealed(partial);
        float breaking = coffin.breaking(partial);
        // Nothing is drawn before sealing starts or once the shell is fully broken.
        if (sealed <= 0.004f || breaking >= 1f) return;
        int detail = GsConfig.CLIENT.detail.get();

        float half = coffin.half();
        float height = coffin.height();
        float age = coffin.tickCount + partial;

        pose.pushPose();
        // Geometry below is built relative to the coffin's feet, offset by the camera.
        pose.translate(coffin.getX() - view.x, coffin.getY() - view.y, coffin.getZ() - view.z);
        Matrix4f m = pose.last().pose();
        // Points from the coffin towards the camera. Only the edge pass uses it.
        Vector3f nrm = new Vector3f((float) (view.x - coffin.getX()), (float) (view.y - coffin.getY()),
                (float) (view.z - coffin.getZ()));
        float ghost = ghost(breaking);
        // Solid only before fading starts. HANDOVER is below 1, so any fade switches to glass.
        boolean lit = ghost >= 1f;

        // The mass: solid stone until it starts to fade, then glass.
        RenderType massKind = lit ? GsRenderTypes.stone() : GsRenderTypes.glass();
        // Each type is flushed before the next is requested, so every coffin goes out as stone or
        // glass, then glow, then floor.
        VertexConsumer stone = SOURCE.getBuffer(massKind);
        walls(m, stone, coffin, half, height, sealed, ghost, detail);
        // Called again below with edges set. Both passes hash the same salts, so the edges match
        // the bodies.
        lances(m, stone, coffin, half, height, breaking, partial, false, nrm, ghost);
        SOURCE.endBatch(massKind);

        VertexConsumer glow = SOURCE.getBuffer(GsRenderTypes.glow());
        seams(m, glow, half, height, sealed, breaking, age, detail);
        spill(m, glow, coffin, half, height, sealed, breaking, age);
        lances(m, glow, coffin, half, height, breaking, partial, true, nrm, ghost);
        SOURCE.endBatch(GsRenderTypes.glow());

        VertexConsumer floor = SOURCE.getBuffer(GsRenderTypes.floor());
        footprint(m, floor, half, sealed, breaking, age);
        SOURCE.endBatch(GsRenderTypes.floor());

        pose.popPose();
    }

    /** The walls: a row of slabs per side, each rising with its own delay
     *  to its own ragged height. */
    private static void walls(Matrix4f m, VertexConsumer vc, CoffinEntity coffin,
                              float half, float height, float sealed, float ghost, int detail) {
        int n = slabs(half, detail);
        long seed = coffin.getId();
        for (int side = 0; side < 4; side++) {
            for (int i = 0; i < n; i++) {
                // One hash per slab, stable across frames for a given coffin id. Byte 0 sets the
                // delay, byte 1 the height, byte 2 the thickness and byte 3 the shade.
                int h = hash(seed, side * 97 + i);
                // Stagger: each slab starts rising after its own delay.
                float delay = ((h & 0xff) / 255f) * STAGGER;
                // Remaps sealing from [delay, 1] onto [0, 1], so every slab finishes together at
                // sealed 1. Delay 0.3 and sealed 0.65 give t = 0.35 / 0.7 = 0.5. The 0.05 floor
                // only guards the divide, since delay never exceeds 0.45.
                float t = (sealed - delay) / Math.max(0.05f, 1f - delay);
                t = Mth.clamp(t, 0f, 1f);
                if (t <= 0.002f) continue;
                // Each slab reaches 0.84 to 1 of the full height.
                float jag = 1f - RAGGED + RAGGED * (((h >>> 8) & 0xff) / 255f);
                float tall = height * jag * t;
                float feet = 0.6f;
                // Thickness is 0.24 to 0.44, so the outer faces vary from slab to slab.
                float thick = DEPTH * (0.7f + 0.6f * (((h >>> 16) & 0xff) / 255f));
                float slabWidth = half / n;
                // Centre of slab i. With half width slabWidth, the n slabs tile -half to half
                // exactly.
                float along = -half + slabWidth * (2 * i + 1);
                // Shade runs from 0.75 to 1.2. Values above 1 lighten the base colour.
                float shade = 0.75f + 0.45f * (((h >>> 24) & 0xff) / 255f);
                float a = ghost;
                float cx, cz, sx, sz;
                if (side < 2) { // -Z and +Z faces
                    cx = along;
                    // The inner face sits on the wall line and the outer face thick beyond it.
                    cz = (side == 0 ? -1 : 1) * (half + thick * 0.5f);
                    sx = slabWidth;
                    sz = thick * 0.5f;
                } else { // -X and +X faces
                    cx = (side == 2 ? -1 : 1) * (half + thick * 0.5f);
                    cz = along;
                    sx = thick * 0.5f;
                    sz = slabWidth;
                }
                // The box runs from feet below the ground up to tall. tall 5 gives centre 2.2 and
                // half height 2.8, so y spans -0.6 to 5.0.
                box(m, vc, cx, (tall - feet) * 0.5f, cz, sx, (tall + feet) * 0.5f, sz,
                        SLAB[0] * shade, SLAB[1] * shade, SLAB[2] * shade, a);
            }
        }
    }

    /** Glowing seams between the slabs and the crown along the rim. */
    private static void seams(Matrix4f m, VertexConsumer vc, float half, float height,
                              float sealed, float breaking, float age, int detail) {
        int n = slabs(half, detail);
        // Squared, so seams fade faster than breaking rises: breaking 0.5 leaves a quarter.
        float vanish = (1f - breaking) * (1f - breaking);
        if (vanish <= 0.01f) return;
        float top = height * sealed;
        float slabWidth = half / n;
        for (int side = 0; side < 4; side++) {
            // Starts at 1 because seams mark the n - 1 joints between slabs, not the outer ends.
            for (int i = 1; i < n; i++) {
                float along = -half + slabWidth * 2f * i;
                // A phase per seam keeps them out of step. pulse runs from 0.1 to 1.
                float pulse = 0.55f + 0.45f * Mth.sin(age * 0.09f + (side * 31 + i) * 1.7f);
                float a = vanish * pulse * 0.8f;
                float w = 0.09f;
                if (side < 2) {
                    float z = (side == 0 ? -1 : 1) * (half + 0.2108f);
                    // Spans from 0.4 below the ground up to the sealed top.
                    box(m, vc, along, top * 0.5f - 0.2f, z, w, top * 0.5f + 0.2f, 0.02f,
                            EDGE[0], EDGE[1], EDGE[2], a);
                } else {
                    float x = (side == 2 ? -1 : 1) * (half + 0.2108f);
                    box(m, vc, x, top * 0.5f - 0.2f, along, 0.02f, top * 0.5f + 0.2f, w,
                            EDGE[0], EDGE[1], EDGE[2], a);
                }
            }
        }
        // The crown: a glowing band along the top of each wall.
        float rim = top * 0.92f;
        float breathe = vanish * (0.5f + 0.5f * Mth.sin(age * 0.06f));
        for (int side = 0; side < 4; side++) {
            // Sits 0.136 beyond the wall line, within the thickness of every slab.
            float off = half + DEPTH * 0.4f;
            if (side < 2) {
                box(m, vc, 0f, rim, (side == 0 ? -off : off), half, 0.06f, 0.05f,
                        CORE[0], CORE[1], CORE[2], breathe * 0.75f);
            } else {
                box(m, vc, (side == 2 ? -off : off), rim, 0f, 0.05f, 0.06f, half,
                        CORE[0], CORE[1], CORE[2], breathe * 0.75f);
            }
        }
    }

    /** Stage zero: core light on the inner faces and a pale skin over the
     *  top. While breaking: a widening flash. */
    private static void spill(Matrix4f m, VertexConsumer vc, CoffinEntity coffin,
                              float half, float height, float sealed, float breaking, float age) {
        // Stage zero returns early, so the breaking flash is drawn only in later stages.
        if (coffin.stage() == 0) {
            float top = height * sealed;
            float core = 0.1f;
            for (int side = 0; side < 4; side++) {
                float off = half * 0.97f;
                if (side < 2) {
                    float z = side == 0 ? -off : off;
                    // core is both the bottom height and the bottom alpha, giving a gradient from
                    // 0.1 at the floor to 0.75 at the top.
                    face(m, vc, -half, core, z, half, top, z, CORE[0], CORE[1], CORE[2], core, 0.75f);
                } else {
                    float x = side == 2 ? -off : off;
                    faceZ(m, vc, x, core, -half, x, top, half, CORE[0], CORE[1], CORE[2], core, 0.75f);
                }
            }
            // A pale skin just above the walls.
            float tease = 0.55f + 0.35f * Mth.sin(age * 0.22f);
            // Scaled by sealing, and wavers between 0.2 and 0.9 of that.
            flat(m, vc, half * 0.95f, top + 0.15f, PALE[0], PALE[1], PALE[2], tease * sealed);
            return;
        }
        if (breaking > 0f) {
            // The flash alpha drops to zero by breaking 0.625 while the square widens and rises.
            // Breaking 0.5 gives alpha 0.17, half width 2.1 halves, at 0.85 of the height.
            float flash = Mth.clamp(1f - breaking * 1.6f, 0f, 1f);
            flat(m, vc, half * (1f + breaking * 2.2f), height * (0.4f + breaking * 0.9f),
                    CORE[0], CORE[1], CORE[2], flash * 0.85f);
        }
    }

    /** Lances driven into the walls after stage zero. With edges set, the
     *  glowing edge lines; otherwise the stone bodies. */
    private static void lances(Matrix4f m, VertexConsumer vc, CoffinEntity coffin,
                               float half, float height, float breaking, float partial,
                               boolean edges, Vector3f nrm, float ghost) {
        if (coffin.stage() == 0) return;
        // Later stages continue the clock 80 ticks past stage one's start.
        float t = coffin.stage() == 1 ? coffin.stageAge() + partial : 80 + coffin.stageAge() + partial;
        float scatter = Mth.clamp(1f - breaking * 1.4f, 0f, 1f);
        // Edges fade with scatter and are gone once breaking passes about 0.71. Bodies fade with
        // ghost.
        if (edges ? scatter <= 0.01f : ghost <= 0.01f) return;
        long seed = coffin.getId();
        for (int i = 0; i < 24; i++) {
            float age = t - CoffinEntity.born(i);
            if (age <= 0f) continue;
            // Each lance appears at born(i) and reaches its point over 7 ticks. raw 0.5 already
            // gives sw 0.75.
            float raw = Mth.clamp(age / 7f, 0f, 1f);
            float sw = 1f - (1f - raw) * (1f - raw); // fast out, long settle

            // Deterministic per lance, per coffin.
            int h = hash(seed, i * 131 + 7);
            // Directions stay near horizontal with a slight downward tilt.
            int side = h & 3;
            // Offset along the entry wall, up to three quarters of half either way.
            float a = ((h >>> 4) & 0xff) / 255f * 1.5f - 0.75f;
            // Entry height is between 0.12 and 0.87 of the full height.
            float sy = (0.12f + 0.75f * (((h >>> 12) & 0xff) / 255f)) * height;
            float skew = (((h >>> 20) & 0xff) / 255f - 0.5f) * 0.5f;
            Vector3f sd = switch (side) {
                case 0 -> new Vector3f(skew, -0.12f, 1f);
                case 1 -> new Vector3f(skew, -0.12f, -1f);
                case 2 -> new Vector3f(1f, -0.12f, skew);
                default -> new Vector3f(-1f, -0.12f, skew);
            };
            sd.normalize();
            Vector3f start = switch (side) {
                case 0, 1 -> new Vector3f(a * half, sy, 0f);
                default -> new Vector3f(0f, sy, a * half);
            };

            float length = LANCE_LENGTH * half;
            float girth = half * 0.055f;
            float span = Mth.lerp(sw, LANCE_OUT, LANCE_IN);   // point position along the axis
            // Anchored so that orb plus sd times length is the lance point, span halves along sd
            // from start. Once settled, the point is 0.35 halves past start and the base 1.55
            // halves behind it.
            Vector3f orb = new Vector3f(sd).mul(span * half - length).add(start);

            if (edges) {
                Geo.prismEdges(m, vc, orb, sd, length, girth, 0.68f, 6, 0.5f, nrm,
                        girth * 0.22f, EDGE[0], EDGE[1], EDGE[2], scatter * 0.3f, scatter * 0.95f);
            } else {
                Geo.prism(m, vc, orb, sd, length, girth, 0.68f, 6, 0.5f,
                        SLAB[0] * 1.6f, SLAB[1] * 1.6f, SLAB[2] * 1.9f, ghost, ghost);
            }
        }
    }

    /** Glowing band on the ground around the walls. */
    private static void footprint(Matrix4f m, VertexConsumer vc, float half, float sealed,
                                  float breaking, float age) {
        float fade = (1f - breaking) * (0.55f + 0.35f * Mth.sin(age * 0.1f)) * sealed;
        if (fade <= 0.01f) return;
        float band = 0.16f;
        // Sits at the outer face of the thinnest possible slab.
        float off = half + DEPTH * 0.7f;
        for (int side = 0; side < 4; side++) {
            if (side < 2) {
                float z = side == 0 ? -off : off;
                // A flat slab 0.008 thick, centred 0.06 up, spanning the whole side including the
                // corners.
                box(m, vc, 0f, 0.06f, z, off, 0.004f, band, EDGE[0], EDGE[1], EDGE[2], fade);
            } else {
                float x = side == 2 ? -off : off;
                box(m, vc, x, 0.06f, 0f, band, 0.004f, off, EDGE[0], EDGE[1], EDGE[2], fade);
            }
        }
    }

    /** Slabs per side: growing with the size and shrinking with lower detail. */
    private static int slabs(float half, int detail) {
        // half 4.5 gives 9 and half 6 gives 10. At detail 1, 9 becomes 6, and at detail 0 it
        // becomes 4.
        int base = SLABS + Mth.floor(half - 4.5f);
        return detail >= 2 ? base : detail == 1 ? Math.max(5, base * 2 / 3) : Math.max(4, base / 2);
    }

    /** Axis-aligned box from centre and half extents, all six faces; the
     *  ±x faces are shaded darker. */
    private static void box(Matrix4f m, VertexConsumer v, float cx, float cy, float cz,
                            float hx, float hy, float hz,
                            float r, float g, float b, float a) {
        float x0 = cx - hx, x1 = cx + hx, y0 = cy - hy, y1 = cy + hy, z0 = cz - hz, z1 = cz + hz;
        quad(m, v, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, r, g, b, a);
        quad(m, v, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, r, g, b, a);
        float s = 0.82f;
        quad(m, v, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, r, g, b, a); // -z
        quad(m, v, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, r, g, b, a); // +z
        quad(m, v, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, r * s, g * s, b * s, a); // -x
        quad(m, v, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, r * s, g * s, b * s, a); // +x
    }

    /** Vertical face from (x0, z) to (x1, z1), y in [y0, y1];
     *  aLow/aHigh set the alpha at the bottom and top. */
    private static void face(Matrix4f m, VertexConsumer v, float x0, float y0, float z,
                             float x1, float y1, float z1,
                             float r, float g, float b, float aLow, float aHigh) {
        // The bottom two vertices take aLow and the top two take aHigh.
        quad(m, v, x0, y0, z, x1, y0, z1, x1, y1, z1, x0, y1, z, r, g, b, aLow, aLow, aHigh, aHigh);
    }

    /** Vertical face from (x, z0) to (x1, z1), y in [y0, y1]. */
    private static void faceZ(Matrix4f m, VertexConsumer v, float x, float y0, float z0,
                              float x1, float y1, float z1,
                              float r, float g, float b, float aLow, float aHigh) {
        quad(m, v, x, y0, z0, x1, y0, z1, x1, y1, z1, x, y1, z0, r, g, b, aLow, aLow, aHigh, aHigh);
    }

    /** Horizontal square at height y. */
    private static void flat(Matrix4f m, VertexConsumer v, float half, float y,
                             float r, float g, float b, float a) {
        if (a <= 0.004f) return;
        quad(m, v, -half, y, -half, half, y, -half, half, y, half, -half, y, half, r, g, b, a);
    }

    private static void quad(Matrix4f m, VertexConsumer v,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float r, float g, float b, float a) {
        quad(m, v, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, r, g, b, a, a, a, a);
    }

    /** Per-vertex alpha, for gradients. */
    private static void quad(Matrix4f m, VertexConsumer v,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float r, float g, float b, float a0, float a1, float a2, float a3) {
        // Every vertex uses the same fixed UV at the middle.
        v.addVertex(m, x0, y0, z0).setColor(r, g, b, a0).setUv(0.5f, 0.5f);
        v.addVertex(m, x1, y1, z1).setColor(r, g, b, a1).setUv(0.5f, 0.5f);
        v.addVertex(m, x2, y2, z2).setColor(r, g, b, a2).setUv(0.5f, 0.5f);
        v.addVertex(m, x3, y3, z3).setColor(r, g, b, a3).setUv(0.5f, 0.5f);
    }

    private static int hash(long seed, int salt) {
        // Products wrap in 64 bits before the cast to int. The shifts and multiply spread the
        // bits, so each byte of the result can be read as its own value.
        int h = (int) (seed * 73856093L ^ salt * 19349663L);
        h ^= h >>> 13;
        h *= 1540483477;
        return h ^ (h >>> 15);
    }
}
