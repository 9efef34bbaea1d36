/*
 * Draws every Sigil entity within range of the camera as layered floor markings, glowing rings,
 * rune glyphs and a core flare, all animated from the entity's synced stage, stage age, rune count
 * and spin. render filters the event and the entity list, then draw derives the shared animation
 * values (growth, wind-up, rune charge, colour and brightness) and hands them to the seal,
 * standard, glyph, flare and completion routines, which build geometry through Geo. One static
 * immediate buffer source is reused for every layer, and each layer is flushed by render type
 * before the next is requested, which fixes the order in which the layers are drawn.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.SigilEntity;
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
 * Draws the Sigil in the world from its synced state.
 */
public final class SigilRenderer {
    private static final ResourceLocation RUNES  = EvdaLix.id("textures/entity/runes.png");
    private static final ResourceLocation SCRIPT = EvdaLix.id("textures/entity/script.png");
    private static final ResourceLocation FLARE  = EvdaLix.id("textures/entity/flare.png");

    /**
     * Render distance in blocks; it is compared against squared distance, so the limit is 192 *
     * 192 = 36864.
     */
    private static final double VIEW = 192;

    private static final float RISE  = 0.36f;
    private static final float BASE  = 0.55f;
    private static final float FOCUS = 0.12f;   // convergence, as a fraction of radius

