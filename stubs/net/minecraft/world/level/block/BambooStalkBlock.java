// Stand-in for Minecraft's BambooStalkBlock.
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block {
    public BambooStalkBlock(Properties properties) { super(properties); }
}
