package com.evdalix.spell;

import io.redspace.ironsspellbooks.api.util.Utils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared targeting. The ground finder refuses surfaces implausibly far above the caster
 * and drops the point to the caster's height instead.
 */
public final class Aim {
    /** Scan depth for the column finder, in blocks. */
    private static final int SEARCH = 24;
    /** A raycast "floor" higher than this above the caster is a slope, not a floor. */
    private static final double CEILING = 6.0;

    /** The column's ground under the crosshair (projected flat as a fallback). */
    public static Vec3 ground(ServerLevel level, LivingEntity caster, float range) {
        BlockHitResult hit = Utils.getTargetBlock(level, caster, ClipContext.Fluid.NONE, range);
        // A miss has no surface, so the point is pushed the full range out along the flat look
        // direction.
        Vec3 point = hit.getType() == HitResult.Type.MISS ? flat(caster, range) : hit.getLocation();
        // Example: a caster at y 64 whose ray hits a slope at y 71 (7 above, more than 6) gets the
        // point dropped to y 64 before the ground search.
        if (point.y > caster.getY() + CEILING) {
            point = new Vec3(point.x, caster.getY(), point.z);
        }
        return Utils.moveToRelativeGroundLevel(level, point, SEARCH);
    }

    /** The column's ground under the entity itself. */
    public static Vec3 beneath(ServerLevel level, Entity of) {
        return Utils.moveToRelativeGroundLevel(level, of.position(), SEARCH);
    }

    /** The living, non-allied entity under the crosshair, or null. */
    @Nullable
    public static LivingEntity target(Level level, LivingEntity caster, float range) {
        HitResult hit = Utils.raycastForEntity(level, caster, range, true);
        if (hit.getType() != HitResult.Type.ENTITY
                || !(((EntityHitResult) hit).getEntity() instanceof LivingEntity found)) {
            return null;
        }
        // The caster itself, dead entities and allies all give null; there is no fallback target.
        return found != caster && found.isAlive() && !found.isAlliedTo(caster) ? found : null;
    }

    /**
     * Example: a look of (0.6, -0.8, 0) with range 32 gives a point 32 blocks along x at the
     * caster's height.
     */
    private static Vec3 flat(LivingEntity caster, float range) {
        Vec3 look = caster.getLookAngle();
        double horizontal = Math.sqrt(look.x * look.x + look.z * look.z);
        // Looking almost straight up or down leaves no horizontal direction, so the caster's own
        // position is used instead of dividing by near zero.
        if (horizontal < 1.0e-4) {
            return caster.position();
        }
        return caster.position().add(look.x / horizontal * range, 0, look.z / horizontal * range);
    }

    private Aim() {}
}
