// Stand-in for Minecraft's BlockEntityType: makes a block's entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps no valid blocks: Builder.of drops them and build ignores its argument, and BEEHIVE is
 * never registered.
 */
public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<BeehiveBlockEntity> BEEHIVE = new BlockEntityType<>(BeehiveBlockEntity::new);
    private final BlockEntitySupplier<T> factory;

    private BlockEntityType(BlockEntitySupplier<T> factory) {
        this.factory = factory;
    }

    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<T> factory;

        private Builder(BlockEntitySupplier<T> factory) {
            this.factory = factory;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<T> factory, Block... blocks) {
            return new Builder<>(factory);
        }

        public BlockEntityType<T> build(Object dataType) { return new BlockEntityType<>(factory); }
    }
}
