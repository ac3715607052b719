// Stand-in for the Minecraft server's Bukkit API: a point in a world with a yaw and pitch.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location {

    private final World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public Block getBlock() {
        return world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public Chunk getChunk() {
        return new Chunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** Moves this location and returns it. */
    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /**
     * Bukkit throws across worlds; this ignores them.
     */
    public double distance(Location other) {
        return toVector().subtract(other.toVector()).length();
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    /** Unit vector of the facing: yaw 0 looks along +z (south), 90 along -x; pitch 90 looks down. */
    public Vector getDirection() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRad);
        return new Vector(-horizontal * Math.sin(yawRad), -Math.sin(pitchRad), horizontal * Math.cos(yawRad));
    }

    /** Turns this location to face along the given vector. */
    public Location setDirection(Vector direction) {
        double dx = direction.getX();
        double dz = direction.getZ();
        // Yaw here spans -180 to 180, not Bukkit's 0 to 360.
        yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        pitch = (float) Math.toDegrees(-Math.atan2(direction.getY(), Math.sqrt(dx * dx + dz * dz)));
        return this;
    }

    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
