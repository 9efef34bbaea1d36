// Stand-in for Iron's Utils: number formatting, ray casts and ground finding the mod's spells call.
package io.redspace.ironsspellbooks.api.util;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ray casts start at the entity's eyes along its look, and the entity cast keeps the alive,
 * pickable entity other than the caster whose box, grown by 0.3, the segment enters nearest the
 * start, or else returns the block hit; the ground search steps one block at a time, up out of
 * solid blocks or down until a solid block is below.
 */
public class Utils {
    /** Cuts to places decimals without rounding up and drops trailing zeros; read to three more places first, so a float's error is not cut (44 * 5.2f is 228.79999). */
    public static String stringTruncation(double value, int places) {
        return java.math.BigDecimal.valueOf(value).setScale(places + 3, java.math.RoundingMode.HALF_UP)
                .setScale(places, java.math.RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }

    public static BlockHitResult getTargetBlock(Level level, Entity entity, ClipContext.Fluid fluid, double reach) {
        Vec3 start = entity.getEyePosition();
        Vec3 end = start.add(entity.getLookAngle().scale(reach));
        return level.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, fluid, entity));
    }

    public static HitResult raycastForEntity(Level level, Entity origin, float distance, boolean checkForBlocks) {
        Vec3 start = origin.getEyePosition();
        return raycastForEntity(level, origin, start, start.add(origin.getLookAngle().scale(distance)), checkForBlocks);
    }

    public static HitResult raycastForEntity(Level level, Entity origin, Vec3 start, Vec3 end, boolean checkForBlocks) {
        BlockHitResult block = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, origin));
        if (checkForBlocks && block.getType() != HitResult.Type.MISS) end = block.getLocation();
        Entity best = null;
        Vec3 bestAt = null;
        double bestSq = Double.MAX_VALUE;
        final Vec3 to = end;
        for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(start, to).inflate(1.0),
                e -> e != origin && e.isAlive() && e.isPickable())) {
            Optional<Vec3> at = e.getBoundingBox().inflate(0.3).clip(start, to);
            if (at.isPresent() && start.distanceToSqr(at.get()) < bestSq) {
                bestSq = start.distanceToSqr(at.get());
                best = e;
                bestAt = at.get();
            }
        }
        return best != null ? new EntityHitResult(best, bestAt) : block;
    }

    /** Moves a point up out of the ground or down onto it, at most maxSteps blocks, to the top of the ground. */
    public static Vec3 moveToRelativeGroundLevel(Level level, Vec3 start, int maxSteps) {
        BlockPos pos = BlockPos.containing(start);
        if (solid(level, pos)) {
            for (int i = 0; i < maxSteps && solid(level, pos); i++) pos = pos.above();
        } else {
            for (int i = 0; i < maxSteps && !solid(level, pos.below()); i++) pos = pos.below();
        }
        return new Vec3(start.x, pos.getY(), start.z);
    }

    private static boolean solid(Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    public static void serverSideCancelCast(ServerPlayer player) {
        MagicData.getPlayerMagicData(player).cancelCast();
    }
}
