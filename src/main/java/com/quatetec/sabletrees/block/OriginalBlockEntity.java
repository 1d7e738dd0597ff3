/*
 * A block entity that remembers the block a rotten or notched log took the place of, saving and
 * loading it as a block state. The public constructor binds it to the rotten log's type, while
 * NotchedLogBlockEntity reaches the protected one with its own type.
 */
package com.quatetec.sabletrees.block;

import com.quatetec.sabletrees.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps the block a rotten or notched log replaced, saved with it.
 */
public class OriginalBlockEntity extends BlockEntity {
	/**
	 * Air until setOriginal is called, and saved as air if it never is.
	 */
	private BlockState original = Blocks.AIR.defaultBlockState();

	public OriginalBlockEntity(BlockPos pos, BlockState state) {
		this(ModContent.ROTTEN_LOG_ENTITY.get(), pos, state);
	}

	protected OriginalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	/**
	 * Records the original on the block entity at pos, if it is one of these.
	 */
	public static void set(Level level, BlockPos pos, BlockState original) {
		// Does nothing when there is no entity at pos or it is of another class.
		if (level.getBlockEntity(pos) instanceof OriginalBlockEntity entity) {
			entity.setOriginal(original);
		}
	}

	public BlockState getOriginal() {
		return original;
	}

	public void setOriginal(BlockState original) {
		this.original = original;
		// Marks for saving only; unlike the chopping block, nothing is sent to clients.
		setChanged();
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.put("original", NbtUtils.writeBlockState(original));
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// Reads through the block registry lookup, mirroring the write above.
		original = NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), tag.getCompound("original"));
	}
}
