// Stand-in for Minecraft's BlockRenderDispatcher: records each block drawn instead of drawing it.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class BlockRenderDispatcher {
    /** A block drawn, with the pose it was drawn at. */
    public record Drawn(BlockState state, Matrix4f pose) {
    }

    public final List<Drawn> drawn = new ArrayList<>();

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffer,
                                  int packedLight, int packedOverlay) {
        drawn.add(new Drawn(state, new Matrix4f(poseStack.last().pose())));
    }
}
