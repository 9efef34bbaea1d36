// Stand-in for Minecraft's VertexFormatElement: one attribute of a vertex, written from the mod's calls.
package com.mojang.blaze3d.vertex;

public enum VertexFormatElement {
    POSITION, COLOR, UV0, UV1, UV2, NORMAL
}
