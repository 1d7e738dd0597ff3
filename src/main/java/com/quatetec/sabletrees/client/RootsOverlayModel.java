package com.quatetec.sabletrees.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * A rooted notched log's model: the original plus one of the root variants, chosen from the
 * position so it stays put.
 */
public class RootsOverlayModel extends BakedModelWrapper<BakedModel> {
	// getQuads gets no position, so the variant to draw rides in the model data; absent, none.
	static final ModelProperty<Integer> VARIANT = new ModelProperty<>();

	private final BakedModel[] roots;

	public RootsOverlayModel(BakedModel original, BakedModel[] roots) {
		super(original);
		this.roots = roots;
	}

	@Override
	public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
		// x + 2z gives the four logs of a 2x2 trunk four different variants.
		return super.getModelData(level, pos, state, modelData).derive()
				.with(VARIANT, Math.floorMod(pos.getX() + 2 * pos.getZ(), roots.length)).build();
	}

	@Override
	public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
			ModelData data, @Nullable RenderType renderType) {
		List<BakedQuad> quads = super.getQuads(state, side, rand, data, renderType);
		Integer variant = data.get(VARIANT);
		if (variant == null) {
			return quads;
		}
		List<BakedQuad> all = new ArrayList<>(quads);
		all.addAll(roots[variant].getQuads(state, side, rand, data, renderType));
		return all;
	}
}
