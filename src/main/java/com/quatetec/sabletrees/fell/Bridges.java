package com.quatetec.sabletrees.fell;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.Vec3;

/** Felled trees that settled across a gap, and the players who walk over them. */
final class Bridges {

    /** Server thread only. */
    private static final Set<ServerSubLevel> BRIDGES = new HashSet<>();

    private Bridges() {}

    /** Remembers the settled body if its two farthest logs rest on solid blocks over a gap. */
    static void onSettled(ServerLevel level, FallingTree fall) {
        BoundingBox3ic box = fall.subLevel.getPlot().getBoundingBox();
        if (box == null) return;
        List<Vec3> logs = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (TreeScanner.isLog(level.getBlockState(cursor.set(x, y, z)))) {
                        logs.add(Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(cursor)));
                    }
                }
        Vec3 a = null, b = null;
        double farthest = -1;
        for (Vec3 p : logs)
            for (Vec3 q : logs)
                if (p.distanceToSqr(q) > farthest) {
                    farthest = p.distanceToSqr(q);
                    a = p;
                    b = q;
                }
        if (a == null) return;
        // A lone log's midpoint is its own end, which rests on solid ground: never a bridge.
        BlockPos middle = below(a.add(b).scale(0.5));
        if (level.getBlockState(below(a)).isSolid() && level.getBlockState(below(b)).isSolid()
                && (level.getBlockState(middle).isAir() || level.getFluidState(middle).is(FluidTags.WATER))) {
            BRIDGES.add(fall.subLevel);
        } else {
            BRIDGES.remove(fall.subLevel); // a bridge thrown off its gap is one no more
        }
    }

    private static BlockPos below(Vec3 p) {
        return BlockPos.containing(p.x, p.y - 1, p.z);
    }

    /** Once a second, like FallTracker.checkLogDrivers: players standing on a bridge. */
    static void tick(ServerLevel level) {
        if (level.getGameTime() % 20 != 0 || BRIDGES.isEmpty()) return;
        BRIDGES.removeIf(ServerSubLevel::isRemoved);
        for (ServerPlayer player : level.players()) {
            if (player.onGround() && BRIDGES.contains(Sable.HELPER.getTrackingSubLevel(player))) {
                Achievements.award(player, "bridge");
            }
        }
    }
}
