/*
 * Defines a legendary ice spell that, after a long cast, spawns a GlacierEntity at a ground point
 * aimed by the caster. The constructor and DefaultConfig fix mana, power, cast time, cooldown and
 * level cap. radius(level) feeds both the tooltip lines and the spawned entity, alongside the
 * caster's spell power. Spawning happens only on a ServerLevel, and the base onCast runs
 * afterwards on either side.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.GlacierEntity;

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

public class GlaciationSpell extends AbstractSpell {
    public static final ResourceLocation ID = EvdaLix.id("glaciation");
    /**
     * Maximum distance handed to Aim.ground when choosing where the glacier lands.
     */
    private static final float RANGE = 40f;
    /**
     * Level 1 radius; each further level adds RADIUS_PER_LEVEL.
     */
    private static final float BASE_RADIUS = 32f;
    private static final float RADIUS_PER_LEVEL = 2f;

    /**
     * Built once per spell instance and returned unchanged by getDefaultConfig.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ICE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(190)
            .build();

    public GlaciationSpell() {
        this.baseManaCost = 620;
        this.manaCostPerLevel = 130;
        this.baseSpellPower = 22;
        this.spellPowerPerLevel = 6;
        this.castTime = 60;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return ID;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return config;
    }

    @Override
    public CastType getCastType() {
        return CastType.LONG;
    }

    @Override
    public Vector3f getTargetingColor() {
        return new Vector3f(0.42f, 0.78f, 0.96f);
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.ANIMATION_LONG_CAST;
    }

    /**
     * Linear in level: level 1 gives 32, level 5 gives 32 + 2 × 4 = 40.
     */
    public float radius(int spellLevel) {
        return BASE_RADIUS + RADIUS_PER_LEVEL * (spellLevel - 1);
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Every damage figure below scales this power, so tooltip numbers move with the caster's
        // spell power.
        float damage = getSpellPower(spellLevel, caster);
        // The wall size is 2.1 × radius with no decimals, so level 1 shows 2.1 × 32 = 67.2,
        // displayed as 67.
        return List.of(
                Component.translatable("ui.evdalix.glaciation.wall", Utils.stringTruncation(2.1f * radius(spellLevel), 0), Utils.stringTruncation(42, 0)),
                Component.translatable("ui.evdalix.glaciation.warning", Utils.stringTruncation(3, 0)),
                Component.translatable("ui.evdalix.glaciation.seal", Utils.stringTruncation(5, 0)),
                Component.translatable("ui.evdalix.glaciation.stored"),
                Component.translatable("ui.evdalix.glaciation.shatter", Utils.stringTruncation(4 * damage, 1)),
                Component.translatable("ui.evdalix.glaciation.shards", Utils.stringTruncation(1.5f * damage, 1)),
                Component.translatable("ui.evdalix.glaciation.freezes")
        );
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Client-side casts skip spawning, so the glacier is added only by the server.
        if (level instanceof ServerLevel serverLevel) {
            Vec3 target = Aim.ground(serverLevel, entity, RANGE);
            serverLevel.addFreshEntity(new GlacierEntity(serverLevel, target, entity,
                    getSpellPower(spellLevel, entity), radius(spellLevel)));
        }
        // Runs after the spawn on both sides so the base class still performs its own cast
        // handling.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
