/*
 * Checks three of the mod's rules through the game harness. A book takes one Apex spell and one
 * domain. The transfixed and bound effects stop casting and movement. A claimed namespace makes
 * another mod's spells count as Apex. Books are filled through Iron's inscription menu, and the
 * game is driven by commands; refusals are read from the game log. The server boots once per class
 * and reset runs before every test.
 */
package com.evdalix.event;

import static com.evdalix.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdalix.ApexSpells;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.FieldEntity;
import com.evdalix.registry.GsEffects;
import com.evdalix.spell.DomainSpell;
import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 24-26: one Apex spell (and one domain) per book, the transfixed and bound holds, claimed namespaces. */
class RulesTest {
    @BeforeAll static void start() { boot(null); }
    @BeforeEach void fresh() { reset(); }

    /** Another mod's domain. */
    static class OtherDomain extends DomainSpell {
        /**
         * Builds no field: raise returns null, and this test only inscribes the spell and never
         * casts it.
         */
        @Override protected FieldEntity raise(ServerLevel level, Vec3 floor, LivingEntity caster, float power) { return null; }
        @Override protected List<MutableComponent> describe() { return List.of(); }
        /**
         * The id sits under the othermod namespace, which claimedSpellsCountAsApex claims to turn
         * this spell into an Apex one.
         */
        @Override public ResourceLocation getSpellResource() { return ResourceLocation.parse("othermod:rift"); }
        /**
         * Max level 1 fits inscribe, which always writes the scroll at level 1.
         */
        @Override public DefaultConfig getDefaultConfig() { return new DefaultConfig().setSchoolResource(SchoolRegistry.FIRE_RESOURCE).setMaxLevel(1); }
    }

    /**
     * Looks a spell up by its path under the mod's own namespace, so each name here gives one of
     * the mod's Apex spells.
     */
    static AbstractSpell apex(String name) { return SpellRegistry.REGISTRY.get(com.evdalix.EvdaLix.id(name)); }

    /** Inscribes into the book at Iron's inscription table, as the player; true when it went in. */
    static boolean inscribe(ItemStack book, AbstractSpell spell) {
        // A fresh scroll carrying the spell at level 1 is the table's input, with the book as its
        // target.
        ItemStack scroll = new ItemStack(BuiltInRegistries.ITEM.get(Main.SCROLL));
        ISpellContainer.createScrollContainer(spell, 1, scroll);
        // The player's open menu is swapped for the table and put back in finally, so a refused or
        // throwing inscribe leaves the player's menu as it was.
        var before = player().containerMenu;
        InscriptionTableMenu menu = new InscriptionTableMenu(1, player(), book, scroll);
        player().containerMenu = menu;
        try {
            return menu.inscribe();
        } finally {
            player().containerMenu = before;
        }
    }

    static ItemStack book() { return new ItemStack(BuiltInRegistries.ITEM.get(Main.SPELL_BOOK)); }

    @Test // job 24
    void onePerBookMatrix() {
        ItemStack book = book();
        // Marks where the log ends, so the refusal text is looked for only in lines written after
        // this point.
        int from = log().length();
        assertTrue(inscribe(book, apex("sunfall")));
        assertFalse(inscribe(book, apex("skybreak")), "a second Apex spell is refused");
        assertTrue(log().substring(from).contains("This book already holds an Apex spell: Sunfall"), log().substring(from));
        // Sunfall again is not a second Apex spell, so the one-per-book rule lets it through.
        assertTrue(inscribe(book, apex("sunfall")), "the same spell again is never limited");
        assertTrue(inscribe(book, SpellRegistry.REGISTRY.get(ResourceLocation.parse("irons_spellbooks:fireball"))), "Iron's own spells are never limited");
        assertTrue(inscribe(book, apex("caldera")), "a domain may sit beside a non-domain");

        // Each switch turns the rule off on its own, each on a new book: first the config flag,
        // then the game rule with the flag set back on.
        GsConfig.COMMON.onePerBook.set(false);
        ItemStack free = book();
        assertTrue(inscribe(free, apex("sunfall")) && inscribe(free, apex("skybreak")), "config off allows it");

        GsConfig.COMMON.onePerBook.set(true);
        run("/gamerule evdalixOnePerBook false");
        ItemStack ruled = book();
        assertTrue(inscribe(ruled, apex("sunfall")) && inscribe(ruled, apex("skybreak")), "game rule off allows it");
    }

    @Test // job 26: a claimed namespace counts as Apex, here as a second domain
    void claimedSpellsCountAsApex() {
        AbstractSpell rift = new OtherDomain();
        // Before the claim both domains go into one book, so the later refusal comes from the
        // claim alone.
        ItemStack before = book();
        assertTrue(inscribe(before, apex("caldera")) && inscribe(before, rift), "unclaimed, another mod's domain is free");
        ApexSpells.claim("othermod");
        ItemStack after = book();
        int from = log().length();
        assertTrue(inscribe(after, apex("caldera")));
        assertFalse(inscribe(after, rift), "claimed, it is the book's second domain");
        assertTrue(log().substring(from).contains("This book already holds a domain: Caldera"), log().substring(from));
    }

    @Test // job 25
    void transfixedCannotCastAndPinnedCannotMove() {
        // The effect command counts seconds, so the hold lasts 100 ticks.
        run("/effect give @p evdalix:transfixed 5");
        // The refusal shows in the command output that run returns.
        assertTrue(run("/cast evdalix:sunfall 1").contains("Could not cast"), "a transfixed player cannot begin a cast");
        assertEquals(0.0, player().getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);

        LivingEntity z = summon("zombie", 5.5, 5.5);
        run("/effect give @e[type=minecraft:zombie] evdalix:bound 5");
        // A push upward and sideways is set after binding; one tick later the zombie must have
        // lost the sideways part and may only fall.
        z.setDeltaMovement(0.4, 0.5, 0.4);
        run("/tick step 1");
        assertEquals(0.0, z.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertTrue(z.getDeltaMovement().x == 0 && z.getDeltaMovement().z == 0 && z.getDeltaMovement().y <= 0, "no step, no jump: " + z.getDeltaMovement());

        // Clearing effects lets the new cast begin; transfixed is then given 10 ticks into that
        // cast.
        player().removeAllEffects();
        cast("sunfall", 1);
        run("/tick step 10", "/effect give @p evdalix:transfixed 5", "/tick step 2");
        assertFalse(MagicData.getPlayerMagicData(player()).isCasting(), "transfixed cancels a cast in progress");
        run("/tick step 80");
        // With no sun entity left after 80 more ticks, the cancelled cast never produced its
        // strike.
        assertEquals(0, count("evdalix:sun"));
        // Given for 100 ticks, the effect is still on 82 ticks later (2 + 80).
        assertTrue(GsEffects.transfixed(player()));
    }
}
