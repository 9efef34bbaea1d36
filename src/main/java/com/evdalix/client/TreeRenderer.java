package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.Terrain;
import com.evdalix.entity.TreeEntity;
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
 * The tree is a fractal that is built one generation at a time and cached,
 * so its branching is never re-rolled per frame. Each new generation unfolds
 * from the moment it arrives while the trunk rises to its new height.
 */
public final class TreeRenderer {

    private static final ResourceLocation LEAF = EvdaLix.id("textures/entity/leaf.png");

    private static final float[] LIMB = {0.26f, 0.82f, 0.40f};
    private static final float[] HEART = {0.74f, 1.00f, 0.66f};
    private static final float[] ROOT = {0.16f, 0.52f, 0.28f};
    private static final float[] GREEN = {0.40f, 1.00f, 0.36f};
    private static final float[] GOLD = {1.00f, 0.86f, 0.32f};

    private static final float GROWTH_TICKS = 30f;
    private static final float FRONT = 5f;        // the growth front fades in over 1/FRONT of a batch's span
    private static final float TIP_WIDTH = 0.34f; // limb bolts no wider than this carry leaves
    private static final double VIEW = 320.0D;
    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(32768);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);
    private static final Map<Integer, Cached> CACHE = new HashMap<>();
    private static WeakReference<ClientLevel> lastLevel = new WeakReference<>(null);

    /** One cached, deterministic crown: geometry built up to a generation,
     *  plus when each generation arrived so it can unfold from its arrival. */
    private static final class Cached {
        int built = -1;
        final List<List<Bolt.Arc>> batches = new ArrayList<>();
        /**
         * Indexed by generation, 0 through 6, matching gen / 6 in leaves, where generation 6 is
         * fully gold.
         */
        final float[] batchReach = new float[7]; // furthest limb start of each batch, for its growth front
        final float[] arrivedAt = new float[7];
        List<Bolt.Arc> roots;
        float rootSpan = 1f;
    }

    private TreeRenderer() {}

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!GsPresence.any(GsPresence.TREE)) return;

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        if (lastLevel.get() != level) {
            CACHE.clear();
            lastLevel = new WeakReference<>(level);
        }

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        boolean any = false;

        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof TreeEntity tree)) continue;
            // Comparing squared distances avoids a square root, with a range of 320 blocks.
            if (tree.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) continue;
            any = true;
            draw(pose, tree, partial, eye, camera);
        }
        // One flush after all trees draws whatever is still buffered.
        if (any) BUFFERS.endBatch();
        else if (!CACHE.isEmpty()) CACHE.clear();
    }

    private static void draw(PoseStack pose, TreeEntity tree, float pt, Vec3 eye, Camera camera) {
        int detail = GsConfig.CLIENT.detail.get();
        int gen = tree.generation();
        float radius = tree.radius();
        float scale = tree.risen(pt);          // how far the tree has risen
        float age = tree.tickCount + pt;

        Cached cs = CACHE.computeIfAbsent(tree.getId(), k -> new Cached());
        grow(tree, cs, gen, radius, age, detail);

        // In stage 2 the tree fades out over 50 ticks.
        float alpha = (tree.stage() == 2)
            ? Math.max(0f, 1f - (tree.stageAge() + pt) / 50f)
            : 1f;
        // Below roughly one 8-bit alpha step, the tree is skipped entirely.
        if (alpha <= 0.004f) return;

        // The trunk rises from the previous generation's height to the current
        // one as the newest generation unfolds.
        float unfold = ease(unfolding(cs, gen, age));
        // At generation 0 both ends are trunkFor(0), so the trunk does not rise. At generation 1
        // it climbs from 14.28 to 16.38 before scaling.
        float trunkY = Mth.lerp(unfold, trunkFor(Math.max(0, gen - 1)), trunkFor(gen)) * scale;

        pose.pushPose();
        pose.translate(tree.getX() - eye.x, tree.getY() - eye.y, tree.getZ() - eye.z);
        Matrix4f m = pose.last().pose();
        // The eye position in the tree's local space, the same space as the arcs.
        Vector3f viewer = new Vector3f((float) (eye.x - tree.getX()), (float) (eye.y - tree.getY()), (float) (eye.z - tree.getZ()));

        float reach = tree.rootReach(pt) * scale;

        // Ground: a flat ring at the roots' current reach.
        VertexConsumer floor = BUFFERS.getBuffer(GsRenderTypes.floor());
        Geo.band(m, floor, Terrain.FLAT, 0.04f, radius * reach * 0.94f, radius * reach,
            detail >= 2 ? 128 : 64, 0f, 1f, GREEN[0], GREEN[1], GREEN[2], alpha * 0.45f, 0f);
        // Flushing each render type per tree keeps the order floor, then limbs, then leaves.
        BUFFERS.endBatch(GsRenderTypes.floor());

        VertexConsumer g = BUFFERS.getBuffer(GsRenderTypes.glow());
        trunk(m, g, trunkY, alpha, detail);
        roots(m, g, viewer, cs, radius * reach, alpha);

        for (int i = 0; i <= gen && i < cs.batches.size(); i++) {
            limbs(m, g, viewer, cs, i, unfolding(cs, i, age), alpha);
        }
        BUFFERS.endBatch(GsRenderTypes.glow());

        leaves(m, cs, camera, gen, age, alpha, detail);
        pose.popPose();
    }

    /** 0 at the moment a generation arrived -> 1 once it has fully unfolded. */
    private static float unfolding(Cached cs, int gen, float age) {
        if (gen >= cs.arrivedAt.length) return 1f;
        // Fully unfolded 30 ticks after arrival. At 15 ticks the value is 0.5.
        return Mth.clamp((age - cs.arrivedAt[gen]) / GROWTH_TICKS, 0f, 1f);
    }

    /**
     * Smoothstep: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
     */
    private static float ease(float t) { return t * t * (3f - 2f * t); }

    /** The trunk height for a given generation. */
    private static float trunkFor(int gen) {
        // Generation 0 gives 14.28, and each generation adds 2.1.
        return (34f + 5f * gen) * 0.42f;
    }

    /**
     * Limbs of one generation, unfolding as a front that sweeps out to the
     * generation's own furthest limb start.
     */
    private static void limbs(Matrix4f m, VertexConsumer g, Vector3f viewer, Cached cs, int gen, float unfold, float alpha) {
        List<Bolt.Arc> arcs = cs.batches.get(gen);
        float reach = cs.batchReach[gen];
        float front = ease(unfold) * reach;
        for (Bolt.Arc a : arcs) {
            float d = a.from().length(); // distance from the origin = growth order
            if (d > front) continue;
            // The front fades a limb in over a fifth of the batch reach. A reach of 20 gives a
            // 4-unit fade band.
            float fade = Mth.clamp((front - d) / (reach / FRONT), 0f, 1f);
            float al = alpha * a.alpha() * fade;
            Geo.taper(m, g, a.from(), a.to(), viewer, a.width() * fade, a.width() * 0.72f * fade,
                LIMB[0], LIMB[1], LIMB[2], al, al * 0.75f);
        }
    }

    private static void roots(Matrix4f m, VertexConsumer g, Vector3f viewer, Cached cs, float front, float alpha) {
        for (Bolt.Arc a : cs.roots) {
            float d = a.from().length();
            if (d > front) continue;
            // Roots fade in over 4 units behind the ground ring's expanding edge.
            float fade = Mth.clamp((front - d) / 4f, 0f, 1f);
            float al = alpha * a.alpha() * fade;
            Geo.taper(m, g, a.from(), a.to(), viewer, a.width() * fade, a.width() * 0.7f * fade,
                ROOT[0], ROOT[1], ROOT[2], al * 0.85f, al * 0.5f);
        }
    }

    private static void trunk(Matrix4f m, VertexConsumer g, float trunkY, float alpha, int detail) {
        int round = detail >= 2 ? 20 : 10;

        // The trunk is skipped while it has barely risen.
        if (trunkY > 0.1f) {
            // Outer trunk, then a brighter, thinner heart inside it.
            Geo.columnPlain(m, g, 0, 0, 0, trunkY, 2.1f, 0.95f, round, 0f,
                LIMB[0], LIMB[1], LIMB[2], alpha * 0.85f, alpha * 0.7f);
            Geo.columnPlain(m, g, 0, 0, 0, trunkY, 1.1f, 0.45f, round, 0f,
                HEART[0], HEART[1], HEART[2], alpha * 0.55f, alpha * 0.45f);
        }
    }

    /** Coloured leaves: green that turns gold with the generation, placed at
     *  the tips of slender twigs, breathing in size, shaped from leaf.png. */
    private static void leaves(Matrix4f m, Cached cs, Camera camera, int gen, float age, float alpha, int detail) {
        if (detail < 1) return;
        // Negating the camera's left vector gives its right.
        Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1f);
        Vector3f up = new Vector3f(camera.getUpVector());
        // A green->gold blend keyed to the generation.
        float tie = gen / 6f;
        float R = Mth.lerp(tie, GREEN[0], GOLD[0]);
        float G = Mth.lerp(tie, GREEN[1], GOLD[1]);
        float B = Mth.lerp(tie, GREEN[2], GOLD[2]);
        float size = 1.5f;
        VertexConsumer g = BUFFERS.getBuffer(GsRenderTypes.glow(LEAF));
        int k = 0;
        // Leaves follow the same growth front that draws the twigs, so they
        // never hang where limbs do not yet reach.
        for (int i = 0; i <= gen && i < cs.batches.size(); i++) {
            float front = ease(unfolding(cs, i, age)) * cs.batchReach[i];
            for (Bolt.Arc a : cs.batches.get(i)) {
                if (a.width() > TIP_WIDTH) continue; // only on slender twigs, not thick limbs
                // This measures the twig's start, the same distance the limb front uses, so a leaf
                // appears together with its twig.
                float d = a.from().length();
                if (d > front) continue;
                // k counts only drawn leaves. Each one gets a 0.7 phase step, and phases shift as
                // new leaves appear.
                k++;
                float fade = Mth.clamp((front - d) / 4f, 0f, 1f);
                // Leaf size breathes between 0.7 and 1.0 of its full size.
                float breathe = 0.85f + 0.15f * Mth.sin(age * 0.06f + k * 0.7f);
                Vector3f c = a.to();
                Geo.billboard(m, g, c.x, c.y, c.z, right, up, size * breathe * fade,
                    0f, 0f, 1f, 1f, R, G, B, alpha * 0.85f * fade);
            }
        }
        BUFFERS.endBatch(GsRenderTypes.glow(LEAF));
    }

    /** Build any not-yet-built generations, appending them to the cached
     *  batches and recording their arrival time. Only generations that have
     *  never been built are constructed, so the crown stays stable. */
    private static void grow(TreeEntity tree, Cached cs, int gen, float radius, float age, int detail) {
        // Roots are built once from the radius at first draw and are not rebuilt if the radius
        // later changes.
        if (cs.roots == null) buildRoots(tree, cs, radius);
        // A jump of several generations builds each missing one in order, and all of them get the
        // same arrival time. A lower generation rebuilds nothing; draw just stops at gen.
        while (cs.built < gen) {
            int i = cs.built + 1;
            cs.batches.add(buildBatch(tree, i, radius, detail, cs));
            cs.arrivedAt[i] = age;
            cs.built = i;
        }
    }

    /** A deterministic crown for one generation: spokes from the trunk up
     *  toward above the generation's trunk height, each fractal-split, seeded
     *  from the tree id and the generation. */
    private static List<Bolt.Arc> buildBatch(TreeEntity tree, int gen, float radius, int detail, Cached cs) {
        // Seeded from the entity id and generation in long arithmetic, so a rebuilt batch has the
        // same shape. Reordering or adding nextFloat calls below reshapes every later spoke.
        RandomSource seg = RandomSource.create(tree.getId() * 7919L + gen * 31L);
        // Split depth grows by one every three generations.
        int depth = (detail >= 2 ? 4 : 3) + gen / 3;
        int branches = 2 + gen / 2;
        float trunkY = trunkFor(gen);
        int spokes = gen == 0 ? 5 : 3;
        // The first generation sprouts high on the trunk; later generations
        // attach just below the previous generation's trunk height.
        float baseY = gen == 0 ? trunkY * 0.72f : trunkFor(gen - 1) * 0.92f;

        List<Bolt.Arc> out = new ArrayList<>();
        for (int s = 0; s < spokes; s++) {
            // The per-generation yaw offset of 0.7 rotates each crown so its spokes do not sit
            // over the previous generation's spokes.
            float yaw = (float) (Math.PI * 2 * s / spokes) + gen * 0.7f + seg.nextFloat() * 0.5f;
            float slope = 0.45f + seg.nextFloat() * 0.45f;
            // Spokes of later generations travel further out.
            float reach = radius * (0.30f + 0.05f * gen) * (0.70f + seg.nextFloat() * 0.6f);
            Vector3f from = new Vector3f(0, baseY + seg.nextFloat() * trunkY * 0.20f, 0);
            Vector3f to = new Vector3f(
                Mth.cos(yaw) * reach * slope,
                trunkY + (34f + 5f * gen) * (0.26f + seg.nextFloat() * 0.26f),
                Mth.sin(yaw) * reach * slope);
            Bolt.generate(out, from, to, seg, depth,
                0.16f + 0.0f, 0.95f, 1.00f, branches);
        }

        // Where this generation's limbs start furthest out, measured from the
        // tree's origin, so it can unfold against a generation-relative front.
        float reach0 = 0.001f;
        for (Bolt.Arc a : out) reach0 = Math.max(reach0, a.from().length());
        cs.batchReach[gen] = reach0;
        return out;
    }

    private static void buildRoots(TreeEntity tree, Cached cs, float radius) {
        RandomSource seg = RandomSource.create(tree.getId() * 4409L);
        List<Bolt.Arc> out = new ArrayList<>();
        int r = 20;
        for (int i = 0; i < r; i++) {
            float ang = (float) (Math.PI * 2 * i / r) + seg.nextFloat() * 0.4f;
            float len = radius * (0.6f + seg.nextFloat() * 0.4f);
            Vector3f from = new Vector3f(0, 0.35f, 0);
            Vector3f to = new Vector3f(Mth.cos(ang) * len, 0.30f, Mth.sin(ang) * len);
            Bolt.generate(out, from, to, seg, 4, 0.26f, 0.60f, 1.00f, 2);
        }
        cs.roots = out;
        cs.rootSpan = radius;
    }
}
