/*
 * Defines a long-cast nature spell that, on the server, first discards every TreeEntity this
 * caster planted inside a search box around them. It then spawns a new tree at the ground point
 * aimed at within 40 blocks. The new tree gets the level's spell power and a radius that grows 2
 * blocks per level from 36. The tooltip derives its roots, canopy and bloom figures from that same
 * power and shares the radius method with the spawn. The search box is the caster's bounding box
 * grown by 96 blocks, so an older tree beyond it is not found and stays.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.TreeEntity;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** WORLD-TREE */
public class WorldTreeSpell extends AbstractSpell {

    public static final ResourceLocation ID = EvdaLix.id("world_tree");

    /**
     * Farthest distance, in blocks, that Aim.ground may search for the planting point.
     */
    private static final float RANGE = 40f;
    /**
     * Radius at level 1; RADIUS_PER_LEVEL is added once for each level above that.
     */
    private static final float BASE_RADIUS = 36f;
    private static final float RADIUS_PER_LEVEL = 2f;

    /**
     * Built once per spell instance: legendary minimum rarity, nature school, levels 1 to 5 and a
     * 160-second cooldown.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(160)
            .build();

    /**
     * Costs and power rise linearly per level; at level 5 the base mana cost is 500 + 100 * 4 =
     * 900 and the base power 16 + 5 * 4 = 36.
     */
    public WorldTreeSpell() {
        this.baseManaCost = 500;
        this.manaCostPerLevel = 100;
        this.baseSpellPower = 16;
        this.spellPowerPerLevel = 5;
        this.castTime = 60;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }

    @Override
    public Vector3f getTargetingColor() { return new Vector3f(0.30f, 0.95f, 0.40f); }

    @Override
    public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    /**
     * Linear in level: level 1 gives 36 blocks and level 5 gives 36 + 2 * 4 = 44; the formula
     * assumes levels start at 1.
     */
    public float radius(int level) { return BASE_RADIUS + RADIUS_PER_LEVEL * (level - 1); }

    @Override
    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        // Roots show 26% of power, canopy 16%, and bloom 120% and 420%; with power 30 these read
        // 7.8, 4.8, 36.0 and 126.0.
        float power = getSpellPower(level, caster);
        return List.of(
                Component.translatable("ui.evdalix.world_tree.roots",
                        Utils.stringTruncation(power * 0.26f, 1)),
                Component.translatable("ui.evdalix.world_tree.canopy",
                        Utils.stringTruncation(power * 0.16f, 1)),
                Component.translatable("ui.evdalix.world_tree.feed", 6),
                Component.translatable("ui.evdalix.world_tree.bloom",
                        Utils.stringTruncation(power * 1.2f, 1), Utils.stringTruncation(power * 4.2f, 1)),
                Component.translatable("ui.evdalix.world_tree.radius", Utils.stringTruncation(radius(level), 0))
        );
    }

    @Override
    public void onCast(Level world, int level, LivingEntity caster, CastSource source, MagicData data) {
        // The clean-up and the spawn both sit inside this check, so the client neither discards
        // nor creates trees.
        if (world instanceof ServerLevel sl) {
            // Remove this caster's earlier trees nearby so only one stands.
            sl.getEntitiesOfClass(TreeEntity.class,
                            caster.getBoundingBox().inflate(96.0), t -> t.plantedBy(caster))
                    .forEach(Entity::discard);
            // The old trees are cleared before this spawn, so the new tree is not caught by the
            // plantedBy filter and removed along with them.
            Vec3 at = Aim.ground(sl, caster, RANGE);
            // Power and radius both come from the cast level, so a higher level gives a tree with
            // more power and a wider radius.
            sl.addFreshEntity(new TreeEntity(sl, at, caster, getSpellPower(level, caster), radius(level)));
        }
        // Runs after the spawn and outside the server check, so the base-class cast handling
        // happens on both sides.
        super.onCast(world, level, caster, source, data);
    }
}
