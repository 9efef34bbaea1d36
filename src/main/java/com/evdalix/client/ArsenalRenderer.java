package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.ArsenalEntity;
import com.evdalix.entity.BladeEntity;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * Draws the arsenal entirely in code: gold ring gates with painted translucent
 * faces, the grand gate, and the blades with their glowing edges and trails.
 *
 * <p>Gate faces are alpha-blended geometry (the glass type); rings, edges and
 * trails go through the glow type. The flare sprites are skipped while a
 * shader pack is in use. Segment and band counts follow the client detail
 * setting.
 */
public final class ArsenalRenderer {

    private static final ResourceLocation FLARE =
            EvdaLix.id("textures/entity/flare.png");

    // The Sigil's own gold, pale and violet.
    private static final float[] GOLD = { 1.0f, 0.80f, 0.32f };
    private static final float[] PALE = { 1.0f, 0.94f, 0.72f };
    private static final float[] VIOLET = { 0.66f, 0.44f, 1.0f };
    // Gate faces blend from the dark colour to the light one.
    private static final float[] SURFACE_DARK = { 0.09f, 0.045f, 0.015f };
    private static final float[] SURFACE_LIGHT = { 1.0f, 0.84f, 0.42f };

    private static final float[] STEEL = { 0.86f, 0.85f, 0.80f };
    private static final float[] HILT = { 0.92f, 0.72f, 0.28f };
    private static final float[] GRIP = { 0.22f, 0.13f, 0.07f };

    /** Ticks for one wisp ring to expand across its gate. */
    private static final float RIPPLE = 30.0f;
    private static final double VIEW = 256.0;
    private static final double BLADE_VIEW = 192.0;

    /**
     * One buffer and source are shared by every call. All drawing goes through them and is flushed
     * within render().
     */
    private static final ByteBufferBuilder BUFFERS = new ByteBufferBuilder(65536);
    private static Vec3 EYE = Vec3.ZERO;
    private static final MultiBufferSource.BufferSource SOURCES = MultiBufferSource.immediate(BUFFERS);

    private ArsenalRenderer() {
    }

    // --- The armoury itself ---------------------------------------------------

    /** Draws every visible gate, grand gate and blade for this level, once. */
    public static void render(RenderLevelStageEvent event) {
        // The event fires once per stage each frame, so this filter makes the arsenal draw exactly
        // once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        boolean arsenal = GsPresence.any(GsPresence.ARSENAL);
        boolean unsheathe = GsPresence.any(GsPresence.BLADE);
        if (!arsenal && !unsheathe) {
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

        int tier = GsConfig.CLIENT.detail.get();
        List<ArsenalEntity> books = new ArrayList<>();
        List<BladeEntity> blades = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            // Compares squared distances to avoid a square root; 256 squared is 65536.
            if (entity instanceof ArsenalEntity armoury && armoury.distanceToSqr(eye.x, eye.y, eye.z) < VIEW * VIEW) {
                books.add(armoury);
            } else if (entity instanceof BladeEntity blade && blade.distanceToSqr(eye.x, eye.y, eye.z) < BLADE_VIEW * BLADE_VIEW) {
                blades.add(blade);
            }
        }
        if (books.isEmpty() && blades.isEmpty()) {
            return;
        }

        pose.pushPose();
        Matrix4f matrix = pose.last().pose();
        Vector3f scratch = new Vector3f();
        // interpolated() and grandCentre() subtract EYE. It must be set before any geometry is
        // built this frame, or gates and blades land relative to last frame's camera.
        EYE = eye;

        // 1. Solid blade bodies, for every blade not in state 3.
        VertexConsumer stone = SOURCES.getBuffer(GsRenderTypes.stone());
        for (BladeEntity blade : blades) {
            // State-3 blades are drawn as faded ghosts in the glow pass instead. Each blade gets
            // exactly one body.
            if (blade.state() != 3) {
                blade(matrix, stone, blade, partial, 1.0f, false);
            }
        }
        // Each type is flushed before the next one starts. Solid bodies go down first, then the
        // translucent faces, then the glow on top; reordering these flushes changes what blends
        // over what.
        SOURCES.endBatch(GsRenderTypes.stone());

        // 2. Translucent surfaces: the gate faces.
        VertexConsumer glass = SOURCES.getBuffer(GsRenderTypes.glass());
        for (ArsenalEntity armoury : books) {
            surfaces(matrix, glass, armoury, partial, tier);
        }
        SOURCES.endBatch(GsRenderTypes.glass());

        // 3. The glow pass: gate rings, ghost blades in state 3, and blade edges.
        VertexConsumer vignette = SOURCES.getBuffer(GsRenderTypes.glow());
        for (ArsenalEntity armoury : books) {
            gates(matrix, vignette, armoury, partial, tier);
        }
        for (BladeEntity blade : blades) {
            if (blade.state() == 3) {
                blade(matrix, vignette, blade, partial, blade.solid(partial), true);
            }
            // Edges are drawn for every blade in range, whatever its state. edges() itself returns
            // early when the blade is not yet solid.
            edges(matrix, vignette, blade, partial, scratch);
        }
        SOURCES.endBatch(GsRenderTypes.glow());

        // 4. Soft flare sprites over the gates, left out under a shader pack.
        if (!Shaders.packInUse()) {
            VertexConsumer flare = SOURCES.getBuffer(GsRenderTypes.glow(FLARE));
            for (ArsenalEntity armoury : books) {
                halos(matrix, flare, armoury, partial, camera);
            }
            SOURCES.endBatch(GsRenderTypes.glow(FLARE));
        }

        // Balances the pushPose above; the final endBatch flushes anything still pending in the
        // shared source.
        pose.popPose();
        SOURCES.endBatch();
    }

