// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: tells the client an entity's effect (kind, amplifier, duration, flags).
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId, amplifier, duration;
    private final Holder<MobEffect> effect;
    private final boolean ambient, visible, showIcon;

    /**
     * Ignores blend, which Minecraft's packet keeps as a flag the client reads back.
     */
    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance instance, boolean blend) {
        this.entityId = entityId;
        this.effect = instance.getEffect();
        this.amplifier = instance.getAmplifier();
        this.duration = instance.getDuration();
        this.ambient = instance.isAmbient();
        this.visible = instance.isVisible();
        this.showIcon = instance.showIcon();
    }

    @Override public void handle(ClientGamePacketListener handler) { handler.handleUpdateMobEffect(this); }
    public int getEntityId() { return entityId; }
    public Holder<MobEffect> getEffect() { return effect; }
    public int getEffectAmplifier() { return amplifier; }
    public int getEffectDurationTicks() { return duration; }
    public boolean isEffectAmbient() { return ambient; }
    public boolean isEffectVisible() { return visible; }
    public boolean effectShowsIcon() { return showIcon; }
}
