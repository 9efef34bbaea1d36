/*
 * Draws every glacier entity within 320 blocks of the camera during the after-translucent-blocks
 * stage, through a private immediate buffer source that is flushed render type by render type. For
 * each entity, draw paints the ground layer (frost cracks and, once lifted, a shadow disc), then
 * four sigil passes (etched lines, textured script, glowing spokes, rune glyphs), then raises the
 * pose by the field's altitude for the serac bodies and their glowing rims. Serac layout, terrain
 * sample and frost arcs are built once per entity id into CACHE, which is cleared when the client
 * level changes or when a frame draws no glacier. Animation timing comes from stage, stageAge and
 * tickCount plus the partial tick.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.GlacierEntity;
import com.evdalix.entity.IceField;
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
 * The glacier field: the sigil's bands, ticks, stars, script and runes on
 * the ground, the frost cracks spreading outward, and the ice seracs with
 * their glowing edges, lifted together by the field's altitude.
 *
 * <p>Serac layout, ground sample and frost arcs are built once per entity
 * and cached until no glacier is left in view.
 */
public final class GlacierRenderer {

    /** Glyph atlas for the ring runes, a 4x4 grid of cells. */
    private static final ResourceLocation RUNES =
            EvdaLix.id("textures/entity/runes.png");
    /** The ward script drawn along the outer band. */
    private static final ResourceLocation SCRIPT =
            EvdaLix.id("textures/entity/script.png");

    /** Serac body, edge glow and rime colours. */
    private static final float[] CORE = {0.13F, 0.34F, 0.47F};
    /**
     * Rim glow colour for the seracs' edges.
     */
    private static final float[] FACET = {0.62F, 0.92F, 1.0F};
    /**
     * Shared colour of every sigil pass, the frost strands and the frost ring.
     */
    private static final float[] RIME = {0.84F, 0.95F, 1.0F};

    private static final float FALL = 5.5F;
    /**
     * Fraction of the entity's radius that the frost front and its ring reach when fully spread.
     */
    private static final float FROST_REACH = 0.96F;
    /**
     * Render distance in blocks, compared squared against the eye distance (320² = 102400).
     */
    private static final double VIEW = 320.0;

    /**
     * One builder created with a 65536-byte capacity backs every batch this renderer draws.
     */
    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(65536);
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(BUILDER);

    /**
     * All three fields stay null until build fills them; a null seracs list is what marks an entry
     * as not yet built.
     */
    private static final class Cached {
        List<IceField.Serac> seracs;
        List<Bolt.Arc> frost;
        Terrain ground;
    }

    /**
     * Keyed by entity id, which only means something within one level, so the map is reset
     * whenever the level changes.
     */
    private static final Map<Integer, Cached> CACHE = new HashMap<>();
    /**
     * Held weakly so the cache does not keep an unloaded level alive; compared by identity each
     * frame.
     */
    private static WeakReference<ClientLevel> lastLevel = new WeakReference<>(null);

    private GlacierRenderer() {}

