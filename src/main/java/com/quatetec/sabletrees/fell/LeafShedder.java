package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.SableTrees;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Leaf shedding for falling canopies: on a hard impact every leaf block of the body is removed and
 * its drops fly off with the body's velocity at the block's world position.
 */
public final class LeafShedder {

    /** Roughly how many break effects one shed or attachment break shows. */
    private static final int MAX_BREAK_EFFECTS = 12;

    /**
     * Static helpers only; never instantiated.
     */
    private LeafShedder() {}

    /**
     * After leaves vanish from a plot, recompute the shapes of the remaining non-leaf blocks.
     */
    static void refreshShapes(ServerLevel level, BoundingBox3ic bounds) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockState state = level.getBlockState(cursor.set(x, y, z));
                    if (state.isAir() || TreeScanner.isLeaf(state)) continue;
                    BlockState updated = Block.updateFromNeighbourShapes(state, level, cursor);
                    // Block states are shared instances, so a reference comparison finds real
                    // changes. Only changed blocks are written, with the same flags.
                    if (updated != state) level.setBlock(cursor, updated, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }

    /**
     * Recompute the shapes of the non-leaf blocks next to removed positions.
     */
    static void refreshAround(ServerLevel level, Iterable<BlockPos> removed) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (BlockPos pos : removed) {
            for (Direction d : Direction.values()) {
                // A block next to several removed positions is refreshed once per removed
                // neighbour.
                BlockState state = level.getBlockState(cursor.setWithOffset(pos, d));
                if (state.isAir() || TreeScanner.isLeaf(state)) continue;
                BlockState updated = Block.updateFromNeighbourShapes(state, level, cursor);
                if (updated != state) level.setBlock(cursor, updated, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /** Block types that shed from a canopy. */
    private static boolean sheds(BlockState state) {
        return TreeScanner.isLeaf(state);
    }

    /**
     * Break attachments at a felling impact, dropping their loot at their own positions.
     */
    static void breakAttachments(ServerLevel level, Set<BlockPos> attachments) {
        // This thins break effects to about MAX_BREAK_EFFECTS. Example: 30 attachments give 30/12
        // = 2, so every second block shows one. Fewer than 24 gives 1, so every block shows one.
        int effectEvery = Math.max(1, attachments.size() / MAX_BREAK_EFFECTS);
        int i = 0;
        for (BlockPos pos : attachments) {
            BlockState state = level.getBlockState(pos);
            List<ItemStack> drops = Block.getDrops(state, level, pos, null);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            // The counter advances even when consume() refuses, so the spacing stays even.
            if (i++ % effectEvery == 0 && BreakEffects.consume()) level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
            for (ItemStack drop : drops) Block.popResource(level, pos, drop);
        }
    }

    /** Velocity of a rigid-body point from linear and angular velocity. */
    static Vector3d pointVelocity(Vector3dc linear, Vector3dc angular,
            Vector3dc centerOfMass, Vector3dc point) {
        Vector3d r = new Vector3d(point).sub(centerOfMass);
        // v = ω × r + v_linear. Example: ω = (0,1,0) and r = (1,0,0) add (0,0,-1) to the linear
        // velocity.
        return new Vector3d(angular).cross(r).add(linear);
    }

    /**
     * Removes every leaf block in the plot on a hard impact. Each drop is launched with the
     * velocity of the body at that leaf.
     */
    static void shed(ServerLevel level, ServerSubLevel subLevel,
            Vector3dc linear, Vector3dc angular) {
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        if (bounds == null || bounds.volume() <= 0) return;
        // The pose position serves as the centre of mass for the point velocities.
        Vector3dc com = subLevel.logicalPose().position();
        // Count leaves first so break effects can be spread over the whole canopy.
        int total = 0;
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++)
            for (int y = bounds.minY(); y <= bounds.maxY(); y++)
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++)
                    if (sheds(level.getBlockState(scan.set(x, y, z)))) total++;
        // Same thinning as breakAttachments, spread over the leaf count found in the first pass.
        int effectEvery = Math.max(1, total / MAX_BREAK_EFFECTS);
        int shed = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (!sheds(state)) continue;
                    Vec3 world = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(cursor));
                    Vector3d v = pointVelocity(linear, angular, com,
                            new Vector3d(world.x, world.y, world.z));
                    BlockPos worldPos = BlockPos.containing(world);
                    List<ItemStack> drops = Block.getDrops(state, level, worldPos, null);
                    // The drops are taken before the block is cleared, for the same reason as in
                    // decay.
                    level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    if (shed++ % effectEvery == 0 && BreakEffects.consume()) level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, worldPos, Block.getId(state));
                    // Drops fly off with the body's velocity at the block's position (per tick).
                    for (ItemStack drop : drops) {
                        ItemEntity item = new ItemEntity(level, world.x, world.y, world.z, drop);
                        // Velocity is converted from per second to per tick. Example: 10 m/s
                        // becomes 0.5 blocks per tick.
                        item.setDeltaMovement(v.x / 20.0, v.y / 20.0, v.z / 20.0);
                        item.setDefaultPickUpDelay();
                        level.addFreshEntity(item);
                    }
                }
            }
        }
        // Blocks left in the plot update their shapes.
        refreshShapes(level, bounds);
        // The logged speed is linear only; rotation is left out.
        SableTrees.LOGGER.debug("[SableTrees] Canopy shed: {} leaves (impact speed {} m/s)",
                shed, String.format("%.1f", new Vector3d(linear).length()));
    }
}
