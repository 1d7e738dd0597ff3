package com.quatetec.sabletrees.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Roots grow on upright bark logs standing on dirt and hold that ground.
 */
public final class Roots {
	private Roots() {
	}

	/**
	 * A log with an axis, neither stripped nor bark all round; logs of unknown mods count too.
	 */
	public static boolean isRootableLog(Block block) {
		BlockState state = block.defaultBlockState();
		String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
		return state.is(BlockTags.LOGS) && state.hasProperty(RotatedPillarBlock.AXIS)
				&& !Wood.isStripped(state) && !path.endsWith("_wood") && !path.endsWith("_hyphae");
	}

	/**
	 * A rootable log standing upright directly on dirt.
	 */
	public static boolean hasRoots(BlockGetter level, BlockPos pos, BlockState state) {
		return isRootableLog(state.getBlock())
				&& state.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Y
				&& level.getBlockState(pos.below()).is(BlockTags.DIRT);
	}
}
