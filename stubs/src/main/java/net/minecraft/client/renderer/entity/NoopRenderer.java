// Stand-in for Minecraft's NoopRenderer: a renderer that draws nothing, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class NoopRenderer<T extends Entity> extends EntityRenderer<T> {
    public NoopRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {}
}
