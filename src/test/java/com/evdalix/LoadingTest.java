/*
 * Boots the game once for the class with a common config whose values are out of range, then
 * checks the result through the console log, the registries and console commands. Job 1 counts
 * what landed in the registries under "evdalix:", job 2 walks the creative tab against SPELLS, job
 * 3 reads the written config file back, and the last test runs /tooltip for every spell. All four
 * tests share the one booted server held in Game.
 */
package com.evdalix;

import static com.evdalix.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdalix.config.GsConfig;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1-3 on the server console (the client config is the client's: jobs 27-30); and every spell's tooltip. */
class LoadingTest {
    /**
     * Order matters: job 2 compares the creative tab slot by slot against this list, so its 20
     * names must follow the tab's order.
     */
    static final List<String> SPELLS = List.of("grand_sigil", "thousand_blades", "sunfall", "phoenix", "caldera", "skybreak",
            "thunder_dragon", "world_tree", "full_bloom", "colosseum", "crimson_threads", "ice_age", "stilled_world",
            "glaciation", "heaven_gate", "reckoning", "the_gaze", "black_coffin", "voidgrip", "dimension_cut");

    @BeforeAll
    static void start() {
        // damageMultiplier 99, maxTargets 0 and chargeSeconds 2 are all out of range; job 3
        // expects them read back as 10.0, 1 and 3.
        boot("[general]\ndamageMultiplier = 99.0\nmaxTargets = 0\n[sigil]\nchargeSeconds = 2\n");
    }

    /**
     * Counts entries whose key, turned into a string, starts with "evdalix:"; a null key becomes
     * "null" and is skipped. The key function takes Object, so each caller casts to the registry's
     * element type.
     */
    private static long ours(Iterable<?> registry, java.util.function.Function<Object, Object> key) {
        long n = 0;
        for (Object o : registry) if (String.valueOf(key.apply(o)).startsWith("evdalix:")) n++;
        return n;
    }

    @Test // job 1
    void modLoadsEverythingAndReportsReady() {
        assertTrue(log().contains("Apex Arcana ready -- entities=ok | grand_sigil: spell=ok school=irons_spellbooks:evocation damage=ok"), log());
        assertFalse(log().contains("MISSING"), log());
        // 21 entity types, 2 mob effects and 20 spells; the 20 matches SPELLS.size().
        assertEquals(21, ours(BuiltInRegistries.ENTITY_TYPE, o -> BuiltInRegistries.ENTITY_TYPE.getKey((net.minecraft.world.entity.EntityType<?>) o)));
        assertEquals(2, ours(BuiltInRegistries.MOB_EFFECT, o -> BuiltInRegistries.MOB_EFFECT.getKey((net.minecraft.world.effect.MobEffect) o)));
        assertEquals(20, ours(SpellRegistry.REGISTRY, o -> SpellRegistry.REGISTRY.getKey((io.redspace.ironsspellbooks.api.spells.AbstractSpell) o)));
        assertTrue(run("/gamerule evdalixOnePerBook").contains("currently set to: true"));
    }

    @Test // job 2
    void creativeTabListsAMaxLevelScrollPerSpellInOrder() {
        List<ItemStack> items = BuiltInRegistries.CREATIVE_MODE_TAB.get(EvdaLix.id("spells")).getDisplayItems();
        assertEquals(SPELLS.size(), items.size());
        for (int i = 0; i < SPELLS.size(); i++) {
            // Each scroll is expected to hold its spell as the first active slot, at that spell's
            // max level.
            var slot = ISpellContainer.get(items.get(i)).getActiveSpells().get(0);
            assertEquals(EvdaLix.id(SPELLS.get(i)), slot.getSpell().getSpellResource());
            assertEquals(slot.getSpell().getMaxLevel(), slot.getLevel());
            assertEquals(BuiltInRegistries.ITEM.get(net.minecraft.server.Main.SCROLL), items.get(i).getItem());
        }
        String shown = run("/creativetab evdalix:spells");
        assertTrue(shown.contains(": Apex Arcana\nIcon: irons_spellbooks:scroll [Grand Sigil "), shown);
    }

    @Test // job 3: written with comments and defaults, out-of-range values corrected, and the corrected value used
    void configsAreWrittenAndOutOfRangeValuesCorrected() throws Exception {
        String common = Files.readString(Path.of("config/evdalix-common.toml"));
        assertTrue(common.contains("# Scales everything these spells deal.") && common.contains("onePerBook = true"), common);
        assertEquals(10.0, GsConfig.COMMON.damageMultiplier.get());
        assertEquals(1, GsConfig.COMMON.maxTargets.get());
        assertEquals(3, GsConfig.COMMON.chargeSeconds.get());
        // The corrected values are also written back into the file, not only used in memory.
        assertTrue(common.contains("damageMultiplier = 10.0") && common.contains("chargeSeconds = 3"), common);
        // The tooltip reports the corrected 3 s, not the 2 given at boot.
        assertTrue(run("/tooltip evdalix:grand_sigil 1").contains("Charges for 3 s"));
    }

    @Test // jobs 4-23: each spell's tooltip lines come out as English text
    void everySpellGivesItsTooltipAsText() {
        for (String s : SPELLS) {
            String out = run("/tooltip evdalix:" + s + " 2");
            int lines = SpellRegistry.REGISTRY.get(EvdaLix.id(s)).getUniqueInfo(2, player()).size();
            // Needs at least 3 unique info lines, and output at least 3 lines longer than them; a
            // leftover "evdalix." key or a %s/%d placeholder means an untranslated line.
            assertTrue(lines >= 3 && out.lines().count() >= lines + 3, s + ":\n" + out);
            assertFalse(out.contains("evdalix.") || out.contains("%s") || out.contains("%d"), s + ":\n" + out);
        }
    }
}
