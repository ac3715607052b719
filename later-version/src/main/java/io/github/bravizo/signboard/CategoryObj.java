package io.github.bravizo.signboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Keeps one category's player UUIDs in step with the "categories.<name>" section of the categories
 * file and with the shared player-to-categories cache, which maps each UUID to the set of category
 * names it belongs to.
 */
public class CategoryObj extends PluginDependent {
    private String catName = null;
    private HashSet<UUID> playerUUIDs = new HashSet<>();

    /**
     * Constructor for the CategoryObj class
     * @param name, name of the category
     * @param plugin, original plugin class, to set access to core plugin code
     */
    public CategoryObj(SignBoard plugin, String name) {
        super(plugin);
        if(name != null) {
            this.catName = name;
            // A category with no stored UUIDs is written out at once, so a new name gets a
            // savedate entry and a place in the categories map.
            if(!load()) save();
        }
    }

    /**
     * Reloads the set of Player UUIDs attached to the category
     * @return true if player UUIDs have been set
     */
    public Boolean load(){
        Boolean rc = false;
        // The set is replaced rather than cleared, so a set returned earlier by getUUIDList no
        // longer tracks this category after a reload.
        this.playerUUIDs = new HashSet<>();
        // This name is first dropped from the whole cache, so players no longer in the file lose it.
        this.getPlayercats().values().forEach(nameList -> nameList.remove(this.catName));
        this.getPlayercats().values().removeIf(nameList -> nameList.isEmpty());
        // reloadConfig skips the disk read if it ran under a second ago, so this may return the
        // copy already in memory.
        this.getCategoriesFile().reloadConfig();
        ArrayList<String> UUIDList = (ArrayList<String>) this.getCategoriesFile().getConfig().getStringList("categories." + catName + ".UUIDList");
        // Copying into a set drops duplicate entries written in the file.
        HashSet<String> UUIDSet = new HashSet<>(UUIDList);
        if (!UUIDSet.isEmpty()){
            rc = true;
            for (String suuid: UUIDSet) {
                UUID pUUID;
                if(suuid != null) {
                    pUUID = null;
                    try {
                        pUUID = UUID.fromString(suuid);
                    } catch (Exception e) {
                        // invalid UUIDs are skipped
                    }
                    if (pUUID != null) this.playerUUIDs.add(pUUID);
                }
            }
            // Adds this name to the cache again for the players now in the file.
            this.setPlayerCats();
        }
        // Registered even when the list is empty, so a category with no players still shows in the
        // categories map.
        this.getCategories().put(this.catName,this);
        return rc;
    }

    /**
     * Saves category to the categories file
     */
    public void save() {
        this.getCategoriesFile().getConfig().set("categories." + this.catName + ".savedate", System.currentTimeMillis());
        if(!this.playerUUIDs.isEmpty()) {
            ArrayList<String> UUIDList = new ArrayList<>();
            for(UUID puuid: this.playerUUIDs) UUIDList.add(puuid.toString());
            this.getCategoriesFile().getConfig().set("categories." + this.catName + ".UUIDList", UUIDList);
        } else {
            // Setting null removes the key, so an empty category keeps only its savedate in the
            // file.
            this.getCategoriesFile().getConfig().set("categories." + this.catName + ".UUIDList", null);
        }
        this.getCategoriesFile().saveConfig();
        this.getCategories().put(this.catName,this);
    }

    /**
     * Deletes category from the categories file
     */
    public void delete() {
        this.getCategoriesFile().getConfig().set("categories." + this.catName, null);
        this.getCategoriesFile().saveConfig();
        for(UUID puuid: this.playerUUIDs) {
            HashSet<String> nameList = null;
            // A player with no cache entry is skipped; an emptied name set is removed, so the
            // cache never holds an empty set.
            if(this.getPlayercats().get(puuid) != null) {
                nameList = this.getPlayercats().get(puuid);
                nameList.remove(this.catName);
                if(nameList.isEmpty()) this.getPlayercats().remove(puuid);
                else this.getPlayercats().put(puuid, nameList);
            }
        }
        this.getCategories().remove(this.catName);
    }

