// Stand-in for Minecraft's CompoundTag: a string-keyed map of saved values, written from the mod's calls.
package net.minecraft.nbt;

import java.util.*;

/**
 * Keeps plain Java values instead of Tag objects and can store only ints, floats, int arrays and
 * UUIDs, unlike Minecraft's CompoundTag.
 */
public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putInt(String k, int v) { values.put(k, v); }
    public void putFloat(String k, float v) { values.put(k, v); }
    public void putIntArray(String k, int[] v) { values.put(k, v.clone()); }
    public void putUUID(String k, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        values.put(k, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    private Number num(String k) { return values.get(k) instanceof Number n ? n : 0; }
    public int getInt(String k) { return num(k).intValue(); }
    public float getFloat(String k) { return num(k).floatValue(); }
    public double getDouble(String k) { return num(k).doubleValue(); }
    /**
     * True only for a stored Boolean, which nothing here can store, whereas Minecraft reads any
     * nonzero number as true.
     */
    public boolean getBoolean(String k) { return values.get(k) instanceof Boolean b && b; }
    public int[] getIntArray(String k) { return values.get(k) instanceof int[] a ? a : new int[0]; }
    public boolean hasUUID(String k) { return values.get(k) instanceof int[] a && a.length == 4; }
    public UUID getUUID(String k) {
        int[] a = getIntArray(k);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public boolean contains(String k) { return values.containsKey(k); }

    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        values.forEach((k, v) -> out.values.put(k, v instanceof CompoundTag c ? c.copy() : v instanceof int[] a ? a.clone() : v));
        return out;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c) || c.values.size() != values.size()) return false;
        for (Map.Entry<String, Object> e : values.entrySet())
            if (!Objects.deepEquals(e.getValue(), c.values.get(e.getKey()))) return false;
        return true;
    }
    @Override public int hashCode() {
        int h = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        return h;
    }
    @Override public String toString() {
        StringJoiner j = new StringJoiner(",", "{", "}");
        values.forEach((k, v) -> j.add(k + ":" + (v instanceof int[] a ? "[I;" + Arrays.toString(a).replaceAll("[\\[\\] ]", "") + "]"
                : v instanceof Float ? v + "f" : v instanceof Boolean b ? (b ? "1b" : "0b") : v.toString())));
        return j.toString();
    }
}
