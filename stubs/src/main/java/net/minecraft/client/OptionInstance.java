// Stand-in for Minecraft's OptionInstance: one settable game option, written from the mod's calls.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T value) { this.key = key; this.value = value; }
    public T get() { return value; }
    public void set(T value) { this.value = value; }
    @Override public String toString() { return key + "=" + value; }
}
