// Stand-in for Minecraft's Level: a flat world's blocks (only changes stored), entities, time, weather, sounds and rules, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    /** The flat layout: bedrock at the bottom, two dirt, grass on top at y=-61. */
    public static final int FLAT_BOTTOM = -64, FLAT_TOP = -61;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private Map<BlockPos, BlockState> changed = new LinkedHashMap<>();
    private Map<Long, Integer> columnTop = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final GameRules ownRules = new GameRules();
    protected long gameTime, dayTime = 1000;
    protected float rainLevel, oRainLevel;
    /** Stand-in counters: sounds played and particles sent, keyed by id (e.g. "minecraft:entity.generic.explode"). */
    public final Map<String, Integer> sounds = new LinkedHashMap<>(), particles = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, DimensionType type, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.isClientSide = isClientSide;
    }

    protected Level(ResourceKey<Level> dimension, boolean hasSkyLight, boolean isClientSide) {
        this(dimension, new DimensionType(hasSkyLight, -64, 384), isClientSide);
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public MinecraftServer getServer() { return null; }
    public GameRules getGameRules() { return getServer() != null ? getServer().getGameRules() : ownRules; }
    public RegistryAccess registryAccess() { return getServer() != null ? getServer().registryAccess() : RegistryAccess.ALL; }
    private net.minecraft.world.damagesource.DamageSources damageSources;
    public net.minecraft.world.damagesource.DamageSources damageSources() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess());
        return damageSources;
    }
    public int getMinBuildHeight() { return dimensionType.minY(); }
    public int getMaxBuildHeight() { return dimensionType.minY() + dimensionType.height(); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    // ---- blocks ----
    /** Stand-in: makes this level read and write the same block storage as another (the client mirror). */
    public void mirrorBlocksOf(Level source) { this.changed = source.changed; this.columnTop = source.columnTop; }

    /** Stand-in: the changed blocks as console lines, "x y z state". */
    public List<String> changedBlocks() {
        List<String> out = new ArrayList<>();
        changed.forEach((p, s) -> out.add(p.getX() + " " + p.getY() + " " + p.getZ() + " " + s));
        return out;
    }

    public static BlockState flatState(int y) {
        return y == FLAT_BOTTOM ? Blocks.BEDROCK.defaultBlockState() : y == FLAT_TOP ? Blocks.GRASS_BLOCK.defaultBlockState()
                : y > FLAT_BOTTOM && y < FLAT_TOP ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = changed.get(pos);
        return s != null ? s : flatState(pos.getY());
    }

    /**
     * The flags are ignored, so there are no neighbour updates, block-entity handling or client
     * notice, unlike Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos key = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        if (getBlockState(key).equals(state)) return false;
        if (state.equals(flatState(key.getY()))) changed.remove(key);
        else {
            changed.put(key, state);
            columnTop.merge(column(key.getX(), key.getZ()), key.getY(), Math::max);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    private static long column(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    /** The y just above the highest block in the column that the heightmap counts, read from the actual blocks. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(columnTop.getOrDefault(column(x, z), FLAT_TOP), FLAT_TOP);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = Math.min(top, getMaxBuildHeight() - 1); y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(at.set(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    public boolean canSeeSky(BlockPos pos) {
        return dimensionType.hasSkyLight() && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /**
     * A fixed point, unlike Minecraft, which reads the spawn from the level's saved data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, FLAT_TOP + 1, 0); }

    // ---- entities ----
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Stand-in: drops removed entities (run each tick). */
    public void dropRemoved() {
        entities.values().removeIf(e -> {
            if (e.isRemoved()) e.onRemovedFromLevel();
            return e.isRemoved();
        });
    }

    /** Stand-in: takes an entity out of this level (it moves to another). */
    public void forgetEntity(Entity entity) { entities.remove(entity.getId()); }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (!type.isInstance(e) || e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = type.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public List<? extends Player> players() { return getEntitiesOfClass(Player.class, AABB.INFINITE); }

    // ---- time and weather ----
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    /** Stand-in: one tick of time (the day cycle only while the rule is on). */
    public void advanceTime() {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        oRainLevel = rainLevel;
    }

    /** The fraction of the day (0 at sunrise-noon quarter offset: 0 at noon) the sun has turned, 0..1. */
    public float getTimeOfDay(float partialTick) {
        // Unlike Minecraft, which eases the sun's course with a cosine blend, this turns at a
        // steady rate.
        double f = ((dayTime % 24000L) + partialTick) / 24000.0 - 0.25;
        return (float) (f - Math.floor(f));
    }

    public float getSunAngle(float partialTick) { return getTimeOfDay(partialTick) * (float) (Math.PI * 2); }
    public float getRainLevel(float partialTick) { return Mth.lerp(partialTick, oRainLevel, rainLevel); }
    public void setRainLevel(float level) { rainLevel = oRainLevel = Mth.clamp(level, 0f, 1f); }

    /** Sky colour at a point: a clear blue dimmed at night and by rain. */
    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        // A fixed blue, unlike Minecraft, which starts from the biome's sky colour and also dims
        // for thunder.
        float light = Mth.clamp(Mth.cos(getSunAngle(partialTick)) * 2f + 0.5f, 0f, 1f) * (1f - getRainLevel(partialTick) * 0.75f);
        return new Vec3(0.47 * light, 0.65 * light, 1.0 * light);
    }

    // ---- sounds, particles, events ----
    private static void count(Map<String, Integer> map, String key, int n) { synchronized (map) { map.merge(key, n, Integer::sum); } }

    /**
     * Only counts the sound, unlike Minecraft, which sends it to nearby players other than the
     * excepted one.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        count(sounds, String.valueOf(sound.getLocation()), 1);
    }

    /** Stand-in key for counting a particle: its type's registry id. */
    public static String particleId(ParticleOptions options) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        return id != null ? id.toString() : options.getClass().getSimpleName();
    }

    /** Particles drawn locally: only a client level shows them (ClientLevel overrides); a server level ignores them. */
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions options, boolean force, double x, double y, double z, double dx, double dy, double dz) { addParticle(options, x, y, z, dx, dy, dz); }

    protected static void countParticle(Map<String, Integer> map, ParticleOptions options, int n) { count(map, particleId(options), n); }
}
