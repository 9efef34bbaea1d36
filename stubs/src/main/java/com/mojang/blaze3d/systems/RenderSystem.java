// Stand-in for Minecraft's RenderSystem: records the render state the mod sets (shader, textures, matrices); nothing is drawn. Written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private RenderSystem() {}

    private static ShaderInstance shader;
    private static final Object[] textures = new Object[12];
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static Matrix4f projection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static final Matrix4f modelView = new Matrix4f();

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static ShaderInstance getShader() { return shader; }

    public static void setShaderTexture(int unit, int textureId) { textures[unit] = textureId; }
    public static void setShaderTexture(int unit, ResourceLocation texture) { textures[unit] = texture; }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting vertexSorting) {
        projection = new Matrix4f(matrix);
        sorting = vertexSorting;
    }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static VertexSorting getVertexSorting() { return sorting; }

    public static Matrix4fStack getModelViewStack() { return modelViewStack; }
    /** Copies the stack's top into the matrix shaders read. */
    public static void applyModelViewMatrix() { modelView.set(modelViewStack); }
    public static Matrix4f getModelViewMatrix() { return modelView; }

    /**
     * These state calls have empty bodies in this stub, so blend, depth, mask and cull settings
     * are never kept; Minecraft's RenderSystem passes each one on to GlStateManager.
     */
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}
    public static void defaultBlendFunc() { blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); }
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthFunc(int func) {}
    public static void depthMask(boolean mask) {}
    public static void enableCull() {}
    public static void disableCull() {}
}