    public static void render(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing only in this one keeps the field from being
        // drawn more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        if (!GsPresence.any(5)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // Without this reset an id reused in the new level would pick up another glacier's layout
        // and ground sample.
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
            if (!(entity instanceof GlacierEntity glacier)) {
                continue;
            }
            // Squared distances avoid a square root per entity.
            if (glacier.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) {
                continue;
            }
            any = true;
            draw(pose, glacier, level, partial, eye);
        }
        // Flushes whatever is still pending; when nothing was drawn the cache is dropped, so
        // entries for vanished glaciers do not pile up, and they are rebuilt when one comes back
        // into view.
        if (any) {
            BUFFERS.endBatch();
        } else if (!CACHE.isEmpty()) {
            CACHE.clear();
        }
    }

    private static void draw(PoseStack pose, GlacierEntity glacier, ClientLevel level,
                             float partial, Vec3 eye) {
        int detail = GsConfig.CLIENT.detail.get();
        float broken = glacier.breaking(partial);
        // A fully broken field draws nothing, but its cache entry stays until the next clear.
        if (broken >= 1.0F) {
            return;
        }
        float radius = glacier.radius();
        float age = glacier.tickCount + partial;
        float altitude = glacier.altitude(partial);

        // Radius and detail are baked in at first build, so a later change to the detail setting
        // takes effect only after the cache is cleared.
        Cached cached = CACHE.computeIfAbsent(glacier.getId(), id -> new Cached());
        if (cached.seracs == null) {
            build(glacier, cached, level, radius, detail);
        }

        pose.pushPose();
        // The pose is camera-relative, so the entity is placed by its offset from the eye.
        pose.translate(glacier.getX() - eye.x, glacier.getY() - eye.y,
                glacier.getZ() - eye.z);
        Matrix4f m = pose.last().pose();
        // The eye expressed in entity-local coordinates, used later so the rims can face the
        // camera.
        Vector3f viewer = new Vector3f((float) (eye.x - glacier.getX()),
                (float) (eye.y - glacier.getY()),
                (float) (eye.z - glacier.getZ()));

        // --- Ground work: the frost and, once the mass has lifted, its
        //     shadow.
        VertexConsumer floor = BUFFERS.getBuffer(GsRenderTypes.floor());
        // The frost front spreads with glacier.sitting(partial).
        frost(m, floor, cached, radius, glacier.sitting(partial), broken, age);
        if (altitude > 0.5F) {
            // Shadow of the lifted mass: stronger and tighter the lower it
            // hangs, gone by 170 blocks up.
            float near = 1.0F - Mth.clamp(altitude / 170.0F, 0.0F, 1.0F);
            // At altitude 0, near is 1 and dark is 0.76 with radius 1.06 × mass; at 85, near is
            // 0.5 and dark is about 0.30; from 170 up, near is 0 and dark bottoms out at 0.049
            // with radius 1.42 × mass.
            float dark = (0.14F + 0.62F * near) * (0.35F + 0.65F * near);
            Geo.discIn(m, floor, new Vector3f(0.0F, 0.06F, 0.0F),
                    new Vector3f(1.0F, 0.0F, 0.0F), new Vector3f(0.0F, 0.0F, 1.0F),
                    glacier.mass() * (1.42F - 0.36F * near), 44,
                    0.0F, 0.01F, 0.04F, dark, 0.0F);
        }
        // Each endBatch flushes only its own render type, which fixes the order: ground, etched
        // sigil, script, glow, runes, then bodies and rims.
        BUFFERS.endBatch(GsRenderTypes.floor());

        // --- The sigil: etched bands, script, glowing lines and runes, each
        //     in its own batch.
        VertexConsumer mark = BUFFERS.getBuffer(GsRenderTypes.floor());
        sigil(m, mark, cached.ground, glacier, partial, age, detail);
        BUFFERS.endBatch(GsRenderTypes.floor());
        VertexConsumer marked = BUFFERS.getBuffer(GsRenderTypes.floor(SCRIPT));
        sigilScript(m, marked, cached.ground, glacier, partial, age, detail);
        BUFFERS.endBatch(GsRenderTypes.floor(SCRIPT));
        VertexConsumer lit = BUFFERS.getBuffer(GsRenderTypes.glow());
        sigilGlow(m, lit, cached.ground, glacier, partial, age, detail);
        BUFFERS.endBatch(GsRenderTypes.glow());
        VertexConsumer glyphs = BUFFERS.getBuffer(GsRenderTypes.glow(RUNES));
        sigilRunes(m, glyphs, cached.ground, glacier, partial, age);
        BUFFERS.endBatch(GsRenderTypes.glow(RUNES));

        // --- Everything that rises lifts together.
        pose.pushPose();
        // Everything drawn from here to the two popPose calls rises by the altitude.
        pose.translate(0.0F, altitude, 0.0F);
        Matrix4f lifted = pose.last().pose();
        // The viewer is lowered by the same amount so rim facing matches the lifted geometry.
        Vector3f raised = new Vector3f(viewer.x, viewer.y - altitude, viewer.z);

        VertexConsumer solid = BUFFERS.getBuffer(GsRenderTypes.stone());
        bodies(lifted, solid, cached, broken, age);
        BUFFERS.endBatch(GsRenderTypes.stone());

        VertexConsumer glow = BUFFERS.getBuffer(GsRenderTypes.glow());
        edges(lifted, glow, cached, raised, broken, age);
        BUFFERS.endBatch(GsRenderTypes.glow());

        pose.popPose();
        pose.popPose();
    }

    private static int seg(int base, int detail) {
        // Segment count by detail: 2 keeps base, 1 halves it with a floor of 8, 0 thirds it with a
        // floor of 6; 120 gives 120, 60 or 40 and 36 gives 36, 18 or 12.
        return detail >= 2 ? base : detail == 1 ? Math.max(8, base / 2) : Math.max(6, base / 3);
    }

    /** The sigil's etched rings, tick marks, stars and center disc, drawn
        in as the sigil forms. */
    private static void sigil(Matrix4f m, VertexConsumer vc, Terrain ground,
                              GlacierEntity glacier, float partial, float age, int detail) {
        // A draw this small would be nearly invisible, so the whole pass is skipped.
        float drawn = drawn(glacier, partial);
        if (drawn <= 0.004F) {
            return;
        }
        float r = glacier.mass();
        float a = alpha(glacier, partial);
        // Rotation in radians per tick; one full turn at this rate takes about 1496 ticks.
        float spin = age * 0.0042F;
        float w = r * 0.005F;
        // Heights 0.090, 0.092, 0.110 and 0.115 stack the four passes in that order above the
        // ground.
        float y = 0.090F;

        // Outer rim band.
        Geo.band(m, vc, ground, y, r * 0.972F, r, seg(120, detail),
                spin, drawn, RIME[0], RIME[1], RIME[2], a, a * 0.3F);
        // Second ring, turning the other way.
        Geo.band(m, vc, ground, y, r * 0.928F, r * 0.944F, seg(120, detail),
                -spin * 1.6F, drawn, RIME[0], RIME[1], RIME[2], a * 0.85F, a * 0.85F);
        // Middle ring.
        Geo.band(m, vc, ground, y, r * 0.472F, r * 0.492F, seg(96, detail),
                spin * 2.3F, drawn, RIME[0], RIME[1], RIME[2], a * 0.72F, a * 0.72F);
        if (detail >= 1) {
            // Tick marks between the outer rings.
            Geo.ticks(m, vc, ground, y, r * 0.946F, r * 0.962F, r * 0.984F,
                    detail >= 2 ? 144 : 72, 6, spin, w, drawn,
                    RIME[0], RIME[1], RIME[2], a * 0.62F);
            // Two six-point stars turning against each other, and a
            // twelve-point inner star.
            Geo.star(m, vc, ground, y, r * 0.80F, 6, 2,
                    spin, w * 2.6F, drawn, RIME[0], RIME[1], RIME[2], a * 0.70F);
            // 0.5236 is π/6, half the 60° spacing of a six-point star, so the second star's points
            // fall between the first's.
            Geo.star(m, vc, ground, y, r * 0.80F, 6, 2,
                    -spin + 0.5236F, w * 2.6F, drawn,
                    RIME[0], RIME[1], RIME[2], a * 0.44F);
            Geo.star(m, vc, ground, y, r * 0.44F, 12, 5,
                    spin * 1.8F, w * 1.5F, drawn, RIME[0], RIME[1], RIME[2], a * 0.38F);
        }
        // Center disc.
        Geo.disc(m, vc, ground, y, r * 0.12F, seg(36, detail),
                RIME[0], RIME[1], RIME[2], a * 0.80F, 0.0F);
    }

    /** The ward script in a band just inside the outer rings, slightly
        above the etched layer. */
    private static void sigilScript(Matrix4f m, VertexConsumer vc, Terrain ground,
                                    GlacierEntity glacier, float partial, float age,
                                    int detail) {
        float drawn = drawn(glacier, partial);
        if (drawn <= 0.004F) {
            return;
        }
        float r = glacier.mass();
        float a = alpha(glacier, partial);
        float spin = age * 0.0042F;
        Geo.script(m, vc, ground, 0.092F, r * 0.856F, r * 0.918F, seg(120, detail),
                spin, drawn, 18.0F, -spin * 0.55F,
                RIME[0], RIME[1], RIME[2], a * 0.92F);
    }

    /** The glowing pass: six barbed spokes and a ring around the center. */
    private static void sigilGlow(Matrix4f m, VertexConsumer vc, Terrain ground,
                                  GlacierEntity glacier, float partial, float age,
                                  int detail) {
        float drawn = drawn(glacier, partial);
        if (drawn <= 0.004F) {
            return;
        }
        float r = glacier.mass();
        float a = alpha(glacier, partial);
        float spin = age * 0.0042F;
        float y = 0.110F;
        // Six spokes growing outward with the draw, each with a pair of
        // barbs part way along.
        for (int i = 0; i < 6; i++) {
            // Six spokes spaced 60° apart, turning with the etched layer.
            float t = spin + (float) (Math.PI * 2.0 * i / 6.0);
            float inner = r * 0.135F;
            // The tip grows from 0.135 r at drawn 0 to 0.925 r at drawn 1.
            float outer = r * (0.135F + 0.79F * drawn);
            Geo.stroke(m, vc, ground, y,
                    Mth.cos(t) * inner, Mth.sin(t) * inner,
                    Mth.cos(t) * outer, Mth.sin(t) * outer,
                    r * 0.0075F, RIME[0], RIME[1], RIME[2], a * 0.85F);
            // Barbs sit 58% of the way along the drawn growth; at drawn 1 that is 0.135 + 0.458 =
            // about 0.593 r.
            float barbAt = r * (0.135F + 0.79F * drawn * 0.58F);
            for (int side = -1; side <= 1; side += 2) {
                // Each barb leans 0.55 rad to either side of its spoke and lengthens with the draw
                // up to 0.16 r.
                float b = t + side * 0.55F;
                Geo.stroke(m, vc, ground, y,
                        Mth.cos(t) * barbAt, Mth.sin(t) * barbAt,
                        Mth.cos(t) * barbAt + Mth.cos(b) * r * 0.16F * drawn,
                        Mth.sin(t) * barbAt + Mth.sin(b) * r * 0.16F * drawn,
                        r * 0.005F, RIME[0], RIME[1], RIME[2], a * 0.60F);
            }
        }
        // Thin ring at the spokes' base.
        if (detail >= 1) {
            Geo.band(m, vc, ground, y, r * 0.134F, r * 0.146F, seg(48, detail),
                    -spin * 3.0F, drawn, RIME[0], RIME[1], RIME[2], a * 0.9F, a * 0.9F);
        }
    }

    /** The six ring glyphs, lighting one after another as the sigil draws
        in, each with its own pulse. */
    private static void sigilRunes(Matrix4f m, VertexConsumer vc, Terrain ground,
                                   GlacierEntity glacier, float partial, float age) {
        float drawn = drawn(glacier, partial);
        if (drawn <= 0.004F) {
            return;
        }
        float r = glacier.mass();
        float a = alpha(glacier, partial);
        float spin = age * 0.0042F;
        for (int i = 0; i < 6; i++) {
            // Rune i lights while drawn goes from i/6 to (i+1)/6; at drawn 0.5 runes 0 to 2 are
            // full and rune 3 sits at 0 and is skipped.
            float lit = Mth.clamp(drawn * 6.0F - i, 0.0F, 1.0F);
            if (lit <= 0.01F) {
                continue;
            }
            float t = spin + (float) (Math.PI * 2.0 * i / 6.0);
            float at = r * 0.80F;
            // Picks cells 3, 8, 13, 2, 7 and 12 of the sixteen; the remainder gives the column and
            // the quotient the row.
            int cell = (i * 5 + 3) % 16;
            float u0 = (cell % 4) * 0.25F;
            float v0 = (cell / 4) * 0.25F;
            // Pulse swings between 0.44 and 1.0, each rune offset by 1.9 rad so they do not beat
            // together.
            float pulse = 0.72F + 0.28F * Mth.sin(age * 0.06F + i * 1.9F);
            // Turned a quarter turn past its angle so each glyph lies along the ring.
            Geo.seat(m, vc, ground, 0.115F, Mth.cos(t) * at, Mth.sin(t) * at,
                    r * 0.062F, t + Mth.HALF_PI, u0, v0, u0 + 0.25F, v0 + 0.25F,
                    RIME[0], RIME[1], RIME[2], a * lit * pulse);
        }
    }

    /** The 0..1 draw of the sigil: eased in over the first 45 ticks of
        stage 0, full in every later stage. */
    private static float drawn(GlacierEntity glacier, float partial) {
        // Smoothstep of stageAge over 45 ticks; at stageAge 22.5 the input is 0.5 and so is the
        // result.
        if (glacier.stage() != 0) {
            return 1.0F;
        }
        return ease(Mth.clamp((glacier.stageAge() + partial) / 45.0F, 0.0F, 1.0F));
    }

    /**
     * Stages 0 and 1 hold 0.90; stage 2 starts at 1.6 and falls linearly to 0 by tick 10 (0.8 at
     * tick 5); any later stage is 0, so the sigil is invisible from then on.
     */
    private static float alpha(GlacierEntity glacier, float partial) {
        float age = glacier.stageAge() + partial;
        return switch (glacier.stage()) {
            case 0, 1 -> 0.90F;
            case 2 -> age < 10.0F ? 1.6F * (1.0F - age / 10.0F) : 0.0F;
            default -> 0.0F;
        };
    }

    private static void bodies(Matrix4f m, VertexConsumer vc, Cached cached, float broken,
                               float age) {
        for (IceField.Serac serac : cached.seracs) {
            float height = serac.top() + serac.keel();
            float shimmer = shimmer(serac, age);
            // With nothing broken IceField.broken is not called at all.
            float gone = broken <= 0.0F ? 0.0F : IceField.broken(serac, broken);
            // Nearly gone seracs are skipped rather than drawn as slivers.
            if (gone >= 0.995F) {
                continue;
            }
            // The base sits a keel depth down and sinks further as the serac goes; top 10, keel 2
            // and gone 0.5 give 2 + 12 × 0.375 = 6.5 while the height halves to 6.
            float sink = serac.keel() + (serac.top() + serac.keel()) * gone * 0.75F;
            Geo.berg(m, vc, new Vector3f(serac.x(), -sink, serac.z()), serac.axis(),
                    height * (1.0F - gone),
                    serac.radius() * shimmer * (1.0F - gone * 0.45F),
                    serac.sides(), serac.tilt() * (1.0F - gone * 0.6F),
                    serac.seed(), CORE[0], CORE[1], CORE[2], 1.0F, 1.0F);
        }
    }

    /** The slow swell of a serac's girth, shared by its body and its rim. */
    private static float shimmer(IceField.Serac serac, float age) {
        // Girth swells by ±2%, with the phase set by the serac's delay so neighbours differ.
        return 1.0F + 0.02F * Mth.sin(age * 0.04F + serac.delay() * 9.0F);
    }

    private static void edges(Matrix4f m, VertexConsumer vc, Cached cached, Vector3f viewer,
                              float broken, float age) {
        for (IceField.Serac serac : cached.seracs) {
            float height = serac.top() + serac.keel();
            float gone = broken <= 0.0F ? 0.0F : IceField.broken(serac, broken);
            if (gone >= 0.995F) {
                continue;
            }
            // Thinner seracs glow brighter; the glow fades as they break.
            float glow = (0.30F + 0.34F * Mth.clamp(2.2F / Math.max(0.6F, serac.radius()), 0.0F, 1.0F))
                    * (1.0F - gone * gone);
            float sink = serac.keel() + (serac.top() + serac.keel()) * gone * 0.75F;
            // Sink, height, girth and tilt repeat the body's formulas exactly, so a change to one
            // method needs the same change in the other or the rims drift off the bodies.
            Geo.bergRim(m, vc, new Vector3f(serac.x(), -sink, serac.z()), serac.axis(),
                    height * (1.0F - gone),
                    serac.radius() * shimmer(serac, age) * (1.0F - gone * 0.45F),
                    serac.sides(), serac.tilt() * (1.0F - gone * 0.6F),
                    serac.seed(), viewer, 0.16F,
                    FACET[0], FACET[1], FACET[2], glow);
        }
    }

    private static float hash(float seed) {
        return Mth.frac(Mth.sin(seed) * 43758.5453F);
    }

    private static void frost(Matrix4f m, VertexConsumer vc, Cached cached, float radius,
                              float risen, float broken, float age) {
        if (cached.frost == null) {
            return;
        }
        // Only arcs whose far end lies within the eased front are drawn, so the cracks creep
        // outward as the field settles.
        float front = radius * FROST_REACH * ease(risen);
        float fade = 1.0F - broken * 0.7F;
        // A fixed point 40 blocks above the centre is passed as the viewer instead of the camera.
        Vector3f viewer = new Vector3f(0.0F, 40.0F, 0.0F);
        for (Bolt.Arc arc : cached.frost) {
            float distance = arc.to().length();
            if (distance > front) {
                continue;
            }
            // Arcs fade in over the 5 blocks behind the front; one 2.5 blocks behind it gets half
            // strength.
            float edge = Mth.clamp((front - distance) / 5.0F, 0.0F, 1.0F);
            // Breaking dims the frost by at most 70%, so it never disappears entirely.
            float alpha = arc.alpha() * 0.42F * edge * fade;
            if (alpha <= 0.004F) {
                continue;
            }
            Geo.strand(m, vc, arc.from(), arc.to(), viewer, arc.width(),
                    RIME[0], RIME[1], RIME[2], alpha, alpha * 0.7F);
        }
        // The ring marks the front's full reach and is drawn in by the same eased value as the
        // arcs.
        float ring = radius * FROST_REACH;
        Geo.band(m, vc, Terrain.FLAT, 0.05F, ring * 0.985F, ring, 96,
                age * 0.002F, ease(risen), RIME[0], RIME[1], RIME[2], 0.5F * fade, 0.0F);
    }

    /**
     * Smoothstep: 0 stays 0, 0.5 stays 0.5, 1 stays 1, with a flat slope at both ends; callers
     * clamp the input to 0..1 first.
     */
    private static float ease(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    private static void build(GlacierEntity glacier, Cached cached, ClientLevel level,
                              float radius, int detail) {
        // The serac layout and the terrain sample are both sized by the field's mass, not its
        // radius.
        cached.seracs = IceField.layout(glacier.getId(), glacier.mass());
        cached.ground = Terrain.sample(level, glacier.position(), glacier.mass());

        List<Bolt.Arc> frost = new ArrayList<>();
        // A seeded generator gives the same cracks every time this id is rebuilt; id 7 seeds with
        // 7 × 3163 + 5 = 22146.
        RandomSource crack = RandomSource.create(glacier.getId() * 3163L + 5L);
        // Crack runs are evenly spaced around the circle, then jittered by up to 0.4 rad.
        int runs = detail >= 2 ? 14 : 8;
        for (int i = 0; i < runs; i++) {
            float a = (float) (Math.PI * 2.0 * i / runs) + crack.nextFloat() * 0.4F;
            // Each run ends between 65% and 100% of the frost reach.
            float far = radius * FROST_REACH * (0.65F + 0.35F * crack.nextFloat());
            Bolt.generate(frost, new Vector3f(0.0F, 0.06F, 0.0F),
                    new Vector3f(Mth.cos(a) * far, 0.06F, Mth.sin(a) * far),
                    crack, detail >= 2 ? 5 : 4, 0.30F, 0.30F, 1.0F, 2);
        }
        // Flatten every arc onto one plane just above the ground.
        List<Bolt.Arc> flat = new ArrayList<>(frost.size());
        // Every arc is rebuilt at y 0.06, so all strands lie on one plane just above the ground.
        for (Bolt.Arc arc : frost) {
            flat.add(new Bolt.Arc(new Vector3f(arc.from().x, 0.06F, arc.from().z),
                    new Vector3f(arc.to().x, 0.06F, arc.to().z), arc.width(), arc.alpha()));
        }
        cached.frost = flat;
    }
}
