// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; sent packets go to the client mirror when one listens.
package net.minecraft.server.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Stand-in: where sent packets go (the client mirror sets this); null drops them after counting. */
    public volatile Consumer<Packet<?>> receiver;
    /** Stand-in: packets sent, counted by class name. */
    public final Map<String, Integer> sent = new LinkedHashMap<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {}

    public void send(Packet<?> packet) {
        synchronized (sent) { sent.merge(packet.getClass().getSimpleName(), 1, Integer::sum); }
        Consumer<Packet<?>> r = receiver;
        if (r != null) r.accept(packet);
    }
}
