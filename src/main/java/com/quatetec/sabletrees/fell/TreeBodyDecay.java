package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.ModContent;
import com.quatetec.sabletrees.SableTrees;
import com.quatetec.sabletrees.block.OriginalBlockEntity;
import com.quatetec.sabletrees.block.RottenLogBlock;
import com.quatetec.sabletrees.block.StumpFate;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Vector3d;

/**
 * Decay of fallen tree bodies: resting debris is dissolved, and older bodies
 * rot and finally decompose.
 *
 * <p>Rot runs on a clock: every {@link #CHECK_INTERVAL} ticks the age is turned
 * into a stage (0-3), and only on a CHANGE does any block get touched, so
 * steady state costs one NBT read per body. Once the age reaches the configured
 * lifetime the body decomposes.
 *
 * <p>Waxing with honeycomb stops the rot; an axe strips the wax off again.
 */
public final class TreeBodyDecay {

    /**
     * User-data keys on the body's tag. The decay stage key stays private to this class.
     */
    static final String BORN_TAG = "sabletrees_born";
    static final String WAXED_TAG = "sabletrees_waxed";
    private static final String STAGE_TAG = "sabletrees_decay";

    /**
     * A multiple of 20, so on rot ticks the per-second debris pass also runs, and it runs first.
     */
    private static final int CHECK_INTERVAL = 200; // 10s

    /** Seconds a tree body must be continuously stationary before its debris is dissolved. */
    private static final int DEBRIS_STILL_SECONDS = 3;

    private TreeBodyDecay() {}

    /**
     * Reuses the body's existing tag so other keys survive, and writes it back in every case.
     */
    static void markBorn(ServerSubLevel body, long worldTime) {
        CompoundTag tag = body.getUserDataTag() != null ? body.getUserDataTag() : new CompoundTag();
        tag.putLong(BORN_TAG, worldTime);
        body.setUserDataTag(tag);
    }

    /**
     * Returns fallback when the body has no tag or was never stamped.
     */
    static long bornOf(ServerSubLevel body, long fallback) {
        CompoundTag tag = body.getUserDataTag();
        return tag != null && tag.contains(BORN_TAG) ? tag.getLong(BORN_TAG) : fallback;
    }

    static boolean isWaxed(ServerSubLevel body) {
        CompoundTag tag = body.getUserDataTag();
        // A missing key reads as false, so bodies start unwaxed.
        return tag != null && tag.getBoolean(WAXED_TAG);
    }

    static void setWaxed(ServerSubLevel body, boolean waxed) {
        CompoundTag tag = body.getUserDataTag() != null ? body.getUserDataTag() : new CompoundTag();
        tag.putBoolean(WAXED_TAG, waxed);
        body.setUserDataTag(tag);
    }

    /** Honeycomb waxes a tree body, an axe strips it back off. */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The clicked position may lie in a sub-level's plot. Only tree bodies that carry user
        // data react.
        var hit = Sable.HELPER.getContaining(level, event.getPos());
        if (!(hit instanceof ServerSubLevel body)) return;
        var tag = body.getUserDataTag();
        if (tag == null || !FallTracker.isTreeBody(body)) return;

        ItemStack stack = event.getItemStack();
        boolean waxed = tag.getBoolean(WAXED_TAG);
        // Only a change of wax state uses the item. Honeycomb on a waxed body, or an axe on an
        // unwaxed one, falls through to the item's normal use.
        if (stack.is(Items.HONEYCOMB) && !waxed) {
            setWaxed(body, true);
            level.levelEvent(3003, event.getPos(), 0);
            stack.consume(1, event.getEntity());
        } else if (stack.is(ItemTags.AXES) && waxed) {
            setWaxed(body, false);
            level.levelEvent(3004, event.getPos(), 0);
            stack.hurtAndBreak(1, event.getEntity(), LivingEntity.getSlotForHand(event.getHand()));
        } else {
            return;
        }
        // Cancelled only after a wax change, so the item's own use does not also run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** dimension -> treeBodyId -> consecutive seconds fully at rest */
    private static final Map<ResourceKey<Level>, Map<UUID, Integer>> STILL_BY_LEVEL = new HashMap<>();

