/*
 * Casts each hold spell and checks what the hold does. Caught foes carry transfixed or bound, and
 * a cost falls on the caster where the spell has one. Damage to held foes is kept back until the
 * end, and the foe dies with the spell's name logged. Gaze and coffin also run once with their
 * holds switch off, and then the effect must not appear.
 */
package com.evdalix.spell;

import static com.evdalix.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdalix.config.GsConfig;
import com.evdalix.registry.GsEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 9, 10, 11, 13, 21, 23: the spells that hold what they catch. */
class HoldSpellsTest {
    @BeforeAll static void start() { boot(null); }
    @BeforeEach void fresh() { reset(); }

    @Test // job 9, and gaze.holds
    void gazeTransfixesAndCostsTheStaringCaster() {
        LivingEntity z = summon("zombie", 0.5, 6);
        cast("the_gaze", 3);
        // Pitch -90 turns the player to look straight up at the eye, and 200 ticks pass.
        run("/tp @p 0.5 -60 0.5 0 -90", "/tick step 200");
        assertTrue(z.hasEffect(GsEffects.TRANSFIXED), "held under the eye");
        assertTrue(player().getHealth() < player().getMaxHealth(), "staring at the eye costs the caster");
        through("evdalix:gaze");
        assertTrue(log().contains("[The Gaze]"));

        reset();
        GsConfig.COMMON.gazeHolds.set(false);
        LivingEntity free = summon("zombie", 0.5, 6);
        cast("the_gaze", 3);
        run("/tick step 120");
        assertFalse(free.hasEffect(GsEffects.TRANSFIXED), "holds false holds nothing");
        through("evdalix:gaze");
    }

    @Test // job 10
    void colosseumTakesItsTollCagesAndKills() {
        LivingEntity z = summon("zombie", 0.5, 5);
        cast("colosseum", 3);
        run("/tick step 71");
        // From full health of 20, a toll of 20% leaves 16.
        assertEquals(16f, player().getHealth(), 1e-3, "20% of the caster's health");
        String out = through("evdalix:arena");
        assertFalse(z.isAlive());
        assertTrue(log().contains("[Colosseum]"), out);

        reset();
        // At 1 health a 20% toll would leave 0.8; the check asks only for more than 0.5 and a
        // living player.
        player().setHealth(1f);
        cast("colosseum", 3);
        run("/tick step 71");
        assertTrue(player().isAlive() && player().getHealth() > 0.5f, "the toll never kills");
        through("evdalix:arena");

        reset();
        player().setGameMode(GameType.CREATIVE);
        cast("colosseum", 3);
        run("/tick step 71");
        // Survival is restored before the checks, so only the cast's 71 ticks run in creative.
        player().setGameMode(GameType.SURVIVAL);
        assertEquals(20f, player().getHealth(), "no toll in creative");
        through("evdalix:arena");
    }

    @Test // job 11
    void voidgripLiftsAndSlams() {
        LivingEntity z = summon("zombie", 0.5, 4);
        // A one-element array lets the tick callback record the highest y the zombie reaches.
        double[] top = {z.getY()};
        String out = cast("voidgrip", 3) + through("evdalix:grip", () -> top[0] = Math.max(top[0], z.getY()));
        // The floor is at y -60, as the tp commands use, so the peak must climb more than 25
        // blocks above it.
        assertTrue(top[0] > -60 + 25, "lifted, peak y " + top[0]);
        assertFalse(z.isAlive());
        assertTrue(out.contains("[Voidgrip]"), out);
    }

    @Test // job 13, and coffin.holds
    void blackCoffinBindsAndRuptures() {
        // The second zombie, 40 blocks out on each axis, is a control outside the coffin.
        LivingEntity z = summon("zombie", 0.5, 4), out = summon("zombie", 40.5, 40);
        cast("black_coffin", 3);
        run("/tick step 110");
        assertTrue(z.hasEffect(GsEffects.BOUND) && !out.hasEffect(GsEffects.BOUND));
        through("evdalix:coffin");
        assertTrue(!z.isAlive() && out.isAlive() && log().contains("[Black Coffin]"));

        reset();
        GsConfig.COMMON.coffinHolds.set(false);
        LivingEntity free = summon("zombie", 0.5, 4);
        cast("black_coffin", 3);
        run("/tick step 110");
        assertFalse(free.hasEffect(GsEffects.BOUND), "holds false binds nothing");
        through("evdalix:coffin");
    }

    @Test // job 21: held things skip their tick; damage to them is soaked into the ledger and paid at the shatter
    void stilledWorldHoldsSoaksAndPaysOut() {
        LivingEntity pig = summon("pig", 2.5, 3.5);
        cast("stilled_world", 3);
        run("/tick step 60");
        // Records the pig's tick counter before a 20-tick wait; a held pig's counter does not
        // advance.
        int age = pig.tickCount;
        run("/damage @e[type=minecraft:pig] 5", "/tick step 20");
        assertEquals(age, pig.tickCount, "a held pig skips its tick");
        // A pig starts at 10 health, so 10 after a 5-damage hit means the hit was held back.
        assertEquals(10f, pig.getHealth(), "the hit is soaked");
        String out = through("evdalix:stilled_world");
        // Paying the held 5 at the shatter leaves the pig at 5 or less.
        assertTrue(pig.getHealth() <= 5f, "the ledger is paid out at the shatter: " + pig.getHealth());
        assertTrue(log().contains("[Stilled World]"), out);
    }

    @Test // job 23: what the glacier seals takes no hit until the shatter
    void glaciationSealsStoresAndShatters() {
        LivingEntity z = summon("zombie", 0.5, 4);
        cast("glaciation", 3);
        // 170 ticks in, the zombie is sealed; after the 5-damage hit it must still have its full
        // 20 health.
        run("/tick step 170", "/damage @e[type=minecraft:zombie] 5", "/tick step 5");
        assertEquals(20f, z.getHealth(), "the sealed body takes the hit into the glacier");
        String out = through("evdalix:glacier");
        assertFalse(z.isAlive());
        assertTrue(out.contains("[Glaciation]"), out);
    }
}
