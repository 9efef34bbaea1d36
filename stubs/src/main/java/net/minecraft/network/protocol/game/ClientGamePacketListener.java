// Stand-in for Minecraft's ClientGamePacketListener: what the client does with the game packets the server sends.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    default void handleAddEntity(ClientboundAddEntityPacket packet) {}
    default void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet) {}
    default void handleParticleEvent(ClientboundLevelParticlesPacket packet) {}
    default void handleSoundEvent(ClientboundSoundPacket packet) {}
}
