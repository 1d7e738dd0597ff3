// Stand-in for Sable's ServerSubLevel: a body on the server, with its velocities, user data and
// where it split from.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    public final Vector3d linearVelocity = new Vector3d();
    public final Vector3d angularVelocity = new Vector3d();
    private final UUID splitFrom;
    private CompoundTag userData;

    public ServerSubLevel(ServerLevel level, LevelPlot plot, UUID splitFrom) {
        super(level, plot);
        this.splitFrom = splitFrom;
    }

    public UUID getSplitFromSubLevel() { return splitFrom; }
    public CompoundTag getUserDataTag() { return userData; }
    public void setUserDataTag(CompoundTag tag) { userData = tag; }
    public void markRemoved() { removed = true; }

    public MassTracker getMassTracker() { return new MassTracker(); }

    /** Mass and inertia of the blocks now in the plot, about the pose's rotation point. */
    public class MassTracker {
        public double getMass() {
            double m = 0;
            for (BlockPos p : getPlot().positions) m += massAt(p);
            return m;
        }

        /** A scalar moment of inertia: each block a point mass plus its own cube's share. */
        public double getInertia() {
            double i = 0;
            Vector3d c = logicalPose().rotationPoint();
            for (BlockPos p : getPlot().positions) {
                i += massAt(p) * (c.distanceSquared(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) + 1.0 / 6.0);
            }
            return i;
        }

        private double massAt(BlockPos p) {
            return PhysicsBlockPropertyHelper.getMass(getLevel(), p, getLevel().getBlockState(p));
        }
    }
}
