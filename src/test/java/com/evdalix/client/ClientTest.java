/*
 * Boots the game once as the client start does, opens Minecraft on it, and lets the tests step
 * ticks and frames themselves. Three listeners are added at start: one stalls and cancels incoming
 * damage while slowHurtMs is set; the render-stage and GUI listeners feed drawn(), which records
 * which render types gained vertices at which stage. Each test begins from fresh(): an emptied
 * scene with two zombies ahead of the player. The tests then read client state (entities,
 * particles, /status lines, sound counts, the log) after a chosen number of ticks.
 */
package com.evdalix.client;

import static com.evdalix.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 27, 28, 30 on the client, booted as `./start --client` does; the test drives its ticks and frames. */
class ClientTest {
    static Minecraft mc;
    /**
     * Read inside the damage listener on whichever thread fires it; 0 turns the stall off.
     */
    static volatile long slowHurtMs;
    /** Render types that got vertices, with the stage that drew them: "@sky", "@weather", "@gui"..., none for translucent blocks. */
    static final Set<String> DRAWN = new TreeSet<>();
    /**
     * Vertex counts per render type as last recorded, so drawn() can tell which ones rose since
     * the previous stage.
     */
    static final Map<String, Integer> SO_FAR = new HashMap<>();

    /**
     * A type counts as drawn at a stage when its count in RenderType.VERTICES is above the last
     * recorded one. The snapshot is then taken, so the next stage only sees growth made after this
     * one.
     */
    static void drawn(String at) {
        RenderType.VERTICES.forEach((k, v) -> { if (v > SO_FAR.getOrDefault(k, 0)) DRAWN.add(k + at); });
        SO_FAR.putAll(RenderType.VERTICES);
    }

