// Stand-in for Minecraft's VertexFormat: a named, ordered list of vertex elements and the primitive modes, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub keeps only element names and their order; Minecraft's VertexFormat also records each
 * element's byte offset and the size of a whole vertex.
 */
public final class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;

    private VertexFormat(List<VertexFormatElement> elements, List<String> names) {
        this.elements = List.copyOf(elements);
        this.names = List.copyOf(names);
    }

    public static Builder builder() { return new Builder(); }
    @Override public String toString() { return "VertexFormat" + names; }

    public static final class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();

        public Builder add(String name, VertexFormatElement element) {
            if (names.contains(name) || elements.contains(element)) throw new IllegalStateException("duplicate vertex element " + name);
            names.add(name);
            elements.add(element);
            return this;
        }

        public VertexFormat build() { return new VertexFormat(elements, names); }
    }

    public enum Mode {
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) { this.primitiveLength = primitiveLength; }
    }
}