    // --- Gates ----------------------------------------------------------------

    /** A gate's opening, staggered per gate and eased with an overshoot. */
    private static float bloom(ArsenalEntity armoury, int gate, float partial) {
        float open = armoury.open(partial);
        // The offset lies in [0, 0.55). For example, gate 3 gives frac(1.11) * 0.55 ≈ 0.06.
        float offset = frac(gate * 0.37f) * 0.55f; // gates flower out of phase
        // Dividing by (1 - offset) makes every gate reach t = 1 exactly when open reaches 1,
        // however late it started. The offset stays below 0.55, so the divisor never drops under
        // 0.45.
        float t = Mth.clamp((open - offset) / (1.0f - offset), 0.0f, 1.0f);
        if (armoury.stage() == 2) {
            return t * t; // in stage 2 the gate eases without overshoot
        }
        float c = 1.9f;
        float overshoot = t - 1.0f; // out past full, and settling back
        // Ease-out with overshoot. It gives 0 at t = 0 and 1 at t = 1, and peaks near 1.12 at t ≈
        // 0.56; for example, t = 0.8 gives about 1.05. That is why callers clamp brightness to 1
        // and halos clamp size to 1.2.
        return 1.0f + (c + 1.0f) * overshoot * overshoot * overshoot + c * overshoot * overshoot;
    }

    /** A gate flares as each of the volley's bolts launches from it, then fades. */
    private static float flash(int gate, float volley) {
        // A negative volley age means no volley is running, so no gate is lit.
        if (volley < 0) {
            return 0.0f;
        }
        float lit = 0.0f;
        // Scans all 120 bolts for each gate and keeps only those launched from this gate. Callers
        // invoke this for all 64 gates, in both the glow and halo passes.
        for (int volleyBolt = 0; volleyBolt < 120; volleyBolt++) {
            if (ArsenalEntity.gateOf(volleyBolt) != gate) {
                continue;
            }
            float since = volley - ArsenalEntity.launchTick(volleyBolt);
            if (since >= 0 && since < 16.0f) {
                // Each bolt's flash decays with a 3.5-tick time constant. It is cut off at 16
                // ticks, where exp(-16 / 3.5) ≈ 0.01, so a gate stops scanning the tail. The
                // strongest live flash wins.
                lit = Math.max(lit, (float) Math.exp(-since / 3.5f));
            }
        }
        return lit;
    }

    private static void gates(Matrix4f matrix, VertexConsumer vc, ArsenalEntity armoury, float partial, int tier) {
        Vec3 centre = interpolated(armoury, partial);
        float baseYaw = armoury.yaw();
        float time = armoury.tickCount + partial;
        float volley = armoury.volleyAge(partial);
        int segments = tier >= 2 ? 48 : tier == 1 ? 32 : 20;
        // Under a shader pack the rings are dimmed to 0.6.
        float shader = Shaders.packInUse() ? 0.6f : 1.0f; // the pack's own light takes over

        for (int gate = 0; gate < 64; gate++) {
            float grow = bloom(armoury, gate, partial);
            // Gates that have barely begun to open are skipped entirely.
            if (grow <= 0.01f) {
                continue;
            }
            float size = ArsenalEntity.size(gate) * grow;
            float bright = Mth.clamp(grow, 0.0f, 1.0f) * shader;
            float flare = flash(gate, volley);
            Vec3 at = ArsenalEntity.gate(centre, baseYaw, gate);
            Vec3 face = ArsenalEntity.facing(baseYaw, gate);
            Vector3f cen = new Vector3f((float) at.x, (float) at.y, (float) at.z);
            Vector3f normal = new Vector3f((float) face.x, (float) face.y, (float) face.z);
            rings(matrix, vc, cen, normal, size, bright, flare, time, gate, segments, tier);
        }

        float stature = armoury.grandOpen(partial);
        if (stature > 0.01f) {
            Vector3f at = grandCentre(armoury);
            float flare = grandFlash(volley);
            // The grand gate borrows gate index 7 for its spin direction and wisp phase. It also
            // draws with doubled segments and a 9-block radius at full stature.
            rings(matrix, vc, at, grandFacing(armoury), 9.0f * stature, Mth.clamp(stature, 0.0f, 1.0f) * shader,
                    flare, time, 7, segments * 2, tier);
        }
    }

