/*
 * Draws the client-side visuals of each nearby stillness field during the level render stage that
 * follows translucent blocks: a boundary dome or full-screen pass, ice crystals around held
 * entities and decor spots, glinting motes, and the shatter bursts and shards. render builds one
 * View per field in range, and gather fills it with Flower records and shard origins in
 * camera-relative coordinates. The draw passes then read those lists. Every random figure comes
 * from StillCrystals.rnd, keyed by the field seed and an index, so a field at a given age always
 * produces the same geometry. Surface spots are the only cached state: they are kept per field id
 * in DECOR_SPOTS and cleared when the client level changes or forget is called.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.entity.StillnessEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Client-side Stilled World layers: the dome, the held crystals, the
 * motes and the shatter.
 *
 * <p>Frames are deterministic — every random figure is hashed from the
 * field seed and an index, never a live RNG — so the same seconds always
 * draw the same ice.
 */
public final class StillnessRenderer {
    private StillnessRenderer() {}

    /**
     * One crystal to draw: base is relative to the eye, size is in blocks, and grow, crack and
     * glint are passed on unchanged to the ray-march uniforms or to StillCrystals.mesh.
     */
    private record Flower(Vector3f base, float size, int seed, float grow, float crack, float glint) {}

    /**
     * Per-frame snapshot of one field, holding its age, its camera-relative origin and the
     * crystals and shard emitters that gather collects for it.
     */
    private static final class View {
        final StillnessEntity field;
        final float t;
        final Vector3f base;
        final int seed;
        final List<Flower> flowers = new ArrayList<>();
        /**
         * shardOrigins and shardSizes are parallel lists, and bursts and shards read both at the
         * same index, so every add to one must be matched by an add to the other.
         */
        final List<Vector3f> shardOrigins = new ArrayList<>(); // entry points for the burst
        final List<Float> shardSizes = new ArrayList<>();

        View(StillnessEntity field, float partial, Vec3 eye) {
            this.field = field;
            // Age at the partial tick, so every timed effect moves smoothly between ticks.
            this.t = field.age(partial);
            // Subtracting the eye here makes every later position camera-relative, which is what
            // the pose matrix expects.
            this.base = new Vector3f(
                    (float) (field.getX() - eye.x),
                    (float) (field.getY() - eye.y),
                    (float) (field.getZ() - eye.z));
            this.seed = field.seed();
        }
    }