    /**
     * Updates playerCategories cache to reflect the UUIDList of this category
     */
    public void setPlayerCats() {
        for(UUID puuid: this.playerUUIDs) {
            HashSet<String> nameList = null;
            // A player's first category gets a new set; later ones are added to the set already
            // cached.
            if(this.getPlayercats().get(puuid) == null) nameList = new HashSet<>(Arrays.asList(this.catName));
            else {
                nameList = this.getPlayercats().get(puuid);
                nameList.add(this.catName);
            }
            this.getPlayercats().put(puuid, nameList);
        }
    }

    // ----------------  set player by different input object.

    /**
     * Add player to this category
     * @param pName, player name
     * @return true if player was found
     */
    public Boolean setPlayer(String pName){
        Boolean rc = false;
        OfflinePlayer player = this.getCore().getOfflinePlayerByName(pName);
        if (player != null)  {
            rc = setPlayer(player);
        }
        return rc;
    }

    /**
     * Add player to this category
     * @param player, player object
     * @return true if player was found
     */
    public Boolean setPlayer(Player player){
        Boolean rc = false;
        // Looks the player up again by UUID so all three overloads end in the OfflinePlayer
        // version.
        OfflinePlayer offplr = this.getServer().getOfflinePlayer(player.getUniqueId());
        if (offplr != null)  {
            rc = setPlayer(offplr);
        }
        return rc;
    }

    /**
     * Add player to this category
     * @param player, offline player object
     * @return true if player was found
     */
    public Boolean setPlayer(OfflinePlayer player){
        // Adding a UUID that is already present leaves the set unchanged, but the file is still
        // rewritten and true still returned.
        this.playerUUIDs.add(player.getUniqueId());
        this.setPlayerCats();
        this.save();
        return true;
    }

    // ----------------  remove player by different input object.

    /**
     * Remove player from this category
     * @param pName, player name
     * @return true if player was found
     */
    public Boolean removePlayer(String pName){
        Boolean rc = false;
        OfflinePlayer player = this.getCore().getOfflinePlayerByName(pName);
        if (player != null) {
            UUID puuid = player.getUniqueId();
            this.playerUUIDs.remove(puuid);
            // Saved before the cache is updated; true is returned whenever the name resolves, even
            // if the player was not in the category.
            this.save();
            if(this.getPlayercats().get(puuid) != null) {
                HashSet<String> nameList = this.getPlayercats().get(puuid);
                nameList.remove(this.catName);
                if(nameList.isEmpty()) this.getPlayercats().remove(puuid);
                else this.getPlayercats().put(puuid, nameList);
            }
            rc = true;
        }
        return rc;
    }

    /**
     * Return the Category Name
     * @return category name
     */
    public String getName(){
        return this.catName;
    }

    /**
     * Get the UUIDs attached to this category
     * @return set of UUIDs
     */
    public HashSet<UUID> getUUIDList(){
        // Returns the live set, so changes made by the caller go into the next save without going
        // through setPlayer.
        return this.playerUUIDs;
    }

    // ---------------- Get all Boards found in this category
    public HashSet<String> getCatBoardNames(){
        HashSet<String> brdNames = new HashSet<>();
        for (String bdKey : this.getBoards().keySet()) {
            // The name must be followed by another separator or by the closing "]", so "a" does
            // not match a key with "...<separator>ab".
            if (bdKey.contains(Settings.categorySeparator + this.catName + Settings.categorySeparator) || bdKey.endsWith(Settings.categorySeparator + this.catName + "]"))  {
                brdNames.add(bdKey);
            }
        }
        return brdNames;
    }

    // ---------------- Get all BoardObjs found in this category
    public HashSet<BoardObj> getCatBoards(){
        HashSet<BoardObj> boards = new HashSet<>();
        for (String bdKey : this.getBoards().keySet()) {
            if (bdKey.contains(Settings.categorySeparator + this.catName + Settings.categorySeparator) || bdKey.endsWith(Settings.categorySeparator + this.catName + "]"))  {
                boards.add(this.getBoards().get(bdKey));
            }
        }
        return boards;
    }

}
