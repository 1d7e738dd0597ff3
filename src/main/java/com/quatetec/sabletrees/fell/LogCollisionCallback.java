/*
 * Passes each block contact seen during a Sable physics step to FallTracker.onLogHit, along with
 * the level of the physics system currently stepping. It returns NONE on every path, so the
 * collision resolves unchanged, and runtime exceptions are logged instead of escaping into the
 * physics step.
 */
package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.SableTrees;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Passive log listener: each contact involving a log forwards its impact speed to FallTracker.
 * Detection only — the collision itself is left unchanged.
 */
public final class LogCollisionCallback implements BlockSubLevelCollisionCallback {

    public static final LogCollisionCallback INSTANCE = new LogCollisionCallback();

    private LogCollisionCallback() {}

    @Override
    public BlockSubLevelCollisionCallback.CollisionResult sable$onCollision(
            BlockPos hitBlockPos, @Nullable BlockPos otherHitBlockPos,
            Vector3d impactPosition, double impactVelocity) {
        try {
            SubLevelPhysicsSystem system = SubLevelPhysicsSystem.getCurrentlySteppingSystem();
            // With no physics system currently stepping there is no level to report to, so the
            // contact is not forwarded.
            if (system != null) {
                FallTracker.onLogHit(system.getLevel(), hitBlockPos, otherHitBlockPos, impactVelocity);
            }
        } catch (RuntimeException e) {
            SableTrees.LOGGER.warn("[SableTrees] Log collision callback failed: {}", e.toString());
        }
        // Reached after success and after a logged failure alike.
        return BlockSubLevelCollisionCallback.CollisionResult.NONE;
    }
}
