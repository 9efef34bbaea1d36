package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.GateEntity;
import com.evdalix.entity.Terrain;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
 * The Gate, filled from the inside.
 *
 * <p>Draws the white aperture at the top, the golden rib fan rising out of it, a vertical
 * shaft of light down the axis, a faint vapour column, the floor ring, and two rings of
 * glyphs drawn as ink with glow over it.
 */
public final class GateRenderer {

    /**
     * Three textures: the shaft's scrolling light, the script ring's glyphs, and a 4x4 atlas of
     * rune cells that both rune draws index into.
     */
    private static final ResourceLocation BEAM = EvdaLix.id("textures/entity/beam.png");
    private static final ResourceLocation SCRIPT = EvdaLix.id("textures/entity/script.png");
    private static final ResourceLocation RUNES = EvdaLix.id("textures/entity/runes.png");

    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] COLD = {0.78f, 0.93f, 1f};
    private static final float[] GOLD = {1f, 0.88f, 0.58f};

    /** How many vapour rays fill the shaft. */
    private static final int RAYS = 26;
    /** How many marks circle in each orbiting ring at full detail. */
    private static final int RING_GLYPHS = 8;

    /** Radius of the orbiting marks, as a multiple of the aperture's base radius. */
    private static final float ORBIT = 1.45f;

    private static final float LOW_RING = 7f;
    private static final float HIGH_RING = 19f;
    private static final float ORBIT_SPEED = 0.03f;
    /** Half-size of one orbit mark, in blocks. */
    private static final float GLYPH = 2.1f;

    /** The dark colour the glyphs are inked in. */
    private static final float[] INK = {0.24f, 0.17f, 0.05f};

    /** The pattern's own hue, matching the inner glow. */
    private static final float[] EMBER = {1f, 0.88f, 0.58f};

    /** Past this distance the gate is not drawn. */
    private static final double VIEW = 400.0;

    /**
     * One buffer is shared by every gate in the frame, so each render type below is flushed before
     * the next one is requested.
     */
    private static final ByteBufferBuilder BUFFERS = new ByteBufferBuilder(32768);
    private static final MultiBufferSource.BufferSource SOURCE = MultiBufferSource.immediate(BUFFERS);

    private GateRenderer() {
    }

    /**
     * The event fires once per stage, so all work happens at one stage only. Drawing after
     * translucent blocks puts the gate over water and glass.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        // Nothing is drawn unless GsPresence.any(GsPresence.GATE) returns true.
        if (!GsPresence.any(GsPresence.GATE)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();

        boolean any = false;
        for (Entity raw : level.entitiesForRendering()) {
            if (!(raw instanceof GateEntity gate)) {
                continue;
            }
            // Squared distances are compared to avoid a square root: 400 blocks is 160000.
            if (gate.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) {
                continue;
            }
            any = true;
            draw(pose, gate, partial, eye, camera);
        }
        // Each gate already flushes its own batches, so this final flush only runs when at least
        // one gate was drawn.
        if (any) {
            SOURCE.endBatch();
        }
    }

    private static void draw(PoseStack pose, GateEntity gate, float partial, Vec3 eye, Camera camera) {
        int detail = GsConfig.CLIENT.detail.get();
        float open = gate.opening(partial);
        // An almost-closed gate is skipped entirely.
        if (open <= 0.004f) {
            return;
        }
        float radius = gate.radius();
        float age = gate.tickCount + partial;

        pose.pushPose();
        // Vertices are placed relative to the camera, so floats stay precise far from the world
        // origin.
        pose.translate(gate.getX() - eye.x, gate.getY() - eye.y, gate.getZ() - eye.z);
        Matrix4f m = pose.last().pose();
        // This is the camera position in gate-local space. The ribs use it to face their strips
        // toward the eye.
        Vector3f viewer = new Vector3f((float) (eye.x - gate.getX()),
                (float) (eye.y - gate.getY()), (float) (eye.z - gate.getZ()));

        // The ground ribbon uses its own render type and batch.
        VertexConsumer floor = SOURCE.getBuffer(GsRenderTypes.floor());
        ground(m, floor, radius, open, age, detail);
        // Flushing each batch right away fixes the draw order: floor, glow, script, beam, rune
        // ink, rune glow. Later layers land on earlier ones.
        SOURCE.endBatch(GsRenderTypes.floor());

        VertexConsumer gd = SOURCE.getBuffer(GsRenderTypes.glow());
        // The aperture at the top of the column.
        aperture(m, gd, open, age, detail);
        // Ribs rising from the aperture and meeting above it.
        ribs(m, gd, viewer, open, age);
        // A faint column of pale fog standing in the opening.
        corridor(m, gd, open, age, detail);
        SOURCE.endBatch(GsRenderTypes.glow());

        // A ring of script turning around the aperture.
        VertexConsumer random = SOURCE.getBuffer(GsRenderTypes.glow(SCRIPT));
        // The script ring sits 0.4 below the aperture at y 120. It spans radii 13.8 to 18.6, which
        // is 12 times 1.15 and 12 times 1.55, and it does not grow with the opening.
        Geo.script(m, random, Terrain.FLAT, 119.6f, 13.799999f, 18.599998f,
                detail >= 2 ? 72 : 36, age * 0.006f, open, 10,
                -age * 0.004f, COLD[0], COLD[1], COLD[2], open * 0.8f);
        SOURCE.endBatch(GsRenderTypes.glow(SCRIPT));

        // One shaft of light down the axis.
        VertexConsumer beam = SOURCE.getBuffer(GsRenderTypes.glow(BEAM));
        shaft(m, beam, open, age, detail);
        SOURCE.endBatch(GsRenderTypes.glow(BEAM));

        // Two renders of the same rune pattern: ink drawn dark first, then the glow drawn on top.
        VertexConsumer ink = SOURCE.getBuffer(GsRenderTypes.ink(RUNES));
        seated(m, ink, open, age, detail, true);
        orbiting(m, ink, camera, open, age, detail, true);
        // The ink must be flushed before the glow runes are requested, or the glow would not land
        // on top of it.
        SOURCE.endBatch(GsRenderTypes.ink(RUNES));

        VertexConsumer runes = SOURCE.getBuffer(GsRenderTypes.glow(RUNES));
        seated(m, runes, open, age, detail, false);
        orbiting(m, runes, camera, open, age, detail, false);
        SOURCE.endBatch(GsRenderTypes.glow(RUNES));

        pose.popPose();
    }

    // ---------------------------------------------------------------------------------- aperture

    private static void aperture(Matrix4f m, VertexConsumer vc, float open, float age, int detail) {
        int segments = detail >= 2 ? 96 : 48;
        float y = 120f;
        // The radius grows with the opening: 7.2 when shut, 13.2 at half, 19.2 when fully open.
        float r = 12f * (0.6f + 1.0f * open);

        float spin = age * 0.004f;
        // The white hole itself.
        Geo.band(m, vc, Terrain.FLAT, y, r * 0.98f, r * 1.06f, segments, spin, 1.00f,
                WHITE[0], WHITE[1], WHITE[2], open, open * 0.3f);
        // A pale ring stepped out from it, so the aperture reads against the wall behind it.
        // This band turns against the white band, using -spin.
        Geo.band(m, vc, Terrain.FLAT, y, r * 1.55f, r * 1.62f, segments, -spin, open,
                COLD[0], COLD[1], COLD[2], open * 0.8f, open * 0.8f);
        // A soft disc under the band, so the hole has light in it and not only an edge.
        Geo.disc(m, vc, Terrain.FLAT, y - 0.2f, r * 0.96f, segments,
                WHITE[0], WHITE[1], WHITE[2], open * 0.65f, 0f);

        // Small ticks orbiting just outside the rim.
        if (detail >= 1) {
            // The tick reach lies between the inner edge (1.08 r) and the outer edge (1.44 r).
            float reach = r * 1.26f;
            Geo.ticks(m, vc, Terrain.FLAT, y, r * 1.08f, reach, r * 1.44f,
                    detail >= 2 ? 48 : 24, 6, spin, r * 0.012f, open, COLD[0], COLD[1], COLD[2], open * 0.7f);

            // Rays leaving the hole and dissolving outward.
            Geo.star(m, vc, Terrain.FLAT, y, r * 0.9f, 8, 3, -spin, r * 0.014f, open,
                    WHITE[0], WHITE[1], WHITE[2], open * 0.5f);
        }
    }

    // ---------------------------------------------------------------------------------- the roof

    /**
     * Curved ribs rising from outside the aperture and meeting above it, their peak climbing
     * as the gate opens.
     */
    private static void ribs(Matrix4f m, VertexConsumer vc, Vector3f viewer, float open, float age) {
        float y = 120f;
        // The ribs start outside the aperture at 1.6 times its radius, which is 30.72 blocks when
        // fully open.
        float r = 12f * (0.6f + 1.0f * open) * 1.6f;
        // The meeting point climbs 22 blocks as the gate opens, and the apex sits 4 above that.
        float crown = y + 22f * open;
        int count = 8;
        for (int i = 0; i < count; i++) {
            // Eight ribs spaced 45 degrees apart, all drifting slowly together.
            float a = (float) (2.0 * Math.PI * i / count) + age * 0.002f;
            Vector3f from = new Vector3f(Mth.cos(a) * r, y, Mth.sin(a) * r);
            // It leaves the ring outward near the base and leans back in as it rises: a dome.
            Vector3f bow = new Vector3f(Mth.cos(a) * r * 0.75f, crown, Mth.sin(a) * r * 0.75f);
            Vector3f apex = new Vector3f(0f, crown + 4f, 0f);
            Geo.arc(m, vc, from, bow, apex, viewer, 10, 0.55f, 0.5f,
                    GOLD[0], GOLD[1], GOLD[2], open * 0.85f, open * 0.15f);
        }
    }

    // ---------------------------------------------------------------------------------- corridor

    /**
     * A faint pale column standing from the ground up to the aperture, with thin strands of
     * fog drifting inside it.
     */
    private static void corridor(Matrix4f m, VertexConsumer vc, float open, float age, int detail) {
        int segments = detail >= 2 ? 40 : 20;
        float top = 120f;

        // The outer mist, faint and tinted.
        float r = 12f;
        Geo.columnPlain(m, vc, 0f, 0f, 0.2f, top, r * 1.08f, r * 1.02f,
                segments, 0f, COLD[0], COLD[1], COLD[2], open * 0.18f, open * 0.05f);
        // A paler inner core.
        Geo.columnPlain(m, vc, 0f, 0f, 0.2f, top, r * 0.55f, r * 0.5f,
                segments, 0f, WHITE[0], WHITE[1], WHITE[2], open * 0.13f, open * 0.04f);
        if (detail < 1) {
            return;
        }

        // The fog: thin vertical strands drifting around the shaft. Angles step by the golden
        // angle so the ensemble never visibly repeats.
        for (int i = 0; i < RAYS; i++) {
            // 2.399963 radians is the golden angle, so no two strands line up.
            float seed = i * 2.399963f;
            // Every fourth strand shares a drift speed. The speeds range from 0.0015 to 0.0033
            // radians per tick.
            float ang = seed + age * (0.0015f + 0.0006f * (i % 4));
            // Strands sit between 0.15 and 1 times the radius, so 1.8 to 12 blocks from the axis.
            float rr = r * (0.15f + 0.85f * Mth.abs(Mth.sin(seed * 3.1f)));
            float ox = Mth.cos(ang) * rr;
            float oz = Mth.sin(ang) * rr;
            // Strand tops vary from 90 to 120, so the fog never quite reaches the aperture evenly.
            float h = top * (0.75f + 0.25f * Mth.abs(Mth.cos(seed)));
            // Each strand fades in and out over time.
            float life = 0.35f + 0.4f * Mth.sin(age * 0.03f + seed);
            Geo.columnPlain(m, vc,
                ox, oz, 0.3f, h, 0.42f, 0.10f, 5, 0f,
                WHITE[0], WHITE[1], WHITE[2], open * life * 0.55f, 0f);
        }
    }

    // ------------------------------------------------------------------------------------ seated

    /**
     * A dozen runes lying flat in a ring just under the aperture.
     *
     * <p>Called twice with the same pattern. {@code asInk} selects the dark draw; the other
     * selects the light draw on top.
     */
    private static void seated(Matrix4f m, VertexConsumer vc, float open, float age, int detail,
                               boolean asInk) {
        if (detail < 1) {
            return;
        }
        // The glow ring sits 0.1 above the ink ring, so the two passes do not fight for the same
        // depth.
        float y = 120f - (asInk ? 0.7f : 0.6f);
        // At full opening this is 25.73 blocks, just inside the rib bases at 30.72.
        float r = 12f * (0.6f + 1.0f * open) * 1.34f;
        float turn = age * 0.004f;
        int count = 12;

        float[] pen = asInk ? INK : EMBER;
        for (int i = 0; i < count; i++) {
            float a = turn + (float) (2.0 * Math.PI * i / count);
            // A different glyph cell from the 4x4 atlas for each position.
            int rune = (i * 5 + 3) % 16;
            // A slow breath, unsynchronised per glyph.
            float breath = 0.78f + 0.22f * Mth.sin(age * 0.05f + i * 0.9f);
            // Each cell is a quarter of the atlas: column rune % 4, row rune / 4.
            Geo.seat(m, vc, Terrain.FLAT, y, Mth.cos(a) * r, Mth.sin(a) * r, 2.4f, a,
                    (rune % 4) * 0.25f, (rune / 4) * 0.25f, (rune % 4) * 0.25f + 0.25f,
                    (rune / 4) * 0.25f + 0.25f, pen[0], pen[1], pen[2],
                    open * breath * (asInk ? 0.9f : 0.75f));
        }
    }

    /**
     * Runes floating around the gate as camera-facing billboards.
     *
     * <p>Two rings of them, one low and one high, turning in opposite directions and rising
     * with the gate's opening.
     */
    private static void orbiting(Matrix4f m, VertexConsumer vc, Camera cam, float open, float age,
                                 int detail, boolean asInk) {
        if (open <= 0.01f) {
            return;
        }
        // At lower detail each ring holds 4 marks instead of 8.
        int count = detail >= 2 ? RING_GLYPHS : RING_GLYPHS / 2;
        float[] pen = asInk ? INK : EMBER;
        // The orbit uses the base radius 12, not the gate's radius: 17.4 blocks.
        float orbit = 12f * ORBIT;

        // Negating the camera's left vector gives its right. Together with up, this keeps every
        // mark facing the camera.
        Vector3f right = new Vector3f(cam.getLeftVector()).mul(-1f);
        Vector3f up = new Vector3f(cam.getUpVector());

        for (int ring = 0; ring < 2; ring++) {
            // One low ring and one high ring, turning in opposite directions.
            float height = ring == 0 ? LOW_RING : HIGH_RING;
            // The high ring turns the other way at 0.78 of the low ring's speed.
            float turn = age * ORBIT_SPEED * (ring == 0 ? 1f : -0.78f);
            // The high ring sits wider: 20.53 blocks against 17.4.
            float reach = orbit * (ring == 0 ? 1f : 1.18f);
            for (int i = 0; i < count; i++) {
                float seed = ring * 3.7f + i * 2.399963f;
                float a = turn + (float) (2.0 * Math.PI * i / count);
                float wobble = Mth.sin(age * 0.05f + seed) * 1.6f;
                float x = Mth.cos(a) * reach;
                float z = Mth.sin(a) * reach;
                // Both rings rise with the opening. When shut they hover near the ground, give or
                // take the 1.6 wobble.
                float y = height * open + wobble;
                float pulse = open * (0.85f + 0.15f * Mth.sin(age * 0.04f + seed));
                // A different glyph cell for each mark; the glow is drawn slightly larger than the ink.
                int rune = (i * 7 + ring * 5 + 1) % 16;
                // The glow is 2.478 against the ink's 2.1, so its halo covers the ink's edges.
                float half = asInk ? GLYPH : GLYPH * 1.18f;
                Geo.billboard(m, vc, x, y, z, right, up, half, (rune % 4) * 0.25f,
                    (rune / 4) * 0.25f, (rune % 4) * 0.25f + 0.25f, (rune / 4) * 0.25f + 0.25f,
                    pen[0], pen[1], pen[2], pulse * (asInk ? 1f : 0.7f));
            }
        }
    }

    /**
     * The shaft: one textured column of light from the ground up to the aperture, its texture
     * scrolling slowly.
     */
    private static void shaft(Matrix4f m, VertexConsumer vc, float open, float age, int detail) {
        int segments = detail >= 2 ? 40 : 20;
        float bottom = 0.2f;
        float top = 120f;
        float w = 9.84f;
        float aw = 9.36f;
        float spin = age * 0.01f;
        Geo.column(m, vc,
            0f, 0f, bottom, top, w, aw, segments, 0f, 14f, spin,
            WHITE[0], WHITE[1], WHITE[2], open * 0.26f, open * 0.05f);
    }

    // ------------------------------------------------------------------------------------ ground

    private static void ground(Matrix4f m, VertexConsumer vc, float radius, float open, float age, int detail) {
        int segments = detail >= 2 ? 128 : 64;
        // The floor glow breathes slowly.
        float pulse = 0.9f + 0.1f * Mth.sin(age * 0.08f);
        // The disc has a fixed radius of 12 times 1.1, regardless of the gate's radius.
        Geo.disc(m, vc, Terrain.FLAT, 0.03f, 13.200001f, segments,
            WHITE[0], WHITE[1], WHITE[2], open * 0.6f * pulse, 0f);

        // A thin ring at the gate's own radius.
        Geo.band(m, vc, Terrain.FLAT, 0.04f, radius * 0.96f, radius, segments, age * 0.003f, open,
            COLD[0], COLD[1], COLD[2], open * 0.5f, 0f);
        if (detail >= 1) {
            // Ticks just inside the ring, turning the other way.
            Geo.ticks(m, vc, Terrain.FLAT, 0.04f, radius * 0.9f, radius * 0.95f, radius * 0.99f,
                detail >= 2 ? 72 : 36, 6, -age * 0.003f, radius * 0.006f, open,
                COLD[0], COLD[1], COLD[2], open * 0.4f);
        }
    }
}
