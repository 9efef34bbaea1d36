// Stand-in for Minecraft's ClientboundSoundPacket: tells the client a sound played in its level (which sound, under which source).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final SoundEvent sound;
    private final SoundSource source;

    public ClientboundSoundPacket(SoundEvent sound, SoundSource source) {
        this.sound = sound;
        this.source = source;
    }

    @Override public void handle(ClientGamePacketListener handler) { handler.handleSoundEvent(this); }
    public SoundEvent getSound() { return sound; }
    public SoundSource getSource() { return source; }
}
