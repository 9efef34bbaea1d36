package com.evdalix.client;

import com.evdalix.EvdaLix;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The Stilled World's full-screen compositor: the frame is copied, and one quad run through the
 * evdalix:still shader draws the frozen sphere over it from the copy.
 *
 * <p>A failure turns the pass off for the session; StillnessRenderer then draws the glass dome.
 */
public final class StillnessScreen {

    private StillnessScreen() {}

    /**
     * One frame's uniforms: the view and projection the level was drawn with, the field's centre
     * relative to the eye, the wrapped eye, the front's radius, and the thaw, strength, shell and
     * flash of the moment, with the time in seconds.
     */
    public record Pass(Matrix4f view, Matrix4f projection, Vector3f centre, Vector3f eye,
                       float radius, float thaw, float strength, float shell, float flash, float time) {}

    private static ShaderInstance shader;
    /** The copy of the frame the pass samples, and the crystals refract. */
    private static RenderTarget copy;
    /** Once set, this stays true for the rest of the session. */
    private static boolean broken;

    public static void accept(ShaderInstance s) {
        shader = s;
    }

    /** Whether the pass can run: the shader is loaded and has not failed. */
    public static boolean usable() {
        return shader != null && !broken;
    }

    /** Draws the pass over the frame. */
    public static void apply(Pass pass) {
        if (!usable()) return;
        try {
            draw(pass);
        } catch (Throwable t) {
            // Any throwable, including one from GL calls, turns the pass off for the session.
            broken = true;
            EvdaLix.LOGGER.warn("The Stilled World's screen pass disabled for this session", t);
            release();
        }
    }

    /** Copies the frame as it stands and returns the copy's colour texture. */
    public static int snapshot() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        grab(main);
        // Draws go back to the main frame; only the copy is sampled.
        main.bindWrite(false);
        return copy.getColorTextureId();
    }

    /**
     * Puts blending back the way the level's translucent passes leave it, after a raw draw that
     * turned it off.
     */
    public static void resyncBlend() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static void draw(Pass pass) {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        int w = main.width, h = main.height;
        // A zero-sized target has nothing to draw into.
        if (w <= 0 || h <= 0) return;
        grab(main);
        main.bindWrite(false);

        // These are saved so the game's own projection and sorting are put back after the quad.
        Matrix4f prior = RenderSystem.getProjectionMatrix();
        VertexSorting priorSort = RenderSystem.getVertexSorting();

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();

        // The same pixel-space quad as Distortion's.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, w, h, 0f, 1000f, 3000f),
                VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.identity();
        stack.translate(0f, 0f, -2000f);
        RenderSystem.applyModelViewMatrix();

        // The level's matrices go under names of their own, apart from the quad's.
        shader.safeGetUniform("View").set(pass.view());
        shader.safeGetUniform("Projection").set(pass.projection());
        shader.safeGetUniform("Centre").set(pass.centre().x, pass.centre().y, pass.centre().z);
        shader.safeGetUniform("Eye").set(pass.eye().x, pass.eye().y, pass.eye().z);
        shader.safeGetUniform("Radius").set(pass.radius());
        shader.safeGetUniform("Thaw").set(pass.thaw());
        shader.safeGetUniform("Strength").set(pass.strength());
        shader.safeGetUniform("Shell").set(pass.shell());
        shader.safeGetUniform("Flash").set(pass.flash());
        shader.safeGetUniform("Clock").set(pass.time());
        shader.safeGetUniform("ScreenSize").set((float) w, (float) h);

        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, copy.getColorTextureId());

        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // v = 0 at the bottom edge, to match the texture's bottom-left origin.
        buf.addVertex(0f, h, 0f).setUv(0f, 0f);
        buf.addVertex(w, h, 0f).setUv(1f, 0f);
        buf.addVertex(w, 0f, 0f).setUv(1f, 1f);
        buf.addVertex(0f, 0f, 0f).setUv(0f, 1f);
        BufferUploader.drawWithShader(buf.buildOrThrow());

        stack.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(prior, priorSort);
        RenderSystem.enableCull();
        resyncBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /** Blits the main frame into the copy, made or resized to match it first. */
    private static void grab(RenderTarget main) {
        int w = main.width, h = main.height;
        if (copy == null) {
            copy = new TextureTarget(w, h, false, Minecraft.ON_OSX);
            copy.setFilterMode(GL11.GL_LINEAR);
        } else if (copy.width != w || copy.height != h) {
            copy.resize(w, h, Minecraft.ON_OSX);
            copy.setFilterMode(GL11.GL_LINEAR);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copy.frameBufferId);
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
    }

    private static void release() {
        if (copy != null) {
            copy.destroyBuffers();
            copy = null;
        }
    }
}
