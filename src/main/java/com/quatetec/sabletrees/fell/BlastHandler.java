package com.quatetec.sabletrees.fell;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Explosions throw natural trees and tree bodies instead of destroying them. */
public final class BlastHandler {

    /** Bodies map to their blasted block nearest the centre, as a distance. */
    private record Blast(ResourceKey<Level> dimension, Vec3 center, double radius, List<BlockPos> bases,
            Map<ServerSubLevel, Double> bodies, @Nullable Achievements.Chain chain) {}

    /** A velocity change, applied inside the physics step. */
    private record Push(ServerSubLevel body, Vector3d velocity) {}

    /** Queued on the server thread, run on the next tick of their dimension. */
    private static final Queue<Blast> BLASTS = new ConcurrentLinkedQueue<>();
    /** Queued on the server thread, applied on the physics thread. */
    private static final Queue<Push> PUSHES = new ConcurrentLinkedQueue<>();

    private BlastHandler() {}

    /** Takes natural trees and tree-body blocks out of the blast and queues them to be thrown. */
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Explosion explosion = event.getExplosion();
        Vec3 center = explosion.center();
        double leafRadius = Math.min(explosion.radius(), FellRules.BLAST_LEAF_RADIUS_MAX);
        List<BlockPos> bases = new ArrayList<>();
        Map<ServerSubLevel, Double> bodies = new HashMap<>();
        Set<BlockPos> scanned = new HashSet<>();
        Set<BlockPos> thrown = new HashSet<>();
        for (BlockPos pos : event.getAffectedBlocks()) {
            if (Sable.HELPER.getContaining(level, pos) instanceof ServerSubLevel body) {
                if (FallTracker.isTreeBody(body)) {
                    thrown.add(pos);
                    Vec3 world = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
                    bodies.merge(body, center.distanceTo(world), Math::min);
                }
                continue;
            }
            // Branch logs would give a branch's foot as the base: only trunks are followed down.
            if (bases.size() >= FellRules.MAX_TREES_PER_BLAST || scanned.contains(pos)
                    || !TreeScanner.isLog(level.getBlockState(pos)) || !TreeScanner.isTrunkLog(level, pos)) {
                continue;
            }
            BlockPos base = TreeScanner.findTrunkBase(level, pos);
            TreeScanner.Tree tree = TreeScanner.scanFromBase(level, base);
            scanned.addAll(tree.logs());
            if (!TreeScanner.isNatural(level, tree)) continue;
            bases.add(base);
            thrown.addAll(tree.logs());
            for (BlockPos leaf : tree.leaves()) {
                if (center.distanceTo(Vec3.atCenterOf(leaf)) > leafRadius) thrown.add(leaf);
            }
        }
        if (thrown.isEmpty()) return;
        event.getAffectedBlocks().removeAll(thrown);
        Achievements.Chain chain = explosion.getIndirectSourceEntity() instanceof Player player
                ? new Achievements.Chain(player.getUUID()) : null;
        BLASTS.add(new Blast(level.dimension(), center, explosion.radius(), bases, bodies, chain));
    }

    /** Fells the queued blasts' trees away from the centre and throws the bodies they hit. */
    static void tick(ServerLevel level) {
        Iterator<Blast> it = BLASTS.iterator();
        while (it.hasNext()) {
            Blast blast = it.next();
            if (blast.dimension() != level.dimension()) continue;
            it.remove();
            for (BlockPos base : blast.bases()) {
                // Judged natural at detonation: the blast may have taken the leaves since.
                TreeScanner.Tree tree = TreeScanner.scanFromBase(level, base);
                if (tree.logs().isEmpty()) continue;
                double nearest = Double.MAX_VALUE;
                for (BlockPos log : tree.logs()) {
                    nearest = Math.min(nearest, blast.center().distanceTo(Vec3.atCenterOf(log)));
                }
                Vector3d away = away(blast.center(), base.getX() + 0.5, base.getZ() + 0.5);
                FallingTree fall = TreeFeller.fell(level, tree, base, away, base.getX(), base.getZ(), false);
                if (fall == null) continue;
                fall.chain = blast.chain();
                push(fall.subLevel, away, blast, nearest);
            }
            blast.bodies().forEach((body, nearest) -> {
                if (body.isRemoved()) return;
                FallTracker.trackBlasted(level, body, blast.center(), blast.chain());
                Vector3dc com = body.logicalPose().position();
                push(body, away(blast.center(), com.x(), com.z()), blast, nearest);
            });
        }
    }

    /** Horizontal unit vector from the centre; +X straight above or below it. */
    private static Vector3d away(Vec3 center, double x, double z) {
        Vector3d dir = new Vector3d(x - center.x, 0, z - center.z);
        if (dir.lengthSquared() < 1.0E-4) dir.set(1, 0, 0);
        return dir.normalize();
    }

    /**
     * The same speed for any mass (an impulse scaled by the body's mass), fading to nothing at the
     * radius, with BLAST_LIFT of it upward.
     */
    private static void push(ServerSubLevel body, Vector3d away, Blast blast, double nearest) {
        double falloff = 1 - nearest / blast.radius();
        if (falloff <= 0) return;
        PUSHES.add(new Push(body, new Vector3d(away.x, FellRules.BLAST_LIFT, away.z)
                .mul(FellRules.blastStrength * falloff)));
    }

    /** Applies the queued pushes of this system's level. */
    static void prePhysicsTick(SubLevelPhysicsSystem system) {
        Iterator<Push> it = PUSHES.iterator();
        while (it.hasNext()) {
            Push push = it.next();
            if (push.body().getLevel() != system.getLevel()) continue;
            it.remove();
            if (!push.body().isRemoved()) {
                system.getPhysicsHandle(push.body())
                        .addLinearAndAngularVelocity(push.velocity(), new Vector3d());
            }
        }
    }
}