    /**
     * Starts at 8192 bytes and is shared by every Sigil and every layer, since each batch is ended
     * before the next begins.
     */
    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(8192);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);

    private SigilRenderer() {}

    public static void render(RenderLevelStageEvent event) {
        // The event fires once per stage each frame; drawing only after translucent blocks keeps
        // the glow from being drawn repeatedly or hidden under water and glass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Skips the whole entity scan when GsPresence reports no Sigil.
        if (!GsPresence.any(GsPresence.SIGIL)) return;

        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        var camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        // Fraction of the current tick, used to interpolate stage age, entity age and spin between
        // ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();

        boolean any = false;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof SigilEntity sigil)) continue;
            // Squared distance avoids a square root per entity.
            if (sigil.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) continue;
            any = true;
            draw(pose, sigil, partial, eye, camera);
        }
        // Final flush only when something was drawn.
        if (any) BUFFERS.endBatch();
    }

    private static void draw(PoseStack pose, SigilEntity sigil, float partial, Vec3 eye, Camera camera) {
        int detail = GsConfig.CLIENT.detail.get();
        int stage = sigil.stage();

        // Ticks spent in the current stage, smoothed by the partial tick; every stage-based timing
        // below reads from this.
        float sa = sigil.stageAge() + partial;
        float age = sigil.tickCount + partial;
        int runes = sigil.runes();
        int window = sigil.window();

        // Stage 0 gathers runes and grows the seal in, stage 1 winds up over 40 ticks, and stage 2
        // plays the completion burst.
        boolean label = stage == 0;
        // Twelve seats, so six lit runes give 0.5; the value is not clamped.
        float charge = runes / 12f;
        float radius = sigil.radius();

        // Eases the seal in over the first 8 ticks of stage 0, for example sa = 4 gives t = 0.5
        // and grow = 1 - 0.125 = 0.875; later stages stay fully grown.
        float grow = label ? easeOut(Mth.clamp(sa / 8f, 0f, 1f)) : 1f;
        float wind = switch (stage) {
            case 0 -> 0f;
            case 1 -> Mth.clamp(sa / 40f, 0f, 1f);
            default -> 1f;
        };
        float pull = wind * wind * wind;                        // held back, then committed
        // Fades the standards, rails and glyphs out over the first 6 ticks of stage 2, so sa = 3
        // gives 0.5; outside stage 2 it stays at 1.
        float rig = stage == 2 ? Math.max(0f, 1f - sa / 6f) : 1f;

        float spin = Mth.lerp(partial, sigil.spinOld, sigil.spin);
        float breathe = 0.86f + 0.14f * Mth.sin(age * 0.22f);
        // Excitement shifts the colour from amber toward near white, for example full charge with
        // no wind gives 0.55, so green is about 0.87 and blue about 0.61.
        float excite = Math.min(1f, charge * 0.55f + wind * 0.8f);
        float cr = 1f;
        float cg = Mth.lerp(excite, 0.74f, 0.97f);
        float cb = Mth.lerp(excite, 0.26f, 0.90f);
        // Brightness rises with charge, pulses with breathe and is boosted by wind; at full charge
        // it reaches the clamp at 1 once wind passes about 0.11.
        float lum = Mth.clamp((0.55f + 0.3f * charge) * breathe * (1f + 1.6f * wind), 0f, 1f);

        Terrain ground = sigil.ground;
        ground.weight(1f);

        // Height where the standards converge during wind-up, for example radius 10 gives 2.4.
        float focusY = radius * FOCUS + 1.2f;

        pose.pushPose();
        // Vertices are built relative to the camera eye, so the Sigil's offset from the eye
        // becomes the origin of every layer.
        pose.translate(sigil.getX() - eye.x, sigil.getY() - eye.y, sigil.getZ() - eye.z);
        Matrix4f m = pose.last().pose();

        // The camera's left vector is negated to give a right vector; right and up span the plane
        // that billboards face.
        Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1f);
        Vector3f up = new Vector3f(camera.getUpVector());
        Vector3f toEye = new Vector3f((float) (eye.x - sigil.getX()), (float) (eye.y - sigil.getY()), (float) (eye.z - sigil.getZ()));

        // --- The seal on the floor. ---
        VertexConsumer floor = BUFFERS.getBuffer(GsRenderTypes.floor());
        ward(m, floor, ground, radius, spin, grow, charge, lum, cr, cg, cb, detail);
        seal(m, floor, ground, radius, spin, grow, lum, cr, cg, cb, detail);
        // Flushing here draws the floor geometry before the script layer is requested, so the
        // later layers land on top of it.
        BUFFERS.endBatch(GsRenderTypes.floor());

        VertexConsumer script = BUFFERS.getBuffer(GsRenderTypes.floor(SCRIPT));
        Geo.script(m, script, ground, 0.031f,
                radius * 0.845f, radius * 0.918f, seg(96, detail),
                spin, grow, 12f, -spin * 0.5f, cr, cg, cb, lum * 0.95f);
        BUFFERS.endBatch(GsRenderTypes.floor(SCRIPT));

        // --- Glow: risen standards, their strands, and the seeds they grow from. ---
        VertexConsumer glow = BUFFERS.getBuffer(GsRenderTypes.glow());

        // Standards and rails are skipped once the stage 2 fade has nearly reached zero.
        if (rig > 0.01f) {
            // The tallest standard height returned here becomes the top of the rails.
            float peak = stack(m, glow, toEye, radius, focusY, spin, sa, age, runes, window, label, pull, lum * rig, cr, cg, cb, detail);
            rails(m, glow, ground, toEye, radius, peak, spin, grow, pull, lum * rig, cr, cg, cb, detail);
        }

        // Completion burst.
        if (stage == 2) inversion(m, glow, ground, radius, focusY, sa, sigil.perfect(), detail);

        BUFFERS.endBatch(GsRenderTypes.glow());

        // --- Rune glyphs: twelve seats on the floor, and the lit ones raised above them. ---
        VertexConsumer runeBuf = BUFFERS.getBuffer(GsRenderTypes.glow(RUNES));
        seats(m, runeBuf, ground, radius, spin, grow, runes, lum * rig, cr, cg, cb);
        risen(m, runeBuf, ground, right, up, radius, spin, age, runes, lum * rig, cr, cg, cb);
        BUFFERS.endBatch(GsRenderTypes.glow(RUNES));

        // --- The converging core flare. ---
        VertexConsumer flare = BUFFERS.getBuffer(GsRenderTypes.glow(FLARE));
        core(m, flare, right, up, radius, focusY, wind, stage, sa, sigil.perfect());
        BUFFERS.endBatch(GsRenderTypes.glow(FLARE));

        VertexConsumer shock = BUFFERS.getBuffer(GsRenderTypes.floor());
        if (stage == 1) funnel(m, shock, ground, radius, wind, cr, cg, cb);
        if (stage == 2) precept(m, shock, ground, radius, sa, sigil.perfect());
        BUFFERS.endBatch(GsRenderTypes.floor());

        pose.popPose();
    }

    // --- The seal. ---------------------------------------------------------

    private static void ward(Matrix4f m, VertexConsumer vc, Terrain ground, float radius, float spin,
                             float grow, float charge, float lum, float cr, float cg, float cb, int detail) {
        // The outer ring draws in as the runes fill.
        float reach = radius * Mth.lerp(charge, 1.42f, 1.12f);
        // The outer ring is a thin band 0.8% of its reach wide, turning against the spin at 0.4 of
        // its speed; at charge 0 it reaches 1.42 radii and at full charge 1.12.
        int n = seg(96, detail);
        Geo.band(m, vc, ground, 0.02f, reach * 0.992f, reach, n, -spin * 0.4f, grow, cr, cg, cb, lum * 0.45f, lum * 0.12f);
        // Ticks appear only from detail 1 upward, with 36 marks at detail 1 and 72 at detail 2.
        if (detail >= 1) {
            Geo.ticks(m, vc, ground, 0.02f, reach * 0.955f, reach * 0.978f, reach * 0.995f,
                    detail >= 2 ? 72 : 36, 6, -spin * 0.4f, radius * 0.005f, grow, cr, cg, cb, lum * 0.30f);
        }
    }

    private static void seal(Matrix4f m, VertexConsumer vc, Terrain ground, float radius, float spin,
                             float grow, float lum, float cr, float cg, float cb, int detail) {
        int n = seg(96, detail);
        float y = 0.03f;
        // Line width scales with radius, so star strokes keep their proportions at any Sigil size.
        float line = radius * 0.006f;

        // The rim, doubled.
        Geo.band(m, vc, ground, y, radius * 0.965f, radius, n, spin, grow, cr, cg, cb, lum, lum * 0.35f);
        Geo.band(m, vc, ground, y, radius * 0.924f, radius * 0.936f, n, spin, grow, cr, cg, cb, lum * 0.8f, lum * 0.8f);
        // Inner ring, turning against the rim.
        Geo.band(m, vc, ground, y, radius * 0.500f, radius * 0.516f, n, -spin, grow, cr, cg, cb, lum * 0.7f, lum * 0.7f);

        if (detail >= 1) {
            // Tick marks and two twelve-pointed stars, turning against each other.
            Geo.ticks(m, vc, ground, y, radius * 0.940f, radius * 0.958f, radius * 0.978f,
                    detail >= 2 ? 144 : 72, 12, spin, line, grow, cr, cg, cb, lum * 0.65f);
            Geo.star(m, vc, ground, y, radius * 0.780f, 12, 5, spin, line * 2.4f, grow, cr, cg, cb, lum * 0.55f);
            Geo.star(m, vc, ground, y, radius * 0.500f, 12, 4, -spin, line * 1.6f, grow, cr, cg, cb, lum * 0.40f);
        }

        // Centre disc whose alpha fades from 0.85 of the brightness at the middle to zero at the
        // edge.
        Geo.disc(m, vc, ground, y, radius * 0.155f, seg(32, detail), cr, cg, cb, lum * 0.85f, 0f);
    }

    // --- The risen standards. ----------------------------------------------

    /** Returns how high the tallest standard stands. */
    private static float stack(Matrix4f m, VertexConsumer vc, Vector3f toEye, float radius, float focusY,
                               float spin, float sa, float age, int runes, int window, boolean label,
                               float pull, float lum, float cr, float cg, float cb, int detail) {
        // With no runes nothing is stacked, but the base height is still returned so the rails
        // have a top.
        if (runes <= 0) return radius * BASE;

        int n = seg(56, detail);
        float peak = radius * BASE;
        float girth = Math.max(0.03f, radius * 0.004f);

        for (int i = 0; i < runes; i++) {
            float rise = 1f;
            if (label) {
                // In stage 0 standard i appears at stage age ceil((i + 1) * window / 12) and then
                // rises over 9 ticks; with window 60, standard 0 starts at tick 5 and standard 11
                // at tick 60.
                float toneAt = Mth.ceil((i + 1) * window / 12f);
                rise = Mth.clamp((sa - toneAt) / 9f, 0f, 1f);
                if (rise <= 0.01f) continue;
            }
            // Smoothstep, so each standard starts and finishes its rise slowly.
            float eased = rise * rise * (3f - 2f * rise);

            // Standards stack RISE radii apart above a base of BASE radii, sink by up to 40% of
            // one step while still rising, and bob slightly out of phase with each other.
            float ambientY = radius * BASE + radius * RISE * i - (1f - eased) * radius * RISE * 0.4f
                    + radius * 0.012f * Mth.sin(age * 0.055f + i * 0.8f);
            // Each level is 3% of a radius narrower than the one below, varied by up to 16% with a
            // sine of its index, and scaled by its rise.
            float ambientR = radius * (0.88f - 0.03f * i) * (1f + 0.16f * Mth.sin(i * 2.1f)) * eased;

            // Wind-up pulls every standard toward the focus height and a ring of 4% of the radius.
            float y = Mth.lerp(pull, ambientY, focusY);
            float spread = Mth.lerp(pull, ambientR, radius * 0.04f);
            // Rings smaller than 0.05 blocks are skipped entirely.
            if (spread < 0.05f) continue;

            peak = Math.max(peak, y);

            // Alternating levels turn in opposite directions, at 1.8 to 3.0 times the spin
            // depending on i % 4.
            float twist = spin * (1.8f + 0.4f * (i % 4)) * ((i & 1) == 0 ? -1f : 1f);
            float a = lum * eased * (0.55f + 0.45f * eased);
            // Same angle as rune seat i, so each strand leaves the floor at its own glyph.
            float ang = spin + (float) (Math.PI * 2 * i / 12.0);

            // The seed on the floor, and the strand drawn up from it.
            Vector3f seed = new Vector3f(Mth.cos(ang) * radius * 0.72f, 0.10f, Mth.sin(ang) * radius * 0.72f);
            Vector3f cap = new Vector3f(Mth.cos(ang + 0.3f) * spread, y, Mth.sin(ang + 0.3f) * spread);
            // The strand's lower end fades out as the wind-up pull grows.
            Geo.strand(m, vc, seed, cap, toEye, girth, cr, cg, cb, a * 0.5f * (1f - pull), a * 0.18f);

            // The standard itself: two rings and its own small devices.
            Matrix4f at = new Matrix4f(m).translate(0f, y, 0f);
            Geo.band(at, vc, Terrain.FLAT, 0f, spread * 0.93f, spread, n, twist, 1f, cr, cg, cb, a, a * 0.28f);
            Geo.band(at, vc, Terrain.FLAT, 0f, spread * 0.52f, spread * 0.58f, n, -twist, 1f, cr, cg, cb, a * 0.7f, a * 0.7f);
            if (detail >= 1) {
                Geo.ticks(at, vc, Terrain.FLAT, 0f, spread * 0.64f, spread * 0.82f, spread * 0.90f,
                        detail >= 2 ? 24 : 12, 4, twist, spread * 0.022f, 1f, cr, cg, cb, a * 0.55f);
                // Star points cycle from 3 to 8; stars with five or more points connect every
                // second point.
                int points = 3 + i % 6;
                Geo.star(at, vc, Terrain.FLAT, 0f, spread * 0.48f, points, points >= 5 ? 2 : 1,
                        -twist, spread * 0.03f, 1f, cr, cg, cb, a * 0.7f);
            }
        }
        return peak;
    }

    /** Hairlines raised from the rim to the peak of the rising stack. */
    private static void rails(Matrix4f m, VertexConsumer vc, Terrain ground, Vector3f toEye, float radius,
                              float peak, float spin, float grow, float pull, float lum, float cr, float cg, float cb, int detail) {
        int rails = detail >= 2 ? 6 : 4;
        float girth = Math.max(0.04f, radius * 0.010f);
        for (int k = 0; k < rails; k++) {
            // The rails turn at 0.35 of the seal's spin, evenly spaced around the rim.
            float ang = spin * 0.35f + (float) (Math.PI * 2 * k / rails);
            float fx = Mth.cos(ang) * radius * 0.965f;
            float fz = Mth.sin(ang) * radius * 0.965f;
            float head = ang + 0.42f;
            // Rail tops close in from 0.55 to 0.06 radii as the wind-up pull grows.
            float spread = Mth.lerp(pull, radius * 0.55f, radius * 0.06f);

            Vector3f from = new Vector3f(fx, 0.05f + ground.lift(fx, fz), fz);
            // Rail tops rise with the seal's growth, reaching the peak height once grown.
            Vector3f to = new Vector3f(Mth.cos(head) * spread, peak * grow, Mth.sin(head) * spread);

            Geo.strand(m, vc, from, to, toEye, girth, cr, cg, cb, lum * 0.30f, lum * 0.45f);
        }
    }

    /** Twelve floor glyphs; the unlit ones are dim and blue. */
    private static void seats(Matrix4f m, VertexConsumer vc, Terrain ground, float radius, float spin,
                              float grow, int runes, float lum, float cr, float cg, float cb) {
        // Glyphs appear one by one as the seal grows, for example grow 0.5 shows 6; after stage 0
        // all twelve show.
        int visible = Mth.ceil(12f * grow);
        for (int i = 0; i < visible; i++) {
            float ang = spin + (float) (Math.PI * 2 * i / 12.0);
            boolean lit = i < runes;
            float r = lit ? cr : 0.55f;
            float g = lit ? cg : 0.38f;
            float b = lit ? cb : 1.0f;
            float a = lum * (lit ? 1f : 0.28f);
            uv(m, vc, ground, 0.032f, Mth.cos(ang) * radius * 0.72f, Mth.sin(ang) * radius * 0.72f,
                    radius * 0.10f, ang, i, r, g, b, a);
        }
    }

    private static void risen(Matrix4f m, VertexConsumer vc, Terrain ground, Vector3f right, Vector3f up,
                              float radius, float spin, float age, int runes, float lum, float cr, float cg, float cb) {
        for (int i = 0; i < runes; i++) {
            float ang = spin + (float) (Math.PI * 2 * i / 12.0);
            float bob = 0.9f + 0.22f * Mth.sin(age * 0.09f + i * 0.9f);
            float size = radius * 0.085f;
            // Shifted by four atlas cells, so raised glyph i uses a different cell from its seat.
            int idx = (i + 4) % 16;
            // The atlas is a 4 by 4 grid of quarter cells, so index 6 maps to u0 0.5, v0 0.25.
            float u0 = (idx % 4) * 0.25f, v0 = (idx / 4) * 0.25f;
            float x = Mth.cos(ang) * radius * 0.72f;
            float z = Mth.sin(ang) * radius * 0.72f;
            Geo.billboard(m, vc, x, bob + ground.lift(x, z), z, right, up,
                    size, u0, v0, u0 + 0.25f, v0 + 0.25f, cr, cg, cb, lum);
        }
    }

    private static void uv(Matrix4f m, VertexConsumer vc, Terrain ground, float y, float x, float z,
                           float r, float ang, int idx, float cr, float cg, float cb, float a) {
        // Same 4 by 4 cell lookup as the raised glyphs, wrapped at 16.
        int cell = idx % 16;
        float u0 = (cell % 4) * 0.25f, v0 = (cell / 4) * 0.25f;
        Geo.seat(m, vc, ground, y, x, z, r, ang, u0, v0, u0 + 0.25f, v0 + 0.25f, cr, cg, cb, a);
    }

    // --- Core and completion effects. -------------------------------------

    /** Rings sweeping inward across the floor while the Sigil winds up. */
    private static void funnel(Matrix4f m, VertexConsumer vc, Terrain ground, float radius, float pull,
                               float cr, float cg, float cb) {
        for (int i = 0; i < 3; i++) {
            // Three rings a third of a cycle apart, each sweeping inward 1.6 times as the wind-up
            // goes from 0 to 1.
            float t = (pull * 1.6f + i / 3f) % 1f;
            // A ring travels from 1.15 radii at t = 0 to 0.10 radii at t = 1.
            float r = radius * (1.15f - t * 1.05f);
            // Rings narrower than 0.2 blocks are skipped.
            if (r < 0.2f) continue;
            // Alpha peaks halfway through each sweep and is zero at both ends, which hides the
            // wrap back to the rim.
            float a = Mth.sin(t * (float) Math.PI) * 0.55f;
            Geo.band(m, vc, ground, 0.04f, r * 0.94f, r, 64, 0f, 1f, cr, cg, cb, a, a * 0.2f);
        }
    }

    /** The core flare: small while gathering, then a large fading burst. */
    private static void core(Matrix4f m, VertexConsumer vc, Vector3f right, Vector3f up, float radius,
                             float focusY, float pull, int stage, float sa, boolean perfect) {
        float size;
        float a;
        // After completion the flare widens by 0.55 radii per tick and fades out over 20 ticks.
        if (stage == 2) {
            size = radius * (0.60f + sa * 0.55f);
            a = Math.max(0f, 1f - sa / 20f);
        } else {
            // Before completion the flare grows with the cube of the wind-up, reaching 0.75 radii
            // at full wind; in stage 0 the wind is zero, so nothing is drawn.
            size = radius * (0.05f + pull * pull * pull * 0.70f);
            a = pull * 0.95f;
        }
        if (a <= 0.002f) return;

        // A perfect finish burns whiter.
        float gb = perfect ? 0.99f : 0.92f;
        float bb = perfect ? 1.0f : 0.72f;
        Geo.billboard(m, vc, 0f, focusY, 0f, right, up, size, 0f, 0f, 1f, 1f, 1f, gb, bb, a);
    }

    /**
     * Completion burst: tilted rings around the core, staggered rings spreading
     * out from it, and a glow on the floor.
     */
    private static void inversion(Matrix4f m, VertexConsumer vc, Terrain ground, float radius,
                                  float focusY, float sa, boolean perfect, int detail) {
        // The burst fades with the square of its progress over 26 ticks, so sa = 13 gives alpha
        // 0.25.
        float t = Mth.clamp(sa / 26f, 0f, 1f);
        float a = (1f - t) * (1f - t);
        if (a <= 0.004f) return;

        float gb = perfect ? 0.98f : 0.88f;
        float bb = perfect ? 1.0f : 0.62f;
        int n = seg(48, detail);
        Vector3f at = new Vector3f(0f, focusY, 0f);
        Vector3f facing = new Vector3f(0f, 1f, 0f);

        // Several orientations of the same ring.
        int planes = detail >= 2 ? 7 : 4;
        for (int i = 0; i < planes; i++) {
            // Ring planes are spread over half a turn, since a ring tilted by pi covers the same
            // orientation.
            float phi = (float) (Math.PI * i / planes);
            Vector3f edge = new Vector3f(Mth.cos(phi), 0f, Mth.sin(phi));
            // Each tilted ring expands by 0.42 radii per tick, with later planes 6% smaller per
            // index.
            float r = radius * (0.25f + sa * 0.42f) * (1f - 0.06f * i);
            Geo.ringIn(m, vc, at, edge, facing, r * 0.86f, r, n, sa * 0.05f, 1f, 1f, gb, bb, a * 0.55f, 0f);
        }

        // Rings spreading out from the core, staggered in time.
        for (int k = 0; k < 12; k++) {
            // The twelve spreading rings start 0.6 ticks apart.
            float fall = k * 0.6f;
            if (sa < fall) continue;
            float s = (sa - fall) * 0.55f;
            float r = radius * (0.15f + s * 0.30f);
            // Each spreading ring fades out once s reaches 9, about 16 ticks after it starts.
            float aa = a * Math.max(0f, 1f - s / 9f) * 0.5f;
            if (aa <= 0.004f) continue;
            // Rings fan out above and below the focus height, symmetric about the middle index
            // 5.5, spreading further as they grow.
            float y = focusY + (k - 5.5f) * radius * 0.035f * s;
            Geo.band(m, vc, Terrain.FLAT, y, r * 0.92f, r, n, k * 0.5f, 1f, 1f, gb, bb, aa, 0f);
        }

        // The floor glow stops growing after 10 ticks, at 1.7 radii.
        Geo.disc(m, vc, ground, 0.06f, radius * (0.8f + Math.min(sa, 10f) * 0.09f), seg(48, detail), 1f, gb, bb, a * 0.5f, 0f);
    }

    /** A shockwave ring spreading across the floor after completion. */
    private static void precept(Matrix4f m, VertexConsumer vc, Terrain ground, float radius, float sa, boolean perfect) {
        // The shockwave widens by 0.14 radii per tick and fades over 26 ticks, ending near 3.94
        // radii.
        float r = radius * (0.3f + sa * 0.14f);
        float a = Math.max(0f, 1f - sa / 26f) * 0.85f;
        if (a <= 0.002f) return;

        float gb = perfect ? 0.98f : 0.86f;
        float bb = perfect ? 1.0f : 0.55f;
        Geo.band(m, vc, ground, 0.05f, r * 0.90f, r, 96, 0f, 1f, 1f, gb, bb, a, 0f);
        Geo.band(m, vc, ground, 0.05f, r, r * 1.06f, 96, 0f, 1f, 1f, gb, bb, a * 0.5f, 0f);
    }

    // -----------------------------------------------------------------------

    private static int seg(int high, int detail) {
        // Detail 2 keeps the full segment count, detail 1 halves it with at least 8, and detail 0
        // divides it by three with at least 6; 96 becomes 96, 48 or 32.
        return detail >= 2 ? high : detail == 1 ? Math.max(8, high / 2) : Math.max(6, high / 3);
    }

    /**
     * Cubic ease-out: fast at first and slowing toward 1, so t = 0.5 gives 0.875.
     */
    private static float easeOut(float t) {
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }
}