    /**
     * Counts how long each unwaxed tree body has been at rest. After
     * {@link #DEBRIS_STILL_SECONDS} still seconds it is handed to
     * {@code TreeMods.dissolveDebris} and removed if that succeeds.
     */
    private static void tickDebris(ServerLevel level, ServerSubLevelContainer container) {
        Map<UUID, Integer> still =
                STILL_BY_LEVEL.computeIfAbsent(level.dimension(), k -> new HashMap<>());

        Set<UUID> alive = new HashSet<>();
        List<ServerSubLevel> due = new ArrayList<>();

        for (ServerSubLevel body : FallTracker.treeBodies(level)) {
            // Waxed bodies are left out of alive, so their counter is dropped and restarts from
            // zero once the wax is stripped.
            if (body.isRemoved() || isWaxed(body)) continue;
            UUID id = body.getUniqueId();
            alive.add(id);

            // Called once a second, so this counts seconds. Any movement resets it to 0.
            int seconds = isMoving(body) ? 0 : still.getOrDefault(id, 0) + 1;
            still.put(id, seconds);

            // schedule the body as a whole once it comes to rest
            if (seconds == 1) {
                BodySplitter.scheduleWhole(level, body);
            }
            // Equality rather than >=, so dissolving is tried once per rest. If it fails, the
            // count runs past the threshold and is only tried again after the body moves and
            // settles.
            if (seconds == DEBRIS_STILL_SECONDS) {
                due.add(body);
            }
        }

        // Drops counters of bodies that vanished, were removed or got waxed, keeping the map
        // bounded.
        still.keySet().retainAll(alive);

        // Removal waits until the scan is done, so the container is not changed while tree bodies
        // are iterated.
        for (ServerSubLevel body : due) {
            // The body may have been removed since it was queued.
            if (body.isRemoved()) continue;
            if (TreeMods.dissolveDebris(level, body)) {
                still.remove(body.getUniqueId());
                container.removeSubLevel(body, SubLevelRemovalReason.REMOVED);
            }
        }
    }

    /** True if the body is still translating or spinning; false without a valid physics handle. */
    private static boolean isMoving(ServerSubLevel body) {
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        // Without a valid physics handle the body counts as still, so its debris can still be
        // dissolved.
        if (handle == null || !handle.isValid()) return false;
        // Threshold of 0.15 for both linear and angular speed, compared squared to avoid a square
        // root.
        double s = FellRules.SETTLE_SPEED;
        return handle.getLinearVelocity(new Vector3d()).lengthSquared() >= s * s
                || handle.getAngularVelocity(new Vector3d()).lengthSquared() >= s * s;
    }

