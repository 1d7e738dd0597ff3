// Stand-in for Minecraft's WallTorchBlock: held by the solid block behind its facing.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class WallTorchBlock extends TorchBlock {
    public WallTorchBlock(Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    protected boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Any solid block counts here; Minecraft asks for a sturdy face on the side the torch
        // touches.
        return level.getBlockState(pos.relative(facing.getOpposite())).isSolid();
    }
}
