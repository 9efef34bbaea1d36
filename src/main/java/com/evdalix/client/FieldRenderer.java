/*
 * Draws a glowing rim for each field entity within 160 blocks of the camera, during the
 * after-translucent-blocks stage and only when fields are present. render walks the level's
 * rendered entities and hands each nearby field to rim. rim draws it through the camera-relative
 * pose stack into one static buffer source that every frame reuses. rim flushes the floor render
 * type for each field; render flushes the rest once at the end.
 */
package com.evdalix.client;

import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.CalderaEntity;
import com.evdalix.entity.FieldEntity;
import com.evdalix.entity.Terrain;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the rims of field entities in range, after translucent blocks.
 */
public final class FieldRenderer {

    private FieldRenderer() {}

    /**
     * Checked against squared distance, so it is squared at use: 160 gives 25600.
     */
    private static final double VIEW = 160;

    /**
     * One 4096-byte builder backs the immediate buffer source, and vertices wait in it until a
     * batch is ended.
     */
    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(4096);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!GsPresence.any(GsPresence.FIELD)) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();

        boolean drew = false;
        for (var entity : level.entitiesForRendering()) {
            if (!(entity instanceof FieldEntity field)) continue;
            if (field.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) continue;
            drew = true;
            rim(pose, field, pt, eye);
        }
        // Only flushed when a field was drawn; rim has already ended its floor batch, so this ends
        // any other buffered types.
        if (drew) BUFFERS.endBatch();
    }

    // <editor-fold defaultstate="collapsed" desc="Rim glow">
    /**
     * The glowing edge of the field at its current spread, with an inner line and, at higher
     * detail, tick marks.
     */
    private static void rim(PoseStack pose, FieldEntity field, float pt, Vec3 eye) {
        float spread = field.spread(pt);
        // A spread of 0.01 or less draws nothing, so a field that has barely begun stays
        // invisible.
        if (spread <= 0.01f) return;

        int detail = GsConfig.CLIENT.detail.get();
        float r = field.radius() * spread;
        float age = field.tickCount + pt;

        float[] tint = colour(field);
        // Base 0.35 when muted, else 0.75, times a pulse from 0.64 to 1.0; unmuted, alpha swings
        // between 0.48 and 0.75.
        float alpha = (field.muted() ? 0.35f : 0.75f) * (0.82f + 0.18f * Mth.sin(age * 0.12f));

        pose.pushPose();
        // Offsetting by the field's position minus the eye gives camera-relative vertices, the
        // same frame as the event's pose stack.
        pose.translate(field.getX() - eye.x, field.getY() - eye.y, field.getZ() - eye.z);
        Matrix4f m = pose.last().pose();

        VertexConsumer flat = BUFFERS.getBuffer(GsRenderTypes.floor());
        // Ring segments by detail: 160 at 2 or more, 96 at 1, 64 otherwise.
        int segs = detail >= 2 ? 160 : detail == 1 ? 96 : 64;

        // The bright edge itself.
        Geo.band(m, flat, Terrain.FLAT, 0.06f, r * 0.985f, r, segs, age * 0.004f, 1f, tint[0], tint[1], tint[2], alpha, alpha * 0.15f);
        // A second, visibly separate inner line.
        Geo.band(m, flat, Terrain.FLAT, 0.06f, r * 0.940f, r * 0.950f, segs, -age * 0.003f, 1f, tint[0], tint[1], tint[2], alpha * 0.5f, alpha * 0.5f);
        // And measure marks on the turn.
        if (detail >= 1) {
            // Tick marks appear from detail 1: 96 of them at detail 2, else 48.
            Geo.ticks(m, flat, Terrain.FLAT, 0.06f, r * 0.955f, r * 0.972f, r * 0.995f,
                    detail >= 2 ? 96 : 48, 8, age * 0.004f, r * 0.004f, 1f, tint[0], tint[1], tint[2], alpha * 0.55f);
        }

        // Ended before popPose, so this field's vertices are drawn with its own translation.
        BUFFERS.endBatch(GsRenderTypes.floor());
        pose.popPose();
    }
    // </editor-fold>

    private static float[] colour(FieldEntity field) {
        // Caldera runs hot orange; the rest are a warm white.
        if (field instanceof CalderaEntity) return new float[]{1f, 0.42f, 0.10f};
        // A fresh array each call; rim only reads it.
        return new float[]{1f, 0.90f, 0.70f};
    }
}
