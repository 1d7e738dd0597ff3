/*
 * A trunk log that has been notched, carrying in its state the notch direction, the wood, whether
 * it was stripped or rooted, its part in a deep notch and its decay. Its block entity keeps the
 * log it replaced. isStump decides from the block directly above whether the notched log still
 * holds a trunk or has become a felled tree's stump.
 */
package com.quatetec.sabletrees.block;

import com.quatetec.sabletrees.fell.TreeMods;
import com.quatetec.sabletrees.fell.TreeScanner;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A trunk log with a notch cut toward FACING; a back cut from the opposite side fells the tree.
 */
public class NotchedLogBlock extends Block implements EntityBlock {
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final EnumProperty<Wood> WOOD = EnumProperty.create("wood", Wood.class);
	public static final BooleanProperty STRIPPED = BooleanProperty.create("stripped");
	public static final BooleanProperty ROOTED = BooleanProperty.create("rooted");
	public static final EnumProperty<NotchPart> PART = EnumProperty.create("part", NotchPart.class);
	/**
	 * Four decay stages, 0 to 3.
	 */
	public static final IntegerProperty DECAY = IntegerProperty.create("decay", 0, 3);

	public NotchedLogBlock(Properties properties) {
		super(properties);
		// FACING and WOOD are left as stateDefinition.any() chose them; only the other four get
		// fixed defaults here.
		registerDefaultState(stateDefinition.any().setValue(STRIPPED, false).setValue(ROOTED, false)
				.setValue(PART, NotchPart.SINGLE).setValue(DECAY, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// Every property set in the constructor or read elsewhere has to be added here, because
		// setValue throws for a property the block lacks.
		builder.add(FACING, WOOD, STRIPPED, ROOTED, PART, DECAY);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new NotchedLogBlockEntity(pos, state);
	}

	/**
	 * True once no trunk stands directly on the notched log: the stump of a felled tree.
	 */
	public static boolean isStump(BlockState state, BlockGetter level, BlockPos pos) {
		BlockState above = level.getBlockState(pos.above());
		// For example, once the trunk above has left as a falling body, the block above is air and
		// the notched log counts as a stump.
		return !TreeScanner.isLog(above) && !TreeMods.isTrunkPart(above);
	}
}
