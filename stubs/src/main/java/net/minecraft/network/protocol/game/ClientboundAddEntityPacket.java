// Stand-in for Minecraft's ClientboundAddEntityPacket: tells the client an entity (type, id, UUID, place, turn, motion) appeared.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x, y, z, xa, ya, za;
    private final float xRot, yRot, yHeadRot;

    public ClientboundAddEntityPacket(Entity entity, ServerEntity tracker) { this(entity, tracker, 0); }

    public ClientboundAddEntityPacket(Entity entity, ServerEntity tracker, int data) {
        this(entity.getId(), entity.getUUID(), entity.getX(), entity.getY(), entity.getZ(), entity.getXRot(), entity.getYRot(),
                entity.getType(), data, entity.getDeltaMovement(), entity.getYHeadRot());
    }

    /**
     * Keeps motion and angles exact and drops data, whereas Minecraft's packet stores data, clamps
     * each motion part to ±3.9 and packs each angle into a byte.
     */
    public ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot, EntityType<?> type, int data, Vec3 motion, double yHeadRot) {
        this.id = id; this.uuid = uuid; this.x = x; this.y = y; this.z = z; this.xRot = xRot; this.yRot = yRot;
        this.type = type; this.xa = motion.x; this.ya = motion.y; this.za = motion.z; this.yHeadRot = (float) yHeadRot;
    }

    @Override public void handle(ClientGamePacketListener handler) { handler.handleAddEntity(this); }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getXa() { return xa; }
    public double getYa() { return ya; }
    public double getZa() { return za; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public float getYHeadRot() { return yHeadRot; }
}
