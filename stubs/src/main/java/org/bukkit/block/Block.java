// Stand-in for the Minecraft server's Bukkit API: one unit block of a world, equal to any other
// handle on the same place.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        Material type = world.blockTypes.get(this);
        return type == null ? Material.AIR : type;
    }

    /** Sets the type; a block that stops being a sign loses its lines. */
    public void setType(Material type) {
        if (type == Material.AIR) {
            world.blockTypes.remove(this);
        } else {
            world.blockTypes.put(this, type);
        }
        if (!isSign(type)) {
            world.signLines.remove(this);
        }
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.modX, y + face.modY, z + face.modZ);
    }

    /** A snapshot of the block: a Sign for sign blocks. */
    public BlockState getState() {
        return isSign(getType()) ? new Sign(this) : new BlockState(this);
    }

    static boolean isSign(Material type) {
        return type == Material.SIGN_POST || type == Material.WALL_SIGN || type == Material.SIGN;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Block)) {
            return false;
        }
        Block block = (Block) other;
        return block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return ((x * 31) + y) * 31 + z;
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + " " + y + " " + z;
    }
}
