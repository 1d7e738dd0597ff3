// Stand-in for Sable's SubLevelAssemblyHelper: moves blocks into a new body's plot. The anchor
// lands on the plot's centre block and the pose keeps every block where it was in the world.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {}

    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Collection<BlockPos> blocks, BoundingBox3i box) {
        return assemble(level, anchor, blocks, null);
    }

    public static ServerSubLevel assemble(ServerLevel level, BlockPos anchor, Collection<BlockPos> blocks, UUID splitFrom) {
        SubLevel parent = Sable.HELPER.getContaining(level, anchor);
        ServerSubLevel body = SubLevelContainer.getContainer(level).allocate(anchor.getY(), splitFrom);
        BlockPos c = body.getPlot().getCenterBlock();
        Vector3d com = new Vector3d();
        double mass = 0;
        for (BlockPos from : blocks) {
            BlockPos to = from.offset(c.getX() - anchor.getX(), c.getY() - anchor.getY(), c.getZ() - anchor.getZ());
            double m = Math.max(1.0E-3, PhysicsBlockPropertyHelper.getMass(level, from, level.getBlockState(from)));
            com.add(new Vector3d(to.getX() + 0.5, to.getY() + 0.5, to.getZ() + 0.5).mul(m));
            mass += m;
            level.moveBlock(from, to);
            body.getPlot().positions.add(to);
        }
        var pose = body.logicalPose();
        pose.rotationPoint().set(com.div(mass));
        // Where the centre of mass was before the move: in the parent body's pose, or in the world.
        Vector3d before = new Vector3d(pose.rotationPoint()).sub(c.getX(), c.getY(), c.getZ()).add(anchor.getX(), anchor.getY(), anchor.getZ());
        if (parent != null) {
            pose.orientation().set(parent.logicalPose().orientation());
            parent.logicalPose().transformPosition(before);
        }
        pose.position().set(before);
        return body;
    }
}
