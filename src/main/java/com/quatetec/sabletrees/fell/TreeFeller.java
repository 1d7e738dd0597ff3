package com.quatetec.sabletrees.fell;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BaseTorchBlock;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Turns a scanned tree into a falling physics body. The logs, the leaf canopy,
 * bee nests and the torches and signs hanging on the tree are assembled into
 * ONE sub-level and pushed over.
 *
 * <p>The tree's bees are released the instant it topples.
 */
public final class TreeFeller {

    private TreeFeller() {}

    /**
     * Assembles an already-scanned {@code tree} into a falling body. {@code stumpX}/
     * {@code stumpZ} give the column of the stump.
     */
    @Nullable
    public static FallingTree fell(ServerLevel level, TreeScanner.Tree tree,
                                   BlockPos trunkAnchor, Vector3dc fallDir,
                                   int stumpX, int stumpZ, boolean angled) {
        // Returns null when there is no container, no bounding box or no assembled body.
        // Attachments and bees may already have been handled by then, but nothing is registered.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;

        // One tree = one body: logs and canopy together.
        Set<BlockPos> blocks = new HashSet<>(tree.logs());
        blocks.addAll(tree.leaves());

        // Attachments on the tree are broken rather than carried along.
        LeafShedder.breakAttachments(level,
                TreeScanner.collectAttachments(level, tree));

        // Bee nests fall with the tree; their bees are released first and kept
        // so they can be angered later.
        Set<BlockPos> beeNests = TreeScanner.collectBeeNests(level, tree);
        // Bees are released while the nests are still in the world, before assembly moves them
        // into the body.
        List<Bee> releasedBees = releaseBees(level, beeNests);
        blocks.addAll(beeNests);

        // Torches and signs hanging on the tree ride along; every other neighbour
        // is remembered so it can be dropped once it has lost its support.
        Set<BlockPos> excluded = new HashSet<>();
        // Iterates a copy because attachments are added to blocks inside the loop. Only neighbours
        // of tree blocks and nests are checked, not neighbours of attachments.
        for (BlockPos block : List.copyOf(blocks)) {
            for (Direction dir : Direction.values()) {
                BlockPos pos = block.relative(dir);
                if (blocks.contains(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) continue;
                // An attachment rides only if it hangs on a tree block. A torch or sign held by
                // something else is treated like any other neighbour.
                if (ridesWithTree(state) && hangsOn(state, pos, blocks)) {
                    blocks.add(pos.immutable());
                } else {
                    excluded.add(pos.immutable());
                }
            }
        }

        BoundingBox3i box = BoundingBox3i.from(blocks);
        // A null box ends the fell before anything is assembled.
        if (box == null) return null;

        ServerSubLevel body =
                SubLevelAssemblyHelper.assembleBlocks(level, trunkAnchor, blocks, box);
        if (body == null || body.isRemoved()) return null;

        // neighbours left behind may have lost what held them up
        dropUnsupported(level, excluded, box);

        BodySplitter.scheduleWhole(level, body);

        TreeMods.afterRemoved(level, tree.logs());

        // The straight cut pushes 0.8 times mass at the top and 0.8 x 0.35 = 0.28 times mass at
        // the base. For example, mass 100 gives 80 and 28.
        if (angled) {
            // notch cut: a push at the top only
            applyImpulse(container, body, fallDir, FellRules.notchPush, 0.0);
        } else {
            // otherwise a fixed push at the top plus part of it at the base
            applyImpulse(container, body, fallDir, FellRules.INITIAL_IMPULSE_PER_MASS, FellRules.BASE_IMPULSE_FRACTION);
        }
        FallTracker.markTree(level, body, level.getGameTime());
        FallingTree falling = new FallingTree(body, fallDir, tree.height(), stumpX, stumpZ);
        falling.releasedBees = releasedBees;
        // centroid of the canopy at fell time, in plot coordinates
        if (!tree.leaves().isEmpty()) {
            BlockPos plotAnchor = body.getPlot().getCenterBlock();
            Vector3d centroid = new Vector3d();
            for (BlockPos leafPos : tree.leaves()) {
                centroid.add(leafPos.getX() + 0.5, leafPos.getY() + 0.5, leafPos.getZ() + 0.5);
            }
            // Averages leaf centres, makes them relative to the trunk anchor, then moves them onto
            // the plot's centre block, where the anchor lands. For example, mean (10.5, 70.5,
            // 5.5), anchor (10, 64, 5) and centre (1000, 64, 1000) give (1000.5, 70.5, 1000.5).
            centroid.div(tree.leaves().size())
                    .sub(trunkAnchor.getX(), trunkAnchor.getY(), trunkAnchor.getZ())
                    .add(plotAnchor.getX(), plotAnchor.getY(), plotAnchor.getZ());
            falling.canopyPlot = centroid;
        }

        // the trunk base's position in the plot
        falling.rootPlot = body.getPlot().getCenterBlock();

        if (FellRules.shearEnabled) {
            falling.joints = BranchStress.analyze(level, body, falling.rootPlot);
        }
        FallTracker.register(falling);
        return falling;
    }

    /** Whether an attachment rides with the tree as it falls: torches and signs. */
    private static boolean ridesWithTree(BlockState state) {
        return state.getBlock() instanceof BaseTorchBlock
                || state.getBlock() instanceof SignBlock;
    }

    /** True when the block's supporting side is part of the tree. */
    private static boolean hangsOn(BlockState state, BlockPos pos, Set<BlockPos> tree) {
        // Ceiling hanging signs hang from the block above.
        if (state.getBlock() instanceof CeilingHangingSignBlock) {
            return tree.contains(pos.above());
        }
        // Without a horizontal facing, as with standing torches and signs, the support is the
        // block below.
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return tree.contains(pos.below());
        }
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Wall hanging signs are held from either side across their facing.
        if (state.getBlock() instanceof WallHangingSignBlock) {
            return tree.contains(pos.relative(facing.getClockWise()))
                    || tree.contains(pos.relative(facing.getCounterClockWise()));
        }
        // Wall torches and wall signs are held by the block behind them.
        return tree.contains(pos.relative(facing.getOpposite()));
    }

