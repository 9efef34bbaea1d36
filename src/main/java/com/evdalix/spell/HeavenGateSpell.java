/*
 * Heaven Gate, a long-cast Holy spell, spawns a GateEntity only on a server level, at the ground
 * point Aim.ground picks within 36 blocks. The gate receives the caster, the current spell power
 * and a radius that grows with spell level. The tooltip reads the same radius method and the same
 * power, so those numbers match what is spawned. The 12-second duration line is a fixed literal.
 * The base onCast runs after the spawn on every side.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.GateEntity;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Heaven Gate: a consecrated field raised at the aimed ground point; its radius grows with level. */
public class HeavenGateSpell extends AbstractSpell {

    public static final ResourceLocation ID = EvdaLix.id("heaven_gate");

    /**
     * Reach handed to Aim.ground when it picks the gate's point.
     */
    private static final float RANGE = 36f;
    private static final float BASE_RADIUS = 28f;
    private static final float RADIUS_PER_LEVEL = 2f;

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.HOLY_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(200.0D)
            .build();

    public HeavenGateSpell() {
        this.baseManaCost = 600;
        this.manaCostPerLevel = 120;
        this.baseSpellPower = 18;
        this.spellPowerPerLevel = 5;
        this.castTime = 70;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }
    @Override public Vector3f getTargetingColor() { return new Vector3f(0.92f, 0.98f, 1.0f); }
    @Override public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    /**
     * Level 1 gives 28; level 5 gives 28 + 2 × 4 = 36. Both the spawn and the tooltip call this.
     */
    public float radius(int spellLevel) { return BASE_RADIUS + RADIUS_PER_LEVEL * (spellLevel - 1); }

    /**
     * With a spell power of 18: burn 9, undead 27, mend 5.4. Radius is shown with no decimals,
     * which loses nothing because every level yields a whole number. The 12-second duration is a
     * display literal and is not passed to GateEntity.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float p = getSpellPower(spellLevel, caster);
        // The multipliers are 0.5, 1.5 and 0.3, so a power of 40 shows burn 20, undead 60 and mend
        // 12.
        return List.of(
                Component.translatable("ui.evdalix.heaven_gate.burn", Utils.stringTruncation(p * 0.5f, 1)),
                Component.translatable("ui.evdalix.heaven_gate.undead", Utils.stringTruncation(p * 1.5f, 1)),
                Component.translatable("ui.evdalix.heaven_gate.mend", Utils.stringTruncation(p * 0.3f, 1)),
                Component.translatable("ui.evdalix.heaven_gate.duration", Utils.stringTruncation(12.0D, 0)),
                Component.translatable("ui.evdalix.heaven_gate.radius", Utils.stringTruncation(radius(spellLevel), 0))
        );
    }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        if (world instanceof ServerLevel level) {
            Vec3 at = Aim.ground(level, caster, RANGE);
            // Unlike the other field spells, the point comes before the caster here, followed by
            // power and the level's radius.
            level.addFreshEntity(new GateEntity(level, at, caster, getSpellPower(spellLevel, caster), radius(spellLevel)));
        }
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
