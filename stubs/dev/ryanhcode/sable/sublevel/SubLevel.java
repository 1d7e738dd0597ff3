// Stand-in for Sable's SubLevel: a body of blocks kept in a plot and placed in the world by its pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class SubLevel {
    private final Level level;
    private final UUID id = UUID.randomUUID();
    private final LevelPlot plot;
    private final Pose3d pose = new Pose3d();
    boolean removed;

    public SubLevel(Level level, LevelPlot plot) {
        this.level = level;
        this.plot = plot;
    }

    public Level getLevel() { return level; }
    public UUID getUniqueId() { return id; }
    public LevelPlot getPlot() { return plot; }
    public Pose3d logicalPose() { return pose; }
    public boolean isRemoved() { return removed; }
}
