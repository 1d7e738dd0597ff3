package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.block.NotchedLogBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Finds the trees standing in the world, bounded by the {@link FellRules} limits. */
public final class TreeScanner {

    /** A tree's logs (and trunk parts), its leaves, and its height in blocks. */
    public record Tree(Set<BlockPos> logs, Set<BlockPos> leaves, int height) {}

    private TreeScanner() {}

    /** A notched log is not a log: callers check for both. */
    public static boolean isLog(BlockState state) {
        return state.is(BlockTags.LOGS);
    }

    public static boolean isLeaf(BlockState state) {
        return state.is(BlockTags.LEAVES);
    }

    public static boolean isTrunkPart(BlockState state) {
        return isLog(state) || TreeMods.isTrunkPart(state);
    }

    /** The tree standing on the cut, all of it above the cut's height; empty logs if none. */
    public static Tree scanAboveCut(ServerLevel level, BlockPos cut) {
        return scan(level, cut.above(), cut.getY());
    }

    /** The whole tree from its trunk base up, the base included. */
    static Tree scanFromBase(ServerLevel level, BlockPos base) {
        return scan(level, base, base.getY() - 1);
    }

    /** A tree of exactly these logs and the leaves hanging from them. */
    static Tree treeFromLogs(ServerLevel level, Set<BlockPos> logs) {
        int min = logs.stream().mapToInt(BlockPos::getY).min().orElse(0);
        int max = logs.stream().mapToInt(BlockPos::getY).max().orElse(-1);
        return new Tree(logs, leaves(level, logs, Integer.MIN_VALUE), max - min + 1);
    }

    /** Trunk parts connected by faces, edges and corners to the seed, all above floorY. */
    private static Tree scan(ServerLevel level, BlockPos seed, int floorY) {
        Set<BlockPos> logs = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        if (inTrunk(level.getBlockState(seed))) {
            logs.add(seed.immutable());
            queue.add(seed.immutable());
        }
        int top = floorY;
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            top = Math.max(top, p.getY());
            for (int x = -1; x <= 1; x++)
                for (int y = -1; y <= 1; y++)
                    for (int z = -1; z <= 1; z++) {
                        BlockPos n = p.offset(x, y, z);
                        if (n.getY() > floorY && logs.size() < FellRules.MAX_LOGS && !logs.contains(n)
                                && inTrunk(level.getBlockState(n))) {
                            logs.add(n);
                            queue.add(n);
                        }
                    }
        }
        return new Tree(logs, leaves(level, logs, floorY), top - floorY);
    }

    /** A notched log higher up the trunk carries the tree above it; the cut's own layer is below floorY. */
    private static boolean inTrunk(BlockState state) {
        return isTrunkPart(state) || state.getBlock() instanceof NotchedLogBlock;
    }

    /** Leaves reached from the logs through at most LEAF_RADIUS leaves, all above floorY. */
    private static Set<BlockPos> leaves(ServerLevel level, Set<BlockPos> logs, int floorY) {
        Set<BlockPos> leaves = new HashSet<>();
        List<BlockPos> frontier = new ArrayList<>(logs);
        for (int step = 0; step < FellRules.LEAF_RADIUS && !frontier.isEmpty(); step++) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos p : frontier) {
                for (Direction dir : Direction.values()) {
                    BlockPos n = p.relative(dir);
                    if (n.getY() > floorY && leaves.size() < FellRules.MAX_LEAVES && !logs.contains(n)
                            && isLeaf(level.getBlockState(n)) && leaves.add(n)) {
                        next.add(n);
                    }
                }
            }
            frontier = next;
        }
        return leaves;
    }

    /** Enough logs, none player-placed, and some natural leaves: log piles and bare posts aren't. */
    public static boolean isNatural(ServerLevel level, Tree tree) {
        PlacedLogs placed = PlacedLogs.get(level);
        return tree.logs().size() >= FellRules.MIN_LOGS
                && tree.logs().stream().noneMatch(placed::contains)
                && tree.leaves().stream().map(level::getBlockState).anyMatch(s ->
                        s.hasProperty(LeavesBlock.PERSISTENT) && !s.getValue(LeavesBlock.PERSISTENT));
    }

    /** The lowest log straight down from this one. */
    static BlockPos findTrunkBase(ServerLevel level, BlockPos log) {
        BlockPos base = log.immutable();
        for (int i = 0; i < FellRules.MAX_TRUNK_SCAN && isLog(level.getBlockState(base.below())); i++) {
            base = base.below();
        }
        return base;
    }

    /** Logs straight up from the base. */
    static int measureTrunkHeight(ServerLevel level, BlockPos base) {
        int height = 0;
        while (height < FellRules.MAX_TRUNK_SCAN && isLog(level.getBlockState(base.above(height)))) {
            height++;
        }
        return height;
    }

    /** Whether the log's column grows from the ground; a branch's ends in air or leaves. */
    static boolean isTrunkLog(ServerLevel level, BlockPos pos) {
        BlockPos p = pos.below();
        for (int i = 0; i < FellRules.MAX_TRUNK_SCAN; i++, p = p.below()) {
            BlockState state = level.getBlockState(p);
            if (!isLog(state) && !(state.getBlock() instanceof NotchedLogBlock)) {
                return !state.isAir() && !isLeaf(state);
            }
        }
        return false;
    }

    /** Vines (with the vines hanging under them) and cocoa pods on the tree's blocks. */
    static Set<BlockPos> collectAttachments(ServerLevel level, Tree tree) {
        Set<BlockPos> found = new HashSet<>();
        for (BlockPos p : blocksOf(tree)) {
            for (Direction dir : Direction.values()) {
                BlockPos n = p.relative(dir);
                BlockState state = level.getBlockState(n);
                if (state.is(Blocks.COCOA) && found.size() < FellRules.MAX_ATTACHMENTS) found.add(n);
                // Vines below hang on this one and would be left floating.
                while (state.is(Blocks.VINE) && found.size() < FellRules.MAX_ATTACHMENTS && found.add(n)) {
                    n = n.below();
                    state = level.getBlockState(n);
                }
            }
        }
        return found;
    }

    /** Bee nests and beehives touching the tree's blocks. */
    static Set<BlockPos> collectBeeNests(ServerLevel level, Tree tree) {
        Set<BlockPos> nests = new HashSet<>();
        for (BlockPos p : blocksOf(tree)) {
            for (Direction dir : Direction.values()) {
                BlockPos n = p.relative(dir);
                if (level.getBlockState(n).is(BlockTags.BEEHIVES)) nests.add(n);
            }
        }
        return nests;
    }

    private static List<BlockPos> blocksOf(Tree tree) {
        List<BlockPos> all = new ArrayList<>(tree.logs());
        all.addAll(tree.leaves());
        return all;
    }
}
