// Stand-in for Minecraft's Tesselator: the shared builder for immediate draws, written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static Tesselator instance;
    private final ByteBufferBuilder store;

    public Tesselator(int capacity) { store = new ByteBufferBuilder(capacity); }
    public Tesselator() { this(786432); }

    public static Tesselator getInstance() {
        if (instance == null) instance = new Tesselator();
        return instance;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) { return new BufferBuilder(store, mode, format); }
}
