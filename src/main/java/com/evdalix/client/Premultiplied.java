package com.evdalix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Hands every vertex on to another consumer with its colour multiplied by its alpha, for the
 * additive glow types: under additive blending the alpha alone would not fade a colour out.
 */
public final class Premultiplied implements VertexConsumer {
    private final VertexConsumer inner;

    public Premultiplied(VertexConsumer inner) {
        this.inner = inner;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        inner.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        // Float colours arrive here too. Glints ask for alpha above 1, so it is clamped and a
        // colour never overflows past white.
        int k = Math.min(255, Math.max(0, a));
        inner.setColor(r * k / 255, g * k / 255, b * k / 255, k);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        inner.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        inner.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        inner.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        inner.setNormal(x, y, z);
        return this;
    }
}
