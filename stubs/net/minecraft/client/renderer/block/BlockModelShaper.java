// Stand-in for Minecraft's BlockModelShaper: the model key of a block state.
package net.minecraft.client.renderer.block;

import java.util.stream.Collectors;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockModelShaper {
    private BlockModelShaper() {
    }

    /** The block's id with its property values, "name=value" sorted and comma-joined. */
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()),
                state.getValues().entrySet().stream()
                        .map(e -> e.getKey().getName() + "=" + e.getValue())
                        .sorted().collect(Collectors.joining(",")));
    }
}
