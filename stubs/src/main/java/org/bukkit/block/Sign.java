// Stand-in for the Minecraft server's Bukkit API: a sign's snapshot; its four lines reach the
// world on update().
package org.bukkit.block;

public class Sign extends BlockState {

    private final String[] lines;

    public Sign(Block block) {
        super(block);
        String[] stored = block.getWorld().signLines.get(block);
        lines = stored == null ? new String[] {"", "", "", ""} : stored.clone();
    }

    public String[] getLines() {
        return lines;
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    /** Writes the lines back, while the block is still a sign. */
    public boolean update() {
        // Any sign type passes here; Bukkit refuses any change of type.
        if (!Block.isSign(getBlock().getType())) {
            return false;
        }
        getBlock().getWorld().signLines.put(getBlock(), lines.clone());
        return true;
    }
}
