// Stand-in for Minecraft's BufferBuilder: takes vertices for one format and mode and counts them (nothing is uploaded), written from the mod's calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.RenderType;

public class BufferBuilder implements VertexConsumer {
    private final String countAs;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder store, VertexFormat.Mode mode, VertexFormat format) { this(store, mode, format, null); }

    /** Stand-in: a builder handed out for a render type adds its vertices under that type's name to RenderType.VERTICES when built. */
    public BufferBuilder(ByteBufferBuilder store, VertexFormat.Mode mode, VertexFormat format, String countAs) {
        this.countAs = countAs;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        vertices++;
        return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    /** Ends the builder; null when no vertex was added. */
    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        if (countAs != null && vertices > 0) RenderType.VERTICES.merge(countAs, vertices, Integer::sum);
        return vertices == 0 ? null : new MeshData(vertices, countAs);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
