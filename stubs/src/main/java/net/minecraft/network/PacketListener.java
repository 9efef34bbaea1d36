// Stand-in for Minecraft's PacketListener: the receiving side of packets, written from the mod's calls.
package net.minecraft.network;

public interface PacketListener {
}
