/*
 * Defines a legendary Blood spell, cast as a long cast, that spawns an ArenaEntity on the ground
 * at the aimed point and charges the caster health for it. On the server, onCast first finds the
 * point with Aim.ground within 34 blocks. It then takes the toll through payToll and spawns the
 * arena with the spell power and a level-based radius. The tooltip reuses radius and spell power,
 * so changing either one changes what players are shown.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.ArenaEntity;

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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Colosseum — Blood. Raises an arena on the ground at the aimed point.
 *
 * Casting it levies a toll on the caster: 20 percent of your maximum health, drawn
 * from your shield first, then your body.
 */
public class ColosseumSpell extends AbstractSpell {
    public static final ResourceLocation ID = EvdaLix.id("colosseum");

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.BLOOD_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(210)
            .build();

    /**
     * The aim reach equals the level-1 radius, both 34 blocks.
     */
    private static final float RANGE = 34f;
    private static final float BASE_RADIUS = 34f;
    private static final float RADIUS_PER_LEVEL = 2f;
    /** The toll the wall charges to be raised: 20 percent of your maximum health. */
    private static final float TOLL = 0.2f;

    public ColosseumSpell() {
        this.baseManaCost = 400;
        this.manaCostPerLevel = 85;
        this.baseSpellPower = 20;
        this.spellPowerPerLevel = 5;
        this.castTime = 70;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }

    @Override public Vector3f getTargetingColor() { return new Vector3f(0.8f, 0.14f, 0.14f); }

    @Override public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    /**
     * Level 1 gives 34, and level 5 gives 34 + 2 × 4 = 42.
     */
    public float radius(int spellLevel) { return BASE_RADIUS + RADIUS_PER_LEVEL * (spellLevel - 1); }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float power = getSpellPower(spellLevel, caster);
        // The toll line prints a literal 20 rather than reading TOLL, so changing TOLL means
        // changing this number by hand to match.
        return List.of(
                Component.translatable("ui.evdalix.colosseum.toll", Utils.stringTruncation(20.0, 0)),
                Component.translatable("ui.evdalix.colosseum.cage"),
                Component.translatable("ui.evdalix.colosseum.bleed", Utils.stringTruncation(power * 0.2f, 1)),
                Component.translatable("ui.evdalix.colosseum.feeds"),
                Component.translatable("ui.evdalix.colosseum.rain", Utils.stringTruncation(power * 0.22f, 1)),
                Component.translatable("ui.evdalix.colosseum.thirst"),
                Component.translatable("ui.evdalix.colosseum.collapse", Utils.stringTruncation(power * 3f, 1)),
                Component.translatable("ui.evdalix.colosseum.radius", Utils.stringTruncation(radius(spellLevel), 0)));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            Vec3 target = Aim.ground(serverLevel, entity, RANGE);
            // The toll is taken after the aim point is found and before the arena exists. It is
            // charged on every server-side cast outside creative, and it does not depend on
            // whether addFreshEntity succeeds, since its result is ignored.
            payToll(serverLevel, entity);
            serverLevel.addFreshEntity(new ArenaEntity(serverLevel, target, entity,
                    getSpellPower(spellLevel, entity), radius(spellLevel)));
        }
        // As in the other spells, the superclass call runs on both sides after the server-only
        // work.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private static void payToll(ServerLevel level, LivingEntity caster) {
        // Creative is free.
        if (caster instanceof Player player && player.getAbilities().instabuild) {
            return;
        }
        // Worked example: max health 20 gives an owed toll of 4. With 3 absorption the shield
        // drops to 0 and 1 is left owing, so health goes from 20 to 19.
        float owed = caster.getMaxHealth() * TOLL;
        // The shield pays first, clamped to what is owed; the rest comes from health,
        // never below one heart-half.
        float shield = caster.getAbsorptionAmount();
        // If absorption covers the whole toll, say 6 against 4, the shield ends at 2 and health is
        // untouched because owed reaches 0.
        float fromShield = Math.min(shield, owed);
        caster.setAbsorptionAmount(shield - fromShield);
        owed -= fromShield;
        if (owed > 0) {
            // A caster at 3 health who owes 4 ends at 1, not 0, so the toll alone cannot kill.
            caster.setHealth(Math.max(1f, caster.getHealth() - owed));
        }
        // Passing a null player sends the hurt sound to everyone in range, including the caster.
        // It plays even when the shield paid the whole toll.
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1f, 0.8f);
    }
}
