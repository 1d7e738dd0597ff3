// Stand-in for Minecraft's TorchBlock: stands on a solid block below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TorchBlock extends BaseTorchBlock {
    public TorchBlock(Properties properties) { super(properties); }

    @Override
    protected boolean canSurvive(BlockState state, Level level, BlockPos pos) { return level.getBlockState(pos.below()).isSolid(); }
}
