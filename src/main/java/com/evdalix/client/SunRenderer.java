/*
 * Draws every SunEntity within 512 blocks of the camera during two level render stages, all
 * through one static immediate buffer source. In the after-sky stage, unless Shaders.packInUse()
 * is true, it covers the sun on the level's own sun path with a sky-coloured patch and draws a
 * second sun disc at the entity's own angle, both placed 100 units out along a direction from
 * SunEntity. In the after-translucent-blocks stage it moves to the entity and draws a scorched
 * floor ring and, in stage 2 and early stage 3, a fading beam column. With a shader pack in use,
 * that world stage also draws the sun as a glow. Each layer is flushed with endBatch right after
 * it is filled.
 */
package com.evdalix.client;

import com.evdalix.EvdaLix;
import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.SunEntity;
import com.evdalix.entity.Terrain;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SunRenderer {

    private static final ResourceLocation SUN = ResourceLocation.parse("textures/environment/sun.png");
    private static final ResourceLocation BEAM = EvdaLix.id("textures/entity/beam.png");
    private static final ResourceLocation MASK = EvdaLix.id("textures/entity/mask.png");
    private static final ResourceLocation FLARE = EvdaLix.id("textures/entity/flare.png");

    private static final float[] CORE = {1.0F, 0.98F, 0.90F};
    private static final float[] BODY = {1.0F, 0.76F, 0.30F};
    private static final float[] RIM = {1.0F, 0.44F, 0.12F};

    private static final float PATCH_SCALE = 1.7F;
    /**
     * Maximum eye distance in blocks for a sun to be drawn. It is compared squared (262144)
     * against distanceToSqr, which avoids a square root.
     */
    private static final double VIEW = 512.0;

    /**
     * One static builder, starting at 8192 bytes, backs every batch this class draws. Each render
     * type's batch is ended explicitly once its geometry is buffered.
     */
    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(8192);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);

    private SunRenderer() {
    }

    /**
     * Runs for every render stage, but only the two stages below get past the filter. The sky pass
     * draws through a fresh stack, and the world pass draws through the event's own pose stack.
     */
    public static void render(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        boolean skyPass = stage == RenderLevelStageEvent.Stage.AFTER_SKY;
        boolean worldPass = stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        if (!skyPass && !worldPass) {
            return;
        }
        // Nothing is drawn, and no entities are scanned, unless GsPresence.any reports a sun.
        if (!GsPresence.any(GsPresence.SUN)) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();

        // Holds only the model-view matrix, with no translation. Sky geometry placed at direction
        // times 100 therefore stays centred on the camera.
        PoseStack skyPose = new PoseStack();
        skyPose.mulPose(event.getModelViewMatrix());

        boolean any = false;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof SunEntity sun)) {
                continue;
            }
            // The same distance cut applies to both passes. For example, a sun 600 blocks away
            // gives 360000, which is above 262144, so it is skipped.
            if (sun.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) {
                continue;
            }
            // Records that at least one sun passed the checks, so the final flush only runs when
            // something may have been buffered.
            any = true;
            if (skyPass) {
                if (!Shaders.packInUse()) {
                    sky(skyPose, sun, level, eye, partial);
                }
            } else {
                world(pose, sun, partial, eye, camera);
                // With a shader pack the sky pass draws nothing, so the moved sun is drawn here in
                // the world pass instead.
                if (Shaders.packInUse()) {
                    starInWorld(pose, sun, partial);
                }
            }
        }

        if (any) {
            BUFFERS.endBatch();
        }
    }

    /**
     * Both billboards take their right and up axes from SunEntity for their own angle, so each
     * quad is oriented along its own point on the sky.
     */
    private static void sky(PoseStack pose, SunEntity sun, ClientLevel level, Vec3 eye, float partial) {
        pose.pushPose();
        Matrix4f m = pose.last().pose();

        // 第一颗：用天空颜色的贴花盖住真实太阳轨迹上的太阳，太阳落到地平线下足够远后不再绘制。
        float realAngle = level.getSunAngle(partial);
        Vector3f real = SunEntity.sunDirection(realAngle);
        if (real.y > -0.25F && !Shaders.packInUse()) {
            // The patch is tinted with the sky colour at the eye and drawn at full alpha, so it
            // takes on the colour of the sky around it.
            Vec3 skyColour = level.getSkyColor(eye, partial);
            float half = 51.000004F;
            VertexConsumer patch = BUFFERS.getBuffer(GsRenderTypes.patch(MASK));
            Geo.billboard(m, patch, real.x * 100.0F, real.y * 100.0F, real.z * 100.0F,
                    SunEntity.sunRight(realAngle), SunEntity.sunUp(realAngle), half,
                    0.0F, 0.0F, 1.0F, 1.0F, (float) skyColour.x, (float) skyColour.y, (float) skyColour.z, 1.0F);
            // Ending the patch batch before the disc is buffered draws the patch first, so the
            // moved sun is drawn after it.
            BUFFERS.endBatch(GsRenderTypes.patch(MASK));
        }

        // 第二颗按自身路径移动。
        float movedAngle = sun.angle(partial);
        Vector3f moved = SunEntity.sunDirection(movedAngle);
        // Here the sunRadius(partial) value is the billboard size, while world() sizes the ground
        // effects with radius().
        float radius = sun.sunRadius(partial);
        float x = moved.x * 100.0F;
        float y = moved.y * 100.0F;
        float z = moved.z * 100.0F;

        VertexConsumer disc = BUFFERS.getBuffer(GsRenderTypes.celestial(SUN));
        Geo.billboard(m, disc, x, y, z, SunEntity.sunRight(movedAngle), SunEntity.sunUp(movedAngle), radius,
                0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F);
        BUFFERS.endBatch(GsRenderTypes.celestial(SUN));

        pose.popPose();
    }

    /**
     * Draws the moved sun as two glow billboards at the same point. The outer one is 1.9 times the
     * radius with an orange tint and alpha 0.85, and the inner one is 0.95 times the radius,
     * paler, at full alpha.
     */
    private static void starInWorld(PoseStack pose, SunEntity sun, float partial) {
        float angle = sun.angle(partial);
        Vector3f at = SunEntity.sunDirection(angle).mul(100.0F);
        float radius = sun.sunRadius(partial);

        pose.pushPose();
        Matrix4f m = pose.last().pose();
        VertexConsumer glow = BUFFERS.getBuffer(GsRenderTypes.glow(FLARE));
        Geo.billboard(m, glow, at.x, at.y, at.z, SunEntity.sunRight(angle), SunEntity.sunUp(angle),
                radius * 1.9F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.82F, 0.46F, 0.85F);
        Geo.billboard(m, glow, at.x, at.y, at.z, SunEntity.sunRight(angle), SunEntity.sunUp(angle),
                radius * 0.95F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.97F, 0.86F, 1.0F);
        BUFFERS.endBatch(GsRenderTypes.glow(FLARE));
        pose.popPose();
    }

    /**
     * Here sa is the time spent in the current stage and age is the entity's lifetime, both in
     * ticks plus the partial tick, so the animations move smoothly between ticks.
     */
    private static void world(PoseStack pose, SunEntity sun, float partial, Vec3 eye, Camera camera) {
        int detail = GsConfig.CLIENT.detail.get();
        int stage = sun.stage();
        float sa = sun.stageAge() + partial;
        float age = sun.tickCount + partial;
        float radius = sun.radius();

        pose.pushPose();
        // Translating by the sun's position minus the eye makes every shape below local to the
        // entity, centred on 0,0,0.
        pose.translate(sun.getX() - eye.x, sun.getY() - eye.y, sun.getZ() - eye.z);
        Matrix4f m = pose.last().pose();

        VertexConsumer floor = BUFFERS.getBuffer(GsRenderTypes.floor());
        scorch(m, floor, radius, stage, sa, age, detail);
        BUFFERS.endBatch(GsRenderTypes.floor());

        // 光束只在阶段2以及阶段3的前30刻绘制。
        if (stage == 2 || (stage == 3 && sa < 30.0F)) {
            // The beam timeline carries on across the stage change, since stage 3 starts at 16.
            // For example, stage 3 at sa 10 gives fired 26, so strength is about 0.15. From stage
            // 3 sa 14 (fired 30), strength is 0 and both helpers return early.
            float fired = stage == 2 ? sa : 16.0F + sa;

            // The textured body is flushed before the plain glow layers, so the glow shells are
            // drawn after it.
            VertexConsumer beam = BUFFERS.getBuffer(GsRenderTypes.glow(BEAM));
            columnBody(m, beam, radius, fired, age, detail);
            BUFFERS.endBatch(GsRenderTypes.glow(BEAM));

            VertexConsumer glow = BUFFERS.getBuffer(GsRenderTypes.glow());
            column(m, glow, radius, fired, age, detail);
            BUFFERS.endBatch(GsRenderTypes.glow());
        }

        pose.popPose();
    }

    /**
     * Builds the untextured beam: three nested tapered shells (core, body, rim), five moving
     * rings, a ground disc and an expanding shock band. All of them are scaled by strength(sa).
     */
    private static void column(Matrix4f m, VertexConsumer vc, float radius, float sa, float age, int detail) {
        float alpha = strength(sa);
        if (alpha <= 0.004F) {
            return;
        }
        // The client detail setting picks the segment count: 40 at 2 or above, 20 at 1, and 12
        // otherwise.
        int segments = detail >= 2 ? 40 : detail == 1 ? 20 : 12;
        float height = 200.0F;

        Geo.columnPlain(m, vc, 0.0F, 0.0F, 0.0F, height, radius * 0.34F, radius * 0.30F, segments, 0.0F,
                CORE[0], CORE[1], CORE[2], alpha, alpha * 0.2F);
        Geo.columnPlain(m, vc, 0.0F, 0.0F, 0.0F, height, radius * 0.70F, radius * 0.58F, segments, 0.0F,
                BODY[0], BODY[1], BODY[2], alpha * 0.7F, alpha * 0.1F);
        Geo.columnPlain(m, vc, 0.0F, 0.0F, 0.0F, height * 0.6F, radius * 1.10F, radius * 0.82F, segments, 0.0F,
                RIM[0], RIM[1], RIM[2], alpha * 0.32F, 0.0F);

        for (int i = 0; i < 5; i++) {
            float span = radius * 4.0F;
            // Each ring's height falls from span toward 0 as age grows, then wraps back to the
            // top, and the five rings are offset by span/5. For example, radius 5 gives span 20,
            // so at age 0 ring 1 sits at 16. Its alpha scales with h/span, so rings dim as they
            // descend.
            float h = span - ((age * 3.2F + i * span / 5) % span);
            float ring = alpha * (h / span) * 0.8F;
            Geo.band(m, vc, Terrain.FLAT, h, radius * 0.72F, radius * 1.05F, segments, 0.0F, 1.0F,
                    CORE[0], CORE[1], CORE[2], ring, 0.0F);
        }

        // The ground disc widens from 1.1 to 1.8 times the radius over the first 14 ticks of fired
        // time, then stays at that size.
        Geo.disc(m, vc, Terrain.FLAT, 0.06F, radius * (1.1F + Math.min(sa, 14.0F) * 0.05F),
                detail >= 2 ? 64 : 32, CORE[0], CORE[1], CORE[2], alpha * 0.6F, 0.0F);

        // The shock band's outer edge starts at 0.4 radius and grows by 0.075 radius per tick,
        // while its alpha falls linearly to 0 at sa 36. At sa 18, for example, it sits at 1.75
        // radius with alpha 0.5.
        float travelled = radius * (0.4F + sa * 0.075F);
        float shock = Math.max(0.0F, 1.0F - sa / 36.0F);
        if (shock > 0.004F) {
            Geo.band(m, vc, Terrain.FLAT, 0.07F, travelled * 0.92F, travelled, detail >= 2 ? 128 : 64, 0.0F, 1.0F,
                    1.0F, 0.94F, 0.76F, shock, 0.0F);
        }
    }

    /**
     * Draws the textured inner beam, narrower than the body shell. It uses the same strength curve
     * and cutoff as column().
     */
    private static void columnBody(Matrix4f m, VertexConsumer vc, float radius, float sa, float age, int detail) {
        float alpha = strength(sa);
        if (alpha <= 0.004F) {
            return;
        }
        Geo.column(m, vc, 0.0F, 0.0F, 0.0F, 200.0F, radius * 0.52F, radius * 0.44F, detail >= 2 ? 40 : 20, 0.0F,
                12.0F, age * 0.22F, 1.0F, 0.90F, 0.66F, alpha * 0.9F, alpha * 0.15F);
    }

    /**
     * Rises linearly to 1 by sa 1.5 and holds there. From sa 4 it falls by 1/26 per tick, reaching
     * 0 at sa 30. Negative sa clamps to 0. For example, sa 0.75 gives 0.5, and sa 17 also gives
     * 0.5.
     */
    private static float strength(float sa) {
        return sa < 4.0F ? Mth.clamp(sa / 1.5F, 0.0F, 1.0F) : Math.max(0.0F, 1.0F - (sa - 4.0F) / 26.0F);
    }

    private static void scorch(Matrix4f m, VertexConsumer vc, float radius, int stage, float sa, float age, int detail) {
        int segments = detail >= 2 ? 128 : 64;
        // Stage 0 warms to 0.3 over 80 ticks, and stage 1 climbs from 0.3 to 1 over 60 ticks.
        // Stage 2 holds at 1, and any other stage cools to 0 over 45 ticks. For example, stage 1
        // at sa 30 gives 0.65.
        float heat = switch (stage) {
            case 0 -> Mth.clamp(sa / 80.0F, 0.0F, 1.0F) * 0.3F;
            case 1 -> 0.3F + 0.7F * Mth.clamp(sa / 60.0F, 0.0F, 1.0F);
            case 2 -> 1.0F;
            default -> Math.max(0.0F, 1.0F - sa / 45.0F);
        };
        if (heat <= 0.004F) {
            return;
        }

        // The pulse swings between 0.8 and 1.0, with one cycle about every 35 ticks.
        float pulse = 0.9F + 0.1F * Mth.sin(age * 0.18F);
        // A thin rim band covers 0.96 to 1 of the radius. A faint filled disc then sits just
        // inside it, slightly lower, at 0.03 instead of 0.04.
        Geo.band(m, vc, Terrain.FLAT, 0.04F, radius * 0.96F, radius, segments, 0.0F, 1.0F,
                RIM[0], RIM[1], RIM[2], heat * pulse, heat * 0.25F);
        Geo.disc(m, vc, Terrain.FLAT, 0.03F, radius * 0.97F, segments, BODY[0], BODY[1] * 0.7F, BODY[2] * 0.4F,
                heat * 0.3F * pulse, 0.0F);
    }
}
