// Stand-in for Minecraft's CeilingHangingSignBlock (a type the mod tests for; no sign is registered).
package net.minecraft.world.level.block;

public abstract class CeilingHangingSignBlock extends SignBlock {
    protected CeilingHangingSignBlock(Properties properties) { super(properties); }
}
