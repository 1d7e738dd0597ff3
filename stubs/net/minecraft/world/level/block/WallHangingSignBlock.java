// Stand-in for Minecraft's WallHangingSignBlock (a type the mod tests for; no sign is registered).
package net.minecraft.world.level.block;

public abstract class WallHangingSignBlock extends SignBlock {
    protected WallHangingSignBlock(Properties properties) { super(properties); }
}