    /** One gate's glow: flash disc, rim band, outer band, turning limbs, spokes, wisps and a flash ring. */
    private static void rings(Matrix4f matrix, VertexConsumer vc, Vector3f centre, Vector3f normal,
                              float size, float bright, float flare, float time, int gate, int segments, int tier) {
        Vector3f side = across(normal);
        Vector3f upward = new Vector3f(normal).cross(side).normalize();
        // Even gates turn one way and odd gates the other; spin is in radians, growing with ticks.
        float spin = time * (gate % 2 == 0 ? 0.030f : -0.026f);

        // The opening flare: a hot white disc at the gate's heart.
        if (flare > 0.02f) {
            Geo.discIn(matrix, vc, centre, side, upward, size * (0.35f + 0.45f * flare), segments,
                    1.0f, 0.97f, 0.86f, flare * bright * 0.75f, 0.0f);
        }

        // The rim band, tight against the edge; a fainter band rides outside it.
        Geo.ringIn(matrix, vc, centre, side, upward, size * 0.90f, size, segments, spin,
                1.0f, GOLD[0], GOLD[1], GOLD[2], 0.55f * bright, bright);
        Geo.ringIn(matrix, vc, centre, side, upward, size * 1.06f, size * 1.09f, segments, -spin,
                1.0f, GOLD[0], GOLD[1], GOLD[2], 0.35f * bright, 0.35f * bright);

        // Three counter-turning limb arcs, plus spokes at higher detail.
        for (int limb = 0; limb < 3; limb++) {
            // limb * 2.0944 (a third of a turn in radians) spaces the three arcs evenly. -1.6 *
            // spin turns them against the rim and faster.
            Geo.ringIn(matrix, vc, centre, side, upward, size * 0.62f, size * 0.68f, segments / 2,
                    -spin * 1.6f + limb * 2.0944f, 0.24f, PALE[0], PALE[1], PALE[2],
                    0.85f * bright, 0.85f * bright);
        }
        if (tier >= 1) {
            Geo.spokesIn(matrix, vc, centre, side, upward, size * 0.72f, size * 0.86f, 18, spin * 0.5f,
                    size * 0.018f, 0.35f, VIOLET[0], VIOLET[1], VIOLET[2], 0.80f * bright, 0.3f * bright);
        }

        // Wisps: slow rings of light expanding out of the gate.
        for (int wisp = 0; wisp < 2; wisp++) {
            // Phase cycles through [0, 1) every RIPPLE ticks. gate * 7.3 puts the gates out of
            // step, and the second wisp runs half a cycle behind the first.
            float phase = frac((time + gate * 7.3f) / RIPPLE + wisp * 0.5f);
            // The radius grows from 0.25 to 1.2 of the gate size while alpha falls quadratically.
            // At phase 0.5 the radius is 0.725 size and faded is 0.15 * bright.
            float radius = size * (0.25f + 0.95f * phase);
            float faded = bright * (1.0f - phase) * (1.0f - phase) * 0.6f;
            Geo.ringIn(matrix, vc, centre, side, upward, radius * 0.94f, radius, segments, 0,
                    1.0f, GOLD[0], GOLD[1], GOLD[2], faded * 0.4f, faded);
        }

        // A flash ring that spreads outward as the flare fades.
        if (flare > 0.05f) {
            float age = 1.0f - flare;
            // As the flare decays from 1 toward 0.05, the ring grows from 0.4 toward about 1.73 of
            // the gate size.
            float ripple = size * (0.4f + 1.4f * age);
            Geo.ringIn(matrix, vc, centre, side, upward, ripple * 0.90f, ripple, segments, 0,
                    1.0f, 1.0f, 0.96f, 0.84f, 0.30f * flare, 0.9f * flare);
        }
    }

