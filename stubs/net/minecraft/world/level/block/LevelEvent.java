// Stand-in for Minecraft's LevelEvent ids.
package net.minecraft.world.level.block;

public final class LevelEvent {
    private LevelEvent() {}

    public static final int PARTICLES_DESTROY_BLOCK = 2001;
}
