// Stand-in for Minecraft's VertexFormatElement: one attribute of a vertex (its usage, component count and byte size), written from the mod's calls.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(String usage, int count, int byteSize) {
    public static final VertexFormatElement POSITION = new VertexFormatElement("position", 3, 12);
    public static final VertexFormatElement COLOR = new VertexFormatElement("color", 4, 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement("uv0", 2, 8);
    public static final VertexFormatElement UV1 = new VertexFormatElement("uv1", 2, 4);
    public static final VertexFormatElement UV2 = new VertexFormatElement("uv2", 2, 4);
    public static final VertexFormatElement NORMAL = new VertexFormatElement("normal", 3, 4);
}
