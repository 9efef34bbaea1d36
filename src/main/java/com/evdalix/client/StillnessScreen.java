package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector3f;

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
        copy = Distortion.copyOf(main, copy);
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
        copy = Distortion.copyOf(main, copy);
        main.bindWrite(false);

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

        Distortion.quad(shader, copy.getColorTextureId(), w, h);
        resyncBlend();
    }

    private static void release() {
        if (copy != null) {
            copy.destroyBuffers();
            copy = null;
        }
    }
}