    /** Translucent face discs painted in concentric bands, drawn far to near. */
    private static void surfaces(Matrix4f matrix, VertexConsumer vc, ArsenalEntity armoury,
                                 float partial, int tier) {
        Vec3 centre = interpolated(armoury, partial);
        float baseYaw = armoury.yaw();
        float time = armoury.tickCount + partial;
        int segments = tier >= 2 ? 48 : tier == 1 ? 32 : 20;
        int bands = tier >= 2 ? 22 : tier == 1 ? 14 : 8;

        // Paint the far faces first so nearer surfaces blend over them.
        Integer[] draw = new Integer[64];
        double[] depth = new double[64];
        for (int gate = 0; gate < draw.length; gate++) {
            draw[gate] = gate;
            Vec3 at = ArsenalEntity.gate(centre, baseYaw, gate);
            depth[gate] = at.x * at.x + at.y * at.y + at.z * at.z;
        }
        // Gate positions are already eye-relative, so the squared length is the squared distance
        // to the camera. Sorting descending paints the farthest face first. This orders gates only
        // within one armoury. The array holds Integer because a comparator sort needs boxed
        // values.
        Arrays.sort(draw, (a, b) -> Double.compare(depth[b], depth[a]));

        for (int gate : draw) {
            float grow = bloom(armoury, gate, partial);
            if (grow <= 0.01f) {
                continue;
            }
            // 0.94 keeps the painted face inside the rim band, which spans 0.90 to 1.0 of the gate
            // size.
            float radius = ArsenalEntity.size(gate) * grow * 0.94f;
            float fade = Mth.clamp(grow, 0.0f, 1.0f);
            Vec3 at = ArsenalEntity.gate(centre, baseYaw, gate);
            Vec3 face = ArsenalEntity.facing(baseYaw, gate);
            Vector3f cen = new Vector3f((float) at.x, (float) at.y, (float) at.z);
            Vector3f normal = new Vector3f((float) face.x, (float) face.y, (float) face.z);
            face(matrix, vc, cen, normal, radius, fade, time, gate, segments, bands);
        }

        float stature = armoury.grandOpen(partial);
        if (stature > 0.01f) {
            Vector3f cen = grandCentre(armoury);
            // The grand face likewise uses index 7 and doubles both segments and bands.
            face(matrix, vc, cen, grandFacing(armoury), 9.0f * stature * 0.94f,
                    Mth.clamp(stature, 0.0f, 1.0f), time, 7, segments * 2, bands * 2);
        }
    }

    /** One painted face: concentric bands from dark at the centre to light gold toward the rim, with drifting waves. */
    private static void face(Matrix4f matrix, VertexConsumer vc, Vector3f centre, Vector3f normal,
                             float radius, float fade, float time, int gate, int segments, int bands) {
        Vector3f side = across(normal);
        Vector3f upward = new Vector3f(normal).cross(side).normalize();
        float swirl = time * 0.32f + gate * 1.7f;
        for (int band = 0; band < bands; band++) {
            float inner = (float) band / bands;
            float outer = (float) (band + 1) / bands;
            float mid = (inner + outer) * 0.5f;
            // Brightness climbs from the centre toward the rim,
            // with bright waves drifting across it as the gate works.
            float streak = 0.5f + 0.5f * Mth.sin(mid * 13.0f - swirl);
            // Example: at mid 0.5 with streak 0.5, shade ≈ 0.45 * 0.8 + 0.5 * 0.32 * 0.8 ≈ 0.49.
            // The clamp holds it within the colour lerp's 0..1 range.
            float shade = Mth.clamp((float) Math.pow(mid, 1.15) * 0.8f + streak * 0.32f * (0.3f + mid), 0.0f, 1.0f);
            float r = Mth.lerp(shade, SURFACE_DARK[0], SURFACE_LIGHT[0]);
            float g = Mth.lerp(shade, SURFACE_DARK[1], SURFACE_LIGHT[1]);
            float b = Mth.lerp(shade, SURFACE_DARK[2], SURFACE_LIGHT[2]);
            // Alpha is taken at each band's inner and outer radius, so adjacent bands meet at the
            // same alpha with no visible step.
            float a0 = fade * alpha(inner);
            float a1 = fade * alpha(outer);
            // The first band starts at radius 0, so it is a filled disc rather than a ring.
            if (band == 0) {
                Geo.discIn(matrix, vc, centre, side, upward, radius * outer, segments, r, g, b, a0, a1);
            } else {
                Geo.ringIn(matrix, vc, centre, side, upward, radius * inner, radius * outer,
                        segments, 0, 1.0f, r, g, b, a0, a1);
            }
        }
    }

