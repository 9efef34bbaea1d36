// Stand-in for Minecraft's ByteBufferBuilder: the store vertex builders write into; here it only keeps its size, as nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }

    public int capacity() { return capacity; }
    @Override public void close() {}
}
