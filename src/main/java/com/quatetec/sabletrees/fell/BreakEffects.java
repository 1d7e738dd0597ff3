package com.quatetec.sabletrees.fell;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Budgets the particle events emitted by many simultaneous destructions. */
public final class BreakEffects {
    private static final int MAX_PER_TICK = 4;
    private static final int MAX_PER_SECOND = 24;
    private static final int MAX_WOOD_PER_SECOND = 4;
    private static final long SECOND_NANOS = 1_000_000_000L;
    private static final AtomicInteger TICK = new AtomicInteger();
    private static final AtomicInteger SECOND = new AtomicInteger();
    private static final AtomicInteger WOOD = new AtomicInteger();
    private static volatile long secondStart = System.nanoTime();

    private BreakEffects() {}

    /**
     * TICK clears on every call; the per-second counters clear only on a call a full second after
     * the last reset.
     */
    static void resetBudget() {
        TICK.set(0);
        long now = System.nanoTime();
        if (now - secondStart >= SECOND_NANOS) {
            secondStart = now;
            SECOND.set(0);
            WOOD.set(0);
        }
    }

    public static boolean consume() {
        // Short-circuit: once the tick budget is spent, the second budget is not drawn. At most 4
        // per tick and 24 per second.
        return TICK.incrementAndGet() <= MAX_PER_TICK
                && SECOND.incrementAndGet() <= MAX_PER_SECOND;
    }

    /** Separate per-second budget for wood-break particles. */
    public static boolean consumeWood() { return WOOD.incrementAndGet() <= MAX_WOOD_PER_SECOND; }

    private record Pending(ResourceKey<Level> dimension, BlockPos pos) {}
    private static final Queue<Pending> LATER = new ConcurrentLinkedQueue<>();

    /** Queues a block destruction for the next flush in its dimension. */
    public static void destroyLater(ServerLevel level, BlockPos pos) {
        // Stored immutable so a caller reusing a mutable position cannot change the queued entry.
        LATER.add(new Pending(level.dimension(), pos.immutable()));
    }

    static void flush(ServerLevel level) {
        if (LATER.isEmpty()) return;
        Set<BlockPos> done = new HashSet<>();
        Iterator<Pending> it = LATER.iterator();
        while (it.hasNext()) {
            Pending pending = it.next();
            // Entries for other dimensions stay queued for their own dimension's flush.
            if (pending.dimension() != level.dimension()) continue;
            it.remove();
            // A position queued twice is destroyed once per flush, and air is skipped.
            if (done.add(pending.pos()) && !level.getBlockState(pending.pos()).isAir()) destroy(level, pending.pos());
        }
    }

    /** Removes one block, degrading to drops without effects once over budget. */
    public static void destroy(ServerLevel level, BlockPos pos) {
        // A body's own block lies in its plot: its drops and effect go to its world position.
        BlockPos at = BlockPos.containing(Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos)));
        boolean effects = consume();
        if (effects && at.equals(pos)) {
            level.destroyBlock(pos, true);
            return;
        }
        // Over budget, or in a plot, the block drops its items (with its block entity's data) at
        // its world position and clears; the break effect shows only within budget.
        BlockState state = level.getBlockState(pos);
        if (effects) level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, at, Block.getId(state));
        Block.dropResources(state, level, at, level.getBlockEntity(pos));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