    @BeforeAll static void start() {
        boot(null, true);
        mc = Minecraft.open(server);
        // NORMAL priority runs before Game's LOWEST recorder, which does not receive cancelled
        // events, so these stalled hits never reach HITS.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingIncomingDamageEvent.class, e -> {
            if (slowHurtMs == 0) return;
            try { Thread.sleep(slowHurtMs); } catch (InterruptedException ignored) {}
            e.setCanceled(true); // the target lives on, so every pulse is slow
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderLevelStageEvent.class, e -> drawn(
                e.getStage() == Stage.AFTER_TRANSLUCENT_BLOCKS ? "" : "@" + e.getStage().name().substring(6).toLowerCase()));
        // Clearing after the GUI pass makes the first stage of the next frame compare against
        // zero.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderGuiEvent.Post.class, e -> { drawn("@gui"); SO_FAR.clear(); });
    }

    /** A fresh scene in creative, looking level along +Z at two zombies, with no particles left or counted as sent. */
    @BeforeEach void fresh() {
        // reset() leaves the player looking 45 degrees down; the teleport below turns the view
        // level so the zombies at z 10 and 14 are straight ahead.
        reset();
        player().setGameMode(GameType.CREATIVE);
        run("/tp @p 0.5 -60 0.5 0 0");
        summon("zombie", 0.5, 10);
        summon("zombie", 3.5, 14);
        // One client tick lets the new entities reach the client before the particle engine is
        // pointed at the client level.
        mc.runTicks(1);
        mc.particleEngine.setLevel(mc.level);
        // Clears the server's record of particles it sent, so a later test can subtract only this
        // scene's sends.
        server.overworld().particles.clear();
    }

    static boolean onClient(String type) {
        for (Entity e : mc.level.entitiesForRendering())
            if (BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(type)) return true;
        return false;
    }

    /** The numbers of one line of the client's /status (e.g. "fog:" or "camera:"). */
    static float[] shown(String line) {
        // Throws if no line starts with the prefix. Only numbers with a decimal point match, so a
        // line holding "-1.5 and 2" gives {-1.5, 0, ...}. Unfilled slots stay 0, and more than 8
        // matches would overrun the array.
        String l = mc.status().lines().filter(s -> s.startsWith(line)).findFirst().orElseThrow();
        Matcher m = Pattern.compile("-?\\d+\\.\\d+").matcher(l);
        float[] out = new float[8];
        for (int i = 0; m.find(); i++) out[i] = Float.parseFloat(m.group());
        return out;
    }

    /** Spell, its entity, ticks to watch once it is on the client, then what must show: render types (@stage), "fog", "quake". */
    static final String[] SPELLS = {
        "grand_sigil sigil 40 evdalix_floor evdalix_glow",
        "sunfall sun 40 evdalix_celestial@sky evdalix_patch@sky evdalix_floor position_tex@gui evdalix:distort@weather",
        "skybreak bolt 60 evdalix_sky@sky evdalix_glow",
        "world_tree tree 40 evdalix_floor evdalix_glow",
        "heaven_gate gate 40 evdalix_ink evdalix_glow_tex",
        "the_gaze gaze 40 evdalix_sky@sky evdalix_veil@sky evdalix_glow evdalix:distort@weather",
        "colosseum arena 40 evdalix_stone evdalix_glass evdalix_matter evdalix:distort@weather",
        "voidgrip grip 40 solid evdalix_floor evdalix:distort@weather",
        "reckoning reckoning 110 evdalix_glow evdalix_floor position_tex@gui",
        "black_coffin coffin 40 evdalix_stone evdalix_glow",
        "thousand_blades arsenal 30 evdalix_glass evdalix_glow",
        "phoenix phoenix 40 evdalix_sculpt evdalix_glow_tex",
        "thunder_dragon thunder_dragon 40 evdalix_glow evdalix_matter",
        "full_bloom full_bloom 40 evdalix_glow_tex evdalix_matter",
        "ice_age ice_age 40 evdalix_glass evdalix_veil evdalix_matter fog",
        "crimson_threads crimson_threads 70 evdalix_glass evdalix_glow fog",
        "dimension_cut dimension_cut 40 evdalix_glass evdalix_veil fog",
        "caldera caldera 40 evdalix_floor",
        "glaciation glacier 140 evdalix_stone evdalix_glow quake",
    };

    @Test // job 27: each spell's renderer draws under its render types, its particles are added, flash/smear/fog/quake show
    void eachSpellIsDrawnOnTheClient() {
        // Fog before any cast, as the baseline each spell's fog is compared with.
        float[] sky = shown("fog:");
        for (int s = 0; s < SPELLS.length; s++) {
            String[] w = SPELLS[s].split(" ");
            // The first spell already has its scene from @BeforeEach.
            if (s > 0) fresh();
            cast(w[0], 3);
            Set<String> own = new TreeSet<>();
            DRAWN.clear();
            int seen = -1;
            float roll = 0;
            boolean fog = false;
            // Stops at 300 ticks, or w[2] ticks after the entity first shows on the client; seen
            // stays -1 until then, so the second bound does not apply yet.
            for (int t = 0; t < 300 && (seen < 0 || t < seen + Integer.parseInt(w[2])); t++) {
                mc.runTicks(1);
                if (seen < 0 && onClient("evdalix:" + w[1])) seen = t;
                own.addAll(mc.particleEngine.countByType().keySet());
                float[] f = shown("fog:");
                // Fog counts when the fifth number dropped below the baseline while the first or
                // third also changed.
                fog |= f[4] < sky[4] && (f[0] != sky[0] || f[2] != sky[2]);
                // Keeps the largest absolute third camera number; a "quake" token needs it above
                // 1.
                roll = Math.max(roll, Math.abs(shown("camera:")[2]));
            }
            // Particle types the server sent are removed from what the client engine holds, so an
            // empty set means the spell added none on the client.
            own.removeAll(server.overworld().particles.keySet()); // leaves those the client added itself
            String what = w[0] + " drew " + DRAWN + ", added particles " + own + ", fog " + fog + ", roll " + roll;
            assertTrue(seen >= 0, w[0] + " never reached the client");
            assertFalse(own.isEmpty(), what);
            for (int i = 3; i < w.length; i++)
                assertTrue(w[i].equals("fog") ? fog : w[i].equals("quake") ? roll > 1f : DRAWN.contains(w[i]), what + ": no " + w[i]);
        }
        // Clears the last spell's entity so presence can be checked with nothing left.
        fresh();
        assertFalse(GsPresence.anyAtAll(), "a discarded effect's client copy leaves presence");
    }

    @Test // job 3 on the client: screenFlash and screenDistortion false keep the sun drawn without its flash and smear
    void clientConfigTurnsFlashAndSmearOff() {
        GsConfig.CLIENT.screenFlash.set(false);
        GsConfig.CLIENT.screenDistortion.set(false);
        try {
            cast("sunfall", 3);
            DRAWN.clear();
            // 110 ticks, the watch length reckoning uses, long enough for the sun to reach the sky
            // pass.
            mc.runTicks(110);
            assertTrue(DRAWN.contains("evdalix_celestial@sky"), DRAWN.toString());
            // The sun must still be drawn, but neither the GUI flash nor the weather-stage smear
            // it draws with defaults on.
            assertFalse(DRAWN.contains("position_tex@gui") || DRAWN.contains("evdalix:distort@weather"), DRAWN.toString());
        } finally {
            // reset() restores only common config values, so the client switches are set back here
            // for the other tests.
            GsConfig.CLIENT.screenFlash.set(true);
            GsConfig.CLIENT.screenDistortion.set(true);
        }
    }

    @Test // job 27: Stilled World freezes the client's clock, level ticks and particles, draws evdalix:still and its crystals, then thaws
    void stilledWorldFreezesTheClientAndThaws() {
        cast("stilled_world", 3);
        // Waits up to 300 ticks for the crystal type to get vertices before checking that the
        // still pass drew too.
        for (int t = 0; t < 300 && !RenderType.VERTICES.containsKey("evdalix:still_crystal"); t++) mc.runTicks(1);
        assertTrue(RenderType.VERTICES.containsKey("evdalix:still"), "the still shader draws: " + RenderType.VERTICES);
        mc.runTicks(5);
        long day = mc.level.getDayTime();
        int frames = mc.levelRenderer.ticks;
        // Created on the client while frozen; the 45 ticks below must leave it alive.
        Particle ember = mc.particleEngine.createParticle(ParticleTypes.FLAME, 0.5, -59, 3, 0, 0.05, 0);
        mc.runTicks(45); // past any particle's lifetime
        assertTrue(ember.isAlive(), "particles are held");
        assertEquals(day, mc.level.getDayTime(), "the client's clock is held");
        assertEquals(frames, mc.levelRenderer.ticks, "the level renderer's ticks are held");
        int heard = mc.getSoundManager().played.getOrDefault("minecraft:entity.zombie.ambient", 0);
        server.overworld().playSound(null, 0.5, -60, 8, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1f, 1f);
        // The played count for zombie ambient must not rise while frozen.
        assertEquals(heard, mc.getSoundManager().played.getOrDefault("minecraft:entity.zombie.ambient", 0), "the world is hushed");
        // Waits up to 1200 ticks for the entity to leave the client.
        for (int t = 0; t < 1200 && onClient("evdalix:stilled_world"); t++) mc.runTicks(1);
        assertFalse(onClient("evdalix:stilled_world"), "the Stilled World ends");
        assertFalse(GsPresence.any(GsPresence.STILL), "and its client copy leaves presence");
        // Two ticks let the client clock catch up with the server's.
        mc.runTicks(2);
        assertEquals(server.overworld().getDayTime(), mc.level.getDayTime(), "the clock thaws");
        frames = mc.levelRenderer.ticks;
        mc.runTicks(3);
        // Thawed, the level renderer advances one tick per client tick: 3 ticks, 3 more.
        assertEquals(frames + 3, mc.levelRenderer.ticks, "the level renderer thaws");
        // With 45 ticks run since the thaw, the ember created before the freeze must now be gone.
        mc.runTicks(42);
        assertFalse(ember.isAlive(), "particles thaw");
        assertFalse(RenderType.VERTICES.containsKey("evdalix:still"), "the still pass is gone");
        server.overworld().playSound(null, 0.5, -60, 8, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1f, 1f);
        assertTrue(mc.getSoundManager().played.getOrDefault("minecraft:entity.zombie.ambient", 0) > heard, "and heard after");
    }

    @Test // job 28: transfixed or bound, the local player's movement input reads zero; free again, it moves
    void pinnedLocalPlayerHasNoMovementInput() {
        // Leaves the creative mode set by fresh() before the effects are applied.
        player().setGameMode(GameType.SURVIVAL);
        mc.player.forceForward = true;
        try {
            for (String effect : new String[] {"transfixed", "bound"}) {
                mc.runTicks(2);
                assertEquals(1f, mc.player.input.forwardImpulse, "free: forward is held");
                // The effect lasts 1 second (20 ticks); the 2 plus 30 ticks below outlast it, so
                // the next round starts free.
                run("/effect give @p evdalix:" + effect + " 1");
                mc.runTicks(2);
                assertEquals(0f, mc.player.input.forwardImpulse, effect);
                assertFalse(mc.player.input.up, effect);
                mc.runTicks(30);
            }
        } finally {
            mc.player.forceForward = false;
        }
    }

    @Test // job 30: a slow entity tick is named, at most once per 5 s per subject
    void watchdogNamesASlowTickOnce() {
        // Pitch 60 looks down at the zombie summoned 3 blocks ahead.
        run("/tp @p 0.5 -60 0.5 0 60");
        summon("zombie", 0.5, 3);
        cast("heaven_gate", 3);
        int from = log().length();
        // Each damage event now sleeps 45 ms and is cancelled, so the zombie lives and every pulse
        // stays slow.
        slowHurtMs = 45;
        try {
            // Ticks until the first STALL line appears, at most 200; the 40 more ticks keep slow
            // hits coming, in which a second line would fail the test.
            for (int t = 0; t < 200 && !log().substring(from).contains("STALL GateEntity"); t++) mc.runTicks(1);
            mc.runTicks(40);
        } finally {
            slowHurtMs = 0;
        }
        String out = log().substring(from);
        Matcher m = Pattern.compile("STALL GateEntity\\.tick took (\\d+) ms").matcher(out);
        assertTrue(m.find(), out);
        // The reported time must cover the 45 ms stall, with 5 ms allowed for rounding.
        assertTrue(Integer.parseInt(m.group(1)) >= 40, m.group());
        assertFalse(m.find(), "logged twice within 5 s");
    }

    @Test // job 30: no frame drawn for 6 s with a world open and the window active dumps the game threads
    void heartbeatDumpsThreadsAfterSixSilentSeconds() throws InterruptedException {
        // Two ticks draw frames, then nothing is drawn.
        mc.runTicks(2);
        int from = log().length();
        // 4.5 s is under the 6 s limit, so nothing may be dumped yet; after 3.5 s more (8 s in
        // all) the dump must be there.
        Thread.sleep(4500);
        assertFalse(log().substring(from).contains("has not drawn a frame"), "dumped before 6 s");
        Thread.sleep(3500);
        String out = log().substring(from);
        assertTrue(out.contains("has not drawn a frame in") && out.contains("--- main"), out);
    }
}
