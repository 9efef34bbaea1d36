/*
 * Sets up the mod when NeoForge constructs it, then checks the result once the server is running.
 * The constructor hands the mod event bus to each registry class, loads the game-rule class, and
 * registers the COMMON and CLIENT configs. It then adds report to the game event bus. That method
 * runs once a server has started and logs one summary line built from the spell registry, the
 * server's damage-type registry and the entity holders.
 */
package com.evdalix;

import com.evdalix.config.GsConfig;
import com.evdalix.registry.GsDamage;
import com.evdalix.registry.GsEffects;
import com.evdalix.registry.GsEntities;
import com.evdalix.registry.GsSpells;
import com.evdalix.registry.GsTabs;
import com.evdalix.spell.EvdaLixSpell;
import com.evdalix.spell.HeavenGateSpell;
import com.evdalix.spell.SkybreakSpell;
import com.evdalix.spell.SunfallSpell;
import com.evdalix.spell.WorldTreeSpell;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Mod entry point: registers content, game rules and configs, and reports on
 * server start whether everything is in place.
 */
@Mod(EvdaLix.MOD_ID)
public class EvdaLix {

    public static final String MOD_ID = "evdalix";

    public static final org.slf4j.Logger LOGGER =
            org.slf4j.LoggerFactory.getLogger("Grand Sigil");

    /**
     * NeoForge passes in the mod event bus and container. The four register calls must run here,
     * during construction, so their entries are attached before the bus fires registration.
     */
    public EvdaLix(IEventBus modBus, ModContainer container) {
        GsEntities.register(modBus);
        GsEffects.register(modBus);
        GsSpells.register(modBus);
        GsTabs.register(modBus);

        // The init body is empty. Calling it loads GsGameRules, so its static field registers the
        // game rule at this point.
        GsGameRules.init();

        container.registerConfig(ModConfig.Type.COMMON, GsConfig.COMMON_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, GsConfig.CLIENT_SPEC);

        // ServerStartedEvent is posted on the game bus, NeoForge.EVENT_BUS, not on modBus, so the
        // listener has to go there.
        NeoForge.EVENT_BUS.addListener(EvdaLix::report);
    }

    /**
     * One line at startup saying, for each spell, whether it is registered,
     * its school and whether its damage type exists, and whether the
     * entities are registered.
     */
    private static void report(ServerStartedEvent event) {
        // Damage types are data-driven, so they are looked up in the running server's registries.
        // registryOrThrow throws if that registry is absent.
        var damage = event.getServer().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE);

        var sb = new StringBuilder();
        for (var entry : java.util.List.of(
                Map.entry(EvdaLixSpell.ID, GsDamage.GRAND_SIGIL),
                Map.entry(SunfallSpell.ID, GsDamage.SUNFALL),
                Map.entry(SkybreakSpell.ID, GsDamage.SKYBREAK),
                Map.entry(WorldTreeSpell.ID, GsDamage.WORLD_TREE),
                Map.entry(HeavenGateSpell.ID, GsDamage.HEAVEN_GATE)
        )) {
            AbstractSpell spell = SpellRegistry.REGISTRY.get(entry.getKey());
            // A separator goes before every entry except the first. Each entry reads "path:
            // spell=ok school=<school> damage=ok", with MISSING for a lookup that fails and "-"
            // for the school of a missing spell.
            sb.append(sb.length() == 0 ? "" : "  |  ")
                    .append(entry.getKey().getPath()).append(": spell=")
                    .append(spell != null ? "ok" : "MISSING")
                    .append(" school=")
                    .append(spell != null ? spell.getDefaultConfig().schoolResource : "-")
                    .append(" damage=")
                    .append(damage.getOptional(entry.getValue()).isPresent() ? "ok" : "MISSING");
        }

        // All five holders must be non-null for "entities=ok". A single null turns the whole flag
        // to MISSING, without saying which entity it was.
        boolean entities = GsEntities.SIGIL.get() != null
                && GsEntities.SUN.get() != null
                && GsEntities.BOLT.get() != null
                && GsEntities.TREE.get() != null
                && GsEntities.GATE.get() != null;

        LOGGER.info("Apex Arcana ready -- entities={} | {}", entities ? "ok" : "MISSING", sb);
    }

    /**
     * Builds a location in this mod's namespace, e.g. id("x") gives evdalix:x.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
