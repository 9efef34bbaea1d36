/*
 * Defines a long-cast eldritch spell that, on the server only, places a GazeEntity at the ground
 * point the caster aims at within 44 blocks. The spawned entity receives the caster, the level's
 * spell power and a radius that grows with level. The radius method feeds both the tooltip line
 * and the spawned entity, so the shown and applied radius stay equal. Tooltip lines are
 * translation keys with their numbers passed as arguments, and the 14-second duration shown there
 * is a fixed literal rather than a value read from the entity. The superclass onCast runs after
 * the spawn on either side.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.GazeEntity;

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

/**
 * THE GAZE — eldritch
 *
 * A vast eye manifests at the aimed ground point and stares for up to 14s.
 * Everyone in its radius is transfixed. The Gaze itself deals no damage.
 *
 * Level scaling: gaze radius +2 blocks per level.
 * Long cast.
 */
public class TheGazeSpell extends AbstractSpell {

    /**
     * Registry key built through EvdaLix.id and returned by getSpellResource, so it is the
     * identity this spell is registered and looked up under.
     */
    public static final ResourceLocation ID = EvdaLix.id("the_gaze");

    /**
     * Farthest distance, in blocks, that Aim.ground is allowed to search for the anchor point.
     */
    private static final float RANGE = 44f;
    /**
     * Radius at level 1; RADIUS_PER_LEVEL is added once for each level above that.
     */
    private static final float BASE_RADIUS = 45f;
    private static final float RADIUS_PER_LEVEL = 2f;

    /**
     * Built once per spell instance: legendary minimum rarity, eldritch school, levels 1 to 5 and
     * a 150-second cooldown.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(150)
            .build();

    /**
     * Mana cost and spell power rise linearly with level from these bases, so a level 5 cast costs
     * 460 + 90 * 4 = 820 mana before any outside modifiers.
     */
    public TheGazeSpell() {
        this.baseManaCost = 460;
        this.manaCostPerLevel = 90;
        this.baseSpellPower = 20;
        this.spellPowerPerLevel = 5;
        this.castTime = 80;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }

    @Override
    public Vector3f getTargetingColor() {
        // Deep eye-purple
        return new Vector3f(0.62f, 0.30f, 0.94f);
    }

    @Override
    public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    /**
     * Linear in level: level 1 gives 45 blocks and level 5 gives 45 + 2 * 4 = 53; the formula
     * assumes levels start at 1, since level 0 would give 43.
     */
    public float radius(int level) { return BASE_RADIUS + RADIUS_PER_LEVEL * (level - 1); }

    @Override
    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        return List.of(
                Component.translatable("ui.evdalix.the_gaze.transfix"),
                Component.translatable("ui.evdalix.the_gaze.duration", Utils.stringTruncation(14.0, 0)),
                Component.translatable("ui.evdalix.the_gaze.nodamage"),
                Component.translatable("ui.evdalix.the_gaze.price"),
                Component.translatable("ui.evdalix.the_gaze.radius", Utils.stringTruncation(radius(level), 0))
        );
    }

    @Override
    public void onCast(Level world, int level, LivingEntity caster, CastSource source, MagicData data) {
        // Only the server spawns the entity; on the client this check fails and only the
        // superclass handling below runs.
        if (world instanceof ServerLevel sl) {
            // The anchor comes from Aim.ground with RANGE as its search limit, so the eye can land
            // no farther out than 44 blocks.
            Vec3 point = Aim.ground(sl, caster, RANGE);
            sl.addFreshEntity(new GazeEntity(sl, point, caster,
                    getSpellPower(level, caster), radius(level)));
        }
        // Called after the spawn and outside the server check, so the base-class cast handling
        // runs on client and server alike.
        super.onCast(world, level, caster, source, data);
    }
}
