// Stand-in for Minecraft's EntityDataSerializer: how a synced value is copied to another side, written from the mod's calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    T copy(T value);
}
