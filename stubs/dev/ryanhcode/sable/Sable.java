// Stand-in for Sable's entry point: HELPER answers where blocks and entities are among the bodies.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class Sable {
    private Sable() {}

    public static final Helper HELPER = new Helper();

    public static final class Helper {
        private Helper() {}

        /** The body whose plot holds the position, or null for a world position. */
        public SubLevel getContaining(Level level, Vec3i pos) {
            for (SubLevel s : SubLevelContainer.of(level).getAllSubLevels()) if (s.getPlot().contains(pos)) return s;
            return null;
        }

        /** A plot position moved to where its body is in the world; other positions stay. */
        public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
            SubLevel s = getContaining(level, BlockPos.containing(pos));
            if (s == null) return pos;
            Vector3d w = s.logicalPose().transformPosition(new Vector3d(pos.x, pos.y, pos.z));
            return new Vec3(w.x, w.y, w.z);
        }

        /** The world velocity of a plot point of the body. */
        public Vector3d getVelocity(Level level, SubLevel body, Vector3dc plotPoint, Vector3d dest) {
            var handle = RigidBodyHandle.of(body);
            Vector3d r = body.logicalPose().transformPosition(new Vector3d(plotPoint)).sub(body.logicalPose().position());
            return handle.getAngularVelocity(dest).cross(r).add(handle.getLinearVelocity(new Vector3d()));
        }

        /** The body whose block is just under the entity's feet, if any. */
        public SubLevel getTrackingSubLevel(Entity entity) {
            for (SubLevel s : SubLevelContainer.of(entity.level()).getAllSubLevels()) {
                Vector3d local = s.logicalPose().transformPositionInverse(new Vector3d(entity.getX(), entity.getY() - 0.05, entity.getZ()));
                BlockPos under = BlockPos.containing(local.x, local.y, local.z);
                if (s.getPlot().contains(under) && !entity.level().getBlockState(under).isAir()) return s;
            }
            return null;
        }
    }
}
