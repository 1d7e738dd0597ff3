// Stand-in for Minecraft's BuiltInRegistries: the code-registered blocks, items and block entity
// types. The vanilla blocks are registered as the registry is first used.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, null);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE, null);

    static {
        Blocks.init(); // loads the vanilla blocks and items into the registries above
    }
}
