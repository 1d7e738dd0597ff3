// Stand-in for Sable's RigidBodyHandle: a body's velocities, changed only through these calls.
// Velocities are in world space, per second; impulses and points are in the body's plot frame.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {
    private final ServerSubLevel body;

    public RigidBodyHandle(ServerSubLevel body) { this.body = body; }

    public static RigidBodyHandle of(SubLevel body) { return body instanceof ServerSubLevel s ? new RigidBodyHandle(s) : null; }

    public boolean isValid() { return !body.isRemoved(); }

    public Vector3d getLinearVelocity(Vector3d dest) { return dest.set(body.linearVelocity); }

    public Vector3d getAngularVelocity(Vector3d dest) { return dest.set(body.angularVelocity); }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        body.linearVelocity.add(linear);
        body.angularVelocity.add(angular);
    }

    /** dv = J / m; dw = r x J / I, with r from the rotation point. */
    public void applyImpulseAtPoint(Vector3dc point, Vector3dc impulse) {
        var pose = body.logicalPose();
        var tracker = body.getMassTracker();
        double mass = tracker.getMass();
        if (mass <= 0) return;
        Vector3d j = pose.orientation().transform(new Vector3d(impulse));
        Vector3d r = pose.orientation().transform(new Vector3d(point).sub(pose.rotationPoint()));
        body.linearVelocity.add(new Vector3d(j).div(mass));
        body.angularVelocity.add(r.cross(j).div(tracker.getInertia()));
    }
}