    /** The grand gate's facing as a float vector. */
    private static Vector3f grandFacing(ArsenalEntity armoury) {
        Vec3 f = armoury.grandFacing();
        return new Vector3f((float) f.x, (float) f.y, (float) f.z);
    }

    /** The grand gate's centre, eye-relative. */
    private static Vector3f grandCentre(ArsenalEntity armoury) {
        Vec3 c = armoury.grand().subtract(EYE);
        return new Vector3f((float) c.x, (float) c.y, (float) c.z);
    }

    /** The grand gate's flare: a ramp up to half strength, then a full flash that decays. */
    private static float grandFlash(float volley) {
        // Before volley tick 130 the grand gate is dark. From 130 to 156 it ramps to half strength
        // (tick 143 gives 0.25). After 156 it decays with a 5-tick time constant.
        float since = volley - 130.0f - 26.0f;
        if (since < 0) {
            float open = volley - 130.0f;
            return open < 0 ? 0.0f : 0.5f * Mth.clamp(open / 26.0f, 0.0f, 1.0f);
        }
        return (float) Math.exp(-since / 5.0f);
    }

    /** Face alpha: a solid core with a feathered edge; the core is fully opaque under a shader pack. */
    private static float alpha(float r) {
        float core = Shaders.packInUse() ? 1.0f : 0.86f;
        if (r < 0.72f) {
            return core;
        }
        // Beyond r = 0.72 alpha falls quadratically, reaching zero at the rim. For example, r =
        // 0.86 gives t = 0.5 and alpha = 0.75 * core.
        float t = (r - 0.72f) / 0.28f;
        return core * (1.0f - t * t);
    }