    /** Removes every block a body still holds in its plot. */
    public static void clearBody(ServerLevel level, ServerSubLevel body) {
        var box = body.getPlot().getBoundingBox();
        if (box == null || box.volume() <= 0) return;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    // Air is skipped so only occupied positions cause a block update.
                    if (!level.getBlockState(cursor.set(x, y, z)).isAir()) {
                        // The flags leave out the neighbour update, so adjacent blocks are not
                        // notified of the removal.
                        level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
    }

    /**
     * Rot and the decay clock. Debris cleanup runs every 20 ticks; the rot clock
     * below runs every {@link #CHECK_INTERVAL} ticks.
     */
    static void tick(ServerLevel level) {
        long now = level.getGameTime();

        // Once a second at 20 ticks per second, which is what makes the debris counter count
        // seconds.
        if (now % 20 == 0) {
            var debrisContainer = SubLevelContainer.getContainer(level);
            if (debrisContainer != null) tickDebris(level, debrisContainer);
        }

        // rot stages are measured in game ticks
        if (now % CHECK_INTERVAL != 0) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;

        // Clamped to at least one tick so the stage division never divides by zero. For example,
        // 30 minutes gives 36000 ticks.
        long lifetimeTicks = Math.max(1L, (long) (FellRules.bodyLifetimeMinutes * 60.0 * 20.0));
        List<ServerSubLevel> expired = new ArrayList<>();

        for (ServerSubLevel body : FallTracker.treeBodies(level)) {
            var tag = body.getUserDataTag();
            if (body.isRemoved() || tag == null) continue;
            // A body seen without a birth time is stamped now and starts ageing from this check.
            if (!tag.contains(BORN_TAG)) {
                markBorn(body, now);
                continue;
            }
            if (tag.getBoolean(WAXED_TAG)) continue; // waxed bodies do not rot

            long aged = now - tag.getLong(BORN_TAG);
            // Expired bodies are decomposed after the loop, keeping removal out of the iteration.
            if (aged >= lifetimeTicks) {
                expired.add(body);
                continue;
            }

            // 0..3, quartering a body's lifetime
            int stage = (int) Math.min(3, aged * 4 / lifetimeTicks);
            // A missing stage reads as 0, so stage 0 never touches blocks. For example, 9000 of
            // 36000 ticks gives 9000*4/36000 = 1. A computed stage is applied only if it is higher
            // than the stored one.
            if (stage > tag.getInt(STAGE_TAG)) {
                decayLogs(level, body, stage);
                tag.putInt(STAGE_TAG, stage);
                body.setUserDataTag(tag);
            }
        }

        for (ServerSubLevel body : expired) decompose(level, container, body);
    }

    /**
     * Rots the logs in the body's plot to at least {@code stage}, skipping logs
     * next to a thick-trunk part. A log rotted for the first time remembers its
     * original block.
     */
    private static void decayLogs(ServerLevel level, ServerSubLevel body, int stage) {
        var box = body.getPlot().getBoundingBox();
        if (box == null || box.volume() <= 0) return;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockState state = level.getBlockState(cursor.set(x, y, z));
                    BlockState rotten;
                    if (state.getBlock() instanceof RottenLogBlock) {
                        // only ever raise the stage
                        rotten = state.setValue(RottenLogBlock.STAGE,
                                Math.max(stage, state.getValue(RottenLogBlock.STAGE)));
                    } else if (TreeScanner.isLog(state) && !inThickTrunk(level, cursor)) {
                        rotten = StumpFate.rottenLog(state, stage);
                    } else {
                        continue;
                    }
                    // Logs already at or above the stage are left alone, so no redundant block
                    // updates happen.
                    if (rotten.equals(state)) continue;
                    level.setBlock(cursor, rotten, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    // The original block is recorded only on the first rot, and later stages keep
                    // that record. immutable() is needed because the cursor is reused.
                    if (!(state.getBlock() instanceof RottenLogBlock)) {
                        OriginalBlockEntity.set(level, cursor.immutable(),
                                TreeMods.primitiveLog(state));
                    }
                }
    }

    /** True if a horizontal neighbour of the position is part of a thick trunk. */
    private static boolean inThickTrunk(ServerLevel level, BlockPos pos) {
        // Only the four horizontal neighbours count. A trunk part directly above or below does not
        // protect a log.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (TreeMods.isTrunkPart(level.getBlockState(pos.relative(dir)))) return true;
        }
        return false;
    }

    private static void decompose(ServerLevel level, ServerSubLevelContainer container,
                                  ServerSubLevel body) {
        var position = body.logicalPose().position();
        // Effects and drops appear at the block containing the body's logical position.
        BlockPos pos = BlockPos.containing(position.x(), position.y(), position.z());

        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos,
                Block.getId(ModContent.ROTTEN_STUMP.get().defaultBlockState()));
        // nextInt(3) is 0 to 2, so 1 to 3 bone meal drop. A mushroom follows 30% of the time: red
        // for one in three of those, brown otherwise.
        Block.popResource(level, pos, new ItemStack(Items.BONE_MEAL, 1 + level.random.nextInt(3)));
        if (level.random.nextFloat() < 0.3f) {
            Block.popResource(level, pos, new ItemStack(
                    level.random.nextInt(3) == 0 ? Items.RED_MUSHROOM : Items.BROWN_MUSHROOM));
        }

        // Blocks are cleared while the body is still in the container. Removal comes last.
        clearBody(level, body);
        container.removeSubLevel(body, SubLevelRemovalReason.REMOVED);
        SableTrees.LOGGER.debug("[SableTrees] Fallen tree decomposed at {}", pos);
    }
}
