package com.quatetec.sabletrees.block;

import com.quatetec.sabletrees.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The notched log's entity: its original is the log the notch replaced.
 */
public class NotchedLogBlockEntity extends OriginalBlockEntity {
	public NotchedLogBlockEntity(BlockPos pos, BlockState state) {
		super(ModContent.NOTCHED_LOG_ENTITY.get(), pos, state);
	}
}
