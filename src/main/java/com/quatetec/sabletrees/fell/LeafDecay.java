package com.quatetec.sabletrees.fell;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Gradual leaf decay on fallen tree bodies: each leaf block breaks with a per-check chance sized so
 * the average leaf lasts {@link FellRules#leafDecaySeconds}, dropping its loot at its world position.
 */
public final class LeafDecay {

    /** Set once a body has no leaves left so later checks skip its plot. */
    private static final String LEAFLESS_TAG = "sabletrees_leafless";

    private LeafDecay() {}

    static void tick(ServerLevel level) {
        double seconds = FellRules.leafDecaySeconds;
        if (seconds <= 0) return;
        // Chance per check, so that the average leaf lasts the set time. Example: 40 s is 800
        // ticks; checks every 40 ticks give 40/800 = 0.05, so about 20 checks on average. Very
        // small settings give a chance of 1 or more, which removes every leaf at the first check.
        double chance = FellRules.LEAF_DECAY_INTERVAL / (seconds * 20.0);
        long now = level.getGameTime();
        for (ServerSubLevel subLevel : FallTracker.treeBodies(level)) {
            if (subLevel.isRemoved()) continue;
            // Stable per-body stagger so bodies don't all scan the same tick.
            if ((now + (subLevel.getUniqueId().hashCode() & 0x7fffffff)) % FellRules.LEAF_DECAY_INTERVAL != 0) continue;
            CompoundTag data = subLevel.getUserDataTag();
            // Bodies without user data are never decayed. The leafless flag is never cleared here.
            if (data == null || data.getBoolean(LEAFLESS_TAG)) continue;
            if (!decay(level, subLevel, chance)) {
                // The updated tag is stored back so the flag is kept.
                data.putBoolean(LEAFLESS_TAG, true);
                subLevel.setUserDataTag(data);
            }
        }
    }

    /** Returns whether any leaf blocks were found in the plot. */
    private static boolean decay(ServerLevel level, ServerSubLevel subLevel,
            double chance) {
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        // A missing or empty plot counts as leafless, so the body gets the flag.
        if (bounds == null || bounds.volume() <= 0) return false;
        boolean any = false;
        List<BlockPos> removed = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockState state = level.getBlockState(cursor.set(x, y, z));
                    if (!TreeScanner.isLeaf(state)) continue;
                    // Set even when this leaf survives its roll, so the body keeps being checked
                    // while leaves remain.
                    any = true;
                    if (level.random.nextDouble() >= chance) continue;
                    // Drop at the block's world position, not inside the plot.
                    Vec3 world = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(cursor));
                    BlockPos worldPos = BlockPos.containing(world);
                    // The drops are taken before the block becomes air, because they need the leaf
                    // state.
                    List<ItemStack> drops = Block.getDrops(state, level, worldPos, null);
                    // These flags send the change to clients but skip neighbour shape updates;
                    // refreshAround makes up for that afterwards.
                    level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    removed.add(cursor.immutable());
                    // The break effect is shown only when BreakEffects.consume() allows it. The
                    // drops happen regardless.
                    if (BreakEffects.consume()) level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, worldPos, Block.getId(state));
                    for (ItemStack drop : drops) {
                        Block.popResource(level, worldPos, drop);
                    }
                }
            }
        }
        // Non-leaf neighbours of the removed leaves recompute their shapes.
        if (!removed.isEmpty()) LeafShedder.refreshAround(level, removed);
        return any;
    }
}
