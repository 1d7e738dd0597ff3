package com.quatetec.sabletrees.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.quatetec.sabletrees.block.ChoppingBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

// Draws the log on the chopping block as a half-size block.
public class ChoppingBlockRenderer implements BlockEntityRenderer<ChoppingBlockEntity> {
	public ChoppingBlockRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	public void render(ChoppingBlockEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
		ItemStack log = entity.getLog();
		// Only block items can be drawn as a block.
		if (log.isEmpty() || !(log.getItem() instanceof BlockItem blockItem)) {
			return;
		}
		// The draw sits between a push and a pop so the offset and scale don't leak into later
		// renders.
		poseStack.pushPose();
		// Translates before scaling, in full-block units. The half-size block spans 0.25 to 0.75
		// on x and z, centred, and 1.0 to 1.5 on y, on top of the chopping block.
		poseStack.translate(0.25D, 1.0D, 0.25D);
		poseStack.scale(0.5F, 0.5F, 0.5F);
		Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
				blockItem.getBlock().defaultBlockState(), poseStack, buffer, packedLight, packedOverlay);
		poseStack.popPose();
	}
}
