// Stand-in for Sable's SubLevelPhysicsSystem. A step, run by the host each tick, posts
// ForgeSablePrePhysicsTickEvent, lets the host report contacts (it calls the callbacks of the
// blocks hit) and moves each body's pose by its velocities. No gravity, no collision detection.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;

public class SubLevelPhysicsSystem {
    private static volatile SubLevelPhysicsSystem stepping;
    private final ServerLevel level;
    private final ServerSubLevelContainer container;

    public SubLevelPhysicsSystem(ServerLevel level, ServerSubLevelContainer container) {
        this.level = level;
        this.container = container;
    }

    public static SubLevelPhysicsSystem getCurrentlySteppingSystem() { return stepping; }

    public ServerLevel getLevel() { return level; }

    public RigidBodyHandle getPhysicsHandle(SubLevel body) { return RigidBodyHandle.of(body); }

    public void step(double timeStep, Runnable contacts) {
        stepping = this;
        try {
            NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(this, timeStep));
            contacts.run();
            for (ServerSubLevel body : container.getAllSubLevels()) {
                var pose = body.logicalPose();
                pose.position().fma(timeStep, body.linearVelocity);
                var w = body.angularVelocity;
                pose.orientation().premul(new Quaterniond().integrate(timeStep, w.x, w.y, w.z)).normalize();
            }
        } finally {
            stepping = null;
        }
    }
}
