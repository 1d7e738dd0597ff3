package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.SableTrees;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Tracks felled tree bodies while they fall and settle. */
public final class FallTracker {
    /**
     * Queued topple. For a body topple, hit equals base, fallingHeight is 0 and chain is null;
     * body also makes processPending skip the tree-mod hand-off.
     */
    private record PendingTopple(ResourceKey<Level> dimension, BlockPos base, BlockPos hit,
            Vector3dc direction, int fallingHeight, boolean body, @Nullable Achievements.Chain chain) {}

    /** Trees currently falling - keyed by sub-level id so the physics hooks find them instantly. */
    private static final Map<UUID, FallingTree> ACTIVE = new ConcurrentHashMap<>();
    /** Neighboring trunks toppled in cascades, processed on the next tick. */
    private static final Queue<PendingTopple> PENDING = new ConcurrentLinkedQueue<>();

    /**
     * The body-userdata flag marking a sub-level as one of our tree bodies - true no matter how
     * long ago it settled, so decay keeps working across server restarts.
     * The id set below is just a cheap cache of that flag for the hot collision/break hooks.
     */
    static final String TREE_TAG = "sabletrees_tree";

    private FallTracker() {}

    private static final Map<ResourceKey<Level>, Map<UUID, ServerSubLevel>> TREE_BODIES = new ConcurrentHashMap<>();
    /** Ids of every tree body (cache of the {@link #TREE_TAG} userdata flag). */
    private static final Set<UUID> TREE_IDS = ConcurrentHashMap.newKeySet();
    /** Tree bodies sitting in water per dimension - re-found every second along with TREE_BODIES. */
    private static final Map<ResourceKey<Level>, List<ServerSubLevel>> FLOATING = new ConcurrentHashMap<>();

