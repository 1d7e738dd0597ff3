package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.SableTrees;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Breakable connections for a falling tree.
 *
 * <p>Each tick the acceleration at every joint's carried centre of mass is
 * estimated from how much the body's velocity changed since the previous
 * tick. A joint snaps when either the bending moment about the cut or the
 * shear force across it exceeds the wood's strength for that joint.
 */
public final class BranchStress {
    private BranchStress() {}

    /** Face, edge and corner neighbours (26), for connectivity, as a body's wood holds together. */
    private static final int[][] NEIGHBORS = buildNeighbors();

    /** One connection that can snap. */
    static final class Joint {
        /** Logs removed when the joint breaks. */
        final List<BlockPos> cut;
        /** Logs cut off from the root by this joint. */
        final Set<BlockPos> segment;
        /** Mass carried through this joint. */
        final double mass;
        /** Centre of mass of the carried part, plot coords. */
        final Vector3dc comPlot;
        /** Distance from the cut's centre to the carried centre of mass. */
        final double lever;
        /**
         * Strength scale for bending; measure divides the bending load by bendStrength times this.
         */
        final double bendFactor;
        /**
         * Strength scale for shear; measure divides the shear load by shearStrength times this.
         */
        final double shearFactor;
        /** Velocity at this point on the previous tick, for acceleration. */
        final Vector3d prevVelocity = new Vector3d();
        /**
         * False until one velocity sample exists, so the first tick gives no acceleration.
         */
        boolean hasPrev;

        Joint(List<BlockPos> cut, Set<BlockPos> segment, double mass, Vector3dc comPlot, double lever,
              double bendFactor, double shearFactor) {
            this.cut = cut;
            this.segment = segment;
            this.mass = mass;
            this.comPlot = comPlot;
            this.lever = lever;
            this.bendFactor = bendFactor;
            this.shearFactor = shearFactor;
        }
    }

