// Stand-in for Minecraft's EntityRenderer: draws an entity; this host has no models, so an entity is drawn as its bounding box. Written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

public class EntityRenderer<T extends Entity> {
    private static final RenderType BOX = RenderType.create("entity_solid", com.mojang.blaze3d.vertex.DefaultVertexFormat.NEW_ENTITY,
            com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 1536, true, false,
            RenderType.CompositeState.builder().setShaderState(RenderType.RENDERTYPE_ENTITY_SOLID_SHADER).createCompositeState(true));

    public EntityRenderer(EntityRendererProvider.Context context) {}

    /** The pose is at the entity's feet; the box turns with the entity's yaw. */
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float w = entity.getBbWidth(), h = entity.getBbHeight();
        pose.pushPose();
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-yaw));
        pose.scale(w, h, w);
        pose.translate(-0.5f, 0f, -0.5f);
        VertexConsumer vc = buffers.getBuffer(BOX);
        BlockRenderDispatcher.cube(pose.last(), vc, packedLight, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