    /**
     * Registers a newly formed tree sub-level: flag its userdata so the tag survives save/load,
     * remember its birth time for decay, cache.
     */
    static void markTree(ServerLevel level, ServerSubLevel body, long born) {
        // The existing userdata tag is reused, so keys other than ours stay on the body.
        CompoundTag data = body.getUserDataTag() != null ? body.getUserDataTag() : new CompoundTag();
        data.putBoolean(TREE_TAG, true);
        data.putLong(TreeBodyDecay.BORN_TAG, born);
        body.setUserDataTag(data);
        TREE_IDS.add(body.getUniqueId());
        TREE_BODIES.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>())
                .put(body.getUniqueId(), body);
    }

    /** All registered tree sub-levels in the level - for decay. */
    static Collection<ServerSubLevel> treeBodies(ServerLevel level) {
        Map<UUID, ServerSubLevel> bodies = TREE_BODIES.get(level.dimension());
        return bodies != null ? bodies.values() : List.of();
    }

    /** Don't query the container every collision check - cache the id set a second at a time. */
    private static void refreshTreeBodies(ServerLevel level) {
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        Map<UUID, ServerSubLevel> bodies = new ConcurrentHashMap<>();
        List<ServerSubLevel> floating = new ArrayList<>();
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel.isRemoved()) continue;
            UUID id = subLevel.getUniqueId();
            // TREE_IDS is only a cache; a body missing from it is adopted if its userdata carries
            // TREE_TAG.
            if (!TREE_IDS.contains(id)) {
                // Bodies not yet in the cache (e.g. loaded from disk) - the userdata flag is
                // the durable marker, so re-adopting them here keeps decay/water damping working.
                CompoundTag data = subLevel.getUserDataTag();
                if (data == null || !data.getBoolean(TREE_TAG)) continue;
                TREE_IDS.add(id);
            }
            bodies.put(id, subLevel);
            Vector3dc com = subLevel.logicalPose().position();
            // Only the single block at the body's position is checked, so a body whose position is
            // above the water line does not count as floating.
            if (level.getFluidState(BlockPos.containing(com.x(), com.y(), com.z()))
                    .is(FluidTags.WATER)) {
                floating.add(subLevel);
            }
        }
        // Forget ids of exactly the bodies of this dimension that left since the last refresh.
        Map<UUID, ServerSubLevel> old = TREE_BODIES.put(level.dimension(), bodies);
        if (old != null) {
            for (UUID id : old.keySet()) {
                if (!bodies.containsKey(id)) TREE_IDS.remove(id);
            }
        }
        // FLOATING is rebuilt only here, once a second, so between refreshes it can hold removed
        // bodies.
        FLOATING.put(level.dimension(), floating);
    }

    public static void queueBodyTopple(ServerLevel level, BlockPos base, Vector3dc direction) {
        // The base doubles as the hit position, and the height is 0; body topples carry no chain.
        PENDING.add(new PendingTopple(level.dimension(), base.immutable(),
                base.immutable(), direction, 0, true, null));
    }

    /** Registers a whole felled tree and starts watching it. */
    static void register(FallingTree fall) {
        ACTIVE.put(fall.subLevel.getUniqueId(), fall);
    }

    /** A tree body about to split, with the sub-levels that existed before the split. */
    private record PendingSplit(ResourceKey<Level> dimension, UUID parent, Set<UUID> before) {}

    /** Splits waiting to have their children adopted on the next tick of their dimension. */
    private static final Queue<PendingSplit> SPLITS = new ConcurrentLinkedQueue<>();

    /** Remembers a tree body that is about to split. */
    public static void onSplit(Level level, BoundingBox3ic bounds, Collection<BlockPos> blocks) {
        if (!(level instanceof ServerLevel server) || blocks.isEmpty()) return;
        // The parent is looked up from the first block only; all blocks are assumed to be in the
        // same body.
        SubLevel parent = Sable.HELPER.getContaining(server, blocks.iterator().next());
        if (!(parent instanceof ServerSubLevel parentServer) || !isOurTreeBody(parentServer)) return;
        var container = SubLevelContainer.getContainer(server);
        if (container == null) return;
        Set<UUID> before = new HashSet<>();
        // Snapshot of every sub-level id before the split; adoptSplits treats anything not in it
        // as a possible child.
        for (ServerSubLevel s : container.getAllSubLevels()) before.add(s.getUniqueId());
        SPLITS.add(new PendingSplit(server.dimension(), parent.getUniqueId(), before));
    }

    /** Starts watching a body thrown by a blast, falling away from the blast center. */
    static void trackBlasted(ServerLevel level, ServerSubLevel subLevel, Vec3 center,
            @Nullable Achievements.Chain chain) {
        if (ACTIVE.containsKey(subLevel.getUniqueId())) return;
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        // Height is inclusive: minY 64 and maxY 70 give 7 blocks.
        int height = bounds != null ? bounds.maxY() - bounds.minY() + 1 : 1;
        Vector3d com = new Vector3d(subLevel.logicalPose().position());
        Vector3d dir = new Vector3d(com.x - center.x, 0, com.z - center.z);
        // A blast straight below or above the body gives no horizontal direction, so it falls
        // along +X.
        if (dir.lengthSquared() < 1.0E-4) dir.set(1, 0, 0);
        dir.normalize();
        // No stump: a far-away sentinel that never matches a neighbor's base
        FallingTree fall = new FallingTree(subLevel, dir, height, -1073741824, -1073741824);
        fall.canopyPlot = TreeFeller.canopyCenter(level, subLevel);
        fall.shed = fall.canopyPlot == null;
        fall.rootPlot = subLevel.getPlot().getCenterBlock();
        if (FellRules.shearEnabled) fall.joints = BranchStress.analyze(level, subLevel, fall.rootPlot);
        fall.chain = chain;
        FallTracker.register(fall);
    }

    private static void adoptSplits(ServerLevel level) {
        if (SPLITS.isEmpty()) return;
        var container = SubLevelContainer.getContainer(level);
        Iterator<PendingSplit> it = SPLITS.iterator();
        while (it.hasNext()) {
            PendingSplit split = it.next();
            if (split.dimension() != level.dimension()) continue;
            // The split is dropped after one pass, so children that appear on a later tick are
            // never adopted.
            it.remove(); // consumed for this dimension whether or not a child shows up this tick
            if (container == null) continue;
            FallingTree parentFall = ACTIVE.get(split.parent());
            for (ServerSubLevel child : container.getAllSubLevels()) {
                // Tagged bodies are skipped, so a body is never marked or registered twice.
                if (child.isRemoved() || split.before().contains(child.getUniqueId())
                        || isOurTreeBody(child)) continue;
                UUID from = child.getSplitFromSubLevel();
                // A child with no recorded split origin is still adopted if it is new and
                // untagged.
                if (from != null && !from.equals(split.parent())) continue;
                ServerSubLevel parentBody = container.getSubLevel(split.parent()) instanceof ServerSubLevel p ? p : null;
                // The child takes its birth time through TreeBodyDecay.bornOf when the parent
                // still exists, else the current game time.
                markTree(level, child, parentBody != null
                        ? TreeBodyDecay.bornOf(parentBody, level.getGameTime()) : level.getGameTime());
                BodySplitter.scheduleWhole(level, child);
                if (parentFall != null) {
                    // A split-off trunk section keeps falling like its parent did.
                    FallingTree fall = new FallingTree(child, parentFall.direction, parentFall.height,
                            parentFall.stumpX, parentFall.stumpZ);
                    // Copying the toppled bases stops the section from re-toppling neighbours the
                    // parent already pushed.
                    fall.toppledBases.addAll(parentFall.toppledBases);
                    fall.chain = parentFall.chain;
                    // The constructor set startY to the child's current height; this overwrite
                    // keeps descentOf measuring from the original fall start.
                    fall.startY = parentFall.startY; // this section was part of the falling body
                    // Only a section that carries canopy has leaves to shed.
                    fall.canopyPlot = TreeFeller.canopyCenter(level, child);
                    fall.shed = fall.canopyPlot == null;
                    fall.rootPlot = child.getPlot().getCenterBlock();
                    if (FellRules.shearEnabled) fall.joints = BranchStress.analyze(level, child, fall.rootPlot);
                    register(fall);
                }
            }
        }
    }

    /** True if either block of the hit belongs to one of our tree bodies. */
    public static boolean involvesFallingTree(ServerLevel level, BlockPos hitPos,
                                              @Nullable BlockPos otherHitPos) {
        return isOurTree(level, hitPos) || (otherHitPos != null && isOurTree(level, otherHitPos));
    }

    private static boolean isOurTree(ServerLevel level, BlockPos pos) {
        SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
        if (subLevel == null) return false;
        // ACTIVE is checked as well because register does not add to TREE_IDS.
        return TREE_IDS.contains(subLevel.getUniqueId()) || ACTIVE.containsKey(subLevel.getUniqueId());
    }

    /**
     * Called when a log is hit by something (ideally a falling tree).
     * If it's a separate natural trunk that may topple, queue the next domino.
     */
    public static void onLogHit(ServerLevel level, BlockPos hitPos, @Nullable BlockPos otherHitPos,
                                double impactVelocity) {
        // Without the other block there is no way to tell which body did the hitting.
        if (otherHitPos == null) return;
        if (Math.abs(impactVelocity) < FellRules.dominoTriggerVelocity) return; // too gentle to pull it over
        if (Sable.HELPER.getContaining(level, hitPos) != null) return; // falling logs don't get re-toppled
        SubLevel other = Sable.HELPER.getContaining(level, otherHitPos);
        if (other == null) return;
        FallingTree fall = ACTIVE.get(other.getUniqueId());
        if (fall == null) return;
        // A branch log would give the branch's foot as the base and cut its tree mid-trunk.
        if (!TreeScanner.isTrunkLog(level, hitPos)) return;

        BlockPos base = TreeScanner.findTrunkBase(level, hitPos);
        // Skips the felled tree's own stump and its neighbours: with the stump at (10, 20), a base
        // at (11, 19) is ignored.
        if (Math.abs(base.getX() - fall.stumpX) <= 1 && Math.abs(base.getZ() - fall.stumpZ) <= 1) return;

        long key = base.asLong();
        // At most 16 dominoes per fall; the set also stops the same base being queued twice.
        if (fall.toppledBases.contains(key) || fall.toppledBases.size() >= FellRules.MAX_TOPPLES_PER_FALL) return;

        // A placed log is not a domino: leave player builds standing.
        if (PlacedLogs.get(level).contains(hitPos)) return;
        int neighborHeight = TreeScanner.measureTrunkHeight(level, base);
        if (!FellRules.canTopple(neighborHeight, fall.height)) return;
        // Naturalness is memoized whether true or false, so a rejected trunk is not rescanned on
        // every hit.
        boolean natural = fall.naturalByBase.computeIfAbsent(key, k ->
                TreeScanner.isNatural(level, TreeScanner.scanFromBase(level, base)));
        if (!natural) return;

        // Marked before queueing so further hits in the same step do not queue a duplicate.
        fall.toppledBases.add(key);
        PENDING.add(new PendingTopple(level.dimension(),
                base, hitPos.immutable(), fall.direction, fall.height, false, fall.chain));
    }

    /** Trunks tilted more than 50 degrees off upright count as lying and get their spin damped. */
    private static final double LYING_COS = Math.cos(Math.toRadians(FellRules.LYING_TILT_DEG));

    /**
     * Before each physics step: blast and water handling, catch fresh landings, measure what
     * branch joints feel, then apply the roll damping that lets fallen trunks settle.
     */
    public static void prePhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        BlastHandler.prePhysicsTick(system);
        // Water damping runs before the ACTIVE check because floating bodies may be long settled
        // and no longer tracked.
        dampFloatingTrees(system, timeStep);
        if (ACTIVE.isEmpty()) return;

        detectLandings(system);
        measureBranchStress(system, timeStep);

        double damping = FellRules.rollDamping;
        if (damping <= 0) return;
        // With damping 5 and a step of 0.05, factor is 0.25; with damping 20 it caps at 1 and
        // cancels the spin in one step.
        double factor = Math.min(1.0, damping * timeStep); // never more than the whole spin
        ServerLevel level = system.getLevel();

        for (FallingTree fall : ACTIVE.values()) {
            if (fall.subLevel.isRemoved() || fall.subLevel.getLevel() != level) continue;
            Vector3d up = fall.subLevel.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
            if (up.y > LYING_COS) continue; // standing or merely tilted: left alone

            RigidBodyHandle handle = system.getPhysicsHandle(fall.subLevel);
            Vector3d av = handle.getAngularVelocity(new Vector3d());
            // Adding -factor times the spin scales angular velocity by (1 - factor); linear
            // velocity is left unchanged.
            handle.addLinearAndAngularVelocity(new Vector3d(), av.mul(-factor));
        }
    }

    /** Damps the vertical and angular motion of tree bodies sitting in water. */
    private static void dampFloatingTrees(SubLevelPhysicsSystem system, double timeStep) {
        double damping = FellRules.waterDamping;
        if (damping <= 0) return;
        List<ServerSubLevel> floating = FLOATING.get(system.getLevel().dimension());
        if (floating == null || floating.isEmpty()) return;
        double factor = Math.min(1.0, damping * timeStep);
        for (ServerSubLevel subLevel : floating) {
            if (subLevel.isRemoved()) continue;
            RigidBodyHandle handle = system.getPhysicsHandle(subLevel);
            Vector3d linear = handle.getLinearVelocity(new Vector3d());
            Vector3d angular = handle.getAngularVelocity(new Vector3d());
            // Only vertical motion is damped; horizontal drift on the water is kept.
            handle.addLinearAndAngularVelocity(
                    new Vector3d(0, -linear.y * factor, 0), angular.mul(-factor));
        }
    }

    /** Whether the sub-level is one of our tree bodies. */
    public static boolean isTreeBody(ServerSubLevel subLevel) {
        return isOurTreeBody(subLevel);
    }

    private static boolean isOurTreeBody(ServerSubLevel subLevel) {
        return TREE_IDS.contains(subLevel.getUniqueId()) || ACTIVE.containsKey(subLevel.getUniqueId());
    }

    /**
     * A landing shows up as a sudden collapse of the canopy's velocity. The motion from
     * before the impact is kept for the leaves that are shed.
     */
    private static void detectLandings(SubLevelPhysicsSystem system) {
        if (!FellRules.leafShed) return;
        ServerLevel level = system.getLevel();

        for (FallingTree fall : ACTIVE.values()) {
            if (fall.shed || fall.shedPending || fall.canopyPlot == null) continue;
            if (fall.subLevel.isRemoved() || fall.subLevel.getLevel() != level) continue;

            RigidBodyHandle handle = system.getPhysicsHandle(fall.subLevel);
            Vector3d linear = handle.getLinearVelocity(new Vector3d());
            Vector3d angular = handle.getAngularVelocity(new Vector3d());
            Vector3d canopyWorld = fall.subLevel.logicalPose()
                    .transformPosition(new Vector3d(fall.canopyPlot));
            Vector3d pv = LeafShedder.pointVelocity(linear, angular,
                    fall.subLevel.logicalPose().position(), canopyWorld);
            double speed = pv.length();

            // A landing is a previous canopy speed of at least shedMinSpeed that drops below 40%,
            // e.g. from 10 to under 4.
            if (fall.lastCanopySpeed >= FellRules.shedMinSpeed && speed < fall.lastCanopySpeed * FellRules.SHED_DROP_RATIO) {
                fall.shedPending = true; // detected inside the physics step; dropped next tick()
            } else {
                // Not updated on the landing step, so lastLinear and lastAngular keep the
                // pre-impact motion.
                fall.lastCanopySpeed = speed;
                fall.lastLinear.set(linear);
                fall.lastAngular.set(angular);
            }
        }
    }

    /** Lets BranchStress measure the load on the live branch joints of each falling tree. */
    private static void measureBranchStress(SubLevelPhysicsSystem system, double timeStep) {
        if (!FellRules.shearEnabled) return;
        ServerLevel level = system.getLevel();
        for (FallingTree fall : ACTIVE.values()) {
            if (fall.joints.isEmpty() || fall.subLevel.isRemoved()
                    || fall.subLevel.getLevel() != level) continue;
            BranchStress.measure(fall, system.getPhysicsHandle(fall.subLevel), timeStep);
        }
    }

    /** Once per server tick: the tree subsystems, then shedding, breaks and settling. */
    public static void tick(ServerLevel level) {
        BreakEffects.resetBudget();
        BreakEffects.flush(level);
        // Refreshed every 20 ticks, before adoptSplits reads the tag cache.
        if (level.getGameTime() % 20 == 0) refreshTreeBodies(level);
        adoptSplits(level);
        Pruning.tick(level);
        BlastHandler.tick(level);
        LeafDecay.tick(level);
        TreeImpactDamage.tick(level);
        checkLogDrivers(level);
        Bridges.tick(level);
        TreeBodyDecay.tick(level);
        BodySplitter.tick(level);
        // Runs before the settle loop, so neighbours felled here are checked the same tick if fell
        // registers them.
        processPending(level);

        Iterator<FallingTree> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            FallingTree fall = it.next();
            // ACTIVE holds falls of every dimension; each level only settles its own.
            if (fall.subLevel.getLevel() != level) continue;
            if (fall.subLevel.isRemoved()) { it.remove(); continue; }
            fall.age++;

            // Joints may have broken during physics steps since the last tick.
            boolean reanalyze = BranchStress.applyBreaks(level, fall) > 0;
            if (fall.shedPending && !fall.shed) {
                fall.shed = true;
                LeafShedder.shed(level, fall.subLevel, fall.lastLinear, fall.lastAngular);
                reanalyze = true; // the canopy is gone; its joints go with it
            }
            if (reanalyze && FellRules.shearEnabled && fall.rootPlot != null) {
                fall.joints = BranchStress.analyze(level, fall.subLevel, fall.rootPlot);
            }

            if (isUpright(fall)) {
                fall.stillTicks = 0;
                fall.age = 0; // standing again: the settle timers start over
                continue;
            }

            if (isStill(fall)) fall.stillTicks++; else fall.stillTicks = 0;

            // Settled once still for 40 ticks or 600 ticks old; age resets while upright, so a
            // standing body never times out.
            if (fall.stillTicks < FellRules.SETTLE_TICKS && fall.age < FellRules.MAX_FALL_TICKS) continue; // not settled yet

            if (FellRules.leafShed && !fall.shed && fall.canopyPlot != null && !fall.subLevel.isRemoved()) {
                // Settled without a detected landing: the leaves simply let go.
                fall.shed = true;
                LeafShedder.shed(level, fall.subLevel, new Vector3d(), new Vector3d());
            }

            if (FellRules.shearEnabled && fall.peakStress > 0) {
                SableTrees.LOGGER.debug("[SableTrees] Fall settled: peak branch load {}% of limit",
                        Math.round(fall.peakStress * 100));
            }
            // Called before removal so the fall is still tracked during the callback.
            Bridges.onSettled(level, fall);
            it.remove();
        }
    }

    /** Fall descent of a tracked body in blocks (0 if it isn't one of our falling trees). */
    static double descentOf(ServerSubLevel subLevel) {
        FallingTree fall = ACTIVE.get(subLevel.getUniqueId());
        // Positive when the body has dropped below where its fall started.
        return fall == null ? 0 : fall.startY - subLevel.logicalPose().position().y();
    }

    /** Awards log_driver to players standing on a tree body that sits in water. */
    private static void checkLogDrivers(ServerLevel level) {
        if (level.getGameTime() % 20 != 0) return; // once a second is plenty for an achievement
        for (ServerPlayer player : level.players()) {
            if (!player.onGround() || player.isInWater()) continue;
            SubLevel riding = Sable.HELPER.getTrackingSubLevel(player);
            if (!(riding instanceof ServerSubLevel body) || body.isRemoved()) continue;
            if (!isOurTreeBody(body)) continue;
            Vector3dc pos = body.logicalPose().position();
            if (level.getFluidState(BlockPos.containing(pos.x(), pos.y(), pos.z()))
                    .is(FluidTags.WATER)) {
                Achievements.award(player, "log_driver");
            }
        }
    }

    private static void processPending(ServerLevel level) {
        Iterator<PendingTopple> it = PENDING.iterator();
        while (it.hasNext()) {
            PendingTopple pending = it.next();
            // Entries of other dimensions stay queued for their own level's tick.
            if (pending.dimension() != level.dimension()) continue;
            it.remove();
            try {
                // The trunk may have been cut or moved since it was queued; the entry is dropped.
                if (!TreeScanner.isLog(level.getBlockState(pending.base()))) continue;
                // Body topples always fall physically; a tree mod that handled the topple
                // itself needs no physical follow-up.
                if (!pending.body() && TreeMods.topple(level, pending.base(), pending.hit(),
                        pending.direction(), pending.fallingHeight())) {
                    continue;
                }
                TreeScanner.Tree tree = TreeScanner.scanFromBase(level, pending.base());
                if (!TreeScanner.isNatural(level, tree)) continue;
                FallingTree neighbor = TreeFeller.fell(level, tree, pending.base(),
                        pending.direction(), pending.base().getX(), pending.base().getZ(), false);
                if (neighbor != null) {
                    neighbor.chain = pending.chain(); // the domino carries its chain forward
                    Achievements.onChainTopple(level, pending.chain());
                }
            } catch (RuntimeException e) {
                SableTrees.LOGGER.warn("[SableTrees] Failed to topple neighboring tree at {}: {}",
                        pending.base(), e.toString());
            }
        }
    }

    /** A stable trunk's local up axis points at most ~20 degrees off world up. */
    private static final double UPRIGHT_COS = Math.cos(Math.toRadians(FellRules.UPRIGHT_TILT_DEG));

    /** Standing again? Then it is no corpse - wherever it stands. */
    private static boolean isUpright(FallingTree fall) {
        Vector3d up = fall.subLevel.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        return up.y > UPRIGHT_COS;
    }

    /** Nearly no linear and angular motion; a body without a valid handle counts as still. */
    private static boolean isStill(FallingTree fall) {
        RigidBodyHandle handle = RigidBodyHandle.of(fall.subLevel);
        // A body without a valid handle counts as still, so it can still settle and leave ACTIVE.
        if (handle == null || !handle.isValid()) return true;
        Vector3d lin = handle.getLinearVelocity(new Vector3d());
        Vector3d ang = handle.getAngularVelocity(new Vector3d());
        // Compared squared: both speeds must stay below 0.15, i.e. squared length below 0.0225.
        double s = FellRules.SETTLE_SPEED;
        return lin.lengthSquared() < s * s && ang.lengthSquared() < s * s;
    }
}
