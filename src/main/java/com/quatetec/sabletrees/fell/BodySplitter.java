package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.SableTrees;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Splits tree bodies into wood-connected pieces, keeping the piece with the most wood and
 * detaching every other piece as its own sub-level.
 */
public final class BodySplitter {

    /** A block position whose containing tree body should be regrouped. */
    private record PendingSplit(ResourceKey<Level> dimension, BlockPos hole) {
    }

    /** A body queued to be regrouped as a whole. */
    private record PendingWhole(ResourceKey<Level> dimension, ServerSubLevel body) {
    }

    private static final Queue<PendingSplit> PENDING = new ConcurrentLinkedQueue<>();
    private static final Queue<PendingWhole> WHOLE = new ConcurrentLinkedQueue<>();
    /**
     * Bodies and pieces with at most this many blocks, wood and leaves together, may be dissolved
     * instead of kept.
     */
    private static final int TINY_BLOCKS = 8;
    private static final int MAX_VOLUME = 200_000;
    private static final double WAKE_SPEED = 0.05;

    private BodySplitter() {
    }

    /** Queues the tree body containing {@code hole} to be regrouped on the level's next tick. Thread-safe. */
    public static void schedule(final ServerLevel level, final BlockPos hole) {
        // Stored immutable so a mutable position reused by the caller cannot change the queued
        // entry.
        PENDING.add(new PendingSplit(level.dimension(), hole.immutable()));
    }

    /** Queues a body to be regrouped on the level's next tick. */
    public static void scheduleWhole(final ServerLevel level, final ServerSubLevel body) {
        WHOLE.add(new PendingWhole(level.dimension(), body));
    }

    static void tick(final ServerLevel level) {
        final Map<UUID, ServerSubLevel> bodies = new HashMap<>();

        final Iterator<PendingWhole> wholeIt = WHOLE.iterator();
        while (wholeIt.hasNext()) {
            final PendingWhole whole = wholeIt.next();
            // Entries for other dimensions stay queued for their own level's tick.
            if (whole.dimension() != level.dimension()) {
                continue;
            }
            wholeIt.remove();
            bodies.putIfAbsent(whole.body().getUniqueId(), whole.body());
        }

        final Iterator<PendingSplit> splitIt = PENDING.iterator();
        while (splitIt.hasNext()) {
            final PendingSplit split = splitIt.next();
            if (split.dimension() != level.dimension()) {
                continue;
            }
            splitIt.remove();
            // The containing body is looked up now, not when the split was scheduled, and bodies
            // that are not tree bodies are skipped.
            if (!(Sable.HELPER.getContaining(level, split.hole()) instanceof ServerSubLevel body)
                    || !FallTracker.isTreeBody(body)) {
                continue;
            }
            bodies.putIfAbsent(body.getUniqueId(), body);
        }

        // Bodies are collected first so each one is regrouped at most once per tick.
        for (final ServerSubLevel body : bodies.values()) {
            // A failure in one body is logged so the remaining bodies still get regrouped.
            try {
                regroup(level, body);
            } catch (final RuntimeException e) {
                SableTrees.LOGGER.warn("[SableTrees] Body split failed for {}: {}", body.getUniqueId(), e.toString());
            }
        }
    }

