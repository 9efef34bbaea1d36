// Stand-in for Minecraft's Zombie: a 20-health undead monster the console can summon, groaning now and then, written from the host's needs.
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private int ambientSoundTime;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3.0);
        setHealth(getMaxHealth());
    }

    /** A living zombie groans now and then on the server: likelier each tick since the last, never within 80 ticks of it. */
    @Override
    public void baseTick() {
        super.baseTick();
        if (!level().isClientSide && isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -80;
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1f, 1f);
        }
    }
}
