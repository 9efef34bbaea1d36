/*
 * Registers twenty spells into the Iron's Spellbooks spell registry through one deferred register,
 * and exposes each one as a public Supplier that other code, such as the creative tab, reads. Each
 * registration pairs a registry path with a constructor reference, so each spell object is built
 * when the registry is filled, not when this class loads. Nothing is registered until register is
 * called with the mod event bus. The Suppliers can only hand back a spell after that registry
 * event has run.
 */
package com.evdalix.registry;

import com.evdalix.spell.BlackCoffinSpell;
import com.evdalix.spell.CalderaSpell;
import com.evdalix.spell.ColosseumSpell;
import com.evdalix.spell.CrimsonThreadsSpell;
import com.evdalix.spell.DimensionCutSpell;
import com.evdalix.spell.FullBloomSpell;
import com.evdalix.spell.GlaciationSpell;
import com.evdalix.spell.EvdaLixSpell;
import com.evdalix.spell.HeavenGateSpell;
import com.evdalix.spell.IceAgeSpell;
import com.evdalix.spell.PhoenixSpell;
import com.evdalix.spell.ReckoningSpell;
import com.evdalix.spell.SkybreakSpell;
import com.evdalix.spell.StilledWorldSpell;
import com.evdalix.spell.SunfallSpell;
import com.evdalix.spell.TheGazeSpell;
import com.evdalix.spell.ThousandBladesSpell;
import com.evdalix.spell.ThunderDragonSpell;
import com.evdalix.spell.VoidgripSpell;
import com.evdalix.spell.WorldTreeSpell;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The spells this mod registers into the Iron's Spellbooks spell registry.
 */
public final class GsSpells {
    /**
     * Every spell below is registered under the "evdalix" namespace, so each name becomes
     * evdalix:<name>. The shown spell classes pass the same path to EvdaLix.id for the ID
     * they report.
     */
    private static final DeferredRegister<AbstractSpell> SPELLS =
            DeferredRegister.create(SpellRegistry.SPELL_REGISTRY_KEY, "evdalix");

    /**
     * The path, not the field name, decides the registry ID, so this entry becomes
     * evdalix:grand_sigil even though EvdaLixSpell builds it. Each path must be unique within the
     * register, and each Supplier's get returns the one instance the registry holds for that path.
     */
    public static final Supplier<AbstractSpell> GRAND_SIGIL = SPELLS.register("grand_sigil", EvdaLixSpell::new);
    public static final Supplier<AbstractSpell> SUNFALL = SPELLS.register("sunfall", SunfallSpell::new);
    public static final Supplier<AbstractSpell> SKYBREAK = SPELLS.register("skybreak", SkybreakSpell::new);
    public static final Supplier<AbstractSpell> WORLD_TREE = SPELLS.register("world_tree", WorldTreeSpell::new);
    public static final Supplier<AbstractSpell> HEAVEN_GATE = SPELLS.register("heaven_gate", HeavenGateSpell::new);
    public static final Supplier<AbstractSpell> THE_GAZE = SPELLS.register("the_gaze", TheGazeSpell::new);
    public static final Supplier<AbstractSpell> COLOSSEUM = SPELLS.register("colosseum", ColosseumSpell::new);
    public static final Supplier<AbstractSpell> VOIDGRIP = SPELLS.register("voidgrip", VoidgripSpell::new);
    public static final Supplier<AbstractSpell> RECKONING = SPELLS.register("reckoning", ReckoningSpell::new);
    public static final Supplier<AbstractSpell> BLACK_COFFIN = SPELLS.register("black_coffin", BlackCoffinSpell::new);

    /**
     * These ten entries complete the set of twenty. Each of the twenty also appears once in
     * GsTabs' SPELLS list, so a new spell needs a line here and, to be shown in the tab, a line in
     * that list.
     */
    public static final Supplier<AbstractSpell> THOUSAND_BLADES = SPELLS.register("thousand_blades", ThousandBladesSpell::new);
    public static final Supplier<AbstractSpell> PHOENIX = SPELLS.register("phoenix", PhoenixSpell::new);
    public static final Supplier<AbstractSpell> THUNDER_DRAGON = SPELLS.register("thunder_dragon", ThunderDragonSpell::new);
    public static final Supplier<AbstractSpell> FULL_BLOOM = SPELLS.register("full_bloom", FullBloomSpell::new);
    public static final Supplier<AbstractSpell> ICE_AGE = SPELLS.register("ice_age", IceAgeSpell::new);
    public static final Supplier<AbstractSpell> CRIMSON_THREADS = SPELLS.register("crimson_threads", CrimsonThreadsSpell::new);
    public static final Supplier<AbstractSpell> DIMENSION_CUT = SPELLS.register("dimension_cut", DimensionCutSpell::new);
    public static final Supplier<AbstractSpell> STILLED_WORLD = SPELLS.register("stilled_world", StilledWorldSpell::new);
    public static final Supplier<AbstractSpell> GLACIATION = SPELLS.register("glaciation", GlaciationSpell::new);
    public static final Supplier<AbstractSpell> CALDERA = SPELLS.register("caldera", CalderaSpell::new);

    /**
     * Hooks the deferred register onto the mod event bus. It must be called once during mod setup,
     * because the entries are only created when that bus fires the registry event.
     */
    public static void register(IEventBus modBus) {
        SPELLS.register(modBus);
    }

    /**
     * Private constructor, since the class only holds static registrations.
     */
    private GsSpells() {}
}
