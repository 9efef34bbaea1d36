// Stand-in for Minecraft's server Main: loads the mod as NeoForge would, starts the server and runs console commands.
package net.minecraft.server;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;
import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.spells.FireballSpell;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Unlike Minecraft's server Main, which reads launch options, eula.txt and server.properties and
 * runs a dedicated server, this loads one mod from the classpath and builds a server in the same
 * process. It then either passes that server to Minecraft.runClient (with --client) or reads
 * console commands from standard input until stop.
 */
public class Main {
    public static final ResourceLocation SCROLL = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "scroll");
    public static final ResourceLocation SPELL_BOOK = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "spell_book");

    private static MinecraftServer server;
    private static IEventBus modBus;
    private static ModContainer container;
    private static Path root;
    private static ItemStack book;
    private static boolean stopped;

    public static void main(String[] args) throws IOException {
        boolean client = Arrays.asList(args).contains("--client");
        MinecraftServer s = boot(client);
        if (client) {
            net.minecraft.client.Minecraft.runClient(s);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !stopped && (line = in.readLine()) != null; ) command(line);
    }

    public static IEventBus modBus() { return modBus; }

    private static void out(String s) { MinecraftServer.OUT.accept(s); }

    // ---- loading -------------------------------------------------------------------------------

    /** Loads the mod and starts the server (once); with client, as the client side would. */
    public static synchronized MinecraftServer boot(boolean client) {
        if (server != null) return server;
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        try {
            URL toml = Main.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
            if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the classpath");
            Config mods = TomlFormat.instance().createParser().parse(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
            List<Config> list = mods.get("mods");
            // Only the first mod listed in neoforge.mods.toml is loaded; NeoForge loads every mod
            // a file lists.
            String modId = list.get(0).get("modId");
            root = rootOf(toml);

            List<Class<?>> modClasses = new ArrayList<>();
            List<Class<?>> subscribers = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                // Mod and subscriber classes are found by loading each .class file under the mod's
                // root without initialising it, where NeoForge reads annotations from scanned
                // bytecode; any class that fails to load is skipped.
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(p).toString().replace('\\', '/').replace('/', '.');
                    name = name.substring(0, name.length() - ".class".length());
                    if (name.startsWith("/")) name = name.substring(1);
                    Class<?> c;
                    try {
                        c = Class.forName(name, false, Main.class.getClassLoader());
                    } catch (Throwable skipped) {
                        continue;
                    }
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId)) modClasses.add(c);
                    EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                    if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId))
                            && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) subscribers.add(c);
                }
            }

            for (String vanilla : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                    "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.EntityType"))
                Class.forName(vanilla, true, Main.class.getClassLoader());
            modBus = BusBuilder.builder().build();
            container = new ModContainer(modId);
            registerIronsItems();
            for (Class<?> c : modClasses) construct(c);
            for (Class<?> c : subscribers)
                (c.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            // RegisterEvent goes out only for these eight registries, in this order; NeoForge
            // posts it for every registry.
            for (ResourceKey<? extends Registry<?>> key : List.of(Registries.BLOCK, Registries.ITEM, Registries.SOUND_EVENT,
                    Registries.PARTICLE_TYPE, Registries.MOB_EFFECT, Registries.ENTITY_TYPE, Registries.CREATIVE_MODE_TAB,
                    SpellRegistry.SPELL_REGISTRY_KEY)) {
                modBus.post(new RegisterEvent(key));
            }
            Path configDir = Paths.get(System.getProperty("evdalix.configDir", "config"));
            // Every non-client config, server ones included, loads here from a single folder;
            // NeoForge loads server configs from each world when its server starts.
            for (ModConfig cfg : container.getConfigs())
                if (cfg.getType() != ModConfig.Type.CLIENT || client) cfg.load(configDir);

            loadLang();
            loadDamageTypes();
            server = client ? new net.minecraft.client.server.IntegratedServer() : new MinecraftServer();
            loadAdvancements();
            server.tickHooks.add(MagicData::tickAll);
            server.tickHooks.add(CameraShakeManager::tick);
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod construction failed", e);
        }
    }

    private static Path rootOf(URL toml) throws IOException {
        try {
            URI uri = toml.toURI();
            if (uri.getScheme().equals("jar")) {
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(uri);
                }
                return fs.getPath("/");
            }
            return Paths.get(uri).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static void construct(Class<?> c) throws ReflectiveOperationException {
        try {
            // Tries (IEventBus, ModContainer), then (IEventBus), then no arguments; NeoForge also
            // accepts Dist and these parameters in any order.
            c.getDeclaredConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (NoSuchMethodException e) {
            try {
                c.getDeclaredConstructor(IEventBus.class).newInstance(modBus);
            } catch (NoSuchMethodException e2) {
                c.getDeclaredConstructor().newInstance();
            }
        }
    }

    private static void registerIronsItems() {
        if (!BuiltInRegistries.ITEM.containsKey(SCROLL)) Registry.register(BuiltInRegistries.ITEM, SCROLL, new Scroll());
        if (!BuiltInRegistries.ITEM.containsKey(SPELL_BOOK)) Registry.register(BuiltInRegistries.ITEM, SPELL_BOOK, new SpellBook(12));
        ResourceLocation fireball = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "fireball");
        if (!SpellRegistry.REGISTRY.containsKey(fireball)) Registry.register(SpellRegistry.REGISTRY, fireball, new FireballSpell());
        Language.load(Map.of("spell.irons_spellbooks.fireball", "Fireball"));
    }

    private static List<Path> data(String kind, String folder) throws IOException {
        List<Path> out = new ArrayList<>();
        Path base = root.resolve(kind);
        if (!Files.isDirectory(base)) return out;
        try (Stream<Path> spaces = Files.list(base)) {
            for (Path ns : spaces.sorted().toList()) {
                Path dir = ns.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.list(dir)) {
                    files.filter(f -> f.toString().endsWith(".json")).sorted().forEach(out::add);
                }
            }
        }
        return out;
    }

    private static ResourceLocation idOf(Path file) {
        String name = file.getFileName().toString();
        return ResourceLocation.fromNamespaceAndPath(file.getParent().getParent().getFileName().toString().replace("/", ""),
                name.substring(0, name.length() - 5));
    }

    @SuppressWarnings("unchecked")
    private static void loadLang() throws IOException {
        Map<String, String> all = new LinkedHashMap<>();
        Path base = root.resolve("assets");
        if (Files.isDirectory(base)) try (Stream<Path> spaces = Files.list(base)) {
            for (Path ns : spaces.sorted().toList()) {
                Path f = ns.resolve("lang/en_us.json");
                if (Files.exists(f)) ((Map<String, Object>) Json.parse(Files.readString(f))).forEach((k, v) -> all.put(k, String.valueOf(v)));
            }
        }
        Language.load(all);
    }

    @SuppressWarnings("unchecked")
    private static void loadDamageTypes() throws IOException {
        Registry<DamageType> reg = BuiltInRegistries.lookup(Registries.DAMAGE_TYPE);
        for (Path f : data("data", "damage_type")) {
            Map<String, Object> j = (Map<String, Object>) Json.parse(Files.readString(f));
            ResourceLocation id = idOf(f);
            // Only message_id is read; the scaling, exhaustion and other fields of Minecraft's
            // damage type JSON are ignored.
            if (!reg.containsKey(id)) Registry.register(reg, id,
                    new DamageType((String) j.get("message_id")));
        }
    }

    @SuppressWarnings("unchecked")
    private static void loadAdvancements() throws IOException {
        for (Path f : data("data", "advancement")) {
            Map<String, Object> j = (Map<String, Object>) Json.parse(Files.readString(f));
            Map<String, Object> display = (Map<String, Object>) j.get("display");
            Map<String, Object> criteria = (Map<String, Object>) j.getOrDefault("criteria", Map.of());
            // Only the display title and criterion names are kept; parent, rewards and
            // requirements are not read, unlike Minecraft's advancement loader.
            Advancement adv = new Advancement(display == null ? null : component(display.get("title")),
                    List.copyOf(criteria.keySet()));
            server.getAdvancements().add(new AdvancementHolder(idOf(f), adv));
        }
    }

    @SuppressWarnings("unchecked")
    private static Component component(Object json) {
        // Reads only a plain string, translate or text; siblings under extra and translation
        // arguments under with are dropped.
        if (json instanceof String s) return Component.literal(s);
        Map<String, Object> m = (Map<String, Object>) json;
        if (m.containsKey("translate")) return Component.translatable((String) m.get("translate"));
        return Component.literal(String.valueOf(m.getOrDefault("text", "")));
    }

    // ---- console -------------------------------------------------------------------------------

    /** Runs one console command as the server console would, printing its feedback through MinecraftServer.OUT. */
    public static void command(String line) {
        line = line.strip();
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isEmpty() || line.startsWith("#")) return;
        if (server == null) boot(false);
        try {
            run(new ArrayList<>(Arrays.asList(line.split("\\s+"))), server.overworld());
        } catch (CommandError e) {
            out(e.getMessage());
        } catch (RuntimeException e) {
            out("An unexpected error occurred trying to execute that command: " + e);
            e.printStackTrace();
        }
    }

    private static final class CommandError extends RuntimeException {
        CommandError(String message) { super(message, null, false, false); }
    }

    private static ServerPlayer player() {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) throw new CommandError("No player was found");
        return players.get(0);
    }

    private static String arg(List<String> a, int i, String what) {
        if (i >= a.size()) throw new CommandError("Missing " + what);
        return a.get(i);
    }

    private static void run(List<String> a, ServerLevel level) {
        String cmd = a.get(0).toLowerCase(Locale.ROOT);
        // Only these commands exist, matched by their first word rather than parsed by Brigadier
        // as in Minecraft; cast, inscribe, tooltip, creativetab and status have no vanilla
        // counterpart.
        switch (cmd) {
            case "execute" -> {
                int i = 1;
                while (i < a.size() && !a.get(i).equals("run")) {
                    // Only the in clause is understood; vanilla execute also takes as, at,
                    // positioned, if and other clauses.
                    if (a.get(i).equals("in")) {
                        ResourceLocation dim = ResourceLocation.parse(arg(a, i + 1, "dimension"));
                        level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
                        if (level == null) throw new CommandError("Unknown dimension '" + dim + "'");
                        i += 2;
                    } else throw new CommandError("Unknown execute clause: " + a.get(i));
                }
                if (i + 1 >= a.size()) throw new CommandError("Missing command after run");
                run(new ArrayList<>(a.subList(i + 1, a.size())), level);
            }
            case "summon" -> summon(a, level);
            case "tp", "teleport" -> teleport(a, level);
            case "cast" -> cast(a);
            case "tick" -> {
                // Runs the steps at once whether or not the game is frozen; vanilla /tick step
                // only works while it is frozen, and vanilla /tick also has freeze, rate, sprint
                // and query.
                if (!arg(a, 1, "tick mode").equals("step")) throw new CommandError("Only /tick step <n> is supported");
                int n = a.size() > 2 ? integer(a.get(2)) : 1;
                for (int t = 0; t < n; t++) server.tickServer();
                out("Stepping " + n + " tick(s)");
            }
            case "gamerule" -> gamerule(a);
            case "gamemode" -> {
                String mode = arg(a, 1, "game mode");
                // Only creative and survival are accepted, where vanilla also has adventure and
                // spectator.
                GameType type = mode.equals("creative") ? GameType.CREATIVE : mode.equals("survival") ? GameType.SURVIVAL : null;
                if (type == null) throw new CommandError("Unknown game mode: " + mode);
                player().setGameMode(type);
                out("Set own game mode to " + Character.toUpperCase(mode.charAt(0)) + mode.substring(1) + " Mode");
            }
            case "effect" -> effect(a, level);
            case "damage" -> {
                List<Entity> targets = targets(arg(a, 1, "target"), level);
                float amount = (float) number(arg(a, 2, "amount"));
                for (Entity e : targets) {
                    e.hurt(e.damageSources().generic(), amount);
                    out("Applied " + fmt(amount) + " damage to " + e.getName().getString());
                }
            }
            case "kill" -> {
                // With no target it kills the first player, in place of the command's executor.
                List<Entity> targets = a.size() > 1 ? targets(a.get(1), level) : List.of(player());
                for (Entity e : targets) e.kill();
                out(targets.size() == 1 ? "Killed " + targets.get(0).getName().getString() : "Killed " + targets.size() + " entities");
            }
            case "stop" -> {
                out("Stopping the server");
                stopped = true;
            }
            case "inscribe" -> inscribe(a);
            case "tooltip" -> {
                ItemStack scroll = scroll(spell(arg(a, 1, "spell")), a.size() > 2 ? integer(a.get(2)) : 1);
                for (Component c : Scroll.tooltip(scroll, player())) out(c.getString());
            }
            case "creativetab" -> creativeTab(arg(a, 1, "tab"));
            case "status" -> status();
            default -> throw new CommandError("Unknown or incomplete command: " + String.join(" ", a));
        }
    }

    private static int integer(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new CommandError("Invalid integer '" + s + "'");
        }
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new CommandError("Invalid number '" + s + "'");
        }
    }

    private static String fmt(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    /** One coordinate: absolute, or ~ relative to base; whole x/z numbers are centred on the block. */
    private static double coord(String s, double base, boolean centre) {
        // Local ^ coordinates are not understood and fail as invalid numbers, unlike in vanilla.
        if (s.startsWith("~")) return base + (s.length() > 1 ? number(s.substring(1)) : 0);
        double v = number(s);
        return centre && !s.contains(".") ? v + 0.5 : v;
    }

    private static Vec3 position(List<String> a, int i, Vec3 base) {
        return new Vec3(coord(arg(a, i, "x"), base.x, true), coord(arg(a, i + 1, "y"), base.y, false), coord(arg(a, i + 2, "z"), base.z, true));
    }

    private static ResourceLocation id(String s) { return s.contains(":") ? ResourceLocation.parse(s) : ResourceLocation.withDefaultNamespace(s); }

    private static List<Entity> targets(String sel, ServerLevel level) {
        List<Entity> out = new ArrayList<>();
        // @p, @s, @a and @r all give only the first player, where vanilla picks the nearest, the
        // executor, every player or a random one; @e takes no filter but type=.
        if (sel.equals("@p") || sel.equals("@s") || sel.equals("@a") || sel.equals("@r")) {
            out.add(player());
        } else if (sel.startsWith("@e")) {
            EntityType<?> type = null;
            if (sel.length() > 2) {
                if (!sel.startsWith("@e[type=") || !sel.endsWith("]")) throw new CommandError("Unknown selector " + sel);
                type = BuiltInRegistries.ENTITY_TYPE.get(id(sel.substring(8, sel.length() - 1)));
                if (type == null) throw new CommandError("Unknown entity type " + sel.substring(8, sel.length() - 1));
            }
            for (ServerLevel l : server.getAllLevels())
                for (Entity e : l.getAllEntities()) if (e.isAlive() && (type == null || e.getType() == type)) out.add(e);
        } else {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.getName().getString().equals(sel)) out.add(p);
        }
        if (out.isEmpty()) throw new CommandError("No entity was found");
        return out;
    }

    private static void summon(List<String> a, ServerLevel level) {
        ResourceLocation typeId = id(arg(a, 1, "entity type"));
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(typeId);
        if (type == null) throw new CommandError("Unknown entity: " + typeId);
        ServerPlayer p = player();
        // No NBT argument is read, unlike vanilla /summon.
        Vec3 at = a.size() > 2 ? position(a, 2, p.position()) : p.position();
        Entity e = type.create(level);
        if (e == null) throw new CommandError("Unable to summon entity");
        e.moveTo(at.x, at.y, at.z, 0f, 0f);
        level.addFreshEntity(e);
        out("Summoned new " + e.getName().getString());
    }

    private static void teleport(List<String> a, ServerLevel level) {
        List<Entity> who;
        int i = 1;
        // A first argument that is a selector or name picks the targets; vanilla's form that
        // teleports to another entity is not supported.
        if (arg(a, 1, "target").startsWith("@") || !a.get(1).matches("[~\\-0-9.]+")) {
            who = targets(a.get(1), level);
            i = 2;
        } else who = List.of(player());
        for (Entity e : who) {
            Vec3 at = position(a, i, e.position());
            float yaw = a.size() > i + 3 ? (float) coord(a.get(i + 3), e.getYRot(), false) : e.getYRot();
            float pitch = a.size() > i + 4 ? (float) coord(a.get(i + 4), e.getXRot(), false) : e.getXRot();
            if (e instanceof ServerPlayer sp) sp.teleportTo(level, at.x, at.y, at.z, yaw, pitch);
            else e.moveTo(at.x, at.y, at.z, yaw, pitch);
            out(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f", e.getName().getString(), at.x, at.y, at.z));
        }
    }

    private static AbstractSpell spell(String s) {
        AbstractSpell spell = SpellRegistry.REGISTRY.get(id(s.contains(":") ? s : "irons_spellbooks:" + s));
        if (spell == null && !s.contains(":")) spell = SpellRegistry.REGISTRY.get(ResourceLocation.fromNamespaceAndPath(container.getModId(), s));
        if (spell == null) throw new CommandError("Unknown spell: " + s);
        return spell;
    }

    private static void cast(List<String> a) {
        AbstractSpell spell = spell(arg(a, 1, "spell"));
        int lvl = a.size() > 2 ? integer(a.get(2)) : 1;
        ServerPlayer p = player();
        MagicData data = MagicData.getPlayerMagicData(p);
        String name = spell.getDisplayName(p).getString();
        if (data.isCasting()) throw new CommandError("Already casting " + data.getCastingSpell().getDisplayName(p).getString());
        if (data.startCast(spell, lvl, CastSource.COMMAND)) out("Casting " + name + " (level " + lvl + ")");
        else out("Could not cast " + name);
    }

    private static ItemStack scroll(AbstractSpell spell, int level) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(SCROLL));
        ISpellContainer.createScrollContainer(spell, level, stack);
        return stack;
    }

    private static void inscribe(List<String> a) {
        AbstractSpell spell = spell(arg(a, 1, "spell"));
        int lvl = a.size() > 2 ? integer(a.get(2)) : 1;
        ServerPlayer p = player();
        if (book == null) book = new ItemStack(BuiltInRegistries.ITEM.get(SPELL_BOOK));
        AbstractContainerMenu before = p.containerMenu;
        InscriptionTableMenu menu = new InscriptionTableMenu(1, p, book, scroll(spell, lvl));
        p.containerMenu = menu;
        try {
            String name = spell.getDisplayName(p).getString();
            if (menu.inscribe()) out("Inscribed " + name + " (level " + lvl + ") into the spell book");
            else out("Could not inscribe " + name);
            out("Spell book:" + spells(book));
        } finally {
            p.containerMenu = before;
        }
    }

    /** The tab as its screen shows it: title, icon, and each display item with the spells it holds. */
    private static void creativeTab(String s) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id(s));
        if (tab == null) throw new CommandError("Unknown creative tab: " + s);
        out("Creative tab " + id(s) + ": " + tab.getDisplayName().getString());
        out("Icon: " + BuiltInRegistries.ITEM.getKey(tab.getIconItem().getItem()) + spells(tab.getIconItem()));
        List<ItemStack> items = tab.getDisplayItems();
        out(items.size() + " items:");
        for (ItemStack stack : items) out(" " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + spells(stack));
    }

    /** The spells a book or scroll holds, as " [name level]" each; empty for any other item. */
    private static String spells(ItemStack stack) {
        StringBuilder sb = new StringBuilder();
        ISpellContainer c = ISpellContainer.get(stack);
        if (c != null) for (var slot : c.getActiveSpells())
            sb.append(" [").append(slot.getSpell().getDisplayName(player()).getString()).append(" ").append(slot.getLevel()).append("]");
        return sb.toString();
    }

    private static void gamerule(List<String> a) {
        String name = arg(a, 1, "rule");
        GameRules.Key<?> key = GameRules.keys().get(name);
        if (key == null) throw new CommandError("Incorrect argument for command: unknown game rule " + name);
        GameRules.Value<?> rule = server.getGameRules().getRule(key);
        if (a.size() > 2) {
            rule.deserialize(a.get(2));
            out("Gamerule " + name + " is now set to: " + rule.serialize());
        } else out("Gamerule " + name + " is currently set to: " + rule.serialize());
    }

    private static void effect(List<String> a, ServerLevel level) {
        // Only give is supported; vanilla /effect also has clear.
        if (!arg(a, 1, "give|clear").equals("give")) throw new CommandError("Only /effect give is supported");
        List<Entity> targets = targets(arg(a, 2, "target"), level);
        ResourceLocation effectId = id(arg(a, 3, "effect"));
        Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceKey.create(Registries.MOB_EFFECT, effectId))
                .<Holder<MobEffect>>map(h -> h).orElseThrow(() -> new CommandError("Unknown effect: " + effectId));
        // Defaults to 30 seconds for every effect and takes no infinite keyword; vanilla defaults
        // instant effects to one tick and accepts infinite.
        int seconds = a.size() > 4 ? integer(a.get(4)) : 30;
        int amp = a.size() > 5 ? integer(a.get(5)) : 0;
        int applied = 0;
        for (Entity e : targets)
            if (e instanceof LivingEntity le && le.addEffect(new MobEffectInstance(effect, seconds * 20, amp))) applied++;
        if (applied == 0) throw new CommandError("Unable to apply this effect (target is either immune to effects, or has something stronger)");
        out("Applied effect " + effect.value().getDisplayName().getString() + " to "
                + (targets.size() == 1 ? targets.get(0).getName().getString() : targets.size() + " targets"));
    }

    private static void status() {
        out("Tick " + server.getTickCount());
        for (ServerLevel l : server.getAllLevels()) {
            for (Entity e : l.getAllEntities()) {
                StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "%s #%d %s at (%.2f, %.2f, %.2f)",
                        l.dimension().location(), e.getId(), BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getX(), e.getY(), e.getZ()));
                if (e instanceof LivingEntity le) {
                    sb.append(String.format(Locale.ROOT, " health %.1f/%.1f", le.getHealth(), le.getMaxHealth()));
                    if (!le.isAlive()) sb.append(" dead");
                    for (MobEffectInstance i : le.getActiveEffects())
                        sb.append(" ").append(i.getEffect().getRegisteredName()).append("(").append(i.getAmplifier()).append(",").append(i.getDuration()).append("t)");
                }
                out(sb.toString());
            }
            if (!l.sounds.isEmpty() || !l.particles.isEmpty()) out(l.dimension().location() + " sounds " + l.sounds + " particles sent " + l.particles);
            List<String> blocks = l.changedBlocks();
            if (blocks.size() <= 32) for (String b : blocks) out(l.dimension().location() + " block " + b);
            else {
                Map<String, Integer> byState = new java.util.TreeMap<>();
                for (String b : blocks) byState.merge(b.substring(b.indexOf(' ', b.indexOf(' ', b.indexOf(' ') + 1) + 1) + 1), 1, Integer::sum);
                out(l.dimension().location() + " " + blocks.size() + " blocks changed from the flat world: " + byState);
            }
        }
        if (!CameraShakeManager.SHAKES.isEmpty()) out("Camera shakes: " + CameraShakeManager.SHAKES.size());
        ServerPlayer p = player();
        MagicData d = MagicData.getPlayerMagicData(p);
        if (d.isCasting()) out("Casting " + d.getCastingSpellId() + " " + d.getCastDurationRemaining() + " ticks left");
        d.cooldowns.forEach((s, t) -> out("Cooldown " + s.getSpellId() + " " + t + " ticks"));
        if (FMLEnvironment.dist.isClient()) net.minecraft.client.Minecraft.status(Main::out);
    }

    // ---- the mod's JSON data, read by night-config into plain maps and lists -------------------

    public static final class Json {
        private Json() {}

        public static Object parse(String text) {
            return plain(new com.electronwill.nightconfig.json.JsonParser().parse(text));
        }

        private static Object plain(Object v) {
            if (v instanceof com.electronwill.nightconfig.core.UnmodifiableConfig c) {
                Map<String, Object> m = new LinkedHashMap<>();
                c.valueMap().forEach((k, x) -> m.put(k, plain(x)));
                return m;
            }
            if (v instanceof List<?> l) return l.stream().map(Json::plain).collect(java.util.stream.Collectors.toList());
            return v;
        }
    }
}
