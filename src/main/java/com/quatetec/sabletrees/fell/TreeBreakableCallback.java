package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.SableTrees;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Lets a falling tree break through the blocks it hits: the hit block is
 * destroyed after the physics step and the contact itself is ignored.
 *
 * <p>Collisions that do not involve a falling tree are left to the normal
 * collision handling.
 */
public final class TreeBreakableCallback implements BlockSubLevelCollisionCallback {

    /**
     * Holds no state, so one shared instance serves every collision.
     */
    public static final TreeBreakableCallback INSTANCE = new TreeBreakableCallback();

    /**
     * One shared result with a zero vector and true, so the contact is ignored.
     */
    private static final CollisionResult PASS_THROUGH =
            new CollisionResult(new Vector3d(), true);

    private TreeBreakableCallback() {}

    @Override
    public CollisionResult sable$onCollision(final BlockPos hitBlockPos,
                                             @Nullable final BlockPos otherHitBlockPos,
                                             final Vector3d impactPosition,
                                             final double impactVelocity) {
        // Any runtime failure is logged and falls back to NONE instead of propagating into the
        // physics step.
        try {
            final SubLevelPhysicsSystem system = SubLevelPhysicsSystem.getCurrentlySteppingSystem();
            // Outside a physics step there is no level to look up, so the contact is handled
            // normally.
            if (system == null) return CollisionResult.NONE;

            final ServerLevel level = system.getLevel();
            if (FallTracker.involvesFallingTree(level, hitBlockPos, otherHitBlockPos)) {
                // the block is broken later, not during the physics step
                BreakEffects.destroyLater(level, hitBlockPos);
                return PASS_THROUGH;
            }
        } catch (final RuntimeException e) {
            // on failure the collision is handled normally
            SableTrees.LOGGER.warn("[SableTrees] Breakable collision callback failed: {}", e.toString());
        }
        return CollisionResult.NONE;
    }
}
