// Stand-in for the Minecraft server's Bukkit API: a stack of one item, with its meta (a written
// book's pages, title and author).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type == Material.WRITTEN_BOOK ? new BookMeta() : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    /** A copy: changes reach the item through setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    /**
     * Null throws here; Bukkit takes null to clear the meta.
     */
    public boolean setItemMeta(ItemMeta newMeta) {
        meta = newMeta.clone();
        return true;
    }
}