    private static final int DECOR = 16;
    private static final int MOTES = 1400;
    private static final int SHARDS = 64;
    /**
     * Render radius in blocks, compared against squared distance, so 220 becomes 48400.
     */
    private static final double VIEW = 220.0;
    /**
     * One shared 256 KiB builder backs the immediate buffer source used by every pass here.
     */
    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(262144);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);
    // decor spots in world space, cached per field entity id
    private static final Map<Integer, List<Vector3f>> DECOR_SPOTS = new HashMap<>();
    /**
     * Held weakly so that this cache never keeps an unloaded level in memory.
     */
    private static WeakReference<ClientLevel> lastLevel = new WeakReference<>(null);

    public static void render(RenderLevelStageEvent event) {
        // Only one render stage is handled, and nothing is drawn unless GsPresence reports STILL.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || !GsPresence.any(GsPresence.STILL)) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // Entity ids belong to a level, so cached spots from the previous world are dropped when
        // the level object changes.
        if (lastLevel.get() != level) {
            DECOR_SPOTS.clear();
            lastLevel = new WeakReference<>(level);
        }
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        List<View> views = new ArrayList<>();
        for (Entity e : level.entitiesForRendering()) {
            // The age cutoff of 246 equals 176 + 70, the point where the shard pass ends, so a
            // field is skipped once nothing of it can still be visible.
            if (e instanceof StillnessEntity s
                    && s.age(partial) < 246.0f
                    && s.distanceToSqr(eye.x, eye.y, eye.z) < VIEW * VIEW) {
                View v = new View(s, partial, eye);
                gather(level, v, eye, partial);
                views.add(v);
            }
        }
        if (views.isEmpty()) return;

        boolean pack = Shaders.packInUse();
        PoseStack pose = event.getPoseStack();
        Matrix4f m = new Matrix4f(pose.last().pose());
        // The event model-view matrix is combined with the pose so the ray-marched box is drawn
        // with the full camera transform, and m alone is used for buffered geometry.
        Matrix4f view = new Matrix4f(event.getModelViewMatrix()).mul(m); // full view matrix, for the ray march

        // the nearest field leads the screen pass and the veil
        View lead = views.get(0);
        // base is already relative to the eye, so its length is the distance to the camera, and
        // the smallest one wins.
        for (View v : views) if (v.base.lengthSquared() < lead.base.lengthSquared()) lead = v;

        // the body: the screen pass where it can run, the glass dome otherwise
        if (!pack && StillnessScreen.usable()) {
            StillnessScreen.apply(screenPass(lead, view, event.getProjectionMatrix(), eye));
        } else {
            batch(GsRenderTypes.glass(), vc -> views.forEach(v -> dome(m, vc, v)));
            if (inside(lead)) {
                View near = lead;
                glowing(GsRenderTypes.glow(), vc -> veil(m, vc, near));
            }
        }
        // the crystal: ray-marched while the shader is loaded and has not
        // failed; a failure disables it for the session. Meshes otherwise.
        if (!pack && crystalShader != null && !crystalBroken) {
            try {
                int scene = StillnessScreen.snapshot();
                for (View v : views) for (Flower f : v.flowers) crystal(view, f, scene, level, partial);
            } catch (Throwable t) {
                crystalBroken = true;
                EvdaLix.LOGGER.warn("The Stilled World's ray-marched crystals disabled for this session", t);
            }
        } else {
            batch(GsRenderTypes.glass(), vc -> views.forEach(v -> v.flowers.forEach(f ->
                    StillCrystals.mesh(m, vc, f.base(), f.seed(), f.size(), f.grow(), f.crack(), f.glint()))));
        }

        // billboards face the camera
        Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1.0f);
        Vector3f up = new Vector3f(camera.getUpVector());
        Vector3f look = new Vector3f(camera.getLookVector());
        // Rain above 0.2 strength, or the held-rain flag, switches the motes to doubled streaks.
        boolean raining = level.getRainLevel(partial) > 0.2f || StillnessClient.rainHeld();
        glowing(GsRenderTypes.glow(GLINT), vc -> views.forEach(v -> {
            motes(m, vc, v, right, up, look, raining);
            bursts(m, vc, v, right, up);
        }));
        glowing(GsRenderTypes.glow(), vc -> views.forEach(v -> shards(m, vc, v, look)));

        // Flushes whatever is still pending in the shared buffer source after the typed passes.
        BUFFERS.endBatch();
    }

    private interface Pass { void draw(VertexConsumer vc); }

    /**
     * Draws one pass into one render type and flushes that type at once, so the passes reach the
     * screen in the order they are called.
     */
    private static void batch(RenderType type, Pass pass) {
        VertexConsumer vc = BUFFERS.getBuffer(type);
        pass.draw(vc);
        BUFFERS.endBatch(type);
    }

    /**
     * Same as batch, except the consumer is wrapped in Premultiplied before the pass writes to it.
     */
    private static void glowing(RenderType type, Pass pass) {
        VertexConsumer vc = BUFFERS.getBuffer(type);
        pass.draw(new Premultiplied(vc));
        BUFFERS.endBatch(type);
    }

    /**
     * True only while the field is stopped and the camera lies within the front radius of the
     * centre one block above the base; for example, an eye 10 blocks from the centre is inside
     * while front(t) is above 10.
     */
    private static boolean inside(View v) {
        return StillnessEntity.stopped(v.t)
                && new Vector3f(v.base).add(0.0f, 1.0f, 0.0f).length() < StillnessEntity.front(v.t);
    }

    // ------------------------------------------------------------------ gather

    /** Held entities and the fixed decor crystals, projected into this frame. */
    private static void gather(ClientLevel level, View v, Vec3 eye, float partial) {
        float strain = StillnessEntity.strain(v.t);
        // Glint grows with the square of strain, so a strain of 0.6 gives 0.18.
        float glint = strain * strain * 0.5f;
        for (StillnessEntity.Held h : v.field.heldList()) {
            Entity e = level.getEntity(h.id());
            if (!(e instanceof LivingEntity le)) continue;
            float size = Math.max(le.getBbHeight(), le.getBbWidth()) * 1.25f + 0.9f;
            Vector3f at = new Vector3f(
                    (float) (le.getX() - eye.x),
                    (float) (le.getY() - eye.y) - 0.15f,
                    (float) (le.getZ() - eye.z));
            // more hits crack the crystal further
            float crack = Math.min(1.0f, Math.max(strain, h.hits() * 0.14f));
            // Masking to 20 bits keeps the per-entity seed non-negative and bounded, whatever the
            // id.
            int seed = (v.seed + h.id() * 7919) & 0xFFFFF;
            float grow = StillnessEntity.grown(v.t, h.since());
            // A crystal that has barely started growing is not drawn, but its shard origin is
            // still recorded so it bursts at the shatter.
            if (grow > 0.01f) {
                v.flowers.add(new Flower(at, size, seed, grow, crack, glint));
            }
            v.shardOrigins.add(new Vector3f(at).add(0.0f, size * 0.5f, 0.0f));
            v.shardSizes.add(size);
        }

        // the decor crystals, stored in world space and moved to the eye here
        List<Vector3f> spots = DECOR_SPOTS.computeIfAbsent(v.field.getId(), id -> decorSpots(level, v.field));
        for (int i = 0; i < spots.size(); i++) {
            Vector3f world = spots.get(i);
            Vector3f at = new Vector3f(
                    (float) (world.x - eye.x),
                    (float) (world.y - eye.y) - 0.1f,
                    (float) (world.z - eye.z));
            // Decor sizes fall between 4 and 9.5 blocks, taken from hash indices 200 and up.
            float size = 4.0f + 5.5f * StillCrystals.rnd(v.seed, 200 + i);
            // staggered growth, one spot after another
            float since = 8.0f + i * 5.0f;
            float grow = StillnessEntity.grown(v.t, since);
            if (grow > 0.01f) {
                v.flowers.add(new Flower(at, size, (v.seed + 1000 + i) & 0xFFFFF, grow, strain, glint));
            }
            // each spot also bursts at the shatter
            v.shardOrigins.add(new Vector3f(at).add(0.0f, size * 0.5f, 0.0f));
            v.shardSizes.add(size);
        }
    }

    /** Sparse, deterministic surface spots within ~30 blocks of the dome's foot. */
    private static List<Vector3f> decorSpots(ClientLevel level, StillnessEntity field) {
        List<Vector3f> out = new ArrayList<>();
        int seed = field.seed();
        for (int i = 0; i < DECOR; i++) {
            // The angle stays inside sector i, pushed forward by at most 70 percent of the sector
            // width, so neighbouring spots never share a sector.
            float a = Mth.TWO_PI * (i + StillCrystals.rnd(seed, 300 + i) * 0.7f) / (float) DECOR;
            float r = 5.0f + 25.0f * StillCrystals.rnd(seed, 320 + i);
            double x = field.getX() + Mth.cos(a) * r;
            double z = field.getZ() + Mth.sin(a) * r;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
            // Dropped spots are not replaced, so a field on rough terrain can end up with fewer
            // than 16.
            if (Math.abs(y - field.getY()) > 12) continue; // surface too far above or below the field
            out.add(new Vector3f((float) x, y, (float) z));
        }
        return out;
    }

    /** Drops the cached decor spots of a field. */
    public static void forget(int fieldId) {
        DECOR_SPOTS.remove(fieldId);
    }

    /** The uniform bundle for this frame's screen pass. */
    private static StillnessScreen.Pass screenPass(View v, Matrix4f pose, Matrix4f projection, Vec3 eye) {
        float t = v.t;
        float radius = StillnessEntity.front(t);
        // The shell is full for the first 16 units of age, follows strain until 176, then switches
        // off.
        float shell = t < 16.0f ? 1.0f
                : t < 176.0f
                ? 0.22f + 0.4f * StillnessEntity.strain(t)
                : 0.0f;
        // Strength stays at 1 until age 206, then fades through smooth over the next 10 units of
        // age.
        float strength = t < 206.0f ? 1.0f
                : 1.0f - StillnessEntity.smooth(
                (t - 176.0f - 30.0f) / 10.0f);
        float flash = 0.0f;
        if (t < 5.0f) flash = 0.35f * (1.0f - t / 5.0f);
        float u = t - 176.0f;
        // The shatter pulse starts at 0.5 at age 176 and falls off linearly; at age 178 it is 0.5
        // * 0.6 = 0.3, and the larger of the two pulses is kept.
        if (u >= 0.0f && u < 5.0f) flash = Math.max(flash, 0.5f * (1.0f - u / 5.0f));
        Vector3f centre = new Vector3f(v.base).add(0.0f, 1.0f, 0.0f);
        // the eye position wrapped, so it keeps float precision far from the origin
        Vector3f wrapped = new Vector3f(
                (float) (eye.x % 4096.0), (float) (eye.y % 4096.0), (float) (eye.z % 4096.0));
        return new StillnessScreen.Pass(new Matrix4f(pose), new Matrix4f(projection), centre, wrapped,
                radius, StillnessEntity.thaw(t), strength, shell, flash,
                t / 20.0f);
    }

    // -------------------------------------------------------------- the crystal

    private static final ResourceLocation GLINT = EvdaLix.id("textures/entity/glint.png");
    // set once the crystal pass throws; cleared when a shader is accepted again
    private static boolean crystalBroken;
    private static ShaderInstance crystalShader;

    /**
     * Called with a newly loaded shader; the ray-march only runs while one has been set.
     */
    public static void acceptCrystal(ShaderInstance shader) {
        crystalShader = shader;
        crystalBroken = false; // a fresh reload deserves a fresh try
    }

    /** One crystal = one bounding box whose fragments ray-march the
     *  crystal against the scene snapshot. */
    private static void crystal(Matrix4f pose, Flower f, int scene, ClientLevel level, float partial) {
        // The box reaches 1.2 times the crystal size to each side and 1.15 times the size upward,
        // plus small margins, so the ray-march is clipped to this box.
        float reach = f.size() * 1.2f;
        Vector3f lo = new Vector3f(f.base()).add(-reach, -0.3f, -reach);
        Vector3f hi = new Vector3f(f.base()).add(reach, f.size() * 1.15f + 0.2f, reach);
        // the sun direction from the celestial angle, kept above the horizon
        float sunAngle = level.getSunAngle(partial);
        // The vertical part is clamped to at least 0.35, so the light never comes from below even
        // at night, before normalizing.
        Vector3f sun = new Vector3f(-Mth.sin(sunAngle), Math.max(0.35f, Mth.cos(sunAngle)), 0.3f).normalize();
        Minecraft mc = Minecraft.getInstance();
        ShaderInstance sh = crystalShader;
        sh.safeGetUniform("Base").set(f.base().x, f.base().y, f.base().z);
        sh.safeGetUniform("Size").set(f.size());
        sh.safeGetUniform("Seed").set(f.seed());
        sh.safeGetUniform("Grow").set(f.grow());
        sh.safeGetUniform("Crack").set(f.crack());
        sh.safeGetUniform("Glint").set(f.glint());
        sh.safeGetUniform("BoxLo").set(lo.x, lo.y, lo.z);
        sh.safeGetUniform("BoxHi").set(hi.x, hi.y, hi.z);
        sh.safeGetUniform("Refract").set(1.0f);
        sh.safeGetUniform("SunDir").set(sun.x, sun.y, sun.z);
        sh.safeGetUniform("ScreenSize").set((float) mc.getMainRenderTarget().width, (float) mc.getMainRenderTarget().height);
        sh.safeGetUniform("Clock").set(level.getGameTime() / 20.0f);
        RenderSystem.setShaderTexture(0, scene);
        // draw with this frame's view matrix
        Matrix4fStack view = RenderSystem.getModelViewStack();
        // The model-view stack is pushed and replaced by the frame's view matrix, and it must be
        // popped and applied again afterwards, or later rendering would use this matrix.
        view.pushMatrix();
        try {
            view.identity();
            view.mul(pose);
            RenderSystem.applyModelViewMatrix();
            RenderSystem.enableDepthTest();
            // Depth is tested and written with LEQUAL while blending is off, so the crystal hides
            // what lies behind it; the shader is expected to produce its final colour on its own.
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.disableCull(); // both faces of the box are drawn
            RenderSystem.setShader(() -> sh);
            BufferBuilder builder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
            box(builder, lo, hi);
            BufferUploader.drawWithShader(builder.buildOrThrow());
        } finally {
            RenderSystem.enableCull();
            // Cull and blend are switched back on, the matrix is popped before being applied, and
            // the blend state is then resynced for later passes.
            RenderSystem.enableBlend();
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
            StillnessScreen.resyncBlend();
        }
    }

    /**
     * Writes the six faces of the box as four vertices each, 24 in all, with positions only to
     * match the POSITION format.
     */
    private static void box(BufferBuilder b, Vector3f lo, Vector3f hi) {
        float[][] faces = {
                {lo.x, lo.y, lo.z, lo.x, lo.y, hi.z, lo.x, hi.y, hi.z, lo.x, hi.y, lo.z},
                {hi.x, lo.y, lo.z, hi.x, hi.y, lo.z, hi.x, hi.y, hi.z, hi.x, lo.y, hi.z},
                {lo.x, lo.y, lo.z, hi.x, lo.y, lo.z, hi.x, lo.y, hi.z, lo.x, lo.y, hi.z},
                {lo.x, hi.y, lo.z, lo.x, hi.y, hi.z, hi.x, hi.y, hi.z, hi.x, hi.y, lo.z},
                {lo.x, lo.y, lo.z, lo.x, hi.y, lo.z, hi.x, hi.y, lo.z, hi.x, lo.y, lo.z},
                {lo.x, lo.y, hi.z, hi.x, lo.y, hi.z, hi.x, hi.y, hi.z, lo.x, hi.y, hi.z},
        };
        for (float[] f : faces) {
            // Each face row holds 12 floats, read three at a time as one corner.
            for (int i = 0; i < 12; i += 3) b.addVertex(f[i], f[i + 1], f[i + 2]);
        }
    }

    // --------------------------------------------------------------- the dome

    /** The boundary sphere at the front, fading out once the hold ends. */
    private static void dome(Matrix4f m, VertexConsumer vc, View v) {
        float r = StillnessEntity.front(v.t);
        float a = StillnessEntity.stopped(v.t) ? 0.14f
                : 0.14f * (1.0f - StillnessEntity.smooth((v.t - 176.0f) / 8.0f));
        if (a <= 0.005f || r < 0.5f) return;
        Vector3f c = new Vector3f(v.base).add(0.0f, 1.0f, 0.0f);
        // 48 segments by 24 rings gives 1152 quads per dome.
        int seg = 48, rings = 24;
        for (int i = 0; i < rings; i++) {
            // phi runs as latitude from -pi/2 to pi/2, covering the sphere from the bottom pole to
            // the top.
            float phi0 = -Mth.HALF_PI + Mth.PI * i / rings;
            float phi1 = -Mth.HALF_PI + Mth.PI * (i + 1) / rings;
            for (int j = 0; j < seg; j++) {
                float theta0 = Mth.TWO_PI * j / seg;
                float theta1 = Mth.TWO_PI * (j + 1) / seg;
                domeVertex(m, vc, c, r, phi0, theta0, a);
                domeVertex(m, vc, c, r, phi0, theta1, a);
                domeVertex(m, vc, c, r, phi1, theta1, a);
                domeVertex(m, vc, c, r, phi1, theta0, a);
            }
        }
    }

    /**
     * Converts latitude and longitude to a point at radius r around c, using the constant centre
     * UV 0.5, 0.5.
     */
    private static void domeVertex(Matrix4f m, VertexConsumer vc, Vector3f c, float r, float phi, float theta, float a) {
        float cp = Mth.cos(phi);
        Vector3f p = new Vector3f(c).add(Mth.cos(theta) * cp * r, Mth.sin(phi) * r, Mth.sin(theta) * cp * r);
        Sculpt.vertex(m, vc, p, 0.62f, 0.84f, 1.0f, a, 0.5f, 0.5f);
    }

    /** A faint blue sphere around the camera while inside a stopped field. */
    private static void veil(Matrix4f m, VertexConsumer vc, View v) {
        float a = 0.32f * (1.0f - StillnessEntity.smooth((v.t - 176.0f) / 6.0f));
        int seg = 16, rings = 8;
        Vector3f c = new Vector3f();
        for (int i = 0; i < rings; i++) {
            float phi0 = -Mth.HALF_PI + Mth.PI * i / rings;
            float phi1 = -Mth.HALF_PI + Mth.PI * (i + 1) / rings;
            for (int j = 0; j < seg; j++) {
                float theta0 = Mth.TWO_PI * j / seg;
                float theta1 = Mth.TWO_PI * (j + 1) / seg;
                veilVertex(m, vc, c, phi0, theta0, a);
                veilVertex(m, vc, c, phi0, theta1, a);
                veilVertex(m, vc, c, phi1, theta1, a);
                veilVertex(m, vc, c, phi1, theta0, a);
            }
        }
    }

    private static void veilVertex(Matrix4f m, VertexConsumer vc, Vector3f c, float phi, float theta, float a) {
        float cp = Mth.cos(phi);
        Vector3f p = new Vector3f(c).add(Mth.cos(theta) * cp * 1.5f, Mth.sin(phi) * 1.5f, Mth.sin(theta) * cp * 1.5f);
        Sculpt.vertex(m, vc, p, 0.2f, 0.42f, 0.8f, a, 0.5f, 0.5f);
    }

    // -------------------------------------------------------------- the swarm

    /** Glinting motes inside the front; rain doubles them and draws them as streaks. */
    private static void motes(Matrix4f m, VertexConsumer vc, View v, Vector3f right, Vector3f up, Vector3f look, boolean rain) {
        if (!StillnessEntity.stopped(v.t)) return;
        float front = StillnessEntity.front(v.t);
        Vector3f centre = new Vector3f(v.base).add(0.0f, 1.0f, 0.0f);
        // Rain doubles the count to 2800 candidates; the cube samples are kept only inside the
        // unit ball, which keeps about 52 percent.
        int count = rain ? MOTES * 2 : MOTES;
        for (int i = 0; i < count; i++) {
            // uniform-in-sphere, deterministic, flattened — a dome of light, not a ball
            float x = StillCrystals.rnd(v.seed, 1000 + i * 4) * 2.0f - 1.0f;
            float y = StillCrystals.rnd(v.seed, 1001 + i * 4) * 2.0f - 1.0f;
            float z = StillCrystals.rnd(v.seed, 1002 + i * 4) * 2.0f - 1.0f;
            float k = StillCrystals.rnd(v.seed, 1003 + i * 4);
            float len = Mth.sqrt(x * x + y * y + z * z);
            if (len > 1.0f || len < 0.001f) continue;
            // The unit ball is squashed to 0.45 height, lowered by 0.2, scaled to 40 blocks and
            // placed at the centre.
            Vector3f p = new Vector3f(x, y * 0.45f - 0.2f, z).mul(40.0f).add(centre);

            float dist = new Vector3f(p).sub(centre).length();
            if (dist > front) continue; // only inside the front

            float toEye = p.length();
            // Motes beyond 70 blocks or nearer than 0.6 are dropped, and the near factor below
            // fades them across both edges.
            if (toEye > 70.0f || toEye < 0.6f) continue; // skip the far and the very near

            // facet: a hard glint when the view direction lands on the facet plane
            Vector3f dir = new Vector3f(p).div(toEye);
            float facet = Mth.sin((dir.x * 31.0f + dir.y * 17.0f + dir.z * 23.0f) * (3.0f + 4.0f * k)
                    + k * 40.0f);
            // Raising the sine to the 24th power leaves the glint near zero except close to its
            // peaks, which gives sharp flashes.
            float glint = (float) Math.pow(Math.max(0.0f, facet), 24.0);
            // Visibility is full between 2.6 and 45 blocks; at 57.5 blocks it is (70 - 57.5) / 25
            // = 0.5.
            float near = Mth.clamp((70.0f - toEye) / 25.0f, 0.0f, 1.0f)
                    * Mth.clamp((toEye - 0.6f) / 2.0f, 0.0f, 1.0f);
            float a = (0.30f + 1.2f * glint) * near;

            if (rain) {
                // rain: thin vertical streaks instead of billboards
                float h = 0.18f + 0.1f * k;
                // Crossing the view direction with world up gives a horizontal side vector; when
                // looking straight up or down that product vanishes, so a fixed x axis is used.
                Vector3f side = new Vector3f(dir).cross(new Vector3f(0.0f, 1.0f, 0.0f));
                if (side.lengthSquared() < 1.0e-6f) side.set(1.0f, 0.0f, 0.0f);
                // The streak is 0.05 blocks wide and 2h tall, between 0.36 and 0.56 blocks.
                side.normalize().mul(0.025f);
                Sculpt.vertex(m, vc, new Vector3f(p).add(0.0f, -h, 0.0f).sub(side), 0.75f, 0.9f, 1.0f, a, 0.4f, 1.0f);
                Sculpt.vertex(m, vc, new Vector3f(p).add(0.0f, -h, 0.0f).add(side), 0.75f, 0.9f, 1.0f, a, 0.6f, 1.0f);
                Sculpt.vertex(m, vc, new Vector3f(p).add(0.0f, h, 0.0f).add(side), 0.75f, 0.9f, 1.0f, a, 0.6f, 0.0f);
                Sculpt.vertex(m, vc, new Vector3f(p).add(0.0f, h, 0.0f).sub(side), 0.75f, 0.9f, 1.0f, a, 0.4f, 0.0f);
            } else {
                // A full glint makes the billboard up to 3.2 times larger than its base half size.
                float half = (0.07f + 0.1f * k) * (1.0f + 2.2f * glint);
                Geo.billboard(m, vc, p.x, p.y, p.z, right, up, half,
                        0, 0, 1, 1, 0.78f, 0.93f, 1.0f, a);
            }
        }
    }

    // --------------------------------------------------------------- the shatter

    /** A flash on every shard origin, building up to the shatter and fading after it. */
    private static void bursts(Matrix4f m, VertexConsumer vc, View v, Vector3f right, Vector3f up) {
        float u = v.t - 176.0f;
        if (u < -24.0f || u > 10.0f) return;
        float k = u < 0.0f ? StillnessEntity.strain(v.t) * 0.35f : (1.0f - u / 10.0f);
        for (int i = 0; i < v.shardOrigins.size(); i++) {
            Vector3f o = v.shardOrigins.get(i);
            float s = v.shardSizes.get(i);
            Geo.billboard(m, vc, o.x, o.y, o.z, right, up, s * (u < 0 ? 0.7f : 0.9f + 1.1f * (u / 10.0f)),
                    0, 0, 1, 1, 0.8f, 0.93f, 1.0f, k * 0.8f);
        }
    }

    /** Crystal chips breaking free, travelling the world as they melt. */
    private static void shards(Matrix4f m, VertexConsumer vc, View v, Vector3f look) {
        float u = v.t - 176.0f;
        if (u < 0.0f || u > 70.0f) return;
        // fade changes only after 20 units of age past the shatter, through smooth over the
        // following 50.
        float fade = 1.0f - StillnessEntity.smooth((u - 20.0f) / 50.0f);
        int per = SHARDS;
        for (int i = 0; i < v.shardOrigins.size(); i++) {
            Vector3f o = v.shardOrigins.get(i);
            float scale = v.shardSizes.get(i);
            for (int k = 0; k < per; k++) {
                int h = 5000 + i * 97 + k * 5;
                float a = StillCrystals.rnd(v.seed, h) * Mth.TWO_PI;
                float rise = StillCrystals.rnd(v.seed, h + 1) * 0.9f - 0.15f;
                float speed = (0.22f + 0.5f * StillCrystals.rnd(v.seed, h + 2)) * (0.6f + 0.15f * scale);
                Vector3f dir = new Vector3f(Mth.cos(a), rise, Mth.sin(a)).normalize();
                // Distance approaches 9 times speed; at u = 9 the chip has covered 1 - e^-1, about
                // 63 percent, of it.
                float travel = speed * (1.0f - (float) Math.exp(-u / 9.0f)) * 9.0f; // fast out, air-braked
                // A falling term of 0.018 u squared pulls the chip down, 88.2 blocks by u = 70.
                Vector3f p = new Vector3f(o).add(new Vector3f(dir).mul(travel)).add(0.0f, -0.018f * u * u, 0.0f);
                float spin = u * (0.25f + 0.3f * StillCrystals.rnd(v.seed, h + 3));
                // a small ice triangle tumbling as it crosses the world
                Vector3f ax = new Vector3f(Mth.cos(spin + k), Mth.sin(spin * 1.3f), Mth.sin(spin + k)).normalize();
                Vector3f ay = new Vector3f(ax).cross(dir);
                // If the tumble axis is parallel to the flight direction their cross product
                // vanishes, so world up is used.
                if (ay.lengthSquared() < 1.0e-6f) ay.set(0.0f, 1.0f, 0.0f);
                ay.normalize();
                Vector3f n = new Vector3f(ax).cross(ay).normalize();
                float size = (0.12f + 0.32f * StillCrystals.rnd(v.seed, h + 4)) * (0.5f + 0.25f * scale);
                // its facet catches only when turned towards the camera
                float facing = Math.abs(n.dot(new Vector3f(p).normalize()));
                float glint = (float) Math.pow(facing, 10.0);
                float alpha = (0.25f + 0.9f * glint) * fade;
                Vector3f p0 = new Vector3f(p).add(new Vector3f(ax).mul(size));
                Vector3f p1 = new Vector3f(p).add(new Vector3f(ay).mul(size * 0.55f));
                Vector3f p2 = new Vector3f(p).sub(new Vector3f(ax).mul(size * 0.7f));
                Sculpt.vertex(m, vc, p0, 0.7f, 0.9f, 1.0f, alpha, 0.5f, 0.5f);
                Sculpt.vertex(m, vc, p1, 0.7f, 0.9f, 1.0f, alpha, 0.5f, 0.5f);
                Sculpt.vertex(m, vc, p2, 0.7f, 0.9f, 1.0f, alpha, 0.5f, 0.5f);
                // p2 is sent twice, so the four vertices of each chip make one triangle.
                Sculpt.vertex(m, vc, p2, 0.7f, 0.9f, 1.0f, alpha, 0.5f, 0.5f);
            }
        }
    }

}
