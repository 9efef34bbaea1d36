/*
 * Casts each field spell at level 1 or 3 with foes summoned in reach, then calls through on the
 * spell's entity. It checks that the foes die, that the caster is healed or favoured where the
 * spell does so, and that the spell's name appears in the returned text. Caldera is also checked
 * for paving the ground, putting every block back and obeying the fieldsPave switch.
 */
package com.evdalix.spell;

import static com.evdalix.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdalix.config.GsConfig;
import com.evdalix.entity.TreeEntity;
import java.util.List;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 7, 8, 14, 17-20, 22: the spells that work a field. */
class FieldSpellsTest {
    @BeforeAll static void start() { boot(null); }
    @BeforeEach void fresh() { reset(); }

    @Test // job 7
    void worldTreeHurtsHostilesAndHealsTheCaster() {
        LivingEntity z = summon("zombie", 0.5, 6);
        player().setHealth(8f);
        // cast and through both return text; joining them lets one check find the spell's name,
        // whichever of them prints it.
        String out = cast("world_tree", 3) + through("evdalix:tree");
        assertFalse(z.isAlive());
        assertTrue(player().getHealth() > 8f, "the caster is healed");
        assertTrue(out.contains("[World Tree]"), out);

        // A body the last pulse hit a tick before still takes the whole bloom: 2.08 + 19.2 at level 1.
        reset();
        cast("world_tree", 1);
        // A one-element array lets the tick callback store the zombie it summons.
        LivingEntity[] late = {null};
        through("evdalix:tree", () -> {
            boolean due = false;
            for (var e : server.overworld().getAllEntities())
                due |= e instanceof TreeEntity t && t.stage() == TreeEntity.STAGE_STAND && t.stageAge() >= 295;
            // The late[0] check makes the summon happen once, on the first tick a standing tree is
            // at age 295 or more.
            if (due && late[0] == null) late[0] = summon("zombie", 0.5, 6);
        });
        assertFalse(late[0].isAlive(), "the bloom lands whole");
    }

    @Test // job 8
    void heavenGateJudgesUndeadThreefoldAndMends() {
        LivingEntity z = summon("zombie", -1.5, 2.12), pig = summon("pig", 2.5, 2.12);
        player().setHealth(8f);
        String out = cast("heaven_gate", 3) + through("evdalix:gate");
        assertFalse(z.isAlive() || pig.isAlive());
        // Both take their first hit from the same strike, so the zombie's must be three times the
        // pig's, within 0.001.
        assertEquals(3f * HITS.get(pig).get(0), HITS.get(z).get(0), 1e-3, "triple on undead");
        assertTrue(player().getHealth() > 8f && out.contains("[Heaven Gate]"), out);
    }

    @Test // job 14
    void thousandBladesFlyAtTheNearest() {
        LivingEntity z = summon("zombie", 0.5, 6), pig = summon("pig", 2.5, 3);
        long[] blades = {0};
        // The callback keeps the highest blade count seen on any tick, because the blades are gone
        // by the end.
        String out = cast("thousand_blades", 3) + through("evdalix:blade", () -> blades[0] = Math.max(blades[0], count("evdalix:blade")));
        assertTrue(blades[0] > 0, "blades flew");
        assertFalse(z.isAlive() || pig.isAlive());
        assertEquals(0, count("evdalix:arsenal"));
        assertTrue(out.contains("[Thousand Blades]"), out);
    }

    @Test // jobs 17-20: each hurts hostiles in its field and ends with its burst
    void fieldsHurtTheirFoesAndEnd() {
        // Map.of gives no fixed order, so each spell runs after its own reset and relies on
        // nothing from the one before.
        for (var s : java.util.Map.of("full_bloom", "Full Bloom", "ice_age", "Ice Age", "crimson_threads", "Crimson Threads",
                "dimension_cut", "Dimension Cut").entrySet()) {
            reset();
            LivingEntity z = summon("zombie", 0.5, 4);
            String out = cast(s.getKey(), 3) + through("evdalix:" + s.getKey());
            assertFalse(z.isAlive(), s.getKey());
            assertTrue(out.contains("[" + s.getValue() + "]"), out);
        }
    }

    @Test // job 22, and fields.pave
    void calderaPavesFavoursBurnsAndPutsEveryBlockBack() {
        LivingEntity z = summon("zombie", 0.5, 8);
        cast("caldera", 3);
        run("/tick step 100");
        assertTrue(server.overworld().changedBlocks().size() > 100, "the ground is paved");
        assertTrue(player().hasEffect(MobEffects.FIRE_RESISTANCE), "the caster is favoured");
        // After 100 ticks the first domain still stands, so this cast meets a standing domain.
        cast("caldera", 3);
        run("/tick step 70");
        assertEquals(1, count("evdalix:caldera"), "a recast replaces the standing domain");
        through("evdalix:caldera");
        assertFalse(z.isAlive());
        // An empty changedBlocks list after the domain ends means each paved block was restored.
        assertEquals(0, server.overworld().changedBlocks().size(), "every block put back");

        reset();
        GsConfig.COMMON.fieldsPave.set(false);
        cast("caldera", 3);
        run("/tick step 100");
        assertEquals(0, server.overworld().changedBlocks().size(), "pave false leaves the floor");
        through("evdalix:caldera");
    }
}
