/*
 * A rotated pillar block for rotting logs that adds the shared wood property and a stage from 0 to
 * 3. Its block entity records the log it replaced, and StumpFate fills in wood, stage and axis
 * from that log.
 */
package com.quatetec.sabletrees.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A log rotting in a fallen tree, STAGE 0 to 3; it remembers the log it was.
 */
public class RottenLogBlock extends RotatedPillarBlock implements EntityBlock {
	/**
	 * The same property object as the notched log's, so both blocks take the same Wood values.
	 */
	public static final EnumProperty<Wood> WOOD = NotchedLogBlock.WOOD;
	public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 3);

	public RottenLogBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// Called first so that the pillar's AXIS stays next to WOOD and STAGE.
		super.createBlockStateDefinition(builder);
		builder.add(WOOD, STAGE);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new OriginalBlockEntity(pos, state);
	}
}
