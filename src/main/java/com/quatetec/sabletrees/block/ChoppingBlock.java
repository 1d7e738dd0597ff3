package com.quatetec.sabletrees.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Holds one log, which an axe splits into planks.
 */
public class ChoppingBlock extends Block implements EntityBlock {
	public ChoppingBlock(Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new ChoppingBlockEntity(pos, state);
	}

	/**
	 * A log item used on an empty chopping block puts one log of the stack on it.
	 */
	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult hit) {
		if (!stack.is(ItemTags.LOGS) || !(level.getBlockEntity(pos) instanceof ChoppingBlockEntity chopper)
				|| !chopper.getLog().isEmpty()) {
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		if (!level.isClientSide) {
			chopper.setLog(stack.split(1));
		}
		return ItemInteractionResult.sidedSuccess(level.isClientSide);
	}

	/**
	 * A log left on the block drops when the block goes, so breaking it never loses the log.
	 */
	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ChoppingBlockEntity chopper) {
			Block.popResource(level, pos, chopper.getLog());
		}
		super.onRemove(state, level, pos, newState, movedByPiston);
	}

	/**
	 * With a log on the block and an axe in the main hand, pops the log's four planks, takes the
	 * log off and wears the axe. False when there is nothing to split, so the block breaks as usual.
	 */
	public static boolean trySplit(ServerLevel level, BlockPos pos, Player player) {
		ItemStack axe = player.getMainHandItem();
		if (!(level.getBlockEntity(pos) instanceof ChoppingBlockEntity chopper) || chopper.getLog().isEmpty()
				|| !axe.is(ItemTags.AXES)) {
			return false;
		}
		// Same namespace, base name as Wood.of reads it: stripped_oak_log gives oak_planks.
		ResourceLocation log = BuiltInRegistries.ITEM.getKey(chopper.getLog().getItem());
		String base = log.getPath().replaceFirst("^stripped_", "").replaceFirst("_(log|wood|stem|hyphae)$", "");
		Optional<Item> planks = BuiltInRegistries.ITEM.getOptional(
				ResourceLocation.fromNamespaceAndPath(log.getNamespace(), base + "_planks"));
		if (planks.isEmpty()) {
			return false;
		}
		Block.popResource(level, pos.above(), new ItemStack(planks.get(), 4));
		chopper.setLog(ItemStack.EMPTY);
		axe.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
		return true;
	}
}