    /** Camera-facing flare sprites over each gate and the grand gate. */
    private static void halos(Matrix4f matrix, VertexConsumer vc, ArsenalEntity armoury,
                              float partial, Camera camera) {
        Vec3 centre = interpolated(armoury, partial);
        float volley = armoury.volleyAge(partial);
        // The camera's left vector is negated to get screen-right for the billboards.
        Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1.0f);
        Vector3f up = new Vector3f(camera.getUpVector());
        for (int gate = 0; gate < 64; gate++) {
            float grow = Mth.clamp(bloom(armoury, gate, partial), 0.0f, 1.2f);
            if (grow <= 0.01f) {
                continue;
            }
            Vec3 at = ArsenalEntity.gate(centre, armoury.yaw(), gate);
            float flare = flash(gate, volley); // each gate flashes only with its own bolts
            float size = ArsenalEntity.size(gate) * (1.25f + 0.9f * flare);
            Geo.billboard(matrix, vc, (float) at.x, (float) at.y, (float) at.z, right, up,
                    size * grow, 0.0f, 0.0f, 1.0f, 1.0f, GOLD[0], GOLD[1], GOLD[2],
                    Math.min(1.0f, grow) * (0.08f + 0.42f * flare));
        }
        float stature = armoury.grandOpen(partial);
        if (stature > 0.01f) {
            Vector3f c = grandCentre(armoury);
            float flare = grandFlash(volley);
            Geo.billboard(matrix, vc, c.x, c.y, c.z, right, up,
                    9.0f * stature * (1.3f + 0.6f * flare), 0.0f, 0.0f, 1.0f, 1.0f,
                    GOLD[0], GOLD[1], GOLD[2], Math.min(1.0f, stature) * (0.10f + 0.45f * flare));
        }
    }

    // --- Blades ---------------------------------------------------------------

    /** A per-blade basis: point, forward, side and flat axes, and the size scale. */
    private static final class Frame {
        final Vector3f at;
        final Vector3f dir;
        final Vector3f side;
        final Vector3f flat;
        final float k;

        Frame(Vector3f at, Vector3f dir, float k) {
            this.at = at;
            this.dir = dir;
            this.k = k;
            Vector3f side = new Vector3f(dir).cross(0, 1, 0);
            // If dir is almost vertical, the cross with world up is nearly zero (length under
            // 0.01). The x axis is used instead so side can be normalized.
            if (side.lengthSquared() < 1.0e-4f) {
                side = new Vector3f(dir).cross(1, 0, 0);
            }
            this.side = side.normalize();
            // flat is perpendicular to both side and dir, completing the basis.
            this.flat = new Vector3f(this.side).cross(dir).normalize();
        }

        Vector3f back(float along) {
            // Steps back from the tip along -dir. `along` is in model units and is scaled by k
            // here, so callers pass unscaled lengths but pre-scaled widths.
            return new Vector3f(dir).mul(-along * k).add(at);
        }
    }

    private static Frame frame(BladeEntity blade, float partial) {
        Vec3 spot = interpolated(blade, partial);
        Vector3f dir = new Vector3f(blade.dir());
        // A zero direction cannot be normalized, so it falls back to +z.
        if (dir.lengthSquared() < 1.0e-6f) {
            dir.set(0, 0, 1);
        }
        return new Frame(new Vector3f((float) spot.x, (float) spot.y, (float) spot.z),
                dir.normalize(), blade.reach() / length(blade.index()));
    }

    /**
     * Draws a blade's body: blade, guard, grip or shaft, and pommel, as much of
     * it as has been drawn. With {@code below} it is the pale ghost, faded by
     * {@code solid}; otherwise it is drawn in full colour.
     */
    private static void blade(Matrix4f matrix, VertexConsumer vc, BladeEntity blade, float partial,
                              float solid, boolean below) {
        if (solid <= 0.01f) {
            return;
        }
        Frame f = frame(blade, partial);
        // floorMod keeps the style in 0..2 even for negative indices.
        int kind = Math.floorMod(blade.index(), 3);
        float size = length(blade.index());
        // The 0.8 power makes the blade run ahead early in the draw. For example, drawn 0.5 shows
        // 0.574 of the length.
        float drawn = size * (float) Math.pow(blade.drawn(partial), 0.8);
        float blade0 = kind == 0 ? 2.15f : kind == 1 ? 2.85f : 1.1f;
        // Widths are multiplied by k up front because they are added as raw offsets. Lengths are
        // not, because back() scales them.
        float blade1 = width(kind) * f.k;
        float bar = f.k * (kind == 0 ? 0.46f : kind == 1 ? 0.6f : 0.22f);

        float[] tone = below ? PALE : STEEL;
        // The ghost is faded to 0.9 of its solidity; the solid body is always opaque.
        float da = below ? 0.90f * solid : 1.0f;
        // Only the drawn part of the blade shows.
        float shown = Math.min(blade0, drawn);
        float neck = blade1 * 0.30f;

        // The blade runs full width up to the shoulder, then tapers to the tip.
        float shoulderLen = Math.min(shown, blade0 * 0.20f);
        Vector3f tip = f.at;
        Vector3f shoulder = f.back(shoulderLen);
        Vector3f hilt = f.back(shown);
        // Faceted leaf: a diamond cross-section so edges catch the light.
        float broadShoulder = shown < blade0 * 0.20f ? blade1 * (shown / (blade0 * 0.20f)) : blade1;
        // The hilt-to-shoulder section keeps its full cross-section at both ends. The
        // shoulder-to-tip section closes to a point.
        diamond(matrix, vc, hilt, shoulder, f, broadShoulder, neck, tone, da, true);
        diamond(matrix, vc, shoulder, tip, f, broadShoulder, neck, tone, da, false);

        // The guard, grip, shaft and pommel appear only once the draw has passed the full blade
        // length.
        if (drawn <= blade0) {
            return;
        }
        // Crossguard.
        Vector3f guardPos = f.back(blade0 + 0.03f);
        box(matrix, vc, guardPos, new Vector3f(f.side).mul(bar), new Vector3f(f.flat).mul(0.07f * f.k),
                new Vector3f(f.dir).mul(0.06f * f.k), below ? PALE : HILT, da);
        // The third style has a long shaft; the others a grip and pommel.
        if (kind == 2) {
            // The shaft is capped both by the blade's total size and by how much has been drawn.
            // 0.08 leaves a gap behind the guard.
            float shaft = Math.min(size - blade0 - 0.08f, drawn - blade0 - 0.08f);
            if (shaft > 0.0f) {
                Vector3f c = f.back(blade0 + 0.08f + shaft * 0.5f);
                box(matrix, vc, c, new Vector3f(f.side).mul(0.05f * f.k), new Vector3f(f.flat).mul(0.05f * f.k),
                        new Vector3f(f.dir).mul(shaft * 0.5f * f.k), below ? PALE : GRIP, da);
            }
        } else {
            float grip = size - blade0 - 0.18f;
            float gripShown = Math.min(grip, drawn - blade0 - 0.08f);
            if (gripShown > 0.0f) {
                Vector3f c = f.back(blade0 + 0.08f + gripShown * 0.5f);
                box(matrix, vc, c, new Vector3f(f.side).mul(0.06f * f.k), new Vector3f(f.flat).mul(0.06f * f.k),
                        new Vector3f(f.dir).mul(gripShown * 0.5f * f.k), below ? PALE : GRIP, da);
            }
            // The pommel only appears once the draw is within 0.06 of full length.
            if (drawn >= size - 0.06f) {
                Vector3f pommel = f.back(size - 0.05f);
                box(matrix, vc, pommel, new Vector3f(f.side).mul(0.10f * f.k), new Vector3f(f.flat).mul(0.10f * f.k),
                        new Vector3f(f.dir).mul(0.06f * f.k), below ? PALE : HILT, da);
            }
        }
    }

    /** Glowing lines along the blade's edges and ridges, and a motion trail in state 1. */
    private static void edges(Matrix4f matrix, VertexConsumer vc, BladeEntity blade, float partial,
                              Vector3f scratch) {
        float appear = blade.solid(partial);
        if (appear <= 0.01f) {
            return;
        }
        Frame f = frame(blade, partial);
        int kind = Math.floorMod(blade.index(), 3);
        float size = length(blade.index());
        float drawn = size * (float) Math.pow(blade.drawn(partial), 0.8);
        float blade0 = kind == 0 ? 2.15f : kind == 1 ? 2.85f : 1.1f;
        float blade1 = width(kind) * f.k;
        float shown = Math.min(blade0, drawn);
        // Every fourth blade's edges run violet; the rest gold.
        float[] crest = Math.floorMod(blade.index(), 4) == 0 ? VIOLET : GOLD;

        // Edge strands along both sides, base to shoulder and shoulder to tip.
        Vector3f hilt = f.back(shown);
        Vector3f shoulder = f.back(Math.min(shown, blade0 * 0.20f));
        Vector3f tip = f.at;
        Vector3f left = new Vector3f(hilt).add(new Vector3f(f.side).mul(-blade1));
        Vector3f right = new Vector3f(hilt).add(new Vector3f(f.side).mul(blade1));
        Vector3f leftS = new Vector3f(shoulder).add(new Vector3f(f.side).mul(-blade1));
        Vector3f rightS = new Vector3f(shoulder).add(new Vector3f(f.side).mul(blade1));
        // Edge thickness grows with the square root of the blade's scale, so small blades keep
        // visible lines.
        float t = 0.036f * (float) Math.sqrt(f.k) * 1.4f;
        Geo.strand(matrix, vc, left, leftS, scratch, t, crest[0], crest[1], crest[2], 0.8f * appear, appear);
        Geo.strand(matrix, vc, leftS, tip, scratch, t, crest[0], crest[1], crest[2], appear, appear);
        Geo.strand(matrix, vc, right, rightS, scratch, t, crest[0], crest[1], crest[2], 0.8f * appear, appear);
        Geo.strand(matrix, vc, rightS, tip, scratch, t, crest[0], crest[1], crest[2], appear, appear);
        Vector3f upL = new Vector3f(f.flat).mul(blade1 * 0.31f);
        Geo.strand(matrix, vc, new Vector3f(hilt).add(upL), new Vector3f(shoulder).add(upL), scratch,
                t * 0.8f, PALE[0], PALE[1], PALE[2], 0.9f * appear, 0.5f * appear);
        Geo.strand(matrix, vc, new Vector3f(hilt).sub(upL), new Vector3f(shoulder).sub(upL), scratch,
                t * 0.8f, PALE[0], PALE[1], PALE[2], 0.9f * appear, 0.5f * appear);

        // In state 1 the blade streams a streak behind it, longer the faster it moves.
        if (blade.state() == 1) {
            // Distance moved since the previous tick, in blocks.
            double moved = Math.sqrt(blade.distanceToSqr(blade.xo, blade.yo, blade.zo));
            // Dividing by k cancels the k in back(), so the world trail length is min(16, moved *
            // 3.6). For example, moving 2 blocks in a tick gives a 7.2-block streak.
            float trail = (float) Math.min(16.0, moved * 3.6) / f.k;
            // Streaks shorter than 0.2 model units are not drawn.
            if (trail > 0.2f) {
                Vector3f behind = f.back(size);
                Vector3f far = f.back(size + trail);
                Geo.taper(matrix, vc, behind, far, scratch, blade1 * 0.9f, 0.0f,
                        GOLD[0], GOLD[1], GOLD[2], 0.55f * appear, 0.0f);
                Geo.taper(matrix, vc, f.back(shown * 0.3f), f.back(size + trail * 0.6f), scratch,
                        blade1 * 0.35f, 0.0f, PALE[0], PALE[1], PALE[2], 0.5f * appear, 0.0f);
            }
        }
    }

    /** Blade half-width for each style. */
    private static float width(int kind) {
        return kind == 0 ? 0.19f : kind == 1 ? 0.22f : 0.17f;
    }

    /** A blade's full length for its style. */
    public static float length(int identity) {
        int kind = Math.floorMod(identity, 3);
        return kind == 0 ? 3.0f : kind == 1 ? 3.8f : 4.5f;
    }

    /**
     * A four-faceted blade section from {@code hilt} to {@code tip}; unless
     * {@code root} is set it closes to a point at {@code tip}.
     */
    private static void diamond(Matrix4f matrix, VertexConsumer vc, Vector3f hilt, Vector3f tip,
                                Frame f, float blade1, float neck, float[] tone, float da, boolean root) {
        // Four facets: side / flat / side / flat, each its own shade.
        Vector3f[] sides = { new Vector3f(f.side).mul(-blade1), new Vector3f(f.flat).mul(neck),
                new Vector3f(f.side).mul(blade1), new Vector3f(f.flat).mul(-neck) };
        float[] shade = { 0.78f, 1.0f, 0.86f, 0.62f };
        for (int i = 0; i < 4; i++) {
            Vector3f a0 = sides[i];
            Vector3f a1 = sides[(i + 1) % 4];
            float k = shade[i];
            Vector3f p0 = new Vector3f(hilt).add(a0);
            Vector3f p1 = new Vector3f(hilt).add(a1);
            Vector3f q0 = root ? new Vector3f(tip).add(a0) : new Vector3f(tip);
            Vector3f q1 = root ? new Vector3f(tip).add(a1) : new Vector3f(tip);
            quad(matrix, vc, p0, p1, q1, q0, tone[0] * k, tone[1] * k, tone[2] * k, da);
        }
    }

    /** A six-sided box from a centre and three half-extent vectors. */
    private static void box(Matrix4f matrix, VertexConsumer vc, Vector3f c, Vector3f x, Vector3f y,
                            Vector3f z, float[] color, float alpha) {
        Vector3f[] p = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the sign of the x, y and z half-extents, giving the eight
            // corners.
            p[i] = new Vector3f(c)
                    .add(new Vector3f(x).mul((i & 1) == 0 ? -1 : 1))
                    .add(new Vector3f(y).mul((i & 2) == 0 ? -1 : 1))
                    .add(new Vector3f(z).mul((i & 4) == 0 ? -1 : 1));
        }
        // Corner indices per face follow the bit layout above. For example, {0, 1, 3, 2} is the
        // face with all z bits clear.
        int[][] faces = { { 0, 1, 3, 2 }, { 4, 6, 7, 5 }, { 0, 4, 5, 1 }, { 2, 3, 7, 6 }, { 0, 2, 6, 4 }, { 1, 5, 7, 3 } };
        float[] shade = { 0.70f, 0.85f, 0.75f, 1.0f, 0.80f, 0.90f };
        for (int face = 0; face < 6; face++) {
            int[] idx = faces[face];
            float k = shade[face];
            quad(matrix, vc, p[idx[0]], p[idx[1]], p[idx[2]], p[idx[3]], color[0] * k, color[1] * k, color[2] * k, alpha);
        }
    }

    private static void quad(Matrix4f matrix, VertexConsumer vc, Vector3f a, Vector3f b, Vector3f c,
                             Vector3f d, float r, float g, float bl, float alpha) {
        vertex(matrix, vc, a, r, g, bl, alpha);
        vertex(matrix, vc, b, r, g, bl, alpha);
        vertex(matrix, vc, c, r, g, bl, alpha);
        vertex(matrix, vc, d, r, g, bl, alpha);
    }

    private static void vertex(Matrix4f matrix, VertexConsumer vc, Vector3f p, float r, float g, float b, float a) {
        vc.addVertex(matrix, p.x, p.y, p.z).setColor(r, g, b, a).setUv(0.5f, 0.5f);
    }

    /** Interpolated world position, relative to the eye. */
    private static Vec3 interpolated(Entity entity, float partial) {
        return new Vec3(Mth.lerp(partial, entity.xo, entity.getX()) - EYE.x,
                Mth.lerp(partial, entity.yo, entity.getY()) - EYE.y,
                Mth.lerp(partial, entity.zo, entity.getZ()) - EYE.z);
    }

    /** A stable across-vector for a plane's normal. */
    private static Vector3f across(Vector3f normal) {
        // A near-vertical normal would give a degenerate cross with world up, so it switches to
        // the x axis.
        Vector3f axis = Math.abs(normal.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        return new Vector3f(normal).cross(axis).normalize();
    }

    private static float frac(float value) {
        // Uses floor so negative input still lands in [0, 1); for example, -0.3 gives 0.7.
        return value - Mth.floor(value);
    }
}
