// Stand-in for Minecraft's Window: the client's GLFW window with its OpenGL context, written from the mod's calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public final class Window implements AutoCloseable {
    private final long window;
    private int width, height;
    private boolean fullscreen;

    public Window(int width, int height, String title) {
        this.width = width; this.height = height;
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (is there a display? try xvfb-run)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (window == 0L) throw new IllegalStateException("GLFW could not open a window with an OpenGL 3.2 context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        // The swap interval is fixed at 0, so there is no vsync, where Minecraft's window follows
        // the vsync option.
        GLFW.glfwSwapInterval(0);
        GLFW.glfwShowWindow(window);
    }

    public long getWindow() { return window; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public boolean isFullscreen() { return fullscreen; }
    /** There is one monitor-less window here; the flag flips and the size stays. */
    public void toggleFullScreen() { fullscreen = !fullscreen; }
    public boolean shouldClose() { return GLFW.glfwWindowShouldClose(window); }
    public void updateDisplay() { GLFW.glfwSwapBuffers(window); GLFW.glfwPollEvents(); }
    public boolean isFocused() { return GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE; }

    @Override public void close() {
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }
}
