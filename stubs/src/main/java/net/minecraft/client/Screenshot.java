// Stand-in for Minecraft's Screenshot: writes a render target's pixels as a PNG under screenshots/, written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        int w = target.width, h = target.height;
        ByteBuffer px = BufferUtils.createByteBuffer(w * h * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = ((h - 1 - y) * w + x) * 4;
                img.setRGB(x, y, 0xFF000000 | (px.get(i) & 255) << 16 | (px.get(i + 1) & 255) << 8 | (px.get(i + 2) & 255));
            }
        File dir = new File(gameDirectory, "screenshots");
        File out = new File(dir, name);
        // Saves on the calling thread and reports plain text; Minecraft writes the file on its IO
        // pool and reports a translatable message whose file name can be clicked.
        try {
            dir.mkdirs();
            ImageIO.write(img, "png", out);
            messageConsumer.accept(Component.literal("Saved screenshot as " + out.getName()));
        } catch (Exception e) {
            messageConsumer.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
