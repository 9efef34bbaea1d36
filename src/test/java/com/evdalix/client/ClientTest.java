package com.evdalix.client;

import static com.evdalix.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 27, 28, 30 on the client, booted as `./start --client` does; the test drives its ticks and frames. */
class ClientTest {
    static Minecraft mc;
    static volatile long slowHurtMs;

    @BeforeAll static void start() {
        boot(null, true);
        mc = Minecraft.open(server);
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingIncomingDamageEvent.class, e -> {
            if (slowHurtMs > 0) try { Thread.sleep(slowHurtMs); } catch (InterruptedException ignored) {}
        });
    }

    /** A fresh scene in creative, looking level along +Z at two zombies, with no particles left. */
    @BeforeEach void fresh() {
        reset();
        player().setGameMode(GameType.CREATIVE);
        run("/tp @p 0.5 -60 0.5 0 0");
        summon("zombie", 0.5, 10);
        summon("zombie", 3.5, 14);
        mc.runTicks(1);
        mc.particleEngine.setLevel(mc.level);
    }

    static boolean onClient(String type) {
        for (Entity e : mc.level.entitiesForRendering())
            if (BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(type)) return true;
        return false;
    }

    /** The numbers of one line of the client's /status (e.g. "fog:" or "camera:"). */
    static float[] shown(String line) {
        String l = mc.status().lines().filter(s -> s.startsWith(line)).findFirst().orElseThrow();
        Matcher m = Pattern.compile("-?\\d+\\.\\d+").matcher(l);
        float[] out = new float[8];
        for (int i = 0; m.find(); i++) out[i] = Float.parseFloat(m.group());
        return out;
    }

    /** Spell, its entity, ticks to watch once it is on the client, then what must show: render types, "fog", "quake". */
    static final String[] SPELLS = {
        "grand_sigil sigil 40 evdalix_floor evdalix_glow",
        "sunfall sun 40 evdalix_celestial evdalix_patch evdalix_floor position_tex evdalix:distort",
        "skybreak bolt 60 evdalix_sky evdalix_glow",
        "world_tree tree 40 evdalix_floor evdalix_glow",
        "heaven_gate gate 40 evdalix_ink evdalix_glow_tex",
        "the_gaze gaze 40 evdalix_sky evdalix_veil evdalix:distort",
        "colosseum arena 40 evdalix_stone evdalix_glass evdalix_matter evdalix:distort",
        "voidgrip grip 40 solid evdalix_floor evdalix:distort",
        "reckoning reckoning 110 evdalix_glow evdalix_floor position_tex",
        "black_coffin coffin 40 evdalix_stone evdalix_glow",
        "thousand_blades arsenal 30 evdalix_glass evdalix_glow",
        "phoenix phoenix 40 evdalix_sculpt evdalix_glow_tex",
        "thunder_dragon thunder_dragon 40 evdalix_glow evdalix_matter",
        "full_bloom full_bloom 40 evdalix_glow_tex evdalix_matter",
        "ice_age ice_age 40 evdalix_glass evdalix_veil evdalix_matter fog",
        "crimson_threads crimson_threads 40 evdalix_glass evdalix_glow fog",
        "dimension_cut dimension_cut 40 evdalix_glass evdalix_veil fog",
        "caldera caldera 40 evdalix_floor",
        "glaciation glacier 140 evdalix_stone evdalix_glow quake",
    };

    @Test // job 27: each spell's renderer draws under its render types, its particles are added, flash/smear/fog/quake show
    void eachSpellIsDrawnOnTheClient() {
        float[] sky = shown("fog:");
        for (String row : SPELLS) {
            String[] w = row.split(" ");
            if (!w[0].equals(SPELLS[0].split(" ")[0])) fresh();
            cast(w[0], 3);
            Set<String> drawn = new TreeSet<>();
            int seen = -1, particles = 0;
            float roll = 0;
            boolean fog = false;
            for (int t = 0; t < 300 && (seen < 0 || t < seen + Integer.parseInt(w[2])); t++) {
                mc.runTicks(1);
                if (seen < 0 && onClient("evdalix:" + w[1])) seen = t;
                RenderType.VERTICES.forEach((k, v) -> { if (v > 0) drawn.add(k); });
                particles = Math.max(particles, mc.particleEngine.countParticles());
                float[] f = shown("fog:");
                fog |= f[4] < sky[4] && (f[0] != sky[0] || f[2] != sky[2]);
                roll = Math.max(roll, Math.abs(shown("camera:")[2]));
            }
            String what = w[0] + " drew " + drawn + ", particles " + particles + ", fog " + fog + ", roll " + roll;
            assertTrue(seen >= 0, w[0] + " never reached the client");
            assertTrue(particles > 0, what);
            for (int i = 3; i < w.length; i++)
                assertTrue(w[i].equals("fog") ? fog : w[i].equals("quake") ? roll > 1f : drawn.contains(w[i]), what + ": no " + w[i]);
        }
    }

    @Test // job 27: Stilled World freezes the client's time and particles, draws evdalix:still and its crystals, then thaws
    void stilledWorldFreezesTheClientAndThaws() {
        cast("stilled_world", 3);
        for (int t = 0; t < 300 && !RenderType.VERTICES.containsKey("evdalix:still_crystal"); t++) mc.runTicks(1);
        assertTrue(RenderType.VERTICES.containsKey("evdalix:still"), "the still shader draws: " + RenderType.VERTICES);
        mc.runTicks(5);
        long day = mc.level.getDayTime();
        int frames = mc.levelRenderer.ticks;
        mc.runTicks(20);
        assertEquals(day, mc.level.getDayTime(), "the client's clock is held");
        assertEquals(frames, mc.levelRenderer.ticks, "the level renderer's ticks are held");
        assertTrue(server.overworld().getDayTime() >= day + 20, "the server's clock runs on");
        for (int t = 0; t < 1200 && onClient("evdalix:stilled_world"); t++) mc.runTicks(1);
        assertFalse(onClient("evdalix:stilled_world"), "the Stilled World ends");
        mc.runTicks(2);
        assertEquals(server.overworld().getDayTime(), mc.level.getDayTime(), "the clock thaws");
        frames = mc.levelRenderer.ticks;
        mc.runTicks(3);
        assertEquals(frames + 3, mc.levelRenderer.ticks, "the level renderer thaws");
        assertFalse(RenderType.VERTICES.containsKey("evdalix:still"), "the still pass is gone");
    }

    @Test // job 28: transfixed or bound, the local player's movement input reads zero; free again, it moves
    void pinnedLocalPlayerHasNoMovementInput() {
        player().setGameMode(GameType.SURVIVAL);
        mc.player.forceForward = true;
        try {
            for (String effect : new String[] {"transfixed", "bound"}) {
                mc.runTicks(2);
                assertEquals(1f, mc.player.input.forwardImpulse, "free: forward is held");
                run("/effect give @p evdalix:" + effect + " 1");
                mc.runTicks(2);
                assertEquals(0f, mc.player.input.forwardImpulse, effect);
                assertFalse(mc.player.input.up || mc.player.input.jumping, effect);
                mc.runTicks(30);
            }
        } finally {
            mc.player.forceForward = false;
        }
    }

    @Test // job 30: a slow entity tick is named, at most once per 5 s per subject
    void watchdogNamesASlowTickOnce() {
        run("/tp @p 0.5 -60 0.5 0 60");
        summon("zombie", 0.5, 3);
        cast("heaven_gate", 3);
        int from = log().length();
        slowHurtMs = 45;
        try {
            for (int t = 0; t < 200 && !log().substring(from).contains("STALL GateEntity"); t++) mc.runTicks(1);
            mc.runTicks(40);
        } finally {
            slowHurtMs = 0;
        }
        String out = log().substring(from);
        Matcher m = Pattern.compile("STALL GateEntity\\.tick took (\\d+) ms").matcher(out);
        assertTrue(m.find(), out);
        assertTrue(Integer.parseInt(m.group(1)) >= 40, m.group());
        assertFalse(m.find(), "logged twice within 5 s");
    }

    @Test // job 30: no frame drawn for 6 s with a world open and the window active dumps the game threads
    void heartbeatDumpsThreadsAfterSixSilentSeconds() throws InterruptedException {
        mc.runTicks(2);
        int from = log().length();
        Thread.sleep(4500);
        assertFalse(log().substring(from).contains("has not drawn a frame"), "dumped before 6 s");
        Thread.sleep(3500);
        String out = log().substring(from);
        assertTrue(out.contains("has not drawn a frame in") && out.contains("--- main"), out);
    }
}
