package io.github.bravizo.signboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The SignBoard CategoryObj class groups Players under a named category
 */
public class CategoryObj extends PluginDependent {
	
	/**
	 * A named category holding player UUIDs. Its membership is mirrored into the player categories
	 * map, which maps each UUID to category names.
	 */
	private String categoryName = null;
	private HashSet<UUID> playerUUIDs = new HashSet<UUID>();
	
	public CategoryObj(SignBoard plugin, String name) {
		super(plugin);
		if (name != null) {
			this.categoryName = name;
			// A category with no stored players is saved at once, creating its node and savedate.
			if (!this.load()) {
				this.save();
			}
		}
	}
	
	/**
	 * Loads the Category object properties from disk
	 * 
	 * @return true if the category has stored players
	 */
	public Boolean load() {
		Boolean rc = false;
		
		//reset arrays in case of reloads
		this.playerUUIDs = new HashSet<UUID>();
		
		//reload categories.yml config from disk
		this.getCategoriesFile().reloadConfig();
		
		ArrayList<String> UUIDList = (ArrayList<String>)this.getCategoriesFile().
				getConfig().getStringList("categories." + this.categoryName + ".UUIDList");
		
		// The HashSet drops duplicate entries. Malformed UUID strings are skipped without error.
		HashSet<String> UUIDSet = new HashSet<String>(UUIDList);
		
		// This is true whenever the stored list is non-empty, even if every entry is malformed.
		if (!UUIDSet.isEmpty()) {
			//playerList has members
			rc = true;
			for (String suuid : UUIDSet) {
				if (suuid != null) {
					UUID pUUID = null;
					try {
						pUUID = UUID.fromString(suuid);
					} catch (Exception ce) {
					}
					if (pUUID != null) {
						this.playerUUIDs.add(pUUID);
					}
				}
			}
			// This only adds names to the player map and never removes stale ones.
			this.setPlayerCats();
		}
		// The category is registered in the categories map whether or not it has players.
		this.getCategories().put(this.categoryName, this);
		return rc;
	}
	
	/**
	 * Stores the Category object properties to disk
	 */
	public void save() {
		//record the save time of this category
		this.getCategoriesFile().getConfig().set("categories." + this.categoryName + ".savedate", System.currentTimeMillis());
		
		//store the player list if there are players in this category
		if (!this.playerUUIDs.isEmpty()) {
			//set player uuid names to list to place to disk
			ArrayList<String> UUIDList = new ArrayList<String>();
			for (UUID puuid : this.playerUUIDs) {
				UUIDList.add(puuid.toString());
			}			
			this.getCategoriesFile().getConfig().set("categories." + this.categoryName + ".UUIDList", UUIDList);
		}
		else {
			//clear any previously stored player list
			this.getCategoriesFile().getConfig().set("categories." + this.categoryName + ".UUIDList", null);
		}
		this.getCategoriesFile().saveConfig();
		this.getCategories().put(this.categoryName, this);
	}

	/**
	 * Removes this category from disk and from the player category map
	 */
	public void delete() {
		// Empty name sets are removed from the player map so lookups return null rather than an
		// empty set.
		this.getCategoriesFile().getConfig().set("categories." + this.categoryName, null);
		this.getCategoriesFile().saveConfig();
		for (UUID puuid : this.playerUUIDs) {
			HashSet<String> nameList = null;
			if (this.getPlayercats().get(puuid) != null) {
				nameList = this.getPlayercats().get(puuid);
				nameList.remove(this.categoryName);
				if (nameList.isEmpty()) {
					this.getPlayercats().remove(puuid);
				}
				else {
					this.getPlayercats().put(puuid, nameList);
				}
			}
		}
		this.getCategories().remove(this.categoryName);
	}

