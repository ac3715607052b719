package io.github.bravizo.signboard;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * The unit box of a block, and where a ray from a location (eyes and facing) enters it. Core
 * compares the entry point with the block's faces, so the coordinate of the face hit is exact.
 */
public class AABB {

    private final Vec3D min;
    private final Vec3D max;

    /**
     * The location's coordinates are the box's low corner, and each side is one block long.
     */
    public AABB(Location blockLocation) {
        min = new Vec3D(blockLocation.getX(), blockLocation.getY(), blockLocation.getZ());
        max = new Vec3D(min.x + 1, min.y + 1, min.z + 1);
    }

    /**
     * Returns the point where the ray enters the box, or null when it misses, starts inside, or
     * enters nearer than minDist or farther than maxDist along the ray.
     */
    public Vec3D intersectsRay(Ray3D ray, float minDist, float maxDist) {
        double[] origin = {ray.origin.x, ray.origin.y, ray.origin.z};
        double[] dir = {ray.dir.x, ray.dir.y, ray.dir.z};
        double[] low = {min.x, min.y, min.z};
        double[] high = {max.x, max.y, max.z};
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        int enterAxis = -1;
        for (int i = 0; i < 3; i++) {
            // A ray parallel to this axis can hit only if its origin lies between the two faces on
            // that axis.
            if (dir[i] == 0) {
                if (origin[i] < low[i] || origin[i] > high[i]) return null;
                continue;
            }
            // These are the distances along the ray to the near and far face. Origin x 0.5,
            // direction x 1 and a box from 2 to 3 give near 1.5 and far 2.5.
            double near = ((dir[i] > 0 ? low[i] : high[i]) - origin[i]) / dir[i];
            double far = ((dir[i] > 0 ? high[i] : low[i]) - origin[i]) / dir[i];
            if (near > enter) {
                enter = near;
                enterAxis = i;
            }
            exit = Math.min(exit, far);
        }
        // enterAxis stays -1 only when every direction component is zero. A negative enter means
        // the origin is already past the entry face, and minDist rejects that.
        if (enterAxis < 0 || enter > exit || enter < minDist || enter > maxDist) return null;
        double[] point = new double[3];
        for (int i = 0; i < 3; i++) point[i] = origin[i] + dir[i] * enter;
        // the entry lies on the face of the axis entered last
        point[enterAxis] = dir[enterAxis] > 0 ? low[enterAxis] : high[enterAxis];
        return new Vec3D(point[0], point[1], point[2]);
    }

    public static class Vec3D {
        public final double x;
        public final double y;
        public final double z;

        public Vec3D(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static class Ray3D {
        final Vec3D origin;
        final Vec3D dir;

        public Ray3D(Location from) {
            // getDirection gives a unit vector, so minDist and maxDist are measured in blocks.
            Vector direction = from.getDirection();
            origin = new Vec3D(from.getX(), from.getY(), from.getZ());
            dir = new Vec3D(direction.getX(), direction.getY(), direction.getZ());
        }
    }
}
