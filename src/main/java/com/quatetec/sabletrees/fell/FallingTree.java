package com.quatetec.sabletrees.fell;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.Bee;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** One felled tree and the state needed to watch it fall. */
public final class FallingTree {
    final ServerSubLevel subLevel;
    /** Direction of the fall. Read-only for neighbour topples. */
    final Vector3dc direction;
    /** Height of the felled tree in blocks. Read-only for neighbour topples. */
    final int height;
    /** World X/Z of the felled tree's stump. */
    final int stumpX;
    /**
     * -2^30 for blasted bodies, which have no stump.
     */
    final int stumpZ;
    /** Trunk bases toppled by this fall, so cascades don't loop. */
    final Set<Long> toppledBases = ConcurrentHashMap.newKeySet();
    /** Memoized naturalness per trunk base, so repeated hits don't rescan the tree. */
    final Map<Long, Boolean> naturalByBase = new ConcurrentHashMap<>();
    /**
     * Ticks since tracking began, reset to 0 while the body stands upright.
     */
    int age;
    /**
     * Consecutive ticks below the stillness threshold; reset by any movement.
     */
    int stillTicks;
    /** Canopy center in plot space; null when there is no canopy. */
    Vector3d canopyPlot;
    /**
     * Canopy speed of the previous physics step; frozen once a landing is detected.
     */
    double lastCanopySpeed;
    /**
     * Motion before impact, handed to the leaves that are shed.
     */
    final Vector3d lastLinear = new Vector3d();
    final Vector3d lastAngular = new Vector3d();
    /** A landing was just detected inside the physics step; tick() drops the leaves. */
    volatile boolean shedPending;
    /**
     * Set once the leaves have dropped, or from the start when there is no canopy.
     */
    boolean shed;
    /** Center block of the plot: the reference point for branch stress analysis. */
    BlockPos rootPlot;
    /** Branch joints still held together; measured in physics, split on the main thread. */
    volatile List<BranchStress.Joint> joints = List.of();
    /** Joints that failed since the last tick; split on the main thread. */
    final Queue<BranchStress.Joint> pendingBreaks = new ConcurrentLinkedQueue<>();
    /** Highest accumulated load as a fraction of its limit (for the settle log). */
    volatile double peakStress;
    /** Achievement chain of this fall. Carried along by every topple it causes. */
    Achievements.Chain chain;
    /** Bees released by this fall. */
    List<Bee> releasedBees = List.of();
    /** Height of the body when the fall started, for measuring its descent. */
    double startY;

    FallingTree(ServerSubLevel subLevel, Vector3dc direction, int height,
                int stumpX, int stumpZ) {
        this.subLevel = subLevel;
        // Copied so later changes to the caller's vector do not turn the fall.
        this.direction = new Vector3d(direction);
        this.height = height;
        this.stumpX = stumpX;
        this.stumpZ = stumpZ;
        // Current height at construction; split-off sections overwrite it with the parent's value.
        this.startY = subLevel.logicalPose().position().y();
    }
}
