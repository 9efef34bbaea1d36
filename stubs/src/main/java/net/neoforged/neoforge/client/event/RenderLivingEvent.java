// Stand-in for NeoForge's RenderLivingEvent: posted before a living entity is drawn, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Holds the renderer as a plain EntityRenderer with no model type parameter, unlike NeoForge,
 * whose event carries a LivingEntityRenderer typed by the entity's model.
 */
public abstract class RenderLivingEvent<T extends LivingEntity> extends Event {
    private final T entity;
    private final EntityRenderer<T> renderer;
    private final float partialTick;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final int packedLight;

    protected RenderLivingEvent(T entity, EntityRenderer<T> renderer, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        this.entity = entity; this.renderer = renderer; this.partialTick = partialTick;
        this.poseStack = poseStack; this.buffers = buffers; this.packedLight = packedLight;
    }

    public T getEntity() { return entity; }
    public EntityRenderer<T> getRenderer() { return renderer; }
    public float getPartialTick() { return partialTick; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return buffers; }
    public int getPackedLight() { return packedLight; }

    public static class Pre<T extends LivingEntity> extends RenderLivingEvent<T> implements ICancellableEvent {
        public Pre(T entity, EntityRenderer<T> renderer, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
            super(entity, renderer, partialTick, poseStack, buffers, packedLight);
        }
    }
}
