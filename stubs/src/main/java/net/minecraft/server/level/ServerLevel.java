// Stand-in for Minecraft's ServerLevel: a server-side Level with its server, players, particle sending and weather, written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, boolean hasSkyLight) {
        super(dimension, hasSkyLight, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities.values()) if (!e.isRemoved() && e.getUUID().equals(uuid)) return e;
        return null;
    }

    public void setDayTime(long time) { dayTime = time; }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        setRainLevel(raining ? 1f : 0f);
    }

    /** Sends particles to every player in the level; counted in {@link #particles} by type id. Returns how many players got them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        countParticle(particles, type, Math.max(1, count));
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(type, x, y, z, (float) dx, (float) dy, (float) dz, (float) speed, count);
        int sent = 0;
        for (ServerPlayer p : players()) { p.connection.send(packet); sent++; }
        return sent;
    }

    /** Counts the sound (Level) and sends it to every player in the level but the one who made it. */
    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        super.playSound(except, x, y, z, sound, source, volume, pitch);
        ClientboundSoundPacket packet = new ClientboundSoundPacket(sound, source);
        for (ServerPlayer p : players()) if (p != except) p.connection.send(packet);
    }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
