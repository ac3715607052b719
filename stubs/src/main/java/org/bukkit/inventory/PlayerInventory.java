// Stand-in for the Minecraft server's Bukkit API: a player's 36 slots, empty ones null.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class PlayerInventory implements Iterable<ItemStack> {

    private final ItemStack[] slots = new ItemStack[36];

    /** Puts each item in the first empty slot; what finds no room comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        // Never tops up a matching stack, unlike Bukkit, which fills partial stacks first.
        HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
        for (int i = 0; i < items.length; i++) {
            int free = Arrays.asList(slots).indexOf(null);
            if (free < 0) {
                left.put(i, items[i]);
            } else {
                slots[free] = items[i];
            }
        }
        return left;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(slots).iterator();
    }
}
