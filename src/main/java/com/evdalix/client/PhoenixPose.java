package com.evdalix.client;

import com.evdalix.entity.PhoenixEntity;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The phoenix's pose on one frame, built from its flight path: a body frame
 * along the motion, a size, a wing extension and both wings' joints.
 */
public final class PhoenixPose {
    /** Ticks per wing beat. */
    private static final float STROKE = 18.0f;
    /** Upward bias of the body frame, and its outward lean on steep climbs. */
    private static final float BANK = 0.2f;
    /** Visual scale over the base mesh. */
    private static final float SIZE = 3.0f;

    /** Center of the body along the flight path. */
    public final Vector3f at = new Vector3f();
    /** Unit direction of flight. */
    public final Vector3f fwd = new Vector3f();
    /** Unit arm plane "up"; fwd×up is {@link #right}. */
    public final Vector3f up = new Vector3f();
    /**
     * Unit fwd × up, so with fwd and up it forms an orthonormal frame.
     */
    public final Vector3f right = new Vector3f();
    /** Multiplied into the wing span. */
    public float scale = 1.0f;
    /** Wing translucency: faded in at the start of the flight, in and out for the ghost. */
    public float alpha = 1.0f;
    /** Wing extension: 1 = fully spread, 0 = wings gathered. */
    public float spread = 1.0f;
    /** The beat's sine in [-1,1]. */
    public float stroke;
    /** Per wing: the arm root (shoulder). */
    public final Vector3f[] shoulder = {new Vector3f(), new Vector3f()};
    /** Per wing: the wrist, where the feathers fan out. */
    public final Vector3f[] wrist = {new Vector3f(), new Vector3f()};
    /** Per wing: the wingtip. */
    public final Vector3f[] tip = {new Vector3f(), new Vector3f()};
    /** Per wing: the outward arm direction (unit). */
    public final Vector3f[] arm = {new Vector3f(), new Vector3f()};
    /** Per wing: the hand direction (unit). */
    public final Vector3f[] hand = {new Vector3f(), new Vector3f()};
    /** Per wing: surface normal (unit). */
    public final Vector3f[] normal = {new Vector3f(), new Vector3f()};

    private PhoenixPose() {}

    /** Pose at the given age of the live flight. */
    public static PhoenixPose flight(PhoenixEntity phoenix, float age) {
        Vector3f orbit = phoenix.start();
        float phase = phoenix.entry();
        float volts = phoenix.turn();
        PhoenixPose pose = new PhoenixPose();
        frame(pose, orbit, phase, volts, age);

        // Flaring in at the start; folding the wings at the end.
        if (age < 24.0f) {
            float u = age / 24.0f;
            // Scale reaches full at u = 1/1.3, about age 18.5; alpha reaches 1 at age 10.9; spread
            // starts opening at age 8.4.
            pose.scale = 0.35f + 0.65f * PhoenixEntity.smooth(clamp01(u * 1.3f));
            pose.alpha = clamp01(u * 2.2f);
            pose.spread = PhoenixEntity.smooth(clamp01((u - 0.35f) / 0.65f));
        } else if (age >= 222.0f) {
            float u = (age - 222.0f) / 14.0f;
            // Wings fold to 0.15 spread within the first 35% of the last 14 ticks, by about age
            // 226.9.
            pose.spread = 1.0f - 0.85f * PhoenixEntity.smooth(clamp01(u / 0.35f));
        }
        // Applied after the flare, so scale runs from 1.05 up to 3.
        pose.scale *= SIZE;

        wings(pose, amplitude(age), age);
        return pose;
    }