    /**
     * Called after assembly, once the tree blocks are gone, so canSurvive sees the missing
     * support.
     */
    private static void dropUnsupported(ServerLevel level, Set<BlockPos> excluded,
                                        BoundingBox3ic box) {
        for (BlockPos pos : excluded) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.canSurvive(level, pos)) continue;
            BreakEffects.destroy(level, pos);
        }
        // paintings and item frames are entities, not blocks, so the cleanup
        // above never reaches them
        AABB area = new AABB(
                box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1).inflate(1.0);
        // The box max is inclusive, hence the +1. The extra one-block margin reaches entities hung
        // on the outer faces. Only entities that no longer survive are dropped and discarded.
        for (HangingEntity hanging : level.getEntitiesOfClass(HangingEntity.class, area)) {
            if (!hanging.isAlive() || hanging.survives()) continue;
            // No entity is passed as the breaker.
            hanging.dropItem(null);
            hanging.discard();
        }
    }

    /** Empties each collected nest with an emergency release and returns the bees that came out. */
    private static List<Bee> releaseBees(ServerLevel level, Set<BlockPos> nests) {
        List<Bee> released = new ArrayList<>();
        for (BlockPos nest : nests) {
            // Positions without a hive entity, or with an empty hive, are skipped.
            if (!(level.getBlockEntity(nest) instanceof BeehiveBlockEntity hive)) continue;
            if (hive.isEmpty()) continue;

            AABB around = new AABB(nest).inflate(2.0);
            // Bees already within 2 blocks are noted first, so only newly released ones are
            // returned.
            Set<Bee> before = new HashSet<>(level.getEntitiesOfClass(Bee.class, around));
            hive.emptyAllLivingFromHive(null, level.getBlockState(nest),
                    BeehiveBlockEntity.BeeReleaseStatus.EMERGENCY);

            for (Bee bee : level.getEntitiesOfClass(Bee.class, around)) {
                if (!before.contains(bee)) released.add(bee);
            }
        }
        return released;
    }

    /**
     * Makes the tree's released bees angry at the player, unless the player is
     * missing, in creative mode or spectating.
     */
    public static void angerBees(FallingTree tree, @Nullable Player offender) {
        if (offender == null || offender.isCreative() || offender.isSpectator()) return;
        for (Bee bee : tree.releasedBees) {
            // Bees that died since their release are skipped.
            if (!bee.isAlive()) continue;
            bee.setTarget(offender);
            bee.setPersistentAngerTarget(offender.getUUID());
            bee.startPersistentAngerTimer();
        }
    }

    /** Average position of the leaves in the body's plot, or null if it has none. */
    @Nullable
    static Vector3d canopyCenter(ServerLevel level, ServerSubLevel body) {
        var box = body.getPlot().getBoundingBox();
        if (box == null || box.volume() <= 0) return null;
        Vector3d center = new Vector3d();
        int count = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (TreeScanner.isLeaf(level.getBlockState(cursor.set(x, y, z)))) {
                        center.add(x + 0.5, y + 0.5, z + 0.5);
                        count++;
                    }
                }
        // Returns null rather than dividing by a zero count. The result is in plot coordinates,
        // with block centres at +0.5.
        return count == 0 ? null : center.div(count);
    }

    /**
     * Pushes the body in {@code dir} with an impulse of {@code perMass} times its
     * mass, applied at the TOP of the plot. If {@code baseFraction} is above 0, that
     * fraction of the impulse is also applied at the bottom of the plot.
     */
    private static void applyImpulse(ServerSubLevelContainer container, ServerSubLevel body,
                                     Vector3dc dir, double perMass, double baseFraction) {
        BoundingBox3ic box = body.getPlot().getBoundingBox();
        if (box == null || box.volume() <= 0) return;

        // impulses are in the body's own frame
        double mass = body.getMassTracker().getMass();
        // The middle of the top block layer. x = (minX + maxX + 1) / 2, so columns 0 to 2 give
        // 1.5.
        Vector3d top = new Vector3d(
                (box.minX() + box.maxX() + 1.0) * 0.5, box.maxY() + 0.5,
                (box.minZ() + box.maxZ() + 1.0) * 0.5);

        // Scaled by mass so the velocity change is the same for any tree size.
        Vector3d worldImpulse = new Vector3d(dir).mul(mass * perMass);
        Vector3d localImpulse = body.logicalPose().orientation().transformInverse(worldImpulse, new Vector3d());
        Vector3d bottom = new Vector3d(top.x, box.minY() + 0.5, top.z);

        RigidBodyHandle handle = container.physicsSystem().getPhysicsHandle(body);
        handle.applyImpulseAtPoint(top, localImpulse);

        // A fraction of 0 skips the base push entirely.
        if (baseFraction > 0) {
            handle.applyImpulseAtPoint(bottom, new Vector3d(localImpulse).mul(baseFraction));
        }
    }

}
