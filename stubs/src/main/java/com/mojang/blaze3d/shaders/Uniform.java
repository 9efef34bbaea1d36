// Stand-in for Minecraft's Uniform: a shader uniform with the type and count its shader JSON declares; a set of the wrong type or size is an error, as in GL. Written from the mod's calls.
package com.mojang.blaze3d.shaders;

import java.util.Arrays;
import org.joml.Matrix4f;

public class Uniform extends AbstractUniform {
    private final String name;
    private final String type;
    private final int count;
    private final float[] floats;
    private final int[] ints;

    /** {@code type} is "float", "int" or "matrixNxN", as in the shader JSON. */
    public Uniform(String name, String type, int count) {
        if (!type.equals("float") && !type.equals("int") && !type.matches("matrix[234]x[234]"))
            throw new IllegalArgumentException("Uniform " + name + " has an unknown type " + type);
        this.name = name;
        this.type = type;
        this.count = count;
        this.floats = type.equals("int") ? null : new float[count];
        this.ints = type.equals("int") ? new int[count] : null;
    }

    private void check(String given, int n) {
        if (!type.equals(given) || n != count)
            throw new IllegalStateException("Uniform " + name + " is " + type + "[" + count + "] but was set with " + given + "[" + n + "]");
    }

    private void floats(float... v) { check("float", v.length); System.arraycopy(v, 0, floats, 0, v.length); }
    private void ints(int... v) { check("int", v.length); System.arraycopy(v, 0, ints, 0, v.length); }

    @Override public void set(float x) { floats(x); }
    @Override public void set(float x, float y) { floats(x, y); }
    @Override public void set(float x, float y, float z) { floats(x, y, z); }
    @Override public void set(int x) { ints(x); }

    @Override public void set(Matrix4f m) {
        check("matrix4x4", 16);
        m.get(floats);
    }

    /** Loads the JSON's default values (given as numbers) into this uniform. */
    public void setDefaults(double[] values) {
        if (values.length != count) throw new IllegalArgumentException("Uniform " + name + " declares count " + count + " but gives " + values.length + " values");
        for (int i = 0; i < count; i++) {
            if (ints != null) ints[i] = (int) values[i];
            else floats[i] = (float) values[i];
        }
    }

    @Override public String toString() {
        return name + ":" + type + (ints != null ? Arrays.toString(ints) : Arrays.toString(floats));
    }
}
