package com.evdalix.client;

import com.evdalix.GsPresence;
import com.evdalix.entity.PhoenixEntity;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the phoenix: in flight, a sculpted bird of body, beak, feathers, plumes and fire inside an
 * energy shell; after the burst, its ghost rising in the sky, drawn in light alone.
 */
public final class PhoenixRenderer {
    private PhoenixRenderer() {}

    /** Feather tints: the solid rank, and the glowing halo drawn over it. */
    private static final float[] EMBER = {1.0f, 0.55f, 0.16f};
    private static final float[] BLAZE = {1.0f, 0.78f, 0.34f};

    /** The same 256 blocks the entity is rendered to. */
    private static final double VIEW = 256.0;
    /** The ghost rises from ten ticks after the impact, for 44 ticks. */
    private static final float GHOST_DELAY = 10.0f;
    private static final float GHOST_TICKS = 44.0f;

    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(1 << 18);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);

    @FunctionalInterface private interface Pass { void draw(VertexConsumer vc); }

    /** Each pass is flushed as soon as it is drawn, so layers reach the screen in call order. */
    private static void batch(RenderType type, Pass pass) {
        VertexConsumer vc = BUFFERS.getBuffer(type);
        pass.draw(vc);
        BUFFERS.endBatch(type);
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!GsPresence.any(GsPresence.PHOENIX)) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        List<PhoenixSculpt.Bird> birds = new ArrayList<>();
        List<PhoenixSculpt.Bird> ghosts = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof PhoenixEntity phoenix)) continue;
            // Compared squared, so no square root is taken.
            if (phoenix.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) continue;
            float age = phoenix.age(partial);
            // Pose positions are relative to the entity, so the base moves them to the eye.
            Vector3f base = new Vector3f((float) (phoenix.getX() - eye.x),
                    (float) (phoenix.getY() - eye.y), (float) (phoenix.getZ() - eye.z));
            if (age < PhoenixEntity.T_IMPACT) {
                PhoenixPose pose = PhoenixPose.flight(phoenix, age);
                birds.add(new PhoenixSculpt.Bird(pose, base, age, pose.alpha, phoenix, false));
            }
            float since = age - PhoenixEntity.T_IMPACT - GHOST_DELAY;
            if (since >= 0.0f && since < GHOST_TICKS) {
                // The ghost turns its back toward the side the bird came in from.
                Vector3f back = new Vector3f(Mth.cos(phoenix.entry()), 0.0f, Mth.sin(phoenix.entry()));
                PhoenixPose pose = PhoenixPose.ghost(since, back);
                if (pose.alpha > 0.004f) ghosts.add(new PhoenixSculpt.Bird(pose, base, age, pose.alpha, phoenix, true));
            }
        }
        if (birds.isEmpty() && ghosts.isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        Matrix4f m = pose.last().pose();
        // With a shader pack the glow is dimmed, as the other renderers do.
        float dim = Shaders.packInUse() ? 0.65f : 1.0f;

        // Solid first: body and beak, the feather ranks, then the fire among them.
        batch(GsRenderTypes.sculpt(PhoenixSculpt.BODY), vc -> birds.forEach(b -> {
            PhoenixSculpt.body(m, vc, b);
            PhoenixSculpt.beak(m, vc, b);
        }));
        batch(GsRenderTypes.sculpt(PhoenixSculpt.FEATHER), vc -> birds.forEach(b ->
                PhoenixSculpt.feathers(m, vc, b, false, EMBER[0], EMBER[1], EMBER[2], b.alpha())));
        batch(GsRenderTypes.matter(PhoenixSculpt.FLAME), vc -> birds.forEach(b ->
                PhoenixSculpt.fire(m, vc, b, false, dim)));

        // Light over it; the ghost is drawn in these passes alone.
        batch(GsRenderTypes.glow(PhoenixSculpt.FLAME_FEATHER), vc -> {
            birds.forEach(b -> PhoenixSculpt.feathers(m, vc, b, true, BLAZE[0], BLAZE[1], BLAZE[2], 0.55f * dim * b.alpha()));
            ghosts.forEach(b -> PhoenixSculpt.feathers(m, vc, b, true, BLAZE[0], BLAZE[1], BLAZE[2], 0.8f * dim * b.alpha()));
        });
        batch(GsRenderTypes.glow(PhoenixSculpt.FIRE_FLOW), vc -> {
            // The shell scrolls backward along the body and wobbles, brighter at the silhouette.
            birds.forEach(b -> PhoenixSculpt.energyBody(m, vc, b, 1.12f, 1.0f, 0.5f, 0.12f,
                    0.08f * dim * b.alpha(), 0.75f * dim * b.alpha(), 2.0f, -b.t() * 0.03f, 0.06f));
            ghosts.forEach(b -> PhoenixSculpt.energyBody(m, vc, b, 1.0f, 1.0f, 0.72f, 0.3f,
                    0.2f * dim * b.alpha(), 0.9f * dim * b.alpha(), 1.5f, -b.t() * 0.03f, 0.1f));
        });
        batch(GsRenderTypes.glow(PhoenixSculpt.PLUME), vc -> {
            birds.forEach(b -> PhoenixSculpt.plumes(m, vc, b));
            ghosts.forEach(b -> PhoenixSculpt.plumes(m, vc, b));
        });
        batch(GsRenderTypes.glow(PhoenixSculpt.FLAME), vc -> birds.forEach(b ->
                PhoenixSculpt.fire(m, vc, b, true, dim)));
        batch(GsRenderTypes.glow(PhoenixSculpt.WHITE), vc -> {
            birds.forEach(b -> {
                PhoenixSculpt.rims(m, vc, b, dim);
                PhoenixSculpt.glints(m, vc, b, dim);
            });
            ghosts.forEach(b -> PhoenixSculpt.rims(m, vc, b, dim));
        });

        pose.popPose();
    }
}
