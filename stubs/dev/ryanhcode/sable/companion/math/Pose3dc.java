// Stand-in for Sable's Pose3dc: a read-only pose mapping plot space to world space.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public interface Pose3dc {
    /** The world position of the rotation point (the body's centre of mass). */
    Vector3d position();

    Quaterniond orientation();

    Vector3d transformPosition(Vector3d plot);

    Vector3d transformPositionInverse(Vector3d world);
}