    /**
     * The ghost image in the sky: wings spreading, drifting upward and fading.
     *
     * @param since ticks into the ghost's rise.
     * @param back  the direction used as the pose's "up".
     */
    public static PhoenixPose ghost(float since, Vector3f back) {
        PhoenixPose pose = new PhoenixPose();
        float u = clamp01(since / 44.0f);
        // Same ease-out as PhoenixParticles.smoothFade: since 22 gives u 0.5 and a rise of 25.5.
        float rise = 34.0f * (1.0f - (1.0f - u) * (1.0f - u));
        pose.at.set(0, 4.0f + rise, 0);
        pose.fwd.set(0, 1, 0);
        pose.up.set(back).normalize();
        pose.right.set(pose.fwd).cross(pose.up).normalize();
        pose.scale = 2.8f + 0.7f * u;
        pose.spread = PhoenixEntity.smooth(clamp01(since / 12.0f));
        // Fades in over 6 ticks, then out from 18 to 42.
        pose.alpha = clamp01(since / 6.0f) * (1.0f - PhoenixEntity.smooth(clamp01((since - 18.0f) / 24.0f)));
        // The beat amplitude shrinks to 0 as the ghost finishes rising.
        wings(pose, 0.45f * (1.0f - u), since * 0.7f + 4.0f);
        return pose;
    }

    /** Derive the along-path frame at `age` (±0.5 t-offsets sample velocity). */
    private static void frame(PhoenixPose pose, Vector3f orbit, float phase, float volts, float age) {
        Vector3f here = PhoenixEntity.at(age, orbit, phase, volts);
        // A central difference; only its direction is used, so the 0.5 step scales nothing.
        Vector3f ahead = PhoenixEntity.at(age + 0.5f, orbit, phase, volts);
        Vector3f behind = PhoenixEntity.at(age - 0.5f, orbit, phase, volts);
        pose.at.set(here);

        Vector3f motion = ahead.sub(behind, new Vector3f());
        // A stationary path falls back to facing straight up instead of normalizing a zero vector.
        if (motion.lengthSquared() < 1e-6f) { motion.set(0, 1, 0); }
        motion.normalize();
        pose.fwd.set(motion);

        // The second difference approximates acceleration; with its along-motion part removed
        // below, it points into the turn.
        Vector3f second = PhoenixEntity.at(age + 1.0f, orbit, phase, volts)
                .add(PhoenixEntity.at(age - 1.0f, orbit, phase, volts))
                .sub(here.mul(2.0f, new Vector3f()));
        Vector3f planar = second.sub(motion.mul(motion.dot(second), new Vector3f()));
        // climb is 0 in level flight and 1 going straight up, so the lean toward the centre is at
        // most 0.3.
        float climb = motion.y * motion.y;
        Vector3f center = new Vector3f(
                net.minecraft.util.Mth.cos(phase), 0.0f, net.minecraft.util.Mth.sin(phase));
        Vector3f reference = new Vector3f(0, BANK, 0).add(planar).add(center.mul(BANK * climb * 1.5f));
        // Removes the motion component so up stays perpendicular to fwd.
        Vector3f plane = reference.sub(motion.mul(motion.dot(reference), new Vector3f()));
        // When the reference is parallel to motion, the x axis is used instead.
        if (plane.lengthSquared() < 1e-8f) {
            Vector3f axis = new Vector3f(1, 0, 0);
            plane.set(axis.sub(motion.mul(motion.x, new Vector3f())));
        }
        pose.up.set(plane.normalize());
        pose.right.set(motion).cross(pose.up).normalize(); // motion × up
    }

    /** Wing-beat amplitude over the flight: gentle, strong, gliding, strong again, and 0 at the end. */
    private static float amplitude(float age) {
        // cruise stays within 0.2 to 0.58, using only the positive half of a sine with a period of
        // about 84 ticks.
        float cruise = 0.2f + 0.38f * (float) Math.pow(
                Math.max(0.0f, net.minecraft.util.Mth.sin(age * 0.075f)), 2.0);
        float strength = 0.25f;
        // Each blend ramps over 8 ticks centred on its time, and later blends override earlier
        // ones, so keep them in time order.
        strength = blend(age, 24.0f, strength, 0.75f);
        strength = blend(age, 54.0f, strength, cruise);
        strength = blend(age, 198.0f, strength, 0.9f);
        return blend(age, 222.0f, strength, 0.0f);
    }

    private static float blend(float age, float at, float from, float to) {
        // At age = at, u is smooth(0.5), halfway between from and to.
        float u = PhoenixEntity.smooth(clamp01((age - at + 4.0f) / 8.0f));
        return net.minecraft.util.Mth.lerp(u, from, to);
    }

