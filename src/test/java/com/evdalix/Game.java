package com.evdalix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdalix.config.GsConfig;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** The game as the README's start runs it: one boot per test JVM, console commands, and what it printed. */
public final class Game {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /** Damage that went ahead (not cancelled), per entity, as the hurt event finally carried it. */
    public static final Map<Entity, List<Float>> HITS = new HashMap<>();
    public static MinecraftServer server;

    private Game() {}

    /** Boots with the given common config file text (null: defaults written by the game). */
    public static MinecraftServer boot(String commonToml) { return boot(commonToml, false); }

    /** With client, boots as `./start --client` does (client dist, subscribers and config; tests then open Minecraft). */
    public static MinecraftServer boot(String commonToml, boolean client) {
        try {
            Files.createDirectories(Path.of("config"));
            Files.deleteIfExists(Path.of("config/evdalix-client.toml"));
            Path common = Path.of("config/evdalix-common.toml");
            if (commonToml == null) Files.deleteIfExists(common);
            else Files.writeString(common, commonToml);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.setOut(new PrintStream(LOG, true, StandardCharsets.UTF_8));
        MinecraftServer.OUT = System.out::println;
        server = Main.boot(client);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingIncomingDamageEvent.class,
                e -> HITS.computeIfAbsent(e.getEntity(), k -> new ArrayList<>()).add(e.getAmount()));
        return server;
    }

    /** Everything printed so far. */
    public static String log() { return LOG.toString(StandardCharsets.UTF_8); }

    /** Runs console commands and returns what they printed. */
    public static String run(String... commands) {
        int from = LOG.size();
        for (String c : commands) Main.command(c);
        return LOG.toString(StandardCharsets.UTF_8).substring(from);
    }

    public static ServerPlayer player() { return server.getPlayerList().getPlayers().get(0); }

    /** A fresh scene: no entities but the player, who is whole, unaffected, at the origin looking 45 degrees down; defaults back. */
    public static void reset() {
        MagicData.getPlayerMagicData(player()).cancelCast();
        for (ServerLevel l : server.getAllLevels())
            for (Entity e : l.getAllEntities()) if (e != player()) e.discard();
        run("/tp @p 0.5 -60 0.5 0 45", "/tick step 1", "/gamerule evdalixOnePerBook true");
        player().removeAllEffects();
        player().setHealth(player().getMaxHealth());
        var c = GsConfig.COMMON;
        for (ModConfigSpec.ConfigValue<?> v : List.of(c.damageMultiplier, c.maxTargets, c.onePerBook, c.sigilBinds, c.gazeHolds, c.coffinHolds, c.fieldsPave))
            defaults(v);
        HITS.clear();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void defaults(ModConfigSpec.ConfigValue v) { v.set(v.getDefault()); }

    public static LivingEntity summon(String type, double x, double z) {
        String out = run("/summon minecraft:" + type + " " + x + " -60 " + z);
        assertTrue(out.contains("Summoned"), out);
        LivingEntity last = null;
        for (Entity e : server.overworld().getAllEntities()) if (e instanceof LivingEntity le) last = le;
        return last;
    }

    /** Casts through the console and asserts the cast began. */
    public static String cast(String spell, int level) {
        String out = run("/cast evdalix:" + spell + " " + level);
        assertTrue(out.contains("Casting"), out);
        return out;
    }

    /** Living entities of one type (e.g. "evdalix:sun") alive in any level. */
    public static long count(String type) {
        long n = 0;
        for (ServerLevel l : server.getAllLevels())
            n += StreamSupport.stream(l.getAllEntities().spliterator(), false)
                    .filter(e -> !e.isRemoved() && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(type)).count();
        return n;
    }

    /** Ticks in steps of 5 until the spell's entity (e.g. "evdalix:sun") has come and gone; each step runs along. */
    public static String through(String type, Runnable along) {
        StringBuilder out = new StringBuilder();
        boolean seen = false, counted = false;
        for (int t = 0; t < 3000; t += 5) {
            if (count(type) > 0) {
                seen = true;
                counted |= GsPresence.anyAtAll();
            } else if (seen) break;
            out.append(run("/tick step 5"));
            along.run();
        }
        assertTrue(seen && count(type) == 0, type + " did not come and go\n" + out);
        assertTrue(counted && !GsPresence.anyAtAll(), "GsPresence did not count " + type + " while alive, or still counts it");
        return out.toString();
    }

    public static String through(String type) { return through(type, () -> {}); }

    public static float hit(Entity e) {
        return (float) HITS.getOrDefault(e, List.of()).stream().mapToDouble(Float::doubleValue).sum();
    }
}
