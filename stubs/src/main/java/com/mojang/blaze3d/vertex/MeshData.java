// Stand-in for Minecraft's MeshData: a finished batch of vertices ready to draw, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** {@code counted} names the render type the vertices were counted under as they were built, or null for an immediate draw. */
public record MeshData(int vertexCount, String counted) implements AutoCloseable {
    @Override public void close() {}
}
