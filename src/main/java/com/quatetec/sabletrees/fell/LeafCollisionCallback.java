package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.SableTrees;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.physics.callback.FragileBlockCallback;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Canopy collisions for the toppling body: light brushes against its own canopy skim or drag,
 * real impacts and leaves standing in the world shatter. Collisions not involving a falling tree
 * keep Sable's fragile-block behaviour.
 */
public final class LeafCollisionCallback implements BlockSubLevelCollisionCallback {

    /**
     * Shared instance; the class keeps no per-collision state.
     */
    public static final LeafCollisionCallback INSTANCE = new LeafCollisionCallback();

    /** Result that lets the body continue through the block without resistance. */
    private static final BlockSubLevelCollisionCallback.CollisionResult PASS_THROUGH =
            new BlockSubLevelCollisionCallback.CollisionResult(new Vector3d(), true);

    private LeafCollisionCallback() {}

    @Override
    public BlockSubLevelCollisionCallback.CollisionResult sable$onCollision(
            BlockPos hitBlockPos, @Nullable BlockPos otherHitBlockPos,
            Vector3d impactPosition, double impactVelocity) {
        try {
            // This is non-null only while a physics step is running. Outside a step the contact
            // falls through to the fragile-block behaviour below.
            SubLevelPhysicsSystem system = SubLevelPhysicsSystem.getCurrentlySteppingSystem();
            if (system != null) {
                ServerLevel level = system.getLevel();
                if (FallTracker.involvesFallingTree(level, hitBlockPos, otherHitBlockPos)) {
                    // Non-leaf contacts of a falling tree collide normally.
                    if (!TreeScanner.isLeaf(level.getBlockState(hitBlockPos))) {
                        return BlockSubLevelCollisionCallback.CollisionResult.NONE;
                    }
                    // Leaves standing in the world always shatter; the body's own leaves only on a hard hit.
                    boolean worldLeaf = Sable.HELPER.getContaining(level, hitBlockPos) == null;
                    // Only the magnitude matters, and reaching the threshold exactly counts as a
                    // hard hit. Both tuning fields are volatile and are re-read on every contact.
                    if (worldLeaf || Math.abs(impactVelocity) >= FellRules.leafBreakVelocity) {
                        // The removal is handed to BreakEffects.destroyLater instead of being done
                        // inside the callback.
                        BreakEffects.destroyLater(level, hitBlockPos);
                        // One shared zero-vector result is returned for every pass-through.
                        return PASS_THROUGH;
                    }
                    // Gentle canopy contact: just drag, no destruction.
                    return FellRules.leafDrag
                            ? BlockSubLevelCollisionCallback.CollisionResult.NONE
                            : PASS_THROUGH;
                }
            }
        } catch (RuntimeException e) {
            // Only the exception's string is logged, without a stack trace.
            SableTrees.LOGGER.warn("[SableTrees] Leaf collision callback failed: {}", e.toString());
            // A failed classification is not authority to remove a solid block; keep the contact fail-safe.
            return BlockSubLevelCollisionCallback.CollisionResult.NONE;
        }
        // Ordinary worlds and unrelated colliders still receive Sable's standard fragile behaviour.
        return FragileBlockCallback.INSTANCE.sable$onCollision(
                hitBlockPos, otherHitBlockPos, impactPosition, impactVelocity);
    }
}