	/**
	 * Adds this category to the player category map for each of its players
	 */
	public void setPlayerCats() {
		//loop through the UUID list
		for (UUID puuid : this.playerUUIDs) {
			HashSet<String> nameList = null;
			//if the uuid does not exist in the player cat hashmap, initialize a new string list
			if (this.getPlayercats().get(puuid) == null) {
				nameList = new HashSet<String>(Arrays.asList(this.categoryName));
			}
			//else, add this CategoryObject to the names list if it isn't present
			else {
				nameList = this.getPlayercats().get(puuid);
				nameList.add(this.categoryName);
			}
			this.getPlayercats().put(puuid, nameList);
		}		
	}
	
	/**
	 * 
	 * @param pName
	 * @return true if the player was found and added
	 */
	@SuppressWarnings("deprecation")
	public Boolean setPlayer(String pName) {
		Boolean rc = false;
		//try to get the player by name
		OfflinePlayer player = this.getCore().getOfflinePlayerByName(pName);
		if (player != null) {
			rc = this.setPlayer(player);
		}
		return rc;
	}
	
	/**
	 * 
	 * @param player
	 * @return true if the player was added
	 */
	public Boolean setPlayer(Player player) {
		Boolean rc = false;

		OfflinePlayer offplr = this.getServer().getOfflinePlayer(player.getUniqueId());
		if (offplr != null) {
			rc = this.setPlayer(offplr);
		}
		return rc;
	}
	
	/**
	 * 
	 * @param player
	 * @return true
	 */
	public Boolean setPlayer(OfflinePlayer player) {
		Boolean rc = false;
			
		// A UUID that is already present is ignored, but the category is still saved and true is
		// returned.
		this.playerUUIDs.add(player.getUniqueId());
		this.setPlayerCats();
		this.save();
		rc = true;
		return rc;
	}

	/**
	 * 
	 * @param pName
	 * @return true if the player was found and removed
	 */
	@SuppressWarnings("deprecation")
	public Boolean removePlayer(String pName) {
		Boolean rc = false;
		OfflinePlayer player = this.getCore().getOfflinePlayerByName(pName);
		if (player != null) {
			UUID puuid = player.getUniqueId();
			// This returns true whenever the name resolves, even if the player was not a member.
			this.playerUUIDs.remove(puuid);
			this.save();
			if (this.getPlayercats().get(puuid) != null) {
				HashSet<String> nameList = this.getPlayercats().get(puuid);
				nameList.remove(this.categoryName);
				if (nameList.isEmpty()) {
					this.getPlayercats().remove(puuid);
				}
				else {
					this.getPlayercats().put(puuid, nameList);
				}
			}
			rc = true;
		}
		return rc;
	}
	
	public String getName() {
		return this.categoryName;
	}
	
	/**
	 * This returns the live set.
	 */
	public HashSet<UUID> getUUIDList() {
		return this.playerUUIDs;
	}

	/**
	 * 
	 * @return names of the boards that belong to this category
	 */
	public HashSet<String> getCatBoardNames() {
		HashSet<String> brdNames = new HashSet<String>();
		for (String bdKey : this.getBoards().keySet()) {
			// The name must be followed by another separator or by the closing "]", so "a" does
			// not match a key with "...<separator>ab".
			if (bdKey.contains(Settings.categorySeparator + this.categoryName + Settings.categorySeparator) || bdKey.endsWith(Settings.categorySeparator + this.categoryName + "]")) {
				brdNames.add(bdKey);
			}
		}
		return brdNames;
	}
	
	/**
	 * 
	 * @return the boards that belong to this category
	 */
	public HashSet<BoardObj> getCatBoards() {
		HashSet<BoardObj> boards = new HashSet<BoardObj>();
		for (String bdKey : this.getBoards().keySet()) {
			if (bdKey.contains(Settings.categorySeparator + this.categoryName + Settings.categorySeparator) || bdKey.endsWith(Settings.categorySeparator + this.categoryName + "]")) {
				boards.add(this.getBoards().get(bdKey));
			}
		}
		return boards;
	}
}
