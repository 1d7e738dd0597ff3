// Stand-in for Sable's PhysicsBlockPropertyHelper: block masses. Without Sable's property files a
// solid block weighs 1, leaves a quarter, air nothing.
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class PhysicsBlockPropertyHelper {
    private PhysicsBlockPropertyHelper() {}

    public static double getMass(BlockGetter level, BlockPos pos, BlockState state) {
        return state.isAir() ? 0.0 : state.is(BlockTags.LEAVES) ? 0.25 : 1.0;
    }
}
