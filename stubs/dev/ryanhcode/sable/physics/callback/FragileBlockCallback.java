// Stand-in for Sable's FragileBlockCallback: a fragile block breaks when a body hits it, and the
// body goes through.
package dev.ryanhcode.sable.physics.callback;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;

public final class FragileBlockCallback implements BlockSubLevelCollisionCallback {
    public static final FragileBlockCallback INSTANCE = new FragileBlockCallback();

    private FragileBlockCallback() {}

    @Override
    public CollisionResult sable$onCollision(BlockPos hitBlockPos, BlockPos otherHitBlockPos, Vector3d impactPosition, double impactVelocity) {
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.getCurrentlySteppingSystem();
        if (system == null) return CollisionResult.NONE;
        system.getLevel().destroyBlock(hitBlockPos, true);
        return new CollisionResult(new Vector3d(), true);
    }
}
