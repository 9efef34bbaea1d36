// Stand-in for Minecraft's VertexSorting: orders primitives by their centres for translucent draws, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.ToDoubleFunction;
import org.joml.Vector3f;

@FunctionalInterface
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(Vector3f::lengthSquared);
    /** The view looks down -z, so a more negative z is further away. */
    VertexSorting ORTHOGRAPHIC_Z = byDistance(c -> -c.z);

    /** Returns the primitive indices in drawing order. */
    int[] sort(Vector3f[] centroids);

    /** Far primitives first, near ones last. */
    static VertexSorting byDistance(ToDoubleFunction<Vector3f> distance) {
        return cs -> {
            Integer[] idx = new Integer[cs.length];
            for (int i = 0; i < idx.length; i++) idx[i] = i;
            Arrays.sort(idx, Comparator.comparingDouble((Integer i) -> distance.applyAsDouble(cs[i])).reversed());
            return Arrays.stream(idx).mapToInt(Integer::intValue).toArray();
        };
    }
}
