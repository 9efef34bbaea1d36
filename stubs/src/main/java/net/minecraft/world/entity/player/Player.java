// Stand-in for Minecraft's Player: a named living entity with abilities and an open menu, written from the mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final String name;
    protected final Abilities abilities = new Abilities();
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
    }

    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}
    /** Creative mode is what lets a player build instantly; a game-mode owning subclass may say more. */
    public boolean isCreative() { return abilities.instabuild; }
    @Override public boolean isSpectator() { return false; }
    public String getScoreboardName() { return name; }
    @Override public Component getName() { return Component.literal(getScoreboardName()); }
    @Override public float getEyeHeight() { return 1.62f; }
    public void displayClientMessage(Component message, boolean actionBar) {}

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !bypassesInvulnerability(source);
    }

    /** A dead player's body stays until it respawns. */
    @Override protected void tickDeath() { deathTime++; }

    @Override
    public void travel(Vec3 input) {
        if (!abilities.flying) { super.travel(input); return; }
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.6));
    }
}
