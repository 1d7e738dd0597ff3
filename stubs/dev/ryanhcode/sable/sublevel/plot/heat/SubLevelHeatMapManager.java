// Stand-in for Sable's SubLevelHeatMapManager: split() breaks a body whose blocks no longer touch
// into one body per face-connected piece (the largest stays), telling the split listeners first.
package dev.ryanhcode.sable.sublevel.plot.heat;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class SubLevelHeatMapManager {
    public interface SplitListener {
        void onSplit(Level level, BoundingBox3ic bounds, Collection<BlockPos> blocks);
    }

    private static final List<SplitListener> LISTENERS = new ArrayList<>();
    private final ServerSubLevel subLevel;

    public SubLevelHeatMapManager(ServerSubLevel subLevel) { this.subLevel = subLevel; }

    public static void addSplitListener(SplitListener listener) { LISTENERS.add(listener); }

    public void split() {
        ServerLevel level = (ServerLevel) subLevel.getLevel();
        Set<BlockPos> left = new HashSet<>();
        for (BlockPos p : subLevel.getPlot().positions) if (!level.getBlockState(p).isAir()) left.add(p);
        List<List<BlockPos>> pieces = new ArrayList<>();
        while (!left.isEmpty()) {
            List<BlockPos> piece = new ArrayList<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(left.iterator().next()));
            left.remove(queue.peek());
            while (!queue.isEmpty()) {
                BlockPos p = queue.poll();
                piece.add(p);
                for (Direction d : Direction.values()) if (left.remove(p.relative(d))) queue.add(p.relative(d));
            }
            pieces.add(piece);
        }
        pieces.sort(Comparator.comparingInt(List::size));
        for (List<BlockPos> piece : pieces.subList(0, Math.max(0, pieces.size() - 1))) {
            LISTENERS.forEach(l -> l.onSplit(level, BoundingBox3i.from(piece), piece));
            ServerSubLevel child = SubLevelAssemblyHelper.assemble(level, piece.get(0), piece, subLevel.getUniqueId());
            child.linearVelocity.set(subLevel.linearVelocity);
            child.angularVelocity.set(subLevel.angularVelocity);
            subLevel.getPlot().positions.removeAll(piece);
        }
    }
}
