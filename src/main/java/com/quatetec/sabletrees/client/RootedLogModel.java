package com.quatetec.sabletrees.client;

import com.quatetec.sabletrees.block.Roots;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * An upright rootable log's model: draws a root variant only where the log there has roots.
 */
public class RootedLogModel extends RootsOverlayModel {
	public RootedLogModel(BakedModel original, BakedModel[] roots) {
		super(original, roots);
	}

	@Override
	public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
		// Roots depend on the ground below, which the state doesn't tell, so the render region is asked.
		return Roots.hasRoots(level, pos, state) ? super.getModelData(level, pos, state, modelData)
				: originalModel.getModelData(level, pos, state, modelData);
	}
}
