/*
 * Keeps the single log that sits on a chopping block, saves it with the block and mirrors it to
 * clients. ChoppingBlock reads it with getLog and changes it with setLog, and each change is both
 * marked for saving and pushed to clients.
 */
package com.quatetec.sabletrees.block;

import com.quatetec.sabletrees.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The log on a chopping block, saved with it and sent to the client, which draws it.
 */
public class ChoppingBlockEntity extends BlockEntity {
	/**
	 * Never null: ItemStack.EMPTY stands for no log.
	 */
	private ItemStack log = ItemStack.EMPTY;

	public ChoppingBlockEntity(BlockPos pos, BlockState state) {
		super(ModContent.CHOPPING_BLOCK_ENTITY.get(), pos, state);
	}

	public ItemStack getLog() {
		return log;
	}

	/**
	 * Package-private, so only code in this package changes the log. It needs a placed entity,
	 * since it reads level, and UPDATE_CLIENTS resends the block so clients receive
	 * getUpdatePacket.
	 */
	void setLog(ItemStack log) {
		this.log = log;
		setChanged();
		level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		// Written when empty too, so a client copy that holds the log learns it is gone.
		tag.put("log", log.saveOptional(registries));
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// A missing tag reads as an empty compound, which parses to an empty stack.
		log = ItemStack.parseOptional(registries, tag.getCompound("log"));
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The full save, so a client loading the chunk sees the log at once.
		return saveWithoutMetadata(registries);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
