// Stand-in for Minecraft's ClientPacketListener: applies what the server sends to the client level, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;
    private final Set<Integer> seen = new HashSet<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
        // Takes packets straight from the server player's connection object, not over a network
        // connection as Minecraft's listener does.
        serverPlayer.connection.receiver = packet -> ((Packet) packet).handle(this);
    }

    private ClientLevel level() { return minecraft.level; }

    @Override public void handleAddEntity(ClientboundAddEntityPacket p) {
        ClientLevel level = level();
        // A spawn with the server player's own id becomes the LocalPlayer; Minecraft makes its
        // local player at login instead.
        Entity e = p.getId() == serverPlayer.getId() ? (minecraft.player = new LocalPlayer(minecraft, level, serverPlayer.getScoreboardName())) : p.getType().create(level);
        if (e == null) return;
        e.setId(p.getId());
        e.setUUID(p.getUUID());
        e.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        e.setOldPosAndRot();
        e.setDeltaMovement(p.getXa(), p.getYa(), p.getZa());
        e.setYHeadRot(p.getYHeadRot());
        level.addEntity(e);
    }

    @Override public void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket p) {
        if (level() != null && level().getEntity(p.getEntityId()) instanceof LivingEntity living)
            living.forceAddEffect(new MobEffectInstance(p.getEffect(), p.getEffectDurationTicks(), p.getEffectAmplifier(),
                    p.isEffectAmbient(), p.isEffectVisible(), p.effectShowsIcon()), null);
    }

    @Override public void handleParticleEvent(ClientboundLevelParticlesPacket p) {
        if (level() == null) return;
        var random = level().random;
        if (p.getCount() == 0) {
            double s = p.getMaxSpeed();
            level().addParticle(p.getParticle(), p.getX(), p.getY(), p.getZ(), p.getXDist() * s, p.getYDist() * s, p.getZDist() * s);
            return;
        }
        for (int i = 0; i < p.getCount(); i++)
            level().addParticle(p.getParticle(), p.getX() + random.nextGaussian() * p.getXDist(), p.getY() + random.nextGaussian() * p.getYDist(),
                    p.getZ() + random.nextGaussian() * p.getZDist(), random.nextGaussian() * p.getMaxSpeed(),
                    random.nextGaussian() * p.getMaxSpeed(), random.nextGaussian() * p.getMaxSpeed());
    }

    /**
     * Passes only the sound's id and source; Minecraft's handler plays it at the packet's position
     * with its volume, pitch and seed.
     */
    @Override public void handleSoundEvent(ClientboundSoundPacket p) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(p.getSound().getLocation(), p.getSource()));
    }

    /**
     * What the network brings each tick, sent straight across: a spawn for each new server entity (with all its synced
     * data), changed synced data, effects that differ, and removals.
     */
    public void sync() {
        // Reads the server level in the same process each tick instead of receiving packets, and
        // swaps in a fresh client level when the player changes level.
        ServerLevel sl = serverPlayer.serverLevel();
        if (level() == null || level().source != sl) {
            minecraft.level = new ClientLevel(minecraft, sl);
            minecraft.particleEngine.setLevel(minecraft.level);
            minecraft.player = null;
            seen.clear();
        }
        ClientLevel level = level();
        level.tickTime();
        Set<Integer> live = new HashSet<>();
        for (Entity src : sl.getAllEntities()) {
            if (src.isRemoved()) continue;
            live.add(src.getId());
            Entity copy = level.getEntity(src.getId());
            List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> data;
            if (copy == null) {
                if (!seen.add(src.getId())) continue; // the client let it go by itself; the server sends it once
                handleAddEntity((ClientboundAddEntityPacket) src.getAddEntityPacket(new ServerEntity(sl, src)));
                copy = level.getEntity(src.getId());
                if (copy == null) continue;
                data = src.getEntityData().getNonDefaultValues();
                src.getEntityData().packDirty();
            } else data = src.getEntityData().packDirty();
            if (data != null) copy.getEntityData().assignValues(data);
            if (src instanceof LivingEntity l && copy instanceof LivingEntity c) syncEffects(l, c);
        }
        for (Entity copy : new ArrayList<>(level.entitiesForRendering()))
            if (!live.contains(copy.getId())) level.removeEntity(copy.getId(), Entity.RemovalReason.DISCARDED);
        if (minecraft.player != null) minecraft.player.gameMode = serverPlayer.gameMode.getGameModeForPlayer();
    }

    private void syncEffects(LivingEntity src, LivingEntity copy) {
        for (MobEffectInstance e : src.getActiveEffects()) {
            MobEffectInstance mine = copy.getEffect(e.getEffect());
            if (mine == null || mine.getAmplifier() != e.getAmplifier() || mine.getDuration() != e.getDuration())
                handleUpdateMobEffect(new ClientboundUpdateMobEffectPacket(src.getId(), e, false));
        }
        for (MobEffectInstance e : new ArrayList<>(copy.getActiveEffects()))
            if (!src.hasEffect(e.getEffect())) copy.removeEffect(e.getEffect());
    }

    /** Puts a client copy where the server has it, after the copy's own tick (its previous place stays for interpolation). */
    public void follow(Entity copy) {
        // Copies place, motion and health straight from the server entity; Minecraft moves client
        // copies from movement packets and lerps toward them.
        Entity src = copy.level() == null ? null : serverPlayer.serverLevel().getEntity(copy.getId());
        if (src == null) return;
        copy.setPos(src.getX(), src.getY(), src.getZ());
        copy.setYRot(src.getYRot());
        copy.setXRot(src.getXRot());
        copy.setDeltaMovement(src.getDeltaMovement());
        copy.setOnGround(src.onGround());
        if (src instanceof LivingEntity l && copy instanceof LivingEntity c) {
            c.yHeadRot = l.yHeadRot;
            c.yBodyRot = l.yBodyRot;
            c.setHealth(l.getHealth());
        }
    }
}
