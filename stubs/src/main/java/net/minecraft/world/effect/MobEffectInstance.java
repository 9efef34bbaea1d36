// Stand-in for Minecraft's MobEffectInstance: an effect at a level for a time on one entity, written from the mod's calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration, amplifier;
    private boolean ambient, visible, showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean is(Holder<MobEffect> other) { return effect.value() == other.value(); }
    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    /** Merges a new application into this one: a higher level replaces it, the same level keeps the longer time. Returns whether anything changed. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) { amplifier = other.amplifier; duration = other.duration; changed = true; }
        else if (other.amplifier == amplifier && longer(other.duration, duration)) { duration = other.duration; changed = true; }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }
    private static boolean longer(int a, int b) { return a == INFINITE_DURATION ? b != INFINITE_DURATION : b != INFINITE_DURATION && a > b; }

    /** One tick on the entity: runs the effect's tick work when due (on the server) and counts down. Returns whether time is left. */
    public boolean tick(LivingEntity entity, Runnable onUpdate) {
        if (duration == 0) return false;
        if (!entity.level().isClientSide && effect.value().shouldApplyEffectTickThisTick(duration, amplifier)
                && !effect.value().applyEffectTick(entity, amplifier)) duration = 0;
        if (duration > 0) duration--;
        return duration != 0;
    }

    public void onEffectStarted(LivingEntity entity) { effect.value().onEffectStarted(entity, amplifier); }

    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(o.duration, duration); }
    @Override public String toString() { return getDescriptionId() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + (isInfiniteDuration() ? "infinite" : duration); }
}
