// Stand-in for Sable's BlockSubLevelCollisionCallback: a block's say in a contact.
package dev.ryanhcode.sable.api.physics.callback;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;

public interface BlockSubLevelCollisionCallback {
    CollisionResult sable$onCollision(BlockPos hitBlockPos, BlockPos otherHitBlockPos, Vector3d impactPosition, double impactVelocity);

    /** Extra velocity for the contact, and whether the contact is ignored. */
    record CollisionResult(Vector3d velocity, boolean ignoreContact) {
        public static final CollisionResult NONE = new CollisionResult(new Vector3d(), false);
    }
}
