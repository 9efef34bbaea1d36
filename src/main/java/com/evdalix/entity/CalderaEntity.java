package com.evdalix.entity;

import com.evdalix.client.CalderaParticles;
import com.evdalix.fx.CalderaFx;
import com.evdalix.registry.GsEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * A volcanic field. The ground is paved with basalt threaded by magma veins,
 * trees char to basalt and burning leaves, and a ragged rim rises towards the
 * edge with minor cones salted over the flank. Allies standing in it get fire
 * resistance; foes are set alight and slowed.
 */
public class CalderaEntity extends FieldEntity {

    public CalderaEntity(EntityType<? extends CalderaEntity> type, Level level) {
        super(type, level);
    }

    public CalderaEntity(Level level, Vec3 at, LivingEntity caster, float power, float radius) {
        super(GsEntities.CALDERA.get(), level, at, caster, power, radius);
    }

    /**
     * Never null here: vein columns turn to magma and everything else to basalt.
     */
    @Override protected @Nullable BlockState pave(ServerLevel level, BlockPos at, BlockState was, float spread) {
        return vein(at, spread) ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BASALT.defaultBlockState();
    }

    /** Share of each arm's angular step that the veins cover, before the edge thins them. */
    private static final float VEINS = 0.3f;

    /** Number of vein arms around the focus. */
    private static final int ARMS = 7;

    /**
     * Magma veins radiating from the focus, curling as they reach further
     * out and thinning towards the edge; everything between them is basalt.
     */
    private boolean vein(BlockPos at, float spread) {
        // Only X and Z count, so every block in a column gets the same answer.
        float dx = at.getX() - (float) getX();
        float dz = at.getZ() - (float) getZ();
        float angle = (float) Math.atan2(dz, dx);
        // Seven arms.
        float step = (float) (Math.PI * 2.0 / ARMS);
        // In radians. At spread 1 the arms have turned 1.1 rad, a little more than one arm step of
        // about 0.90.
        float turn = spread * 1.1f; // arms curl as they reach
        // Angular distance from the nearest arm centre, in [0, step/2]. The double modulo keeps
        // the remainder non-negative, because Java's % keeps the sign of a negative angle.
        float off = Math.abs((((angle + turn) % step) + step) % step - step * 0.5f);
        // Worked: with step ≈ 0.898, the half-width is 0.40 step (≈0.36 rad) at the focus and 0.25
        // step (≈0.22 rad) at spread 1.
        float width = step * (0.10f + VEINS * (1.0f - spread * 0.5f));
        // Overflow wraps silently; only the bits matter. Y is left out so the whole column agrees.
        int hash = (at.getX() * 92837111) ^ (at.getZ() * 689287499);
        // Quantised off the XZ hash, never Math.random, so the same column
        // always gets the same ragged edge.
        float ragged = ((hash >>> 9) & 0xff) / 255.0f * 0.35f;
        // The threshold runs from 0.8 to 1.15 times width. At the focus that tops out near 0.46
        // step, below off's 0.5 step maximum, so basalt always separates neighbouring arms.
        return off < width * (0.8f + ragged);
    }

    /**
     * Heat breaks wood. Logs char to basalt along their axis; leaves ignite to
     * shroomlight or nether wart; flowers, saplings, snow, vines and anything
     * else replaceable burn away to air. Everything else is left alone.
     */
    @Override protected @Nullable BlockState clear(ServerLevel level, BlockPos at, BlockState was) {
        if (was.is(BlockTags.LOGS)) {
            BlockState basalt = Blocks.BASALT.defaultBlockState();
            // The axis is copied only when the log has one; otherwise the log becomes default
            // basalt.
            return was.hasProperty(RotatedPillarBlock.AXIS)
                    ? basalt.setValue(RotatedPillarBlock.AXIS, was.getValue(RotatedPillarBlock.AXIS))
                    : basalt;
        }
        if (was.is(BlockTags.LEAVES)) {
            // Mostly nether wart with some shroomlight, quantised off the
            // position so the same block always gets the same answer.
            int hash = at.getX() * 73856093 ^ at.getY() * 19349663 ^ at.getZ() * 83492791;
            // Eight bits give 0..255, and values under 28 become shroomlight, about 11% of leaves.
            return ((hash >>> 7) & 0xff) < 28
                    ? Blocks.SHROOMLIGHT.defaultBlockState()
                    : Blocks.NETHER_WART_BLOCK.defaultBlockState();
        }
        // Checked after logs and leaves so those char rather than vanish. Air is itself
        // replaceable and comes back as air.
        if (was.is(BlockTags.FLOWERS) || was.is(BlockTags.SAPLINGS)
                || was.is(Blocks.SNOW) || was.is(Blocks.VINE)
                || was.canBeReplaced()) {
            return Blocks.AIR.defaultBlockState();
        }
        // Null: the block keeps its state.
        return null;
    }

    // --- the mound -----------------------------------------------------------

    /** Radius of the flat clearing around the focus, in blocks. */
    private static final float CLEARING = 5.0f;

    /** Spread beyond which the rim rises. */
    private static final float RIM = 0.8f;

    /** Peak height of the rim, in blocks. */
    private static final int RIDGE = 7;

    /** Minor cones that salt the flank. */
    private static final int CONES = 5;

