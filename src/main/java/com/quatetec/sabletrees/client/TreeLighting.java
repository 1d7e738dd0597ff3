package com.quatetec.sabletrees.client;

import com.quatetec.sabletrees.block.NotchedLogBlock;
import com.quatetec.sabletrees.block.RottenLogBlock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BaseTorchBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Sable bodies sit in far-off plots, so the block light of their blocks is the plot's.
 * This raises a tree's block light to the world light where the body actually is, and
 * re-meshes nearby bodies when that light changes.
 */
public final class TreeLighting {
	private TreeLighting() {
	}

	// Blocks nearer the origin than this on both x and z are world blocks, not plot blocks.
	private static final int PLOT_MIN_COORD = 100_000;
	// Bodies farther than this from the player are not re-lit.
	private static final double RELIGHT_RANGE = 64.0;
	// Counters read by the perf log.
	static final AtomicInteger RAISED = new AtomicInteger();
	static final AtomicInteger RELIT = new AtomicInteger();

	public static int adjust(int packed, BlockAndTintGetter region, BlockState state, BlockPos pos) {
		// A position counts as a plot block once either x or z reaches 100,000 in magnitude, so
		// (50, 64, 150000) is one.
		if (Math.abs(pos.getX()) < PLOT_MIN_COORD && Math.abs(pos.getZ()) < PLOT_MIN_COORD) {
			return packed;
		}
		// The cheap state checks come first, before looking up the containing body.
		if (!isTreeBlock(state) && !nextToTree(region, pos)) {
			return packed;
		}
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return packed;
		}
		SubLevel body = Sable.HELPER.getContaining(level, pos);
		if (body == null) {
			return packed;
		}
		// Samples at the block's centre, moved to where the body is in the world.
		Vector3d world = body.logicalPose().transformPosition(
				new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
		int worldBlock = level.getBrightness(LightLayer.BLOCK, BlockPos.containing(world.x, world.y, world.z));
		int block = LightTexture.block(packed);
		if (worldBlock > block) {
			RAISED.incrementAndGet();
		}
		// Only ever raises block light, and keeps the packed sky light. Block 3 with world light
		// 12 becomes block 12 with the same sky.
		return worldBlock > block ? LightTexture.pack(worldBlock, LightTexture.sky(packed)) : packed;
	}

	// Blocks touching a tree block are lit like the tree.
	private static boolean nextToTree(BlockAndTintGetter region, BlockPos pos) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (Direction d : Direction.values()) {
			if (isTreeBlock(region.getBlockState(cursor.setWithOffset(pos, d)))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isTreeBlock(BlockState state) {
		return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
				|| state.getBlock() instanceof NotchedLogBlock
				|| state.getBlock() instanceof RottenLogBlock
				|| state.getBlock() instanceof BaseTorchBlock
				|| state.getBlock() instanceof SignBlock;
	}

	// The last light signature and position seen for a body.
	private record Seen(int lightSignature, double x, double y, double z) {
	}

	private static final Map<UUID, Seen> SEEN = new HashMap<>();
	private static int ticks;

	// Every 20 ticks, re-meshes nearby resting bodies whose surrounding world light changed.
	static void tick() {
		if (++ticks % 20 != 0) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || mc.player == null) {
			// Leaving the world clears the history, so bodies in the next one start fresh.
			SEEN.clear();
			return;
		}
		ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
		if (container == null) {
			return;
		}
		Set<UUID> alive = new HashSet<>();
		for (SubLevel body : container.getAllSubLevels()) {
			if (body.isRemoved()) {
				continue;
			}
			Vector3dc p = body.logicalPose().position();
			// Compares squared distances, 64² = 4096, to avoid a square root.
			if (mc.player.distanceToSqr(p.x(), p.y(), p.z()) > RELIGHT_RANGE * RELIGHT_RANGE) {
				continue;
			}
			UUID id = body.getUniqueId();
			alive.add(id);
			// A body seen for the first time counts as not moving and has no previous signature,
			// so it is always re-meshed once.
			Seen before = SEEN.get(id);
			// A moving body keeps its last signature; it is re-lit once it comes to rest.
			boolean moving = before != null
					&& Math.abs(before.x - p.x()) + Math.abs(before.y - p.y()) + Math.abs(before.z - p.z()) > 0.01;
			int signature = moving ? before != null ? before.lightSignature : 0
					: lightAround(level, body);
			if (!moving && (before == null || signature != before.lightSignature)) {
				markDirty(mc, body);
				RELIT.incrementAndGet();
			}
			// The position is stored on every check. "Moving" therefore means more than 0.01
			// blocks of summed x, y and z travel since the previous check, 20 ticks earlier.
			SEEN.put(id, new Seen(signature, p.x(), p.y(), p.z()));
		}
		// Bodies that are removed or out of range are forgotten, so coming back into range counts
		// as a first sighting.
		SEEN.keySet().retainAll(alive);
	}

	// Hashes the world block light at the eight corners and the centre of the body's bounds.
	private static int lightAround(ClientLevel level, SubLevel body) {
		BoundingBox3ic b = body.getPlot().getBoundingBox();
		if (b == null) {
			return 0;
		}
		// The signature is only compared for change; its value has no meaning of its own.
		int signature = 17;
		// Bounds are inclusive block coordinates, so the far corners use max + 1. With min 0 and
		// max 3, corners sample at 0 and 4 and the centre at 2.
		for (int i = 0; i < 9; i++) {
			// Samples 0 to 7 are the corners, 8 is the centre.
			Vector3d local = i == 8
					? new Vector3d((b.minX() + b.maxX() + 1) * 0.5,
							(b.minY() + b.maxY() + 1) * 0.5, (b.minZ() + b.maxZ() + 1) * 0.5)
					: new Vector3d((i & 1) == 0 ? b.minX() : b.maxX() + 1,
							(i & 2) == 0 ? b.minY() : b.maxY() + 1,
							(i & 4) == 0 ? b.minZ() : b.maxZ() + 1);
			// Read at the sample's position in the world.
			Vector3d w = body.logicalPose().transformPosition(local);
			signature = signature * 31 + level.getBrightness(LightLayer.BLOCK,
					BlockPos.containing(w.x, w.y, w.z));
		}
		return signature;
	}

	private static void markDirty(Minecraft mc, SubLevel body) {
		BoundingBox3ic b = body.getPlot().getBoundingBox();
		if (b == null) {
			return;
		}
		// Converts block to section coordinates. For example, x from 100000 to 100020 covers
		// sections 6250 and 6251.
		for (int sx = SectionPos.blockToSectionCoord(b.minX()); sx <= SectionPos.blockToSectionCoord(b.maxX()); sx++)
			for (int sy = SectionPos.blockToSectionCoord(b.minY()); sy <= SectionPos.blockToSectionCoord(b.maxY()); sy++)
				for (int sz = SectionPos.blockToSectionCoord(b.minZ()); sz <= SectionPos.blockToSectionCoord(b.maxZ()); sz++) {
					mc.levelRenderer.setSectionDirty(sx, sy, sz);
				}
	}

}
