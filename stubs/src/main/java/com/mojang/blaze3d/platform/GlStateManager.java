// Stand-in for Minecraft's GlStateManager: the low-level GL calls the mod makes, passed to real OpenGL when a context is current, written from the mod's calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class GlStateManager {
    private GlStateManager() {}

    /** Stand-in: whether this thread has a current OpenGL context (the client's window); false in a console run. */
    public static boolean hasContext() {
        try {
            return GLFW.glfwGetCurrentContext() != 0L;
        } catch (Throwable noNatives) {
            return false;
        }
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (framebuffer >= 0 && hasContext()) GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _viewport(int x, int y, int w, int h) {
        if (hasContext()) GL11.glViewport(x, y, w, h);
    }

    public enum SourceFactor {
        ONE(1), SRC_ALPHA(0x0302);

        public final int value;

        SourceFactor(int value) { this.value = value; }
    }

    public enum DestFactor {
        ONE(1), ONE_MINUS_SRC_ALPHA(0x0303);

        public final int value;

        DestFactor(int value) { this.value = value; }
    }
}
