// Stand-in for Sable's ServerSubLevelContainer: the server's bodies, their plots and physics.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class ServerSubLevelContainer extends SubLevelContainer<ServerSubLevel> {
    private final ServerLevel level;
    private final List<ServerSubLevel> bodies = new ArrayList<>();
    private final SubLevelPhysicsSystem physics;
    private int plots;

    ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
        this.physics = new SubLevelPhysicsSystem(level, this);
    }

    @Override
    public Collection<ServerSubLevel> getAllSubLevels() { return List.copyOf(bodies); }

    public SubLevelPhysicsSystem physicsSystem() { return physics; }

    /** A new body in a fresh plot whose centre block sits at the given height. */
    public ServerSubLevel allocate(int centerY, UUID splitFrom) {
        ServerSubLevel body = new ServerSubLevel(level, new LevelPlot(level, plots++, centerY), splitFrom);
        bodies.add(body);
        return body;
    }

    /** Removes the body and clears its plot. */
    public void removeSubLevel(ServerSubLevel body, SubLevelRemovalReason reason) {
        body.markRemoved();
        bodies.remove(body);
        for (BlockPos p : body.getPlot().positions) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
    }
}
