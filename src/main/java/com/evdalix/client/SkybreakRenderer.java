/*
 * Draws the bolt effects in two rendering passes. render ignores every stage except the sky and
 * after-translucent ones, walks each BoltEntity within VIEW blocks of the camera, and sends it to
 * cracks, world or both, depending on the pass and on whether a shader pack is active. Arc
 * geometry is kept per entity id in the static CACHE: the crack web is built once, and the strike
 * arcs are rebuilt only when the stage age changes. All geometry goes through one shared immediate
 * buffer source, and each drawing method flushes its own render type before returning.
 */
package com.evdalix.client;

import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.BoltEntity;
import com.evdalix.entity.Terrain;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Skybreak's sky cracks and world pass.
 *
 * <p>Without a shader pack the cracks radiating from the zenith are drawn in
 * the sky pass on a large dome; with one they are drawn in the world pass on a
 * smaller dome. The world pass adds the ground scorch, the crawling static
 * while charging and the strike column with branches to nearby hostiles. All
 * timing follows the bolt entity's stage and stage age.</p>
 */
public final class SkybreakRenderer {

    private static final float DOME = 300.0F;
    private static final float WORLD_DOME = 120.0F;

    /**
     * Crack endpoints are unit vectors multiplied by this radius, and strand widths scale with it
     * too, so the web keeps the same angular size on either dome.
     */
    private static float dome() {
        return Shaders.packInUse() ? WORLD_DOME : DOME;
    }

    /**
     * Number of primary cracks that build seeds; their end azimuths are spaced 2π/8 apart before
     * jitter is added.
     */
    private static final int CRACKS = 8;

    /**
     * CORE is the bright inner strand colour and ARC the wider, fainter halo colour, as RGB in
     * 0..1; each arc is drawn twice, halo first, then core.
     */
    private static final float[] CORE = {0.94F, 0.98F, 1.0F};
    private static final float[] ARC = {0.62F, 0.8F, 1.0F};

    /**
     * Arc lists for one bolt. cracks stays once built; strike and branches are replaced whenever
     * strikeTick differs from the stage age, and the MIN_VALUE start makes the first column call
     * regenerate.
     */
    private static final class Cached {
        List<Bolt.Arc> cracks;

        List<Bolt.Arc> strike;
        List<Bolt.Arc> branches;
        int strikeTick = Integer.MIN_VALUE;
    }

    private static final ByteBufferBuilder BUFFERS_SOURCE = new ByteBufferBuilder(32768);
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(BUFFERS_SOURCE);
    /**
     * Keyed by entity id. Entries are created lazily in render and removed only all together, when
     * a frame finds no bolt in range, so the arcs of a vanished bolt stay while another bolt is
     * still visible.
     */
    private static final Map<Integer, Cached> CACHE = new HashMap<>();

    private SkybreakRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        boolean skyPass = stage == RenderLevelStageEvent.Stage.AFTER_SKY;
        boolean worldPass = stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        // Every other stage returns here, before any world access.
        if (!skyPass && !worldPass) {
            return;
        }
        if (!GsPresence.any(GsPresence.BOLT)) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        // Fraction of the current tick already elapsed; it is added to stage ages so fades move
        // smoothly between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        PoseStack pose = event.getPoseStack();
        // The sky pass uses a fresh stack holding only the model-view matrix, because crack
        // vertices are directions relative to the camera; the world pass uses the event's stack.
        PoseStack skyPose = new PoseStack();
        skyPose.mulPose(event.getModelViewMatrix());