    /** Build both wings' joints for the current amplitude, spread and phase. */
    private static void wings(PhoenixPose pose, float amp, float age) {
        float sc = pose.scale;
        float open = pose.spread;
        // 2π per STROKE, one full beat every 18 ticks.
        float theta = age * 6.2831855f / STROKE;
        pose.stroke = net.minecraft.util.Mth.sin(theta);
        for (int w = 0; w < 2; w++) {
            // Wing 0 lies on the +right side; wing 1 mirrors it.
            float sgn = w == 0 ? 1.0f : -1.0f;
            Vector3f s = new Vector3f(pose.at)
                    .add(new Vector3f(pose.right).mul(sgn * 0.5f * sc))
                    .add(new Vector3f(pose.up).mul(0.2f * sc));

            // Open wings beat around 0.1 rad; folded ones droop to -0.55 and sweep back to a yaw
            // of 1.3.
            float elevation = open * (0.1f + amp * net.minecraft.util.Mth.sin(theta)) - (1.0f - open) * 0.55f;
            float yaw = 0.15f + (1.0f - open) * 1.15f;
            Vector3f armDir = direction(pose, sgn, elevation, yaw);
            // The arm is 3 × scale long, shortened to 60% when folded.
            Vector3f wrist = new Vector3f(s).add(new Vector3f(armDir).mul(3.0f * sc * net.minecraft.util.Mth.lerp(open, 0.6f, 1.0f)));

            // The hand lags the arm by one radian of the beat and stretches 3.3 × scale, or 55% of
            // that when folded.
            float elevationH = elevation + open * amp * 0.55f * net.minecraft.util.Mth.sin(theta - 1.0f) - (1.0f - open) * 0.2f;
            float yawH = yaw + 0.3f + (1.0f - open) * 0.5f;
            Vector3f handDir = direction(pose, sgn, elevationH, yawH);
            Vector3f tip = new Vector3f(wrist).add(new Vector3f(handDir).mul(3.3f * sc * net.minecraft.util.Mth.lerp(open, 0.55f, 1.0f)));

            pose.shoulder[w].set(s);
            pose.wrist[w].set(wrist);
            pose.tip[w].set(tip);
            pose.arm[w].set(armDir);
            pose.hand[w].set(handDir);
            Vector3f normal = new Vector3f(armDir).cross(pose.fwd);
            // An arm parallel to fwd gives a zero cross product, so up stands in.
            if (normal.lengthSquared() < 1e-6f) { normal.set(pose.up); }
            pose.normal[w].set(normal.normalize());
        }
    }

    /** A unit bone direction: swept outward/up, then back by {@code aft}. */
    private static Vector3f direction(PhoenixPose pose, float sgn, float elevation, float aft) {
        // With right, up and fwd orthonormal this is already unit; the normalize only absorbs
        // rounding.
        Vector3f outward = new Vector3f(pose.right).mul(sgn * net.minecraft.util.Mth.cos(elevation))
                .add(new Vector3f(pose.up).mul(net.minecraft.util.Mth.sin(elevation)));
        outward.mul(net.minecraft.util.Mth.cos(aft)).sub(new Vector3f(pose.fwd).mul(net.minecraft.util.Mth.sin(aft)));
        return outward.normalize();
    }

    /** A point along a wing: 0 at the shoulder, 1 at the tip; bends at the wrist. */
    public Vector3f along(int wing, float fraction) {
        // A fraction of 0.5 is exactly the wrist; values outside [0,1] extrapolate past the
        // shoulder or tip.
        if (fraction <= 0.5f) {
            return new Vector3f(shoulder[wing]).lerp(wrist[wing], fraction * 2.0f);
        }
        return new Vector3f(wrist[wing]).lerp(tip[wing], (fraction - 0.5f) * 2.0f);
    }

    private static float clamp01(float value) {
        // NaN fails both tests and comes back unchanged.
        return value < 0.0f ? 0.0f : (value > 1.0f ? 1.0f : value);
    }
}
