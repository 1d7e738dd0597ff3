// Stand-in for Minecraft's BlockTags.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> LOGS = new TagKey<>("logs");
    public static final TagKey<Block> LEAVES = new TagKey<>("leaves");
    public static final TagKey<Block> DIRT = new TagKey<>("dirt");
    public static final TagKey<Block> BEEHIVES = new TagKey<>("beehives");
}
