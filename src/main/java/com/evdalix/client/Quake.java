/*
 * Adds camera shake from nearby glaciers while camera angles are computed. render scans the
 * rendered entities, asks from for each glacier's trauma at the eye position, keeps the largest,
 * caps it at CEILING, then adds sine offsets scaled by that trauma to roll, pitch and yaw. Nothing
 * happens unless GsPresence.any(5) holds, a level exists and the game is unpaused.
 */
package com.evdalix.client;

import com.evdalix.GsPresence;
import com.evdalix.entity.GlacierEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Camera shake from nearby rolling glaciers. The strongest glacier in
 * range sets the trauma, which is added on top of the camera angles.
 */
public final class Quake {

    private static final float ROLL = 9f, PITCH = 6.5f, YAW = 3.2f;
    private static final float CEILING = 1.9f;
    private static final float REACH = 3.4f;

    private Quake() {}

    public static void render(ViewportEvent.ComputeCameraAngles event) {
        if (!GsPresence.any(5)) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;

        float partial = (float) event.getPartialTick();
        Vec3 eye = event.getCamera().getPosition();

        float trauma = 0f;
        for (Entity e : level.entitiesForRendering())
            if (e instanceof GlacierEntity g) {
                trauma = Math.max(trauma, from(g, eye, partial));
            }
        // Trauma this small is ignored, so the camera angles are left untouched.
        if (trauma <= 0.002f) return;
        trauma = Math.min(trauma, CEILING);

        // Adding the partial tick lets the shake advance smoothly between ticks.
        float t = level.getGameTime() + partial;
        // Stronger trauma shakes faster as well as harder.
        float f = 0.8f + 1.5f * Mth.clamp(trauma, 0f, 1.6f);
        event.setRoll(event.getRoll()
                + ROLL * trauma * wave(t, 1.7f * f, 2.9f * f));
        event.setPitch(event.getPitch()
                + PITCH * trauma * wave(t, 2.3f * f, 3.7f * f));
        event.setYaw(event.getYaw()
                + YAW * trauma * wave(t, 1.3f * f, 4.1f * f));
    }

    private static float from(GlacierEntity g, Vec3 eye, float partial) {
        // Reach grows with mass, so mass 2 gives a radius of 6.8.
        double reach = g.mass() * REACH;
        double dist = Math.sqrt(g.distanceToSqr(eye.x, eye.y, eye.z));
        if (dist > reach) return 0f;
        float prox = 1f - (float) (dist / reach);
        // Squaring makes the falloff steep: halfway out, prox 0.5 becomes 0.35.
        prox = Mth.clamp(prox * prox * 1.4f, 0f, 1f);

        float age = g.stageAge() + partial;
        float own;
        switch (g.stage()) {
            // Only stage 2 shakes the camera; every other stage gives zero.
            case 0, 1 -> own = 0f;
            case 2 -> {
                // Sharp onset decaying into a longer tail.
                float onset = 1.2f * (float) Math.exp(-age / 5.0);
                float hum = 0.62f * (float) Math.exp(-age / 28.0);
                // At age 0 this is 1.82, just under CEILING at full proximity.
                own = onset + hum;
            }
            default -> own = 0f;
        }
        return own * prox;
    }

    /** Two summed sines whose weights add up to one. */
    private static float wave(float t, float a, float b) {
        return 0.62f * Mth.sin(t * a) + 0.38f * Mth.sin(t * b + 1.7f);
    }
}
