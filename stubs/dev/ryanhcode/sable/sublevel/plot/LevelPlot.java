// Stand-in for Sable's plot: the far-off region of the level that holds a body's blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;

public class LevelPlot {
    /** Plots lie side by side along x from this coordinate, each this wide. */
    public static final int ORIGIN = 100_000, SIZE = 1024;
    private final Level level;
    private final int minX;
    private final BlockPos center;
    /** Every position the plot was given blocks at. */
    public final Set<BlockPos> positions = new HashSet<>();

    public LevelPlot(Level level, int index, int centerY) {
        this.level = level;
        this.minX = ORIGIN + index * SIZE;
        this.center = new BlockPos(minX + SIZE / 2, centerY, ORIGIN + SIZE / 2);
    }

    public boolean contains(Vec3i p) {
        return p.getX() >= minX && p.getX() < minX + SIZE && p.getZ() >= ORIGIN && p.getZ() < ORIGIN + SIZE;
    }

    public BlockPos getCenterBlock() { return center; }

    /** The box of the blocks still in the plot; null once it is empty. */
    public BoundingBox3i getBoundingBox() {
        return BoundingBox3i.from(positions.stream().filter(p -> !level.getBlockState(p).isAir()).toList());
    }
}
