package com.quatetec.sabletrees.block;

import com.quatetec.sabletrees.ModContent;
import com.quatetec.sabletrees.fell.TreeMods;

import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What a log becomes as it rots.
 */
public final class StumpFate {
	private StumpFate() {
	}

	/**
	 * The rotten log that log becomes at stage; a tree mod's own rotten log comes first.
	 */
	public static BlockState rottenLog(BlockState log, int stage) {
		BlockState base = TreeMods.rottenLogBase(log);
		return (base != null ? base : ModContent.ROTTEN_LOG.get().defaultBlockState())
				.setValue(RottenLogBlock.WOOD, Wood.of(log))
				.setValue(RottenLogBlock.STAGE, stage)
				.setValue(RotatedPillarBlock.AXIS, log.getValue(RotatedPillarBlock.AXIS));
	}
}
