// Stand-in for Minecraft's LevelRenderer: records the sections marked for re-meshing.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
    /** Section coordinates of the sections marked dirty. */
    public final Set<BlockPos> dirtySections = new HashSet<>();

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(new BlockPos(sectionX, sectionY, sectionZ));
    }

    /** The packed light a block is drawn with. */
    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }
}
