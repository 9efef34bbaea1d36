// Stand-in for Minecraft's GuiGraphics: the GUI pass's pose and textured quads in screen pixels, drawn (counted) with the position/texture shader. Written from the mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
    }

    /** The GUI is unscaled here: one GUI unit is one window pixel. */
    public int guiWidth() { return minecraft.getWindow().getWidth(); }
    public int guiHeight() { return minecraft.getWindow().getHeight(); }

    /** Draws the texture region (u, v, uWidth x vHeight of a texWidth x texHeight texture) stretched over (x, y, width x height). */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int texWidth, int texHeight) {
        float u0 = u / texWidth, u1 = (u + uWidth) / texWidth, v0 = v / texHeight, v1 = (v + vHeight) / texHeight;
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        Matrix4f m = pose.last().pose();
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        b.addVertex(m, x, y, 0f).setUv(u0, v0);
        b.addVertex(m, x, y + height, 0f).setUv(u0, v1);
        b.addVertex(m, x + width, y + height, 0f).setUv(u1, v1);
        b.addVertex(m, x + width, y, 0f).setUv(u1, v0);
        BufferUploader.drawWithShader(b.buildOrThrow());
    }
}