    private static int[][] buildNeighbors() {
        List<int[]> out = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    int n = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (n >= 1) out.add(new int[]{dx, dy, dz});
                }
        return out.toArray(new int[0][]);
    }

    /**
     * Finds the fell's joints: every single log except the root, each layer
     * of a wide trunk, and the multi-log bases where branches meet the trunk.
     * Cuts that separate nothing from the root are skipped.
     */
    static List<Joint> analyze(ServerLevel level, ServerSubLevel subLevel, BlockPos rootHint) {
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        // An empty plot has no joints.
        if (box == null || box.volume() <= 0) return List.of();
        Set<BlockPos> logs = new HashSet<>();
        List<BlockPos> leaves = new ArrayList<>();
        Map<BlockPos, BlockState> logStates = new HashMap<>();
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockState state = level.getBlockState(scan.set(x, y, z));
                    if (TreeScanner.isLog(state)) {
                        BlockPos pos = scan.immutable();
                        logs.add(pos);
                        logStates.put(pos, state);
                    } else if (TreeScanner.isLeaf(state)) {
                        leaves.add(scan.immutable());
                    }
                }
        // Each candidate cut floods all logs again, so the work grows with the square of the log
        // count; fells outside 2 to 256 logs get no joints.
        if (logs.size() < FellRules.MIN_LOGS || logs.size() > FellRules.MAX_LOGS) return List.of();
        BlockPos root = pickRoot(logs, rootHint);
        // Drops logs not linked to the root through the 26 neighbours.
        logs = reachable(logs, root, List.of()); // only what still connects
        if (logs.size() < FellRules.MIN_LOGS) return List.of();

        // Per-log mass and first moments; each leaf adds its mass to the
        // nearest log within reach.
        Map<BlockPos, Double> mass = new HashMap<>();
        Map<BlockPos, Vector3d> moment = new HashMap<>();
        for (BlockPos pos : logs) {
            double m = FellRules.massOf(level, pos, logStates.get(pos));
            mass.put(pos, m);
            moment.put(pos, center(pos).mul(m));
        }
        for (BlockPos leaf : leaves) {
            BlockPos owner = nearestLog(leaf, logs);
            if (owner == null) continue;
            double m = FellRules.massOf(level, leaf, level.getBlockState(leaf));
            mass.merge(owner, m, Double::sum);
            // Never null: the owner is a log, and every log got a moment above.
            moment.get(owner).add(center(leaf).mul(m));
        }

        // Candidate cuts: every log but the root, plus each layer of a wide trunk.
        List<List<BlockPos>> cuts = new ArrayList<>();
        for (BlockPos pos : logs) {
            if (!pos.equals(root)) cuts.add(List.of(pos));
        }
        // The root is always a trunk column, so it is never inside a layer or base cut.
        List<int[]> footprint = trunkFootprint(logs, root);
        if (footprint.size() > 1) {
            // Layers run at most 32 above the root and stop at the first with no footprint log; a
            // one-log layer is already a single cut.
            for (int y = root.getY() + 1; y <= root.getY() + FellRules.MAX_TRUNK_SCAN; y++) {
                List<BlockPos> layer = new ArrayList<>();
                for (int[] column : footprint) {
                    BlockPos pos = new BlockPos(column[0], y, column[1]);
                    if (logs.contains(pos)) layer.add(pos);
                }
                if (layer.size() > 1) cuts.add(layer);
                else if (layer.isEmpty()) break;
            }
        }
        // A branch touching the trunk through several logs only separates
        // when all of them go, so its base becomes one multi-log cut.
        Set<BlockPos> trunkLogs = new HashSet<>();
        for (BlockPos pos : logs) {
            for (int[] column : footprint) {
                // Trunk logs are every log in a footprint column, at any height.
                if (pos.getX() == column[0] && pos.getZ() == column[1]) trunkLogs.add(pos);
            }
        }
        Set<Set<BlockPos>> seenCuts = new HashSet<>();
        for (List<BlockPos> c : cuts) seenCuts.add(Set.copyOf(c));
        // Trunk logs are excluded, so each component is one branch; its base is every log touching
        // the trunk by face, edge or corner.
        for (Set<BlockPos> component : components(logs, trunkLogs)) {
            List<BlockPos> base = new ArrayList<>();
            for (BlockPos pos : component) {
                if (contacts(pos, trunkLogs) > 0) base.add(pos);
            }
            // Skips single-log bases, which are already single cuts, and bases equal to an earlier
            // cut.
            if (base.size() <= 1 || !seenCuts.add(Set.copyOf(base))) continue;
            cuts.add(base);
        }

        List<Joint> joints = new ArrayList<>();
        for (List<BlockPos> cut : cuts) {
            Set<BlockPos> reached = reachable(logs, root, cut);
            // If the root still reaches every log outside the cut, removing it drops nothing.
            if (reached.size() + cut.size() >= logs.size()) continue; // nothing falls
            Set<BlockPos> segment = new HashSet<>(logs);
            segment.removeAll(reached);
            cut.forEach(segment::remove);

            double combinedMass = 0;
            Vector3d combinedMoment = new Vector3d();
            for (BlockPos pos : segment) {
                combinedMass += mass.get(pos);
                combinedMoment.add(moment.get(pos));
            }
            Vector3d com = combinedMoment.div(combinedMass);

            // The lighter side of the cut is the one whose load is measured.
            double reachedMass = 0;
            Vector3d reachedMoment = new Vector3d();
            for (BlockPos pos : reached) {
                reachedMass += mass.get(pos);
                reachedMoment.add(moment.get(pos));
            }
            // When the root side is lighter, mass and centre of mass describe the root side, while
            // segment still holds the logs that fall.
            if (reachedMass > 0 && reachedMass < combinedMass) {
                combinedMass = reachedMass;
                com = reachedMoment.div(reachedMass);
            }

            Vector3d faceCenter = new Vector3d();
            for (BlockPos pos : cut) faceCenter.add(center(pos));
            faceCenter.div(cut.size());
            double lever = com.distance(faceCenter);

            double wood = woodFactor(logStates.get(cut.get(0)));
            // The smaller of the contacts on the two sides. A lone log with one face below and one
            // above gives 1; zero means one side is not touched and would divide by zero in
            // measure.
            double contactArea = Math.min(contacts(cut, reached), contacts(cut, segment));
            if (contactArea <= 0) continue;
            // Single-log cuts in the root column, or carrying more than half
            // the logs, count as trunk and are three times as strong.
            double trunkBonus = 1.0;
            if (cut.size() == 1) {
                BlockPos only = cut.get(0);
                boolean trunk = (only.getX() == root.getX() && only.getZ() == root.getZ())
                        || segment.size() * 2 > logs.size();
                if (trunk) trunkBonus = FellRules.TRUNK_STRENGTH_FACTOR;
            }
            // Bending grows as area to the power 1.5, shear linearly: area 4 gives 8 and 4, times
            // wood and bonus.
            double bendFactor = wood * trunkBonus * Math.pow(contactArea, 1.5);
            double shearFactor = wood * trunkBonus * contactArea;
            joints.add(new Joint(cut, segment, combinedMass, com, lever, bendFactor, shearFactor));
        }
        return joints;
    }

    /** Face contacts, or half-weight edge and corner contacts when a block has no face contact. */
    private static double contacts(Collection<BlockPos> cut, Set<BlockPos> side) {
        double total = 0;
        for (BlockPos pos : cut) total += contacts(pos, side);
        return total;
    }

    private static double contacts(BlockPos pos, Set<BlockPos> side) {
        int faces = 0;
        int edges = 0;
        for (int[] n : NEIGHBORS) {
            if (!side.contains(pos.offset(n[0], n[1], n[2]))) continue;
            if (Math.abs(n[0]) + Math.abs(n[1]) + Math.abs(n[2]) == 1) faces++;
            else edges++;
        }
        // Edges and corners count only when there is no face contact: two edges and no face give
        // 1.0, one face and three edges give 1.
        return faces > 0 ? faces : edges * 0.5;
    }

    private static List<Set<BlockPos>> components(Set<BlockPos> logs, Set<BlockPos> excluded) {
        List<Set<BlockPos>> out = new ArrayList<>();
        // Seeding with the excluded set keeps them out of every group.
        Set<BlockPos> seen = new HashSet<>(excluded);
        for (BlockPos start : logs) {
            if (!seen.add(start)) continue;
            Set<BlockPos> group = new HashSet<>();
            ArrayDeque<BlockPos> stack = new ArrayDeque<>();
            group.add(start);
            stack.add(start);
            while (!stack.isEmpty()) {
                // poll takes from the head, so this walks breadth-first; the groups come out the
                // same either way.
                BlockPos at = stack.poll();
                for (int[] d : NEIGHBORS) {
                    BlockPos next = at.offset(d[0], d[1], d[2]);
                    if (!logs.contains(next) || !seen.add(next)) continue;
                    group.add(next);
                    stack.add(next);
                }
            }
            out.add(group);
        }
        return out;
    }

    /** Log columns of the fullest 2x2 square around the root at root height, else the root column. */
    private static List<int[]> trunkFootprint(Set<BlockPos> logs, BlockPos root) {
        // A square replaces the current best only with strictly more logs, so the first fullest
        // square found wins, and with no neighbour the root column stays.
        List<int[]> best = List.of(new int[]{root.getX(), root.getZ()});
        for (int ox = -1; ox <= 0; ox++) {
            for (int oz = -1; oz <= 0; oz++) {
                List<int[]> cells = new ArrayList<>();
                for (int dx = 0; dx <= 1; dx++)
                    for (int dz = 0; dz <= 1; dz++) {
                        int x = root.getX() + ox + dx;
                        int z = root.getZ() + oz + dz;
                        // Only the root's own height is checked.
                        if (logs.contains(new BlockPos(x, root.getY(), z)))
                            cells.add(new int[]{x, z});
                    }
                if (cells.size() > best.size()) best = cells;
            }
        }
        return best;
    }

    /** The hint if it is a log, else the lowest log, nearest to the hint. */
    private static BlockPos pickRoot(Set<BlockPos> logs, BlockPos hint) {
        // Used only when the hint itself is a log.
        if (logs.contains(hint)) return hint;
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos pos : logs) {
            // Height outweighs distance: a log at y 4 and distance squared 900 scores 4900,
            // beating one at y 5 and distance 0 (5000).
            double score = pos.getY() * 1000.0 + pos.distSqr(hint);
            if (score < bestScore) {
                bestScore = score;
                best = pos;
            }
        }
        return best;
    }

    @Nullable
    private static BlockPos nearestLog(BlockPos pos, Set<BlockPos> logs) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos log : logs) {
            // Only logs within 4 blocks on every axis can own a leaf.
            int cheb = Math.max(Math.abs(log.getX() - pos.getX()),
                    Math.max(Math.abs(log.getY() - pos.getY()), Math.abs(log.getZ() - pos.getZ())));
            // Ties on distance keep the first log met in set order.
            if (cheb > FellRules.LEAF_RADIUS) continue;
            double distance = log.distSqr(pos);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = log;
            }
        }
        return best;
    }

    private static Set<BlockPos> reachable(Set<BlockPos> logs, BlockPos root, Collection<BlockPos> removed) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> stack = new ArrayDeque<>();
        seen.add(root);
        stack.add(root);
        while (!stack.isEmpty()) {
            BlockPos pos = stack.poll();
            for (int[] n : NEIGHBORS) {
                BlockPos next = pos.offset(n[0], n[1], n[2]);
                // Cut logs are never entered, but the root is always seeded even if it is cut.
                if (removed.contains(next) || !logs.contains(next) || !seen.add(next)) continue;
                stack.add(next);
            }
        }
        return seen;
    }

    private static double woodFactor(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Substring match on the path, first match wins, so stripped and wood variants share their
        // log's factor.
        if (id.contains("dark_oak")) return 1.3;
        if (id.contains("acacia") || id.contains("mangrove")) return 1.1;
        if (id.contains("birch") || id.contains("cherry")) return 0.8;
        if (id.contains("crimson") || id.contains("warped")) return 0.9;
        return 1.0; // everything else
    }

    private static Vector3d center(BlockPos pos) {
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * Per-tick: differentiates the body velocity into an acceleration at
     * every joint's centre of mass, tracks the peak utilization and queues
     * joints whose utilization reaches 1.
     */
    static void measure(FallingTree fall, RigidBodyHandle handle, double timeStep) {
        List<Joint> joints = fall.joints;
        // A zero step would divide by zero below.
        if (joints.isEmpty() || timeStep <= 0) return;
        Pose3d pose = fall.subLevel.logicalPose();
        Vector3d linear = handle.getLinearVelocity(new Vector3d());
        Vector3d angular = handle.getAngularVelocity(new Vector3d());
        double bendStrength = FellRules.bendStrength;
        double shearStrength = FellRules.shearStrength;
        for (Joint joint : joints) {
            Vector3d comWorld = pose.transformPosition(new Vector3d(joint.comPlot));
            Vector3d velocity = LeafShedder.pointVelocity(linear, angular, pose.position(), comWorld);
            if (joint.hasPrev) {
                Vector3d acceleration = new Vector3d(velocity).sub(joint.prevVelocity).div(timeStep);
                // Worked numbers: rest (0,0,0) and (0,-11,0) both give length at most 11 and no
                // load; (0,20,0) gives length 31 and load 20 per unit mass.
                acceleration.y += FellRules.GRAVITY;
                double contact = Math.max(0.0, acceleration.length() - FellRules.GRAVITY);
                double shear = joint.mass * contact;
                double bend = shear * joint.lever;
                // 1 means the load equals the joint's strength on the weaker of the two checks.
                double utilization = Math.max(bend / (bendStrength * joint.bendFactor),
                        shear / (shearStrength * joint.shearFactor));
                if (utilization > fall.peakStress) fall.peakStress = utilization;
                // The contains check keeps a joint from being queued twice.
                if (utilization >= 1.0 && !fall.pendingBreaks.contains(joint))
                    fall.pendingBreaks.add(joint);
            }
            // Stored every tick so the next difference spans one step.
            joint.prevVelocity.set(velocity);
            joint.hasPrev = true;
        }
    }

    /**
     * Severs the queued joints: removes their cut logs, drops their items
     * and schedules the body split. Returns the number of joints broken.
     */
    static int applyBreaks(ServerLevel level, FallingTree fall) {
        List<Joint> queued = new ArrayList<>();
        Joint j;
        while ((j = fall.pendingBreaks.poll()) != null) queued.add(j);
        if (queued.isEmpty()) return 0;
        int broken = 0;
        for (Joint joint : queued) {
            // A joint lying inside another queued joint's segment falls
            // away with that segment and is not cut itself.
            boolean inner = false;
            for (Joint other : queued) {
                if (other != joint && joint.cut.stream().anyMatch(other.segment::contains)) {
                    inner = true;
                    break;
                }
            }
            if (inner) continue;

            BlockPos firstWorld = null;
            for (BlockPos pos : joint.cut) {
                BlockState state = level.getBlockState(pos);
                // Positions already cleared, such as by an earlier joint this tick, are skipped; a
                // joint with no log left is not counted.
                if (!TreeScanner.isLog(state)) continue;
                // Cut positions are plot coordinates; drops and particles go to the matching world
                // position.
                Vec3 world = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
                BlockPos worldPos = BlockPos.containing(world);
                // Drops are taken from the state read before the block is cleared.
                List<ItemStack> drops = Block.getDrops(state, level, worldPos, null);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                BodySplitter.schedule(level, pos);
                if (BreakEffects.consumeWood())
                    level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, worldPos, Block.getId(state));
                for (ItemStack drop : drops) Block.popResource(level, worldPos, drop);
                if (firstWorld == null) firstWorld = worldPos;
            }
            if (firstWorld == null) continue;
            broken++;
            // Only multi-log cuts earn the achievement.
            if (joint.cut.size() > 1 && fall.chain != null)
                Achievements.award(level, fall.chain.feller, "snap");
            SableTrees.LOGGER.debug("[SableTrees] {} snapped at {} ({} logs, mass {}, lever {} m)",
                    joint.cut.size() > 1 ? "Trunk" : "Branch", firstWorld,
                    joint.segment.size(), String.format("%.1f", joint.mass), String.format("%.1f", joint.lever));
        }
        return broken;
    }
}
