// Stand-in for Minecraft's MinecraftServer: a flat overworld and nether, one player "Dev", game rules, advancements and the tick loop, written from the mod's calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class MinecraftServer implements Executor {
    /** Stand-in sink for everything the server prints (messages to the player, deaths, advancements); tests may swap it. */
    public static Consumer<String> OUT = System.out::println;

    /** Stand-in: run once per tick after the entities (the loader puts Iron's cast lifecycle here). */
    public final List<Runnable> tickHooks = new ArrayList<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;
    private int tickCount;

    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, true));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, false));
        ServerPlayer dev = new ServerPlayer(this, overworld(), "Dev");
        dev.moveTo(0.5, Level.FLAT_TOP + 1, 0.5, 0f, 0f);
        overworld().addFreshEntity(dev);
        playerList.add(dev);
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public RegistryAccess registryAccess() { return RegistryAccess.ALL; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public int getTickCount() { return tickCount; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread, otherwise at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Stand-in: one server tick. Queued tasks; each level's time and entities (EntityTickEvent.Pre, tick unless cancelled); removed entities dropped; then the tick hooks. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.advanceTime();
            for (Entity entity : level.getAllEntities()) {
                if (entity.isRemoved() || entity.level() != level) continue;
                EntityTickEvent.Pre pre = NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
                if (!((ICancellableEvent) pre).isCanceled() && !entity.isRemoved()) entity.tick();
            }
            level.dropRemoved();
        }
        for (Runnable hook : new ArrayList<>(tickHooks)) hook.run();
    }
}
