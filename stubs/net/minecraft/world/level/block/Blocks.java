// Stand-in for Minecraft's Blocks: the vanilla blocks the mod, its example and its tests use,
// each registered with a block item and its tags.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/**
 * Unlike Minecraft, tags are filled here in code rather than from data files.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(Properties.of().noCollission()), false);
    public static final Block STONE = register("stone", new Block(Properties.of()), true);
    public static final Block DIRT = register("dirt", new Block(Properties.of()), true, BlockTags.DIRT);
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of()), true, BlockTags.DIRT);
    /**
     * Water here is a plain block with no level state, unlike Minecraft's liquid block.
     */
    public static final Block WATER = register("water", new Block(Properties.of().noCollission()), false);
    public static final Block OAK_LOG = log("oak_log");
    public static final Block STRIPPED_OAK_LOG = log("stripped_oak_log");
    public static final Block OAK_WOOD = log("oak_wood");
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of()), true, BlockTags.LEAVES);
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of()), true);
    public static final Block BIRCH_LOG = log("birch_log");
    public static final Block DARK_OAK_LOG = log("dark_oak_log");
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new LeavesBlock(Properties.of()), true, BlockTags.LEAVES);
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(Properties.of()), true);
    public static final Block BEE_NEST = register("bee_nest", new BeehiveBlock(Properties.of()), true, BlockTags.BEEHIVES);
    public static final Block TORCH = register("torch", new TorchBlock(Properties.of().noCollission().lightLevel(s -> 14)), true);
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(Properties.of().noCollission().lightLevel(s -> 14)), false);
    /**
     * Vines and cocoa are plain blocks here, with none of Minecraft's facing or age states.
     */
    public static final Block VINE = register("vine", new Block(Properties.of().noCollission()), true);
    public static final Block COCOA = register("cocoa", new Block(Properties.of().noCollission()), true);
    public static final Block BAMBOO = register("bamboo", new BambooStalkBlock(Properties.of()), true);

    /** Loads the class, and so registers the blocks above. */
    public static void init() {}

    private static Block log(String id) {
        return register(id, new RotatedPillarBlock(Properties.of()), true, BlockTags.LOGS);
    }

    @SafeVarargs
    private static Block register(String id, Block block, boolean withItem, TagKey<Block>... tags) {
        ResourceLocation rl = ResourceLocation.withDefaultNamespace(id);
        BuiltInRegistries.BLOCK.register(rl, block);
        for (TagKey<Block> tag : tags) tag.add(block);
        if (withItem) {
            Item item = BuiltInRegistries.ITEM.register(rl, new BlockItem(block, new Item.Properties()));
            if (block.defaultBlockState().is(BlockTags.LOGS)) ItemTags.LOGS.add(item);
        }
        return block;
    }
}
