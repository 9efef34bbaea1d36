// Stand-in for Minecraft's DefaultVertexFormat: the vertex formats the mod and the stand-in renderer draw with.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    public static final VertexFormat POSITION = VertexFormat.builder().add("Position", VertexFormatElement.POSITION).build();
    public static final VertexFormat POSITION_TEX = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION).add("UV0", VertexFormatElement.UV0).build();
    public static final VertexFormat POSITION_TEX_COLOR = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION).add("UV0", VertexFormatElement.UV0)
            .add("Color", VertexFormatElement.COLOR).build();
    /**
     * Minecraft's BLOCK and NEW_ENTITY formats end with one byte of padding after Normal; this
     * stub lists elements only, with no sizes or padding.
     */
    public static final VertexFormat BLOCK = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION).add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0).add("UV2", VertexFormatElement.UV2)
            .add("Normal", VertexFormatElement.NORMAL).build();
    public static final VertexFormat NEW_ENTITY = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION).add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0).add("UV1", VertexFormatElement.UV1)
            .add("UV2", VertexFormatElement.UV2).add("Normal", VertexFormatElement.NORMAL).build();
}