    /**
     * Groups a body's blocks into wood-connected pieces and attaches leaves to the piece they are
     * reached from. Leaves reached from no wood are dropped, and every piece but the one with the
     * most wood is detached. Wood is 26-connected, except that mod logs only connect through faces.
     */
    private static void regroup(final ServerLevel level, final ServerSubLevel body) {
        if (body.isRemoved()) {
            return;
        }
        final BoundingBox3ic bounds = body.getPlot().getBoundingBox();
        // Scan cost grows with the box volume, so a 50x80x50 box of 200,000 is the largest scanned
        // and larger bodies are left unsplit.
        if (bounds == null || bounds.volume() <= 0 || bounds.volume() > MAX_VOLUME) {
            return;
        }

        final Set<BlockPos> wood = new HashSet<>();
        final Set<BlockPos> leaves = new HashSet<>();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    final BlockPos p = new BlockPos(x, y, z);
                    final BlockState s = level.getBlockState(p);
                    if (s.isAir()) {
                        continue;
                    }
                    (TreeScanner.isLeaf(s) ? leaves : wood).add(p);
                }
            }
        }
        // Tiny bodies are dissolved outright when TreeMods allows it, and the body is removed.
        if (wood.size() + leaves.size() <= TINY_BLOCKS) {
            final List<BlockPos> all = new ArrayList<>(wood);
            all.addAll(leaves);
            // If dissolveTiny declines, the tiny body goes through normal grouping.
            if (TreeMods.dissolveTiny(level, all, centerOf(level, all))) {
                SubLevelContainer.getContainer(level).removeSubLevel(body, SubLevelRemovalReason.REMOVED);
                return;
            }
        }

        // Cluster wood; a mod log only joins its neighbours through faces.
        final List<Set<BlockPos>> groups = new ArrayList<>();
        final Map<BlockPos, Integer> groupOf = new HashMap<>();
        for (final BlockPos start : wood) {
            if (groupOf.containsKey(start)) {
                continue;
            }
            final int id = groups.size();
            final Set<BlockPos> group = new LinkedHashSet<>();
            final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            group.add(start);
            groupOf.put(start, id);
            queue.add(start);
            while (!queue.isEmpty()) {
                final BlockPos p = queue.poll();
                // Mod logs search only their 6 face neighbours, and an ordinary log reaches a mod
                // log only through a face, so edge links need ordinary logs at both ends.
                final boolean faceOnly = isModLog(level.getBlockState(p));
                forNeighbours(p, !faceOnly, n -> {
                    if (wood.contains(n) && !groupOf.containsKey(n)
                            && (isFace(p, n) || !isModLog(level.getBlockState(n)))) {
                        groupOf.put(n, id);
                        group.add(n);
                        queue.add(n);
                    }
                });
            }
            groups.add(group);
        }
        // A body with no wood is left untouched, and its leaves are not dropped.
        if (groups.isEmpty()) {
            return;
        }

        // Assign leaves to wood groups: flood from all wood at once, join leaves adjacent to it,
        // and let leaves flood onward through other leaves (26-connected).
        final ArrayDeque<BlockPos> frontier = new ArrayDeque<>(wood);
        while (!frontier.isEmpty()) {
            final BlockPos p = frontier.poll();
            // Never null, because every wood block got a group id above and every queued leaf is
            // given one before it is queued.
            final int id = groupOf.get(p);
            forNeighbours(p, true, n -> {
                if (leaves.contains(n) && !groupOf.containsKey(n)) {
                    groupOf.put(n, id);
                    groups.get(id).add(n);
                    frontier.add(n);
                }
            });
        }

        // Leaves reached from no wood are loose: drop them instead of stranding them in a piece.
        int loose = 0;
        for (final BlockPos leaf : leaves) {
            if (!groupOf.containsKey(leaf)) {
                dropLeaf(level, leaf);
                loose++;
            }
        }

        // Keep the piece with the most wood; ties go to the earlier piece.
        int keep = 0;
        for (int i = 1; i < groups.size(); i++) {
            // Only wood is counted, so attached leaves never decide which piece stays.
            if (woodCount(groups.get(i), wood) > woodCount(groups.get(keep), wood)) {
                keep = i;
            }
        }
        int detached = 0;
        for (int i = 0; i < groups.size(); i++) {
            if (i == keep) {
                continue;
            }
            detach(level, body, groups.get(i));
            detached++;
        }
        if (detached > 0 || loose > 0) {
            SableTrees.LOGGER.debug(
                    "[SableTrees] Body regrouped by wood: {} pieces detached, {} loose leaves dropped",
                    detached,
                    loose);
        }
    }

    private static boolean isModLog(final BlockState state) {
        // A mod log is a log whose primitive form differs from its own state.
        return TreeScanner.isLog(state) && TreeMods.primitiveLog(state) != state;
    }

    private static boolean isFace(final BlockPos a, final BlockPos b) {
        return a.distManhattan(b) == 1;
    }

    /**
     * Visits the 6 face neighbours, plus the 12 edge and 8 corner neighbours when edges is true.
     */
    private static void forNeighbours(final BlockPos p, final boolean edges, final Consumer<BlockPos> action) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Counts the non-zero offsets: 1 is a face, 2 an edge, 3 a corner.
                    final int axes = (dx != 0 ? 1 : 0) + (dy != 0 ? 1 : 0) + (dz != 0 ? 1 : 0);
                    if (axes == 1 || (edges && axes >= 2)) {
                        action.accept(p.offset(dx, dy, dz));
                    }
                }
            }
        }
    }

    private static int woodCount(final Set<BlockPos> group, final Set<BlockPos> wood) {
        int n = 0;
        for (final BlockPos p : group) {
            if (wood.contains(p)) {
                n++;
            }
        }
        return n;
    }

    /** Gives the detached piece the parent's velocity at its centre plus a small downward push. */
    private static void wake(
            final ServerSubLevel body,
            final ServerSubLevel child,
            final Vec3 center) {
        final RigidBodyHandle from = RigidBodyHandle.of(body);
        final RigidBodyHandle to = RigidBodyHandle.of(child);
        if (to == null || !to.isValid()) {
            return;
        }
        // The downward push is applied even when the parent has no valid handle.
        final Vector3d velocity = new Vector3d(0.0, -WAKE_SPEED, 0.0);
        if (from != null && from.isValid()) {
            velocity.add(LeafShedder.pointVelocity(
                    from.getLinearVelocity(new Vector3d()),
                    from.getAngularVelocity(new Vector3d()),
                    body.logicalPose().position(),
                    new Vector3d(center.x, center.y, center.z)));
        }
        // Only linear velocity changes; the added angular velocity is zero.
        to.addLinearAndAngularVelocity(velocity, new Vector3d());
    }

    private static Vec3 centerOf(final ServerLevel level, final Collection<BlockPos> blocks) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (final BlockPos p : blocks) {
            x += p.getX() + 0.5;
            y += p.getY() + 0.5;
            z += p.getZ() + 0.5;
        }
        // Keeps an empty collection from dividing by zero.
        final int n = Math.max(1, blocks.size());
        return Sable.HELPER.projectOutOfSubLevel(level, new Vec3(x / n, y / n, z / n));
    }

    /** Removes a leaf block and pops its drops at its world position. */
    private static void dropLeaf(final ServerLevel level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        final Vec3 world = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
        final BlockPos worldPos = BlockPos.containing(world);
        // Drops are computed from the state read before the block is cleared to air.
        final List<ItemStack> drops = Block.getDrops(state, level, worldPos, null);
        // Flags 2 and 16 send the change to clients without updating neighbour shapes.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (BreakEffects.consume()) {
            // Break particles and sound only play when BreakEffects.consume() allows them.
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, worldPos, Block.getId(state));
        }
        for (final ItemStack drop : drops) {
            Block.popResource(level, worldPos, drop);
        }
    }

    /**
     * Assembles the piece into its own tree body, unless it is tiny and gets dissolved instead.
     */
    public static void detach(final ServerLevel level, final ServerSubLevel body, final Set<BlockPos> piece) {
        if (piece.size() <= TINY_BLOCKS && TreeMods.dissolveTiny(level, piece, centerOf(level, piece))) {
            return;
        }
        final BoundingBox3i bounds = BoundingBox3i.from(piece);
        // An empty piece is skipped before any assembly.
        if (bounds == null || piece.isEmpty()) {
            return;
        }
        // World-space centre, taken before the blocks are moved into the new body.
        final Vec3 center = centerOf(level, piece);
        // Any block of the piece serves as the assembly origin.
        final BlockPos origin = piece.iterator().next();
        final ServerSubLevel child = SubLevelAssemblyHelper.assembleBlocks(level, origin, piece, bounds);
        if (child == null) {
            return;
        }
        // The child is marked as a tree before it is given velocity.
        FallTracker.markTree(level, child, TreeBodyDecay.bornOf(body, level.getGameTime()));
        wake(body, child, center);
    }
}
