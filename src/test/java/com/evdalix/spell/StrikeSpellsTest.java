/*
 * Casts the strike spells at summoned targets and checks the hits recorded against them, their
 * deaths, and the text naming each spell or its finishers. HITS holds each entity's damage amounts
 * in order, and first reads the first of them. The tests also cover the damageMultiplier,
 * maxTargets and sigilBinds settings. They cover the refusals that stop a cast before it begins,
 * and a Reckoning whose cast is cancelled.
 */
package com.evdalix.spell;

import static com.evdalix.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdalix.config.GsConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 4, 5, 6, 12, 15, 16: the spells that strike; their refusals, dials and the Reckoning fizzle. */
class StrikeSpellsTest {
    @BeforeAll static void start() { boot(null); }
    @BeforeEach void fresh() { reset(); }

    /**
     * Fails with an exception for an entity that took no hit, so it is used only after a hit is
     * known.
     */
    private static float first(LivingEntity e) { return HITS.get(e).get(0); }

    @Test // job 4
    void grandSigilBindsItsTargetAndFiresTheColumn() {
        // Yaw 0 and pitch 0 face level toward positive z, where the zombie stands 8 blocks ahead.
        run("/tp @p 0.5 -60 0.5 0 0");
        LivingEntity z = summon("zombie", 0.5, 8.5);
        cast("grand_sigil", 3);
        run("/tick step 60");
        assertTrue(z.hasEffect(com.evdalix.registry.GsEffects.BOUND), "bound while the sigil charges");
        String out = through("evdalix:sigil");
        assertFalse(z.isAlive());
        assertEquals(List.of(400f), HITS.get(z), "one column for power 50 * 8");
        assertTrue(out.contains("Runes lit 12/12") && out.contains("[Full Circle]"), out);
    }

    @Test // job 5
    void sunfallBurnsAndBurstsWithFalloff() {
        LivingEntity[] ring = new LivingEntity[8];
        // Steps of 0.785 radians, about an eighth of a turn, place eight zombies on a ring of
        // radius 3.
        for (int i = 0; i < 8; i++) ring[i] = summon("zombie", 0.5 + 3 * Math.cos(i * 0.785), 2 + 3 * Math.sin(i * 0.785));
        // The husk stands 22 blocks past the ring's centre, to show the burst's falloff.
        LivingEntity far = summon("husk", 0.5, 24);
        String out = cast("sunfall", 1) + through("evdalix:sun");
        for (LivingEntity z : ring) assertFalse(z.isAlive());
        // Takes each entity's largest hit; orElse(0) covers an empty list.
        float nearPeak = (float) HITS.get(ring[0]).stream().mapToDouble(f -> f).max().orElse(0);
        float farPeak = (float) HITS.get(far).stream().mapToDouble(f -> f).max().orElse(0);
        // The near peak may not pass 84, must beat the far peak, and the far husk must still be
        // hit.
        assertTrue(nearPeak <= 84f + 1e-3 && nearPeak > farPeak && farPeak > 0, nearPeak + " vs " + farPeak);
        assertTrue(out.contains("[Sunfall]") && out.contains("[Solar Eclipse]"), out);
    }

    @Test // job 6, and damageMultiplier / maxTargets
    void skybreakStrikesOnceByDistanceAndShelter() {
        LivingEntity core = summon("zombie", 0.5, 2.5), open = summon("zombie", 14.5, 2.5), hid = summon("zombie", -13.5, 2.5);
        // Stone at (-14, -57, 2) sits over the zombie at x -13.5 and shelters it.
        server.overworld().setBlockAndUpdate(new BlockPos(-14, -57, 2), Blocks.STONE.defaultBlockState());
        String out = cast("skybreak", 3) + through("evdalix:bolt");
        // Worked: the core takes 32 x 5.2 = 166.4, the open zombie 14 blocks out takes 32 x 3.5 =
        // 112, and the sheltered one takes 112 x 0.55 = 61.6, each hit exactly once.
        assertEquals(List.of(32 * 5.2f), HITS.get(core));
        assertEquals(List.of(32 * 3.5f), HITS.get(open));
        assertEquals(32 * 3.5f * 0.55f, first(hid), 1e-3);
        assertEquals(1, HITS.get(hid).size());
        assertTrue(out.contains("[Skybreak]") && !out.contains("[Nowhere to Hide]"), out);

        reset();
        // damageMultiplier 0.5 makes each hit 32 x 5.2 x 0.5 = 83.2, and maxTargets 2 leaves one
        // of the three pigs unhit.
        GsConfig.COMMON.damageMultiplier.set(0.5);
        GsConfig.COMMON.maxTargets.set(2);
        List<LivingEntity> three = List.of(summon("pig", 0.5, 2.5), summon("pig", 2.5, 2.5), summon("pig", -1.5, 2.5));
        cast("skybreak", 3);
        through("evdalix:bolt");
        assertEquals(2, three.stream().filter(HITS::containsKey).count(), "capped at maxTargets");
        three.stream().filter(HITS::containsKey).forEach(p -> assertEquals(32 * 5.2f * 0.5f, first(p), 1e-3));
    }

