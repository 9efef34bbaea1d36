// Stand-in for Iron's AbstractSpell: a spell's numbers and the cast lifecycle hooks the host calls.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.joml.Vector3f;

public abstract class AbstractSpell {
    protected int baseManaCost;
    protected int manaCostPerLevel;
    protected int baseSpellPower;
    protected int spellPowerPerLevel;
    protected int castTime;

    public abstract ResourceLocation getSpellResource();

    public abstract DefaultConfig getDefaultConfig();

    public abstract CastType getCastType();

    public String getSpellId() { return getSpellResource().toString(); }

    public Vector3f getTargetingColor() { return new Vector3f(1f, 1f, 1f); }

    public AnimationHolder getCastStartAnimation() { return null; }

    public SchoolType getSchoolType() { return SchoolRegistry.getSchool(getDefaultConfig().schoolResource); }

    public int getMaxLevel() { return getDefaultConfig().maxLevel; }

    public int getManaCost(int level) { return baseManaCost + manaCostPerLevel * (level - 1); }

    /**
     * The caster is ignored in this stub, so power is only the level formula (base 10 and 2 per
     * level gives 14 at level 3); Iron's also multiplies by the caster's spell and school power.
     */
    public float getSpellPower(int spellLevel, LivingEntity caster) {
        return baseSpellPower + spellPowerPerLevel * (spellLevel - 1);
    }

    public int getCastTime(int spellLevel) { return castTime; }

    /**
     * This stub returns the plain cast time; Iron's also scales it by the caster's cast time
     * reduction.
     */
    public int getEffectiveCastTime(int spellLevel, LivingEntity caster) { return getCastTime(spellLevel); }

    public int getSpellCooldown() { return (int) Math.round(getDefaultConfig().cooldownInSeconds * 20); }

    public MutableComponent getDisplayName(Player player) {
        ResourceLocation id = getSpellResource();
        return Component.translatable("spell." + id.getNamespace() + "." + id.getPath());
    }

    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) { return List.of(); }

    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        return true;
    }

    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {}

    public void onServerCastTick(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {}

    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {}

    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData, boolean cancelled) {
        playerMagicData.resetCastingState();
    }
}
