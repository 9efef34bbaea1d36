// Stand-in for Minecraft's ByteBufferBuilder: the store vertex builders write into; here it only keeps its size, as nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {

    public ByteBufferBuilder(int capacity) {}

    @Override public void close() {}
}
