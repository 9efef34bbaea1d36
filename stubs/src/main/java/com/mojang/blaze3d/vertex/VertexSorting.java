// Stand-in for Minecraft's VertexSorting: the order for translucent draws that goes with a projection, written from the mod's calls.
package com.mojang.blaze3d.vertex;

public enum VertexSorting {
    DISTANCE_TO_ORIGIN, ORTHOGRAPHIC_Z
}