    /** Each vent flows up broad and gives up quickly. */
    private static final int CONE_HEIGHT = 8;
    private static final float CONE_SPAN = 5.5f;
    private static final float CONE_IN = 0.30f;
    private static final float CONE_OUT = 0.70f;

    /**
     * Flat within the clearing; past {@link #RIM} the rim rises and falls
     * again towards the edge, lumpy around its circumference. Cones rise
     * wherever they stand taller than the rim.
     */
    @Override protected int relief(float spread, int dx, int dz) {
        float d = Mth.sqrt(dx * dx + (float) dz * dz);
        // Nothing rises inside the clearing, cones included, because this returns before cone is
        // asked.
        if (d < CLEARING) return 0;

        int height = 0;
        if (spread > RIM) {
            // t runs from 0 to 1 over the outer fifth of the field. sin(t·π) is 0 at both ends and
            // peaks at spread 0.9. A spread past 1 gives a negative height, which the max below
            // lifts to 0.
            float t = (spread - RIM) / (1.0f - RIM);
            // Lumps around the ring so it is not an even torus.
            float angle = (float) Math.atan2(dz, dx);
            // Ranges from 0.24 to 1.0, so the crest varies between about 2 and 7 blocks.
            float lumps = 0.62f + 0.38f * Mth.sin(angle * 5.3f) * Mth.cos(angle * 2.1f + 1.4f);
            // Rounded to whole blocks, so the crest is stepped.
            height = Math.round(RIDGE * Mth.sin(t * (float) Math.PI) * lumps);
        }

        // A cone shows only where it stands above the rim.
        return Math.max(height, cone(dx, dz));
    }

    /** Secondary vents, seeded from the entity so every mound is its own. */
    private int cone(int dx, int dz) {
        int tallest = 0;
        // The entity id drives all placement, so this entity always gets the same cones.
        long seed = this.getId() * 8461L + 17L;
        for (int i = 0; i < CONES; i++) {
            // Quantised from the seed and spread by the golden angle, so the
            // same entity always gets the same cones.
            float a = (float) (((seed >> (i * 5)) & 31) / 32.0 * (Math.PI * 2.0) + i * 2.399963f);
            // Distance from the focus, from 0.30 to 0.65 of the radius in eighths of that band.
            float out = radius() * (CONE_IN + (CONE_OUT - CONE_IN) * (((seed >> (i * 3 + 2)) & 7) / 8.0f));
            float cx = Mth.cos(a) * out;
            float cz = Mth.sin(a) * out;
            // Footprint radius, from 3.85 to about 6.74 blocks.
            float span = CONE_SPAN * (0.70f + 0.60f * (((seed >> (i * 4 + 1)) & 7) / 8.0f));

            float dist = Mth.sqrt((dx - cx) * (dx - cx) + (dz - cz) * (dz - cz));
            if (dist >= span) continue;
            float t = 1.0f - dist / span;
            // Flat-topped: the vent bursts rather than ending in a point.
            tallest = Math.max(tallest, Math.round(CONE_HEIGHT * Math.min(1.0f, t * 1.35f)));
        }
        return tallest;
    }

    /** The build caps itself magma; the sides are the stone the vents poured. */
    @Override protected BlockState raised(int layer, int height, float spread, BlockState ground) {
        // Builds one or two blocks high stay all basalt. Taller ones turn the layers from height -
        // 1 up to magma.
        return layer >= height - 1 && height > 2
                ? Blocks.MAGMA_BLOCK.defaultBlockState()
                : Blocks.BASALT.defaultBlockState();
    }

    /** The states this field places, and air. */
    @Override protected boolean ours(BlockState state) {
        // Keep this in step with pave, clear and raised: every state they return must be listed.
        // Air is included because clear returns it.
        return state.is(Blocks.BASALT)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.NETHER_WART_BLOCK)
                || state.is(Blocks.SHROOMLIGHT)
                || state.isAir();
    }

    /** Duration of the ally boon and the foe slow, in ticks. */
    private static final int BOON_TICKS = 40;

    /** How long a foe burns. */
    private static final int SCORCH_SECONDS = 4;

    /* Allies get fire resistance. */
    @Override protected void favour(ServerLevel level, LivingEntity ally) {
        // Two seconds of level I, ambient, with no particles but with an icon.
        ally.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, BOON_TICKS, 0, true, false, true));
    }

    /** Foes that do not already shrug off fire are scorched and slowed. */
    @Override protected void oppose(ServerLevel level, LivingEntity foe) {
        // Fire-proof foes escape the slow as well as the burn.
        if (foe.fireImmune() || foe.hasEffect(MobEffects.FIRE_RESISTANCE)) return;
        foe.igniteForSeconds(SCORCH_SECONDS);
        foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, BOON_TICKS, 0, true, false, true));
    }

    // --- the rhythm ----------------------------------------------------------

    @Override protected void opened(ServerLevel level) {
        CalderaFx.opens(level, position(), radius());
    }

    @Override protected void standing(ServerLevel level) {
        CalderaFx.rumbles(level, position(), radius());
    }

    @Override protected void closed(ServerLevel level) {
        CalderaFx.closes(level, position(), radius());
    }

    @Override protected void clientTick() {
        // The client particle class is only reached on a physical client.
        if (FMLEnvironment.dist.isClient()) CalderaParticles.ambient(this);
    }
}
