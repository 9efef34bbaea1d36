// Stand-in for Minecraft's ArmorStand: a stand that breaks when a player hits it and takes no effects, written from the mod's calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public ArmorStand(Level level, double x, double y, double z) { this(EntityType.ARMOR_STAND, level); setPos(x, y, z); }

    @Override public boolean canBeAffected(MobEffectInstance inst) { return false; }
    @Override public boolean isPushable() { return false; }

    /** Only a kill, fire or a player's blow harms it: fire wears it down, a blow or kill breaks it. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved()) return false;
        if (bypassesInvulnerability(source)) { kill(); return true; }
        if (isInvulnerableTo(source)) return false;
        if (isFire(source)) {
            setHealth(getHealth() - amount * 0.15f);
            if (getHealth() <= 0.5f) kill();
            return true;
        }
        if (source.getEntity() instanceof Player) { kill(); return true; }
        return false;
    }

    @Override public void kill() { remove(RemovalReason.KILLED); }
}
