// Stand-in for Minecraft's SignBlock (a type the mod tests for; no sign is registered).
package net.minecraft.world.level.block;

public abstract class SignBlock extends Block {
    protected SignBlock(Properties properties) { super(properties); }
}