    @Test // job 12
    void reckoningStrikesUndeadHarderBlessesAndBurns() {
        LivingEntity z = summon("zombie", -1.5, 2.12), pig = summon("pig", 2.5, 2.12);
        String out = cast("reckoning", 3) + through("evdalix:reckoning");
        assertFalse(z.isAlive() || pig.isAlive());
        assertEquals(2.5f * first(pig), first(z), 1e-3, "2.5x on undead");
        assertTrue(out.contains("[Reckoning]"), out);
        assertTrue(player().hasEffect(net.minecraft.world.effect.MobEffects.ABSORPTION), "the caster is blessed");
    }

    @Test // job 12: a cancelled cast fizzles the gathering star
    void cancelledReckoningFizzles() {
        LivingEntity z = summon("zombie", 0.5, 3);
        cast("reckoning", 3);
        // 30 ticks into the cast, the star already stands.
        run("/tick step 30");
        assertEquals(1, count("evdalix:reckoning"), "the star gathers during the cast");
        MagicData.getPlayerMagicData(player()).cancelCast();
        // One tick after cancelCast is enough for the star to be gone.
        run("/tick step 1");
        assertEquals(0, count("evdalix:reckoning"), "the star fizzles when the cast is cancelled");
        // Over 200 more ticks the zombie must stay alive and never enter HITS.
        run("/tick step 200");
        assertTrue(z.isAlive() && !HITS.containsKey(z), "a fizzled star strikes nothing");
    }

    @Test // job 15
    void phoenixBurnsWhereAimed() {
        // The spared zombie, 60 blocks out on each axis, lies away from the aim.
        LivingEntity z = summon("zombie", 0.5, 4), spared = summon("zombie", 60.5, 60);
        String out = cast("phoenix", 3) + through("evdalix:phoenix");
        assertFalse(z.isAlive());
        assertTrue(spared.isAlive() && out.contains("[Phoenix]"), out);
    }

    @Test // job 16
    void thunderDragonStrikesItsTarget() {
        run("/tp @p 0.5 -60 0.5 0 0");
        // The near zombie, 3 blocks aside and 2 beyond the target, must die as well.
        LivingEntity z = summon("zombie", 0.5, 8.5), near = summon("zombie", 3.5, 10.5);
        String out = cast("thunder_dragon", 3) + through("evdalix:thunder_dragon");
        assertFalse(z.isAlive() || near.isAlive());
        assertTrue(out.contains("[Thunder Dragon]"), out);
    }

    @Test // jobs 4, 5, 16: refused before the cast begins
    void preCastRefusals() {
        run("/tp @p 0.5 -60 0.5 0 0");
        // With no mob ahead, both spells that need a target refuse.
        for (String s : List.of("grand_sigil", "thunder_dragon"))
            assertTrue(run("/cast evdalix:" + s + " 3").contains("Could not cast"), s + " needs a target");
        LivingEntity far = summon("zombie", 0.5, 56.5); // past the dragon's reach, and the tooltip says so
        // The zombie at z 56.5 is 56 blocks from the player at z 0.5, past the 48-block reach.
        assertTrue(run("/cast evdalix:thunder_dragon 3").contains("Could not cast"));
        assertTrue(run("/tooltip evdalix:thunder_dragon 3").contains("Reach: 48 blocks"));
        far.discard();
        // In the Nether, Sunfall refuses with its sky message even after 80 ticks.
        run("/execute in minecraft:the_nether run tp @p 0.5 -60 0.5");
        String out = run("/cast evdalix:sunfall 3", "/tick step 80");
        assertTrue(out.contains("Sunfall needs a sky.") && out.contains("Could not cast"), out);
        // None of the three spells may have left its entity behind.
        assertEquals(0, count("evdalix:sun") + count("evdalix:sigil") + count("evdalix:thunder_dragon"));
    }

    @Test // job 3 (sigil.binds): unbound, the target walks out and the sigil fizzles
    void unboundSigilFizzlesWhenItsTargetLeaves() {
        GsConfig.COMMON.sigilBinds.set(false);
        run("/tp @p 0.5 -60 0.5 0 0");
        LivingEntity z = summon("zombie", 0.5, 8.5);
        cast("grand_sigil", 3);
        run("/tick step 60");
        assertFalse(z.hasEffect(com.evdalix.registry.GsEffects.BOUND), "binds false binds nothing");
        // With binding off, the zombie is moved 40 blocks away on each axis before the sigil
        // fires, and must come away unhit.
        run("/tp @e[type=minecraft:zombie] 40.5 -60 40.5");
        through("evdalix:sigil");
        assertTrue(z.isAlive() && !HITS.containsKey(z));
    }
}
