package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.SableTrees;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Branch pruning: breaking a branch log of a natural tree drops the pieces that lost their
 * connection to the trunk as falling trees of their own.
 */
public final class Pruning {

    /** Prunes deferred to the server tick, so the scan sees the world after the break. */
    private record PendingPrune(ResourceKey<Level> dimension, BlockPos cut) {}
    /**
     * A concurrent queue, so the iterator allows removal and new entries while tick drains it.
     */
    private static final Queue<PendingPrune> PENDING = new ConcurrentLinkedQueue<>();

    private Pruning() {}

    /**
     * Returns false only for trunk logs. Placed logs, trunkless logs and natural branches all
     * return true.
     */
    public static boolean onBranchBreak(ServerLevel level, BlockPos pos) {
        // Trunk logs are not branches.
        if (TreeScanner.isTrunkLog(level, pos)) return false;
        // Player-placed logs are only unmarked.
        PlacedLogs placed = PlacedLogs.get(level);
        if (placed.contains(pos)) {
            placed.unmark(pos);
            return true;
        }
        // Only a log connected to a trunk can cut pieces loose from it.
        BlockPos trunk = findTrunk(level, connected(level, pos, null));
        if (trunk == null) return true;
        TreeScanner.Tree tree = TreeScanner.scanFromBase(
                level, TreeScanner.findTrunkBase(level, trunk));
        // Natural trees get pruned on the next tick, after the break has happened.
        if (!tree.logs().isEmpty() && TreeScanner.isNatural(level, tree)) {
            // Stored immutable, since the caller's position may be a mutable cursor.
            PENDING.add(new PendingPrune(level.dimension(), pos.immutable()));
        }
        return true;
    }

    /** Server tick: drop the pieces cut loose by this dimension's queued prunes. */
    static void tick(ServerLevel level) {
        Iterator<PendingPrune> it = PENDING.iterator();
        while (it.hasNext()) {
            PendingPrune prune = it.next();
            // Prunes for other dimensions stay queued for that level's own tick.
            if (prune.dimension() != level.dimension()) continue;
            // Removed before running, so a prune that throws is not retried.
            it.remove();
            try {
                dropLoosePieces(level, prune.cut());
            } catch (RuntimeException e) {
                SableTrees.LOGGER.warn("[SableTrees] Pruning failed at {}: {}", prune.cut(), e.toString());
            }
        }
    }

    private static void dropLoosePieces(ServerLevel level, BlockPos cut) {
        // Seeds already inside a found piece are skipped, so each piece is flooded only once.
        Set<BlockPos> seen = new HashSet<>();
        PlacedLogs placed = PlacedLogs.get(level);
        // Each log piece touching the cut is checked once.
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    BlockPos seed = cut.offset(x, y, z);
                    if (seen.contains(seed) || !TreeScanner.isLog(level.getBlockState(seed))) continue;
                    // The cut is excluded, so the search cannot reconnect pieces through the
                    // broken position.
                    Set<BlockPos> piece = connected(level, seed, cut);
                    seen.addAll(piece);
                    // A piece still holding a trunk or any player-placed log stays in place.
                    if (findTrunk(level, piece) != null
                            || piece.stream().anyMatch(placed::contains)) continue;
                    fallPiece(level, cut, piece);
                }
    }

    /** Drop one loose piece as a tree in its own right. */
    private static void fallPiece(ServerLevel level, BlockPos cut, Set<BlockPos> piece) {
        TreeScanner.Tree tree = TreeScanner.treeFromLogs(level, piece);
        // Base is the log of the piece nearest the cut. Ties keep whichever came first in
        // iteration order.
        BlockPos base = piece.iterator().next();
        Vector3d center = new Vector3d();
        for (BlockPos p : piece) {
            center.add(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
            if (p.distSqr(cut) < base.distSqr(cut)) base = p;
        }
        // The piece always contains its seed, so the division never sees zero.
        center.div(piece.size());
        // Fall direction: horizontally from the cut toward the piece's centroid.
        Vector3d dir = new Vector3d(
                center.x - (cut.getX() + 0.5), 0, center.z - (cut.getZ() + 0.5));
        // A centroid straight above or below the cut (horizontal length under 0.01) falls along +X
        // instead of normalizing a zero vector.
        if (dir.lengthSquared() < 1.0e-4) dir.set(1, 0, 0);
        dir.normalize();
        // A null result means nothing fell, so nothing is logged. The cut is the piece's stump, so
        // the piece never topples the trunk it hung from.
        if (TreeFeller.fell(level, tree, base, dir, cut.getX(), cut.getZ(), true) != null) {
            SableTrees.LOGGER.debug("[SableTrees] {}: branch pruned ({} logs, {} leaves)",
                    cut, piece.size(), tree.leaves().size());
        }
    }

    /**
     * 26-connected log set from {@code start}, never stepping onto or past {@code excluded}
     * (the log being broken), bounded by {@link FellRules#MAX_LOGS}.
     */
    private static Set<BlockPos> connected(ServerLevel level, BlockPos start,
            @Nullable BlockPos excluded) {
        Set<BlockPos> found = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        found.add(start.immutable());
        queue.add(start.immutable());
        // The limit is checked only between expansions. One expansion can add up to 26 logs, so
        // the set may end slightly above MAX_LOGS.
        while (!queue.isEmpty() && found.size() <= FellRules.MAX_LOGS) {
            BlockPos p = queue.poll();
            for (int x = -1; x <= 1; x++)
                for (int y = -1; y <= 1; y++)
                    for (int z = -1; z <= 1; z++) {
                        BlockPos n = p.offset(x, y, z);
                        // With no exclusion, equals(null) is false and only duplicates are
                        // skipped.
                        if (n.equals(excluded) || found.contains(n)) continue;
                        // A diagonal step across the excluded block would connect through the cut.
                        if (around(p, n, excluded)) continue;
                        if (TreeScanner.isLog(level.getBlockState(n))) {
                            found.add(n);
                            queue.add(n);
                        }
                    }
        }
        return found;
    }

    /** Whether {@code excluded} lies within the box spanned by p and n. */
    private static boolean around(BlockPos p, BlockPos n, @Nullable BlockPos excluded) {
        // Without an excluded block, every step is allowed.
        if (excluded == null) return false;
        return excluded.getX() >= Math.min(p.getX(), n.getX()) && excluded.getX() <= Math.max(p.getX(), n.getX())
                && excluded.getY() >= Math.min(p.getY(), n.getY()) && excluded.getY() <= Math.max(p.getY(), n.getY())
                && excluded.getZ() >= Math.min(p.getZ(), n.getZ()) && excluded.getZ() <= Math.max(p.getZ(), n.getZ());
    }

    /** The first trunk log in the set, if any. */
    @Nullable
    private static BlockPos findTrunk(ServerLevel level, Set<BlockPos> logs) {
        // HashSet order makes "first" arbitrary; callers only test for null.
        for (BlockPos p : logs) {
            if (TreeScanner.isTrunkLog(level, p)) return p;
        }
        return null;
    }
}
