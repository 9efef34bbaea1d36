// Stand-in for Minecraft's VertexConsumer: the sink vertices are written into, one element at a time, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int r, int g, int b, int a);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f m, float x, float y, float z) {
        Vector3f p = m.transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x, p.y, p.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
    }

    default VertexConsumer setColor(int argb) { return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24); }
    default VertexConsumer setOverlay(int packed) { return setUv1(packed & 0xFFFF, packed >>> 16); }
    default VertexConsumer setLight(int packed) { return setUv2(packed & 0xFFFF, packed >>> 16); }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        if (n.lengthSquared() > 0f) n.normalize();
        return setNormal(n.x, n.y, n.z);
    }
}
