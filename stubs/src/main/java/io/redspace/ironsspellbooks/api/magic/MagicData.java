// Stand-in for Iron's MagicData: a caster's cast state and cooldowns, and the host's cast lifecycle.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;

public class MagicData {
    /**
     * Data here is made on first request and held per entity in a weak map; Iron's keeps it
     * attached to the entity itself.
     */
    private static final Map<LivingEntity, MagicData> DATA = new WeakHashMap<>();

    private final LivingEntity owner;
    private AbstractSpell castingSpell;
    private int castingLevel;
    private int castDuration;
    private int castDurationRemaining;
    private CastSource castSource = CastSource.NONE;
    public final Map<AbstractSpell, Integer> cooldowns = new HashMap<>();

    private MagicData(LivingEntity owner) { this.owner = owner; }

    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return DATA.computeIfAbsent(entity, MagicData::new);
    }

    public boolean isCasting() { return castingSpell != null; }
    public AbstractSpell getCastingSpell() { return castingSpell; }
    public String getCastingSpellId() { return castingSpell == null ? "" : castingSpell.getSpellId(); }
    public int getCastDurationRemaining() { return castDurationRemaining; }

    public void resetCastingState() {
        castingSpell = null;
        castingLevel = 0;
        castDuration = castDurationRemaining = 0;
        castSource = CastSource.NONE;
    }

    /** Stand-in: begins a cast as Iron's does; false when refused (already casting, pre-cast check, or cancelled pre-cast event). */
    public boolean startCast(AbstractSpell spell, int level, CastSource source) {
        if (isCasting() || !spell.checkPreCastConditions(owner.level(), level, owner, this)) return false;
        if (owner instanceof Player player && NeoForge.EVENT_BUS.post(
                new SpellPreCastEvent(player, spell.getSpellId(), level, spell.getSchoolType(), source)).isCanceled()) return false;
        castingSpell = spell;
        castingLevel = level;
        castSource = source;
        castDuration = castDurationRemaining = spell.getCastType() == CastType.INSTANT ? 0 : spell.getEffectiveCastTime(level, owner);
        spell.onServerPreCast(owner.level(), level, owner, this);
        if (castingSpell == spell && castDurationRemaining <= 0) finish();
        return true;
    }

    private void tick() {
        cooldowns.replaceAll((s, t) -> t - 1);
        cooldowns.values().removeIf(t -> t <= 0);
        if (castingSpell == null) return;
        if (!owner.isAlive()) {
            cancelCast();
            return;
        }
        castDurationRemaining--;
        castingSpell.onServerCastTick(owner.level(), castingLevel, owner, this);
        if (castingSpell != null && castDurationRemaining <= 0) finish();
    }

    private void finish() {
        AbstractSpell spell = castingSpell;
        int level = castingLevel;
        spell.onCast(owner.level(), level, owner, castSource, this);
        cooldowns.put(spell, spell.getSpellCooldown());
        spell.onServerCastComplete(owner.level(), level, owner, this, false);
        resetCastingState();
    }

    /** Ends a cast in progress without casting it. */
    public void cancelCast() {
        if (castingSpell == null) return;
        castingSpell.onServerCastComplete(owner.level(), castingLevel, owner, this, true);
        resetCastingState();
    }

    /** Stand-in: one server tick of every caster's cast and cooldowns (run from MinecraftServer.tickHooks). */
    public static void tickAll() {
        for (MagicData d : new ArrayList<>(DATA.values())) d.tick();
    }
}
