// Stand-in for Minecraft's Mob: a living entity with AI switches and a navigator, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected final PathNavigation navigation;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
    }

    public PathNavigation getNavigation() { return navigation; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void setPersistenceRequired() {}
    @Override public boolean isEffectiveAi() { return super.isEffectiveAi() && !noAi; }

    @Override
    public void aiStep() {
        if (isEffectiveAi()) navigation.tick();
        super.aiStep();
    }
}
