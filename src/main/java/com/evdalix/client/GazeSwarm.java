package com.evdalix.client;

import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.GazeEntity;
import com.evdalix.registry.GsEffects;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The swarm around whatever the eye holds: violet motes circling each transfixed body under an
 * open gaze, with a thread of light running up from it toward the eye.
 *
 * <p>The client is never told whom the gaze holds. It sees only what the gaze covers and the
 * transfixed effect sent to it, so those two together stand for "held".
 */
public final class GazeSwarm {
    private GazeSwarm() {}

    private static final float[] MOTE = {0.62f, 0.30f, 0.94f};
    private static final float[] HOT = {0.86f, 0.62f, 1.00f};

    /** Farthest distance at which a swarm is drawn, the same as the eye's. */
    private static final double VIEW = 480d;

    private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(65536);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(BUILDER);

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!GsPresence.any(GsPresence.GAZE)) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        int detail = GsConfig.CLIENT.detail.get();
        // The camera only exposes a left vector, so it is negated to get right.
        Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1f);
        Vector3f up = new Vector3f(camera.getUpVector());
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        Matrix4f m = pose.last().pose();

        VertexConsumer vc = null;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof GazeEntity gaze)) continue;
            if (gaze.distanceToSqr(eye.x, eye.y, eye.z) > VIEW * VIEW) continue;
            float open = gaze.open(partial);
            if (open <= 0.004f) continue;
            float age = gaze.tickCount + partial;
            for (LivingEntity body : heldBy(gaze, level)) {
                // The buffer is taken only once there is a body to draw around.
                if (vc == null) vc = BUFFERS.getBuffer(GsRenderTypes.glow());
                swarm(m, vc, body, eye, right, up, age, open, detail);
            }
        }
        if (vc != null) BUFFERS.endBatch(GsRenderTypes.glow());
        pose.popPose();
    }

    /** Motes circling one body, each on its own hashed orbit, and the thread rising from it. */
    private static void swarm(Matrix4f m, VertexConsumer vc, LivingEntity body, Vec3 eye,
                              Vector3f right, Vector3f up, float age, float open, int detail) {
        int seed = body.getId();
        float x = (float) (body.getX() - eye.x);
        float y = (float) (body.getY() - eye.y);
        float z = (float) (body.getZ() - eye.z);
        float h = body.getBbHeight();
        // 24 motes at full detail, 12 at 1, 6 at 0.
        int count = detail >= 2 ? 24 : detail == 1 ? 12 : 6;
        for (int i = 0; i < count; i++) {
            // Alternate motes circle the other way.
            float turn = (i % 2 == 0 ? 1f : -1f) * (0.05f + 0.08f * StillCrystals.rnd(seed, 100 + i));
            float a = Mth.TWO_PI * StillCrystals.rnd(seed, i) + age * turn;
            float reach = body.getBbWidth() * 0.9f + 0.6f + 0.5f * StillCrystals.rnd(seed, 200 + i);
            float lift = h * StillCrystals.rnd(seed, 300 + i) + 0.2f * Mth.sin(age * 0.1f + i);
            float half = 0.06f + 0.08f * StillCrystals.rnd(seed, 400 + i);
            float[] tint = i % 4 == 0 ? HOT : MOTE;
            // Each mote flickers out of step with its neighbours, between 0.2 and 1 of the opening.
            float alpha = open * (0.6f + 0.4f * Mth.sin(age * 0.2f + i * 1.7f));
            Geo.billboard(m, vc, x + Mth.cos(a) * reach, y + lift, z + Mth.sin(a) * reach, right, up, half,
                    0f, 0f, 1f, 1f, tint[0], tint[1], tint[2], alpha);
        }
        // The thread runs 24 blocks up from the crown, fading toward the eye in the sky. The
        // camera sits at the origin of these coordinates.
        Geo.strand(m, vc, new Vector3f(x, y + h, z), new Vector3f(x, y + h + 24f, z), new Vector3f(),
                0.05f, MOTE[0], MOTE[1], MOTE[2], open * 0.6f, 0f);
    }

    /**
     * The entity the eye watches: the local player while it stares back, transfixed under the
     * gaze; otherwise the held body nearest the gaze's foot; null when nothing is held.
     */
    public static Entity watched(GazeEntity gaze, ClientLevel level) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me != null && held(gaze, me)) return me;
        Entity best = null;
        double nearest = Double.MAX_VALUE;
        for (LivingEntity living : heldBy(gaze, level)) {
            double d = living.distanceToSqr(gaze.getX(), gaze.getY(), gaze.getZ());
            // Strict, so on a tie the first found stays.
            if (d < nearest) {
                nearest = d;
                best = living;
            }
        }
        return best;
    }

    private static boolean held(GazeEntity gaze, LivingEntity living) {
        return gaze.covers(living) && GsEffects.transfixed(living);
    }

    private static List<LivingEntity> heldBy(GazeEntity gaze, ClientLevel level) {
        float r = gaze.radius();
        // The same box the gaze searches: 8 below its foot to 32 above, the radius around.
        AABB box = new AABB(gaze.getX() - r, gaze.getY() - 8, gaze.getZ() - r,
                gaze.getX() + r, gaze.getY() + 32, gaze.getZ() + r);
        return level.getEntitiesOfClass(LivingEntity.class, box, l -> held(gaze, l));
    }
}
