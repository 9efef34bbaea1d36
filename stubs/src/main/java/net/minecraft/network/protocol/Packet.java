// Stand-in for Minecraft's Packet: a message from one side to the other, handled by a listener, written from the mod's calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T handler);
}