        boolean any = false;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof BoltEntity bolt)) {
                continue;
            }
            // Compared squared to avoid a square root; with VIEW at 400, a bolt 401 blocks away is
            // skipped in both passes.
            if (bolt.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) {
                continue;
            }
            any = true;
            Cached cached = CACHE.computeIfAbsent(bolt.getId(), id -> new Cached());
            if (skyPass) {
                if (!Shaders.packInUse()) {
                    cracks(skyPose, bolt, cached, partial, eye);
                }
            } else {
                world(pose, bolt, cached, partial, eye, camera, level);
                if (Shaders.packInUse()) {
                    cracks(pose, bolt, cached, partial, eye);
                }
            }
        }
        // Flushes whatever is still open; when no bolt was in range, all cached arcs are dropped
        // instead.
        if (any) {
            BUFFERS.endBatch();
        } else if (!CACHE.isEmpty()) {
            CACHE.clear();
        }
    }

    private static final double VIEW = 400.0;

    private static void cracks(PoseStack pose, BoltEntity bolt, Cached cached,
                               float partial, Vec3 eye) {
        if (cached.cracks == null) {
            build(bolt, cached);
        }
        float reveal = bolt.spread(partial);
        // Stage 0 gives 0.30 plus 0.35 times reveal (0.65 at reveal 1), stage 1 holds 0.75, and
        // any later stage shows 1.0 for six ticks, then drops to 0.7 and fades linearly to zero at
        // age 66.
        float intensity = switch (bolt.stage()) {
            case 0 -> 0.30F + 0.35F * reveal;
            case 1 -> 0.75F;
            default -> {
                float age = bolt.stageAge() + partial;
                yield age < 6.0F ? 1.0F : Math.max(0.0F, 1.0F - (age - 6.0F) / 60.0F) * 0.7F;
            }
        };
        if (intensity <= 0.004F) {
            return;
        }

        // Direction from the camera to the point CEILING blocks above the bolt; it becomes the
        // reveal origin on the unit sphere.
        Vector3f origin = new Vector3f(
                (float) (bolt.getX() - eye.x),
                (float) (bolt.getY() + BoltEntity.CEILING - eye.y),
                (float) (bolt.getZ() - eye.z));
        // When that point sits at the eye, normalising would divide by nearly zero, so straight up
        // is used instead.
        if (origin.lengthSquared() < 1.0F) {
            origin.set(0.0F, 1.0F, 0.0F);
        }
        origin.normalize();

        pose.pushPose();
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = BUFFERS.getBuffer(GsRenderTypes.sky());
        // The dome is centred on the camera, so strands are turned to face the origin.
        Vector3f viewer = new Vector3f(0.0F, 0.0F, 0.0F);
        // The floor of 0.001 keeps the divisor above zero.
        float furthest = 0.001F;
        // Dividing by the furthest start makes the last arc appear exactly at reveal 1, whatever
        // direction the bolt lies in.
        for (Bolt.Arc arc : cached.cracks) {
            furthest = Math.max(furthest, arc.from().distance(origin));
        }
        for (Bolt.Arc arc : cached.cracks) {
            // Distance of the arc start from the reveal origin, relative to the furthest start
            // from that same origin. An arc appears once the reveal passes it.
            float reach = arc.from().distance(origin) / furthest;
            if (reach > reveal) {
                continue;
            }
            // Each arc fades in over a sixth of the reveal range; with reach 0.3 and reveal 0.4,
            // edge is (0.1 × 6) = 0.6.
            float edge = Mth.clamp((reveal - reach) * 6.0F, 0.0F, 1.0F);
            Vector3f from = new Vector3f(arc.from()).mul(dome());
            Vector3f to = new Vector3f(arc.to()).mul(dome());
            // Halo strand, 3.2 times the core width at 22% of the core's alpha, written before the
            // core so the core lies over it.
            Geo.strand(m, vc, from, to, viewer, arc.width() * dome() * 3.2F,
                    ARC[0], ARC[1], ARC[2],
                    arc.alpha() * intensity * edge * 0.22F, arc.alpha() * intensity * edge * 0.22F);
            Geo.strand(m, vc, from, to, viewer, arc.width() * dome(),
                    CORE[0], CORE[1], CORE[2],
                    arc.alpha() * intensity * edge, arc.alpha() * intensity * edge);
        }
        BUFFERS.endBatch(GsRenderTypes.sky());
        pose.popPose();
    }

    private static void build(BoltEntity bolt, Cached cached) {
        // The seed depends only on the entity id, so the crack pattern is identical whenever it is
        // rebuilt for a bolt; id 5 gives seed 172.
        RandomSource random = RandomSource.create(bolt.getId() * 31L + 17L);
        List<Bolt.Arc> arcs = new ArrayList<>();
        Vector3f centre = new Vector3f(0.0F, 0.0F, 0.0F);
        Vector3f origin = new Vector3f(0.0F, 1.0F, 0.0F);
        for (int i = 0; i < CRACKS; i++) {
            // Even spacing plus up to 0.5 rad of jitter; reach is the polar angle from the zenith,
            // 0.55 to 1.4 rad, which keeps end on the unit sphere.
            float azimuth = (float) (Math.PI * 2.0 * i / CRACKS)
                    + random.nextFloat() * 0.5F;
            float reach = 0.55F + random.nextFloat() * 0.85F;
            Vector3f end = new Vector3f(
                    Mth.cos(azimuth) * Mth.sin(reach),
                    Mth.cos(reach),
                    Mth.sin(azimuth) * Mth.sin(reach));
            // Appends one crack's arcs from the zenith to end into the shared list, with centre
            // and radius 1 matching the unit vectors above.
            Bolt.onSphere(arcs, centre, 1.0F, origin, end, random, 5, 0.11F, 0.0016F, 1.0F, 2);
        }
        cached.cracks = arcs;
    }

    private static void world(PoseStack pose, BoltEntity bolt, Cached cached,
                              float partial, Vec3 eye, Camera camera, ClientLevel level) {
        int detail = GsConfig.CLIENT.detail.get();
        int stage = bolt.stage();
        float sa = bolt.stageAge() + partial;
        float radius = bolt.radius();

        pose.pushPose();
        // The bolt's ground point becomes the local origin; all world-pass geometry is built in
        // coordinates relative to the bolt.
        pose.translate(bolt.getX() - eye.x, bolt.getY() - eye.y, bolt.getZ() - eye.z);
        Matrix4f m = pose.last().pose();
        // The camera in those same bolt-relative coordinates, used to turn strands toward it.
        Vector3f viewer = new Vector3f(
                (float) (eye.x - bolt.getX()),
                (float) (eye.y - bolt.getY()),
                (float) (eye.z - bolt.getZ()));

        // The floor batch is flushed before the glow batch starts, so the scorch is drawn first.
        VertexConsumer floor = BUFFERS.getBuffer(GsRenderTypes.floor());
        scorch(m, floor, radius, stage, sa);
        BUFFERS.endBatch(GsRenderTypes.floor());

        VertexConsumer glow = BUFFERS.getBuffer(GsRenderTypes.glow());
        // Stage 0 draws the crawling static and stage 2 the column; any other stage opens the glow
        // batch but writes nothing into it.
        if (stage == 0) {
            crawlingStatic(m, glow, viewer, bolt, radius, detail);
        }
        if (stage == 2) {
            column(m, glow, viewer, bolt, cached, level, radius, sa, detail);
        }
        BUFFERS.endBatch(GsRenderTypes.glow());
        pose.popPose();
    }

    /**
     * The strike column: the arc tree and the branches to nearby hostiles are
     * regenerated once per stage tick and drawn with the flash brightness.
     */
    private static void column(Matrix4f m, VertexConsumer vc, Vector3f viewer, BoltEntity bolt,
                               Cached cached, ClientLevel level, float radius,
                               float sa, int detail) {
        // Uses the integer stage age rather than sa, so the arcs change once per tick rather than
        // every frame.
        int tick = bolt.stageAge();
        if (cached.strikeTick != tick) {
            cached.strikeTick = tick;
            regenerate(bolt, cached, level, radius, detail);
        }
        float brightness = flash(sa);
        // Regeneration above still runs while the flash is dark, keeping strikeTick current.
        if (brightness <= 0.004F || cached.strike == null) {
            return;
        }
        for (Bolt.Arc arc : cached.strike) {
            // Strike halos are 3.4 times the core width at 30% alpha; branch halos below use 3.0
            // and 26%.
            Geo.strand(m, vc, arc.from(), arc.to(), viewer, arc.width() * 3.4F,
                    ARC[0], ARC[1], ARC[2],
                    arc.alpha() * brightness * 0.3F, arc.alpha() * brightness * 0.3F);
            Geo.strand(m, vc, arc.from(), arc.to(), viewer, arc.width(),
                    CORE[0], CORE[1], CORE[2],
                    arc.alpha() * brightness, arc.alpha() * brightness);
        }
        if (cached.branches != null) {
            for (Bolt.Arc arc : cached.branches) {
                Geo.strand(m, vc, arc.from(), arc.to(), viewer, arc.width() * 3.0F,
                        ARC[0], ARC[1], ARC[2],
                        arc.alpha() * brightness * 0.26F, arc.alpha() * brightness * 0.26F);
                Geo.strand(m, vc, arc.from(), arc.to(), viewer, arc.width(),
                        CORE[0], CORE[1], CORE[2],
                        arc.alpha() * brightness, arc.alpha() * brightness);
            }
        }
    }

    /**
     * Flicker pattern in stage ticks: 1.0 until 5, dim 0.45 until 8, a second flash of 0.8 until
     * 10, 0.30 until 14, then from 0.35 down linearly to zero at 22. At sa 18 this gives 0.5 ×
     * 0.35 = 0.175.
     */
    private static float flash(float sa) {
        if (sa < 5.0F) {
            return 1.0F;
        }
        if (sa < 8.0F) {
            return 0.45F;
        }
        if (sa < 10.0F) {
            return 0.8F;
        }
        if (sa < 14.0F) {
            return 0.30F;
        }
        return Math.max(0.0F, 1.0F - (sa - 14.0F) / 8.0F) * 0.35F;
    }

    private static void regenerate(BoltEntity bolt, Cached cached, ClientLevel level,
                                   float radius, int detail) {
        // Mixes the entity id with the stage age, so each tick gets a new tree that can still be
        // repeated.
        RandomSource random = RandomSource.create(bolt.getId() * 8191L + bolt.stageAge());
        // A detail of 2 or more gives 6, a detail of 1 gives 5, anything lower gives 4.
        int levels = detail >= 2 ? 6 : detail == 1 ? 5 : 4;

        List<Bolt.Arc> strike = new ArrayList<>();
        // The main column runs from CEILING blocks above the ground point down to it, in
        // bolt-relative coordinates.
        Bolt.generate(strike, new Vector3f(0.0F, BoltEntity.CEILING, 0.0F),
                new Vector3f(0.0F, 0.0F, 0.0F), random, levels, 0.055F, 3.36F, 1.0F,
                detail >= 1 ? 3 : 1);
        cached.strike = strike;

        List<Bolt.Arc> branches = new ArrayList<>();
        // The search box spans radius horizontally and runs from 12 blocks below to 32 above; the
        // later length check trims it to a sphere of that radius.
        AABB box = new AABB(
                bolt.getX() - radius, bolt.getY() - 12.0, bolt.getZ() - radius,
                bolt.getX() + radius, bolt.getY() + 32.0, bolt.getZ() + radius);
        Minecraft minecraft = Minecraft.getInstance();
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class, box, SkybreakRenderer::hostile)) {
            // The local player is skipped even though hostile accepts players.
            if (target == minecraft.player) {
                continue;
            }
            // Aims at 60% of the target's height, relative to the bolt.
            Vector3f to = new Vector3f(
                    (float) (target.getX() - bolt.getX()),
                    (float) (target.getY() + target.getBbHeight() * 0.6 - bolt.getY()),
                    (float) (target.getZ() - bolt.getZ()));
            if (to.length() > radius) {
                continue;
            }
            // Each branch starts 1.5 blocks up the column and draws from the shared random, so the
            // order of targets affects every branch after the first.
            Bolt.generate(branches, new Vector3f(0.0F, 1.5F, 0.0F), to, random,
                    detail >= 2 ? 4 : 3, 0.22F, 0.35F, 0.9F, 1);
        }
        cached.branches = branches;
    }

    private static boolean hostile(LivingEntity target) {
        // Counts living Enemy instances and any living player.
        return target.isAlive() && (target instanceof Enemy || target instanceof Player);
    }

    /** Branch crawl: a fresh branching web around the ground point each tick,
     *  which widens and brightens over the whole charge. */
    private static void crawlingStatic(Matrix4f m, VertexConsumer vc, Vector3f viewer,
                                BoltEntity bolt, float radius, int detail) {
        if (detail < 1) {
            return;
        }
        // progress is 1 at stage age 60; count starts at 1, and age 30 gives 1 + floor(3.5) = 4
        // webs.
        float progress = bolt.stageAge() / 60.0F;
        int count = 1 + Mth.floor(progress * 7.0F);
        RandomSource random = RandomSource.create(bolt.getId() * 131L + bolt.stageAge());
        List<Bolt.Arc> crawl = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            float a0 = random.nextFloat() * (float) (Math.PI * 2);
            // The square root spreads start points evenly over the disc's area instead of
            // clustering them at the centre.
            float r0 = Mth.sqrt(random.nextFloat()) * radius;
            float length = 2.0F + random.nextFloat() * 6.0F;
            // The end angle turns up to ±0.8 rad from the start; the end lies 2 to 8 blocks
            // further out, 0.4 above the ground.
            float a1 = a0 + (random.nextFloat() - 0.5F) * 1.6F;
            Vector3f from = new Vector3f(Mth.cos(a0) * r0, 0.4F, Mth.sin(a0) * r0);
            Vector3f to = new Vector3f(
                    Mth.cos(a1) * (r0 + length), 0.4F, Mth.sin(a1) * (r0 + length));
            Bolt.generate(crawl, from, to, random, 3, 0.35F, 0.06F, 1.0F, 1);
        }
        // Rises from 0.35 to 0.85 at progress 1.
        float alpha = 0.35F + 0.5F * progress;
        for (Bolt.Arc arc : crawl) {
            Geo.strand(m, vc, arc.from(), arc.to(), viewer, arc.width(), CORE[0], CORE[1], CORE[2],
                    arc.alpha() * alpha, arc.alpha() * alpha);
        }
    }

    /** The fading rim band and centre glow on the struck ground. */
    private static void scorch(Matrix4f m, VertexConsumer vc, float radius,
                               int stage, float sa) {
        if (stage != 2) {
            return;
        }
        // The scorch fades linearly over 90 ticks of stage 2; at sa 45, fade is 0.5.
        float fade = Math.max(0.0F, 1.0F - sa / 90.0F);
        if (fade <= 0.004F) {
            return;
        }
        // Rim band from 96% to 100% of radius at 55% of fade, followed by the centre glow at 70%
        // of fade.
        Geo.band(m, vc, Terrain.FLAT, 0.04F, radius * 0.96F, radius, 128,
                0.0F, 1.0F, ARC[0], ARC[1], ARC[2], fade * 0.55F, 0.0F);
        Geo.disc(m, vc, Terrain.FLAT, 0.03F, 8.0F, 48, CORE[0], CORE[1], CORE[2], fade * 0.7F, 0.0F);
        // The impact ring at the moment of landing, racing outward once.
        float travelled = radius * (0.2F + sa * 0.10F);
        // The ring starts at 20% of radius and grows by 10% of radius per tick, reaching the rim
        // at sa 8 with brightness 0.73. It keeps expanding past the rim until it fades out at sa
        // 30.
        float ring = Math.max(0.0F, 1.0F - sa / 30.0F);
        if (ring > 0.004F) {
            Geo.band(m, vc, Terrain.FLAT, 0.06F, travelled * 0.93F, travelled, 128,
                    0.0F, 1.0F, CORE[0], CORE[1], CORE[2], ring, 0.0F);
        }
    }
}
