// Stand-in for Minecraft's PoseStack: a stack of model matrices and their normal matrices, doing the math with JOML, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        // Normals transform by the inverse transpose; for a scale that is the reciprocal scale.
        if (x == y && y == z) {
            if (x < 0f) p.normal.scale(-1f);
        } else if (x != 0f && y != 0f && z != 0f) {
            p.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    public void mulPose(Quaternionf q) {
        Pose p = last();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }

    public void mulPose(Matrix4f m) {
        Pose p = last();
        p.pose.mul(m);
        Matrix3f n = new Matrix3f(m);
        if (Math.abs(n.determinant()) > 1e-12f) p.normal.mul(n.invert().transpose());
    }

    public void pushPose() { poses.push(last().copy()); }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("popPose without a matching pushPose");
        poses.pop();
    }

    public Pose last() { return poses.peek(); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }
}
