// Stand-in for Minecraft's BlockBehaviour: the overridable block rules and the block properties.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    protected boolean canSurvive(BlockState state, Level level, BlockPos pos) { return true; }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {}

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    public static class Properties {
        public boolean solid = true;
        public int light;

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = new Properties();
            p.solid = block.properties.solid;
            p.light = block.properties.light;
            return p;
        }

        public Properties noCollission() {
            solid = false;
            return this;
        }

        /**
         * Calls the function once with a null state and keeps that single number, where Minecraft
         * keeps the function and asks it per state.
         */
        public Properties lightLevel(ToIntFunction<BlockState> light) {
            this.light = light.applyAsInt(null);
            return this;
        }
    }
}
