// Stand-in for the Minecraft server's Bukkit API: a snapshot of a block, equal to any other
// snapshot of the same block.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class BlockState {

    private final Block block;
    private final Material type;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return type;
    }

    public World getWorld() {
        return block.getWorld();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState && ((BlockState) other).block.equals(block);
    }

    @Override
    public int hashCode() {
        return block.hashCode();
    }
}
