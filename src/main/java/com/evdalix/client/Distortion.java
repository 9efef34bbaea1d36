package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.ArenaEntity;
import com.evdalix.entity.GazeEntity;
import com.evdalix.entity.GripEntity;
import com.evdalix.entity.SigilEntity;
import com.evdalix.entity.SunEntity;
import com.evdalix.registry.GsEffects;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Screen-space warps drawn after the weather: the strongest effect in view picks the centre, the
 * smear, the shimmer, the grey wash, the red wash and the tint of one full-screen pass.
 *
 * <p>{@link Shaders#packInUse()} turns the whole pass off.
 */
public final class Distortion {

    private Distortion() {}

    // <editor-fold desc="Strengths" defaultstate="collapsed">
    private static final float SIGIL_DURATION = 13f;
    private static final float SIGIL_PEAK = 0.11f;
    private static final float SUN_DURATION = 20f;
    private static final float SUN_PEAK = 0.20f;
    private static final float HEAT_PEAK = 0.016f;
    private static final float BLOOD_PEAK = 0.62f;
    // </editor-fold>

    /**
     * The tint of the flash and the wash, not the shape.
     */
    private static final float[] WARM     = {1.00f, 0.93f, 0.74f};
    private static final float[] VIOLET   = {0.62f, 0.30f, 0.94f};
    private static final float[] MAGENTA  = {0.92f, 0.24f, 0.82f};
    private static final float[] ARTERIAL = {1.00f, 0.24f, 0.26f};

    private static ShaderInstance shader;

    /** The post pass writes best into a target of its own, never back into the thing it reads, so
        we copy the frame into this one and run the pass out of the copy. */
    private static RenderTarget copy;
    /**
     * Once set, this stays true for the rest of the session, and render returns early on every
     * later frame.
     */
    private static boolean broken;

    // <editor-fold defaultstate="collapsed" desc="Shared work area">
    private static net.minecraft.world.entity.Entity subject;
    private static float smear;
    private static float wobble;
    private static float drain;
    private static float blood;
    private static float[] spill = WARM;

    public static void accept(ShaderInstance s) {
        shader = s;
    }
    // </editor-fold>

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        if (broken || shader == null || !GsConfig.CLIENT.screenDistortion.get()) return;
        // Nothing to warp when none of this mod's effects are present.
        if (!GsPresence.anyAtAll()) return;
        // While a shader pack is active the pass is skipped, and the copy target is freed rather
        // than kept idle.
        if (Shaders.packInUse()) {
            release();
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        choose(level, eye, pt);
        if (subject == null) return;

        // Where the subject sits on screen, through the same three matrices it will be drawn with.
        Vector4f at = new Vector4f((float) (subject.getX() - eye.x), (float) (subject.getY() + lift(subject, pt) - eye.y),
                (float) (subject.getZ() - eye.z), 1f);
        // The pose stack and then the camera's rotation (the event's model-view) take the
        // camera-relative point into view space. The projection takes it into clip space, where
        // x/w and y/w run from -1 to 1 across the screen.
        at.mul(event.getPoseStack().last().pose());
        at.mul(event.getModelViewMatrix());
        at.mul(event.getProjectionMatrix());
        float cx = 0.5f, cy = 0.5f;
        // When w is near or below zero, the point is on or behind the camera plane. Dividing by w
        // there would flip it to the wrong side of the screen.
        if (at.w > 1e-4f) {
            // A little range beyond the frame, so a centre just off screen still pulls.
            cx = Mth.clamp((at.x / at.w) * 0.5f + 0.5f, -0.5f, 1.5f);
            cy = Mth.clamp((at.y / at.w) * 0.5f + 0.5f, -0.5f, 1.5f);
        } else {
            // Behind the camera: no centre to aim at, so the smear fades.
            smear *= 0.4f;
        }

        try {
            // The clock is ticks times 0.1, so 50 ticks gives 5.0.
            apply(mc, cx, cy, smear, wobble, drain, (subject.tickCount + pt) * 0.1f);
        } catch (Throwable t) {
            // Any throwable, including one from GL calls, turns the pass off for the session.
            broken = true;
            EvdaLix.LOGGER.warn("Screen distortion disabled for this session", t);
            release();
        }
    }

    /** Picks the strongest effect in view; every kind is weighed by one number. */
    private static void choose(ClientLevel level, Vec3 eye, float pt) {
        // Everything is reset each frame, so a subject that has left the level never carries over.
        subject = null;
        smear = wobble = drain = blood = 0f;
        spill = WARM;
        float best = 0f;

        for (var entity : level.entitiesForRendering()) {
            float ss = 0f, wb = 0f, dn = 0f, bl = 0f;
            float[] tint = WARM;

            if (entity instanceof SigilEntity sigil && sigil.stage() == 2) {
                float t = sigil.stageAge() + pt;
                if (t <= SIGIL_DURATION) {
                    // This fades linearly from the peak at t = 0 to nothing at 13 ticks. At t =
                    // 6.5 with falloff 1 it gives 0.055, or 0.0715 when perfect.
                    ss = SIGIL_PEAK * (1f - t / SIGIL_DURATION) * falloff(sigil, eye, 48d)
                            * (sigil.perfect() ? 1.3f : 1f);
                }
            } else if (entity instanceof SunEntity sun) {
                float t = sun.stageAge() + pt;
                // The smear reaches twice as far as the wobble, because it uses reach * 2.
                double reach = sun.radius() * 2d;
                switch (sun.stage()) {
                    // Stage 0 ramps the wobble up to 0.35 of HEAT_PEAK at t = 80. Stage 1 carries
                    // it on from 0.35 to full at t = 60.
                    case 0 -> wb = HEAT_PEAK * 0.35f * (t / 80f) * falloff(sun, eye, reach);
                    case 1 -> wb = HEAT_PEAK * (0.35f + 0.65f * t / 60f) * falloff(sun, eye, reach);
                    case 2 -> {
                        ss = SUN_PEAK * falloff(sun, eye, reach * 2d);
                        wb = HEAT_PEAK * falloff(sun, eye, reach);
                    }
                    default -> {
                        // After stage 2, both fade to zero over 20 ticks, and there is nothing
                        // after that.
                        if (t <= SUN_DURATION) {
                            ss = SUN_PEAK * (1f - t / SUN_DURATION) * falloff(sun, eye, reach * 2d);
                            wb = HEAT_PEAK * (1f - t / SUN_DURATION) * falloff(sun, eye, reach);
                        }
                    }
                }
            }

            // These are separate ifs, not else-ifs, so an entity matching a later block overwrites
            // the values an earlier block set.
            if (entity instanceof ArenaEntity arena) {
                LocalPlayer me = Minecraft.getInstance().player;
                boolean you = me != null && arena.covers(me);
                float f = arena.built(pt);
                float fall = arena.falling(pt);
                // The red wash, far stronger for a player inside the arena.
                bl = f * BLOOD_PEAK * (you ? 0.85f : 0.18f) * (1f - fall * 0.5f);
                // While it falls, the image buckles.
                if (fall > 0f) {
                    // The buckle peaks at fall = 0.5 and is zero once fall is outside about
                    // 0.167..0.833.
                    ss = 0.16f * Mth.clamp(1f - Math.abs(fall - 0.5f) * 3f, 0f, 1f)
                            * falloff(arena, eye, arena.radius() * 1.6d);
                }
                tint = ARTERIAL;
            }

            if (entity instanceof GripEntity grip) {
                float near = falloff(grip, eye, grip.radius() * 1.4d);
                float slam = grip.slam(pt);
                if (slam > 0f) {
                    // A short, hard buckle around the moment of impact.
                    float jolt = Mth.clamp((slam - 0.18f) / 0.10f, 0f, 1f) * Mth.clamp(1f - (slam - 0.28f) / 0.22f, 0f, 1f);
                    ss = 0.22f * jolt * near;
                } else {
                    wb = HEAT_PEAK * 0.7f * grip.risen(pt) * near;
                    ss = 0.03f * grip.seized(pt) * near;
                }
                // The tint changes only when the grip contributes. Otherwise it keeps the tint set
                // before it.
                if (ss > 0f || wb > 0f) tint = MAGENTA;
            }

            if (entity instanceof GazeEntity gaze) {
                float open = gaze.open(pt);
                if (open > 0.01f) {
                    float near = falloff(gaze, eye, gaze.radius() * 1.15d);
                    // Stronger when the gaze holds the player transfixed inside it.
                    LocalPlayer me = Minecraft.getInstance().player;
                    boolean stared = me != null && GsEffects.transfixed(me) && gaze.covers(me);
                    dn = open * near * (stared ? 0.92f : 0.62f);
                    wb = open * near * (stared ? HEAT_PEAK * 1.4f : HEAT_PEAK * 0.35f);
                    ss = stared ? 0.05f * open * near : 0f;
                    tint = VIOLET;
                }
            }

            // Wobble is weighted by 4 because HEAT_PEAK is far below the smear peaks. A stage-2
            // sun at the eye scores 0.2 + 0.016 * 4 = 0.264.
            float score = ss + wb * 4f + dn * 0.25f + bl * 0.3f;
            // The comparison is strict, so on a tie the entity met first keeps the slot.
            if (score > best) {
                best = score;
                subject = entity;
                smear = ss;
                wobble = wb;
                drain = dn;
                blood = bl;
                spill = tint;
            }
        }

        // A winner this faint would not show, so the pass is skipped.
        if (best <= 0.0015f) subject = null;
    }

    private static float lift(net.minecraft.world.entity.Entity e, float pt) {
        // A sun is aimed at its drawn centre. Everything else is aimed 3 blocks above its feet.
        return e instanceof SunEntity sun ? (float) (sun.sunCentre(pt).y - sun.getY()) : 3f;
    }

    private static float falloff(net.minecraft.world.entity.Entity source, Vec3 eye, double reach) {
        // Falloff is 1 at the source and 0 at reach and beyond. With reach 48, a distance of 12
        // gives 0.75.
        return (float) Mth.clamp(1d - Math.sqrt(source.distanceToSqr(eye)) / reach, 0d, 1d);
    }

    /**
     * Runs the pass as a full-screen quad, sampling our copy of the frame and writing it back over
     * the game's own.
     */
    private static void apply(Minecraft mc, float cx, float cy, float heat, float heatIntensity,
                              float drainAmount, float clock) {
        RenderTarget main = mc.getMainRenderTarget();
        int w = main.width, h = main.height;
        // A zero-sized target has nothing to draw into.
        if (w <= 0 || h <= 0) return;

        copy = copyOf(main, copy);
        // From here on, draws land on the main frame while the shader samples the copy.
        main.bindWrite(false);

        shader.safeGetUniform("Centre").set(cx, cy);
        shader.safeGetUniform("Strength").set(heat);
        shader.safeGetUniform("Wobble").set(heatIntensity);
        shader.safeGetUniform("Clock").set(clock);
        shader.safeGetUniform("Ratio").set((float) w / h);
        shader.safeGetUniform("Drain").set(drainAmount);
        // Blood and spill come from the fields set by choose, not from the parameters.
        shader.safeGetUniform("Blood").set(blood);
        shader.safeGetUniform("Spill").set(spill[0], spill[1], spill[2]);
        quad(shader, copy.getColorTextureId(), w, h);
    }

    /** Blits the main frame into the copy, made or resized to match it first, and returns the copy. */
    static RenderTarget copyOf(RenderTarget main, RenderTarget copy) {
        int w = main.width, h = main.height;
        if (copy == null) {
            copy = new TextureTarget(w, h, false, Minecraft.ON_OSX);
            copy.setFilterMode(GL11.GL_LINEAR);
        } else if (copy.width != w || copy.height != h) {
            // The filter is set again after a resize, because a resize rebuilds the target.
            copy.resize(w, h, Minecraft.ON_OSX);
            copy.setFilterMode(GL11.GL_LINEAR);
        }

        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copy.frameBufferId);
        // Both targets are the same size, so a nearest-filter blit is an exact copy.
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        return copy;
    }

    /** Draws the shader over the whole w by h frame as one quad sampling the texture, and puts the state back. */
    static void quad(ShaderInstance shader, int texture, int w, int h) {
        // These are saved so the game's own projection and sorting are put back after the quad.
        Matrix4f prior = RenderSystem.getProjectionMatrix();
        VertexSorting priorSort = RenderSystem.getVertexSorting();

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();

        // The top is 0, so the quad works in pixel coordinates. The depth range of 1000..3000,
        // together with the -2000 translate below, puts z = 0 in the middle.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, w, h, 0f, 1000f, 3000f),
                VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        try {
            stack.identity();
            stack.translate(0f, 0f, -2000f);
            RenderSystem.applyModelViewMatrix();

            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, texture);

            BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // The projection flips y, so v = 0 goes at the bottom edge to match the texture's
            // bottom-left origin.
            buf.addVertex(0f, h, 0f).setUv(0f, 0f);
            buf.addVertex(w, h, 0f).setUv(1f, 0f);
            buf.addVertex(w, 0f, 0f).setUv(1f, 1f);
            buf.addVertex(0f, 0f, 0f).setUv(0f, 1f);
            BufferUploader.drawWithShader(buf.buildOrThrow());
        } finally {
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(prior, priorSort);
            RenderSystem.enableCull();
            RenderSystem.enableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    private static void release() {
        if (copy != null) {
            copy.destroyBuffers();
            copy = null;
        }
    }
}
