package io.github.bravizo.signboard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The Register class handles all the data objects for SignBoard.
 *
 */
public class Register extends PluginDependent {

// private:

    private List<EntityType> entitysmall     = new ArrayList<EntityType>(Arrays.asList(EntityType.BAT, EntityType.CHICKEN, EntityType.ENDERMITE, EntityType.MAGMA_CUBE, EntityType.OCELOT, EntityType.PIG, EntityType.RABBIT, EntityType.SILVERFISH, EntityType.WOLF));
    private List<EntityType> entitymedium    = new ArrayList<EntityType>(Arrays.asList(EntityType.BLAZE, EntityType.CAVE_SPIDER, EntityType.CREEPER, EntityType.GUARDIAN, EntityType.GUARDIAN, EntityType.PLAYER, EntityType.SHEEP, EntityType.SKELETON, EntityType.SLIME, EntityType.SPIDER, EntityType.VILLAGER, EntityType.WITCH, EntityType.ZOMBIE));
    private List<EntityType> entitylarge     = new ArrayList<EntityType>(Arrays.asList(EntityType.COW, EntityType.ENDER_DRAGON, EntityType.ENDERMAN, EntityType.GHAST, EntityType.GIANT, EntityType.HORSE, EntityType.IRON_GOLEM, EntityType.MUSHROOM_COW, EntityType.SNOWMAN));
    private HashMap<Player, HashMap<Sign, Long>> signsBrokenByPlayer = new HashMap<Player, HashMap<Sign, Long>>();
    
    private Sign testBreakSign = null;


// constructor:

    public Register(final SignBoard plugin) {
        super(plugin);
    }
    
    
// public:
    
    // load boards:
    
    /**
     * Loads the boards data from the boards.yml file into memory.
     * @return <code>Boolean</code> indicating whether successful or not
     */
    public Boolean loadBoards() {
        return loadBoards(null);
    }

    /**
     * Loads the boards data for the named board from the boards.yml file into memory.
     * @param boardName <code>String</code> specifying which board to load
     * @return <code>Boolean</code> indicating whether successful or not
     */
    public Boolean loadBoards(String boardName) {
        Boolean rc  = getBoardsFile().reloadConfig();
        if (rc) {
            ConfigurationSection csect = getBoardsFile().getConfig().getConfigurationSection("boards");
            if (csect != null) {
            	// The map is cleared only when no board is named, so loadBoards(name) replaces just
            	// that board. Nothing is cleared when the file fails to reload or has no boards
            	// section.
            	if (boardName == null) getBoards().clear();
                for(String bName : csect.getKeys(false)) {
                	// Board keys read from the file have ';' turned into '.' after the category
                	// separator, presumably because '.' is the path separator in configuration
                	// keys. Stored names therefore use '.' again.
                	bName = replaceAfter(bName, ';', '.', Settings.categorySeparator);
                    if (( boardName == null) || (bName.equals(boardName))) {
                    	getBoards().put(bName, new BoardObj(getPlugin(), bName));
                    }
                }
            }
        }
        return rc;
    }
    
    // load categories:

    /**
     * Loads the category data from the categories.yml file into memory.
     * @return <code>Boolean</code> indicating whether successful or not
     */
    public Boolean loadCategories() {
        return loadCategories(null);
    }

    /**
     * Loads the category data for the named category from the categories.yml file into memory.
     * @param categoryName <code>String</code> specifying which category to load
     * @return <code>Boolean</code> indicating whether successful or not
     */
    public Boolean loadCategories(String categoryName) {
        Boolean rc  = getCategoriesFile().reloadConfig();
        if (rc) {
            ConfigurationSection csect = getCategoriesFile().getConfig().getConfigurationSection("categories");
            if (csect != null) {
            	// As with boards, the map is emptied only when no category is named, so a named
            	// reload replaces just that category.
            	if (categoryName == null) getCategories().clear();
                for(String cname : csect.getKeys(false)) {
                    if (( categoryName == null) || (cname.equals(categoryName))) {
                    	getCategories().put(cname, new CategoryObj(getPlugin(), cname));
                    }
                }
            }
        }
        return rc;
    }
    
    // load sets:
    
    /**
     * Loads the sets data from the sets.yml file into memory.
     * @return <code>Boolean</code> indicating whether successful
     */
    public Boolean loadSets() {
        Boolean rc  = getSetsFile().reloadConfig();
        if (rc) {
            ConfigurationSection csect = getSetsFile().getConfig().getConfigurationSection("sets");
            if (csect != null) {
            	// A set is kept only if every board it lists is already loaded, so boards must be
            	// loaded before sets.
            	getSets().clear();
                for(String setName : csect.getKeys(false)) {
                    String set = getSetsFile().getConfig().getString("sets." + setName + "." + "setlist");
                    if (isSetValid(set)) {
                    	getSets().put(setName, new SetObj(getPlugin(), setName));
                    }
                }
            }
        }
        return rc;
    }
    
    public Boolean loadDefaultLocale() {
        Boolean rc = false;
		try {
	        String fileName = "sblocale_" + Settings.default_locale + ".yml";
	        // Any failure, including a missing locale file, is swallowed by the empty catch and
	        // reported only as a false return.
	        FileAccessor localeFile = (FileAccessor) getLocaleFiles().get(fileName);
	        localeFile.checkSyntax();
	        LocaleObj localeObj = new LocaleObj(getPlugin(), Settings.default_locale);
	        // The non-short-circuit & means a null map throws here. The catch below then leaves rc
	        // false, and the locale is not registered.
	        rc = (localeObj.getMap() != null) & !localeObj.getMap().isEmpty();
	        getLocaleStrings().put(Settings.default_locale, localeObj);
	        getLocaleNames().clear();
	        getLocaleNames().putAll(localeFile.getLocaleNamesFromFiles());
	    }
	    catch (Exception e) {
        }
        return rc;
    }
    
    /**
     * Loads all localization preferences for online players.
     * @return <code>Boolean</code> indicating whether successful
     */
    public Boolean loadPlayerLocales() {
    	// Clears every cached locale so that the default locale and the online players' locales
    	// are rebuilt from the files.
    	getLocaleStrings().clear();
    	loadDefaultLocale();
        return loadPlayerLocales(null);
    }

    /**
     * Load localization preference for an individual player.
     * @param player <code>Player</code> to load preferences for
     * @return <code>Boolean</code> indicating whether successful
     */
    public Boolean loadPlayerLocales(Player player) {
        getPlayerLocalesFile().checkSyntax();
        Boolean rc  = getPlayerLocalesFile().reloadConfig();
        if (rc) {
            ConfigurationSection csect = getPlayerLocalesFile().getConfig().getConfigurationSection("playerlocales");
            if (csect != null) {
            	if (player != null)
            		loadLocPrefFromCSect(csect, player);
            	else
	                for (Player p : getPlugin().getServer().getOnlinePlayers()) {
	                	loadLocPrefFromCSect(csect, p);
	                }	
            }
        }
        return rc;
    }
    
    
    public void loadLocPrefFromCSect(ConfigurationSection csect, Player player) {
    	// A player with no stored preference has any in-memory preference removed, so memory
    	// mirrors the file. Each locale is loaded once and shared between players.
    	String loc = csect.getString(player.getUniqueId().toString(), null);
        if (loc != null) {
        	getLocalePreferences().put(player, loc);
        	if (getLocaleStrings().get(loc) == null)
        		getLocaleStrings().put(loc, new LocaleObj(getPlugin(), loc));
        }
        else
        	getLocalePreferences().remove(player);
    }
    
    /**
     * Sets a player's localization preference.
     * @param player <code>Player</code> to set locale for
     * @param locale <code>String</code> to use, or <code>null</code> to clear
     * preference
     */
    public void setPlayerLocale(Player player, String locale) {
    	if (locale != null)
    		getLocalePreferences().put(player, locale);
    	else 
    		getLocalePreferences().remove(player);
    	// Reloads first so that changes other writers made to the file are kept when this one key
    	// is saved.
    	getPlayerLocalesFile().reloadConfig();
    	getPlayerLocalesFile().getConfig().set("playerlocales." + player.getUniqueId().toString(), locale);
    	getPlayerLocalesFile().saveConfig();
    	// Reading back through the file keeps the in-memory preference consistent with what was
    	// saved, and loads the locale strings if they are new.
    	loadPlayerLocales(player);
    }
    
    /**
     * Clear a player's localization preference.
     * @param player <code>Player<code> to clear      
     */
    public void clearPlayerLocale(Player player) {
        setPlayerLocale(player, null);
    }


    // isSetValid:
    
    /**
     * Check that a set exists and contains only existing boards.
     * @param set  <code>String</code> set to check
     * @return <code>Boolean</code> indicating whether set is valid
     */
    public Boolean isSetValid(String set) {
        return isSetValid(set, null);
    }

    /**
     * Check that a set exists and contains only existing boards.
     * @param set  <code>String</code> set to check
     * @param player <code>Player</code> to send error message to (only if an
     * invalid set or board is found)
     * @return <code>Boolean</code> indicating whether set is valid
     */
    public Boolean isSetValid(String set, Player player) {
        // A null set is invalid. Board names are separated by single spaces, and the first unknown
        // name stops the check and is reported once.
        Boolean rc = false;
        if (( set != null)) {
            rc = true;
            String[] boards = set.split(" ");
            for (String boardName : boards) {
                if (!getBoards().containsKey(boardName)) {
                    if (player != null)
                        player.sendMessage(getCore().translate("commandmsg202", player, true, boardName));
                    else
                        getLogger().info(ChatColor.RED + "SignBoard attempted to load a board set containing an invalid boardname: " + boardName);
                    rc = false;
                    break;
                }
            }
        }
        return rc;
    }

    
    // loadSign:
    
    public void loadSign(Sign sign) {
    	if (( sign !=null ))
    		if ((!getSigns().containsKey(sign))) {
    			// The key format world.X_Y_Z must match the one built in buildSignsToLoad. Each
    			// pending sign is created once and then dropped from the pending list.
    			String key = sign.getBlock().getWorld().getName() + "." + sign.getX() + "_" + sign.getY() + "_" + sign.getZ();
    			if (getSignsToLoad().contains(key)) {
    				getCore().log("Loading sign " + key, "file", "debug");
    				createSign(sign);
    				getSignsToLoad().remove(key);
    			}
    		}
    }
    
    public void loadSignsAll() {
	    ConfigurationSection cSect = getAttachFile().getConfig().getConfigurationSection("attachments");
	    if (cSect != null) {
	      getCore().log("-----------------------", "file", "debug");
	      getCore().log("began loadSignsAll", "file", "debug");
	      for (String worldName : cSect.getKeys(false)) {
	        if (worldName != null) {
	          getCore().log(". world " + worldName, "file", "debug");
	          ConfigurationSection wSect = getAttachFile().getConfig().getConfigurationSection("attachments." + worldName); 
	          if (wSect != null) {
	            for (String addr : wSect.getKeys(false)) {
		          getCore().log(".. addr " + addr, "file", "debug");
	              if (getCore().isAddress(addr)) {
		          	int X = Integer.valueOf(addr.split("_")[0]).intValue();
		            int Y = Integer.valueOf(addr.split("_")[1]).intValue();
		            int Z = Integer.valueOf(addr.split("_")[2]).intValue();
		            getCore().log(".. checking world " + worldName, "file", "debug");
		            // The world is loaded from disk if its folder exists under the world container
		            // but is not loaded yet, so its stored signs can be attached.
		            World world = Bukkit.getServer().getWorld(worldName);
		            if (( world == null )) {
		              File file = new File(Bukkit.getServer().getWorldContainer(), worldName);
		              if (file.exists()) {
		                Bukkit.getServer().createWorld(new WorldCreator(worldName));
		                world = Bukkit.getServer().getWorld(worldName);
		              } 
		            } 
		            if (( world != null )) {
		              getCore().log("... found world", "file", "debug");
		              Block bl = world.getBlockAt(X, Y, Z);
		              if (( bl != null )) {
		                // A stored address whose block is no longer any kind of sign is skipped
		                // here, not removed.
		                if (bl.getType().name().contains("SIGN")) {
			              getCore().log(".... found sign", "file", "debug");
		                  Sign sign = (Sign)bl.getState();
		                  if (
		                    !getSigns().containsKey(sign)) {
		                	getCore().log("..... creating sign " + X + "," + Y + "," + Z, "file", "debug");
		                    createSign(sign);
		                  } 
		                } 
		              } 
		            } 
	              } 
	            } 
	          } 
	        } 
	      } 
	    } 
    }
  
    // buildSignsToLoad:
    
    public Boolean buildSignsToLoad() {
		Boolean rc  = getAttachFile().reloadConfig();
		if (rc) {
	        // Both the pending list and the live sign map are reset together, so signs are
	        // recreated lazily through loadSign. This happens only when the attachments file
	        // reloaded successfully.
	        getSignsToLoad().clear();
	        getSigns().clear();
	        ConfigurationSection cSect = getAttachFile().getConfig().getConfigurationSection("attachments");
	        if (cSect != null) {
	            for (String worldName : cSect.getKeys(false)) {
	                if (worldName != null) {
	                    ConfigurationSection wSect = getAttachFile().getConfig().getConfigurationSection("attachments." + worldName);
	                    if ( wSect != null) {
		                    for (String addr : wSect.getKeys(false)) {
		                        if (getCore().isAddress(addr)) {
		    			            int X = Integer.valueOf(addr.split("_")[0]).intValue();
		    			            int Y = Integer.valueOf(addr.split("_")[1]).intValue();
		    			            int Z = Integer.valueOf(addr.split("_")[2]).intValue();
		    			            // The coordinates are parsed and re-printed so the key is in a
		    			            // normal form, for example "007" becomes "7". This keeps it
		    			            // equal to the key loadSign builds from the sign.
		    			            getSignsToLoad().add(worldName + "." + X + "_" + Y + "_" + Z);
		                        }
		                    }
	                    }
	                }
	            }
	        }
		}
		getCore().log(">>>>>>>>>>>>>>>>>>>>>>>", "file", "debug", false);
		getCore().log("New SIGNSTOLOAD list", "file", "debug", false);
		for (String chk : getSignsToLoad())
			getCore().log(chk,"file", "debug", false);   
		getCore().log("<<<<<<<<<<<<<<<<<<<<<<<", "file", "debug", false);
		return rc;
    }
    
    
    // checkEntityFile:
    
    /**
     * check the entities.yml file on startup/reload.
     * @return <code>Boolean</code> indicating whether file was valid.
     */
    public Boolean checkEntityFile() {
        return getEntitiesFile().reloadConfig();
    }

    // loadEntity:
    
    /**
     * load individual entity from the entities.yml file into memory.
     * @param entity <code>LivingEntity</code> to load
     */
    public void loadEntity(LivingEntity entity) {
        // Reloads the file on every call, so each entity load reads the file from disk.
        getEntitiesFile().reloadConfig();
        String entry = getEntitiesFile().getConfig().getString("entities." + entity.getUniqueId());
        if (entry != null)
        	getEntities().put(entity, new EntityObj(getPlugin(), entity));
    }


    // createEntity:

    /**
     * Create new entity and attach indicated board.
     * @param entity <code>LivingEntity</code> to attach to
     * @param bsName <code>String</code> specifying name of board or set to attach
     */
    public void createEntity(LivingEntity entity, String bsName) {
        if (bsName != null)
        	if (getBoards().get(bsName) != null)
        		createEntity(entity, getBoards().get(bsName));
        	else if (getSets().get(bsName) != null)
                createEntity(entity, getSets().get(bsName));
    }
    
    /**
     * Create new entity and attach indicated board.
     * @param entity <code>LivingEntity</code> to attach to
     * @param bs <code>BoardObj</code>(to attach) or <code>SetObj</code>
     * (to attach)
     */
    public void createEntity(LivingEntity entity, Object bs) {
    	// An entity that already has an object is left unchanged. If bs is neither a board nor a
    	// set, no object is created and the following get returns null.
    	if (( getEntities().get(entity) == null ) && ( bs != null)) {    			
    		String bsName = null;
	    	if (bs instanceof BoardObj) {
	    		bsName = ((BoardObj) bs).name();
	    		getEntities().put(entity, new EntityObj(getPlugin(), entity));
	    	}
	    	else if (bs instanceof SetObj) {
	    		bsName = ((SetObj) bs).name();
	    		getEntities().put(entity, new EntityObj(getPlugin(), entity));
	    	}
	    	getEntities().get(entity).attach(bsName);
    	}
    }
    
    /**
     * Delete an entity.
     * @param entity <code>LivingEntity</code> to be deleted
     */
    public void deleteEntity(LivingEntity entity) {
        EntityObj entityObj = getEntities().get(entity);
        if (entityObj != null) {
        	// Quick boards are named "[Q" + world + coordinates. A quick board owned by this
        	// entity is deleted with it.
        	if (entityObj.attachment().startsWith("[Q" + entity.getLocation().getWorld().getName()))
        		deleteBoard(entityObj.attachment());
    		entityObj.detach();
        }
    }

    // bsExists:
    
    /**
     * Check if a boards or set exists.
     * @param bsName <code>String</code> name of the board or set to check
     * @return <code>Boolean</code> indicating whether boards or set already
     * exists
     */
    public Boolean bsExists(String bsName) {
        Boolean rc = false;
        // Null and empty names never exist. Reserved names count as existing, so they cannot be
        // taken by new boards or sets.
        if (bsName != null  && !bsName.isEmpty()) {
        	rc = getBoards().containsKey(bsName);
            if (!rc)
            	rc = getSets().containsKey(bsName);
            if (!rc)
            	rc = checkReservedName(bsName);
        }
        return rc;
    }
    
    // categoryExists:
    
    /**
     * Check if a category exists.
     * @param categoryName <code>String</code> name of the category to check
     * @return <code>Boolean</code> indicating whether category already
     * exists
     */
    public Boolean categoryExists(String categoryName) {
        Boolean rc = false;
        if (categoryName != null && !categoryName.isEmpty()) {
        	rc = getCategories().containsKey(categoryName);
            if (!rc)
            	rc = checkReservedName(categoryName);
        }
        return rc;
    }
    
 // categoryIsInUse:
    
    /**
     * Check if a category is in use.
     * @param categoryName <code>String</code> name of the category to check
     * @return <code>Boolean</code> indicating whether category is in use
     */
    public Boolean categoryIsInUse(String categoryName) {
        Boolean rc = false;
        if (categoryName != null && !categoryName.isEmpty()) {
        	rc = getCategories().containsKey(categoryName);
            if (rc) {
            	// A category is in use when its member list is non-empty. Unknown categories are
            	// not in use.
            	rc = !getCategories().get(categoryName).getUUIDList().isEmpty();
            }
        }
        return rc;
    }
  
    // checkPlayerCategories:
    
    /**
     * Checks categories to see if player is a member.
     * @param player <code><Player</code>
     * @return <code>Boolean</code> indicating whether the categories file was reloaded
     */
     public Boolean checkPlayerCategories(Player player) {
        Boolean rc  = getCategoriesFile().reloadConfig();
        if (rc) {
            ConfigurationSection csect = getCategoriesFile().getConfig().getConfigurationSection("categories");
            if (csect != null) {
                for(String cname : csect.getKeys(false)) {
                    ArrayList<String> UUIDList = (ArrayList<String>) getCategoriesFile().getConfig().getStringList("categories." + cname + ".UUIDList");
                    for(String suuid : UUIDList) {
                        if (player.getUniqueId().toString().equals(suuid)) {
                        	// Assumes every category in the file is also in memory. A category
                        	// that is only in the file makes get return null here.
                        	getCategories().get(cname).setPlayer(player);
                        }
                    }
                }
            }
        }
        return rc;
    }

    // checkReservedName:
    
    /**
     * Check that a boardname is not reserved.
     * @param bsName to check
     * @return <code>Boolean</code> indicating whether name is reserved
     */
    public Boolean checkReservedName(String bsName) {
        // Strips one leading '[' and one trailing ']'. It then pads the name and the reserved list
        // with spaces, so only whole space-delimited words match. For example, "[Foo]" is tested
        // as " foo ". bsName must not be empty, because substring(0,1) would throw; bsExists and
        // categoryExists check for that first.
        String stripped = bsName.toLowerCase();
        if (bsName.substring(0,1).equals("["))
            stripped = stripped.substring(1, stripped.length());
        if (bsName.substring(bsName.length() - 1).equals("]"))
            stripped = stripped.substring(0, stripped.length() - 1);
        stripped = " " + stripped + " ";
        String reserved = " " + String.join(" ", Settings.reservedNames).toLowerCase() + " ";
        return reserved.contains(stripped);
    }

    // createBoard:
    
    /**
     * Create a new board and save to boards.yml file.
     * @param boardName <code>String</code> name of new board
     * @param UUID <code>String</code> UUID for owner of new board
     * @return <code>Boolean</code> indicating whether successful
     */
    public Boolean createBoard(String boardName, String UUID) {
        Boolean rc = false;
        // Rejected, with a log line, when the name is taken, reserved or empty.
        if ( (UUID != null) && (!bsExists(boardName))) {
        	BoardObj newBoard = new BoardObj(getPlugin(), boardName);
        	rc = newBoard.setDefault(UUID);
        } else {
        	getLogger().info(ChatColor.RED + "SignBoard attempted to create a board with null UUID or over existing board.");
        }
        return rc;
    }
    
    /**
     * Create a new category and save to categories.yml file.
     * @param categoryName <code>String</code> name of new category
     * @return <code>Boolean</code> indicating whether successful
     */
    public Boolean createCategory(String categoryName) {
        Boolean rc = false;
        if (getCategories().get(categoryName) == null) {
            new CategoryObj(getPlugin(), categoryName);
            // Success is judged by whether the constructor registered the category in the map, not
            // by what it returns.
            rc = (getCategories().get(categoryName) != null);
        }
        return rc;
    }
    
    /**
     * Copy an existing boardset to a new name.
     * @param oldName <code>String</code> name of the original board
     * @param newName <code>String</code> name of the new board
     * @param UUID <code>String</code> UUID of the player requesting the copy
     * @return <code>Boolean</code> indicating whether successful
     */
    public Boolean copyBoard(String oldName, String newName, String UUID) {
        Boolean rc = false;
        // Only a board can be copied; a set or a reserved name is not in the boards map.
        if (( UUID != null ) && ( getBoards().containsKey(oldName) )) {
        	BoardObj newBoard = new BoardObj(getPlugin(), newName);
        	        	
        	newBoard.setOwner(UUID);
        	newBoard.setContent(new ArrayList<String>(getBoards().get(oldName).content()));
        	// A board with empty content is neither saved nor loaded.
        	if (newBoard.content().isEmpty())
        		rc = false;
        	else {
            	rc = true;
            	newBoard.save();
            	loadBoards(newName);
        	}
        }
        return rc;
    }
    

    // deleteSet:

    /**
     * Delete a set and all attachments.
     * @param setName <code>String</code> name of set to delete
     * @return <code>Boolean</code> indicating whether successful
     */
    public Boolean deleteSet(String setName) {
        Boolean rc = false;
        SetObj set = getSets().get(setName);
        if (set != null) {
            // Signs pointing at the set are detached first, then entity entries in the file whose
            // value starts with the set name and a space.
            for (SignObj signObj: getSigns().values())
                if (
                        ( signObj.attachment() != null ) &&
                        ( signObj.attachment().equals(setName) )) {
                    signObj.detach();
                }
            if (getEntitiesFile().reloadConfig()) {
	            ConfigurationSection csect = getEntitiesFile().getConfig().getConfigurationSection("entities");
	            if (csect != null) {
	            	for (String key : csect.getKeys(false)) {
	            		String value = csect.getString(key);
	                    if (( value != null) && (value.contains(" ")) && (value.split(" ")[0].equals(setName))) {
	                    	csect.set(key,  null);
	                    	// Iterates a copy because detach may change the live entity map.
	                    	HashMap<LivingEntity, EntityObj> entCopy = new HashMap<LivingEntity, EntityObj>();
	                    	entCopy.putAll(getEntities());
	                        for(LivingEntity entity : entCopy.keySet())
	                        	if (entity.getUniqueId().toString().equals(key))
	                        		getEntities().get(entity).detach();  
	                    }	
	            	}
	            	getEntitiesFile().saveConfig();
	            }
            }
            // The file entry is removed before the in-memory entry. remove(key, value) only
            // removes the entry if it still maps to this object.
            getSetsFile().getConfig().set("sets." + setName, null);
            getSetsFile().saveConfig();
            getSets().remove(setName, set);
            rc = true;
        }
        return rc;
    }

    // deleteBoard:

    /**
     * Delete a board and all attachments.
     * @param boardName <code>String</code> name of board to delete
     * @return <code>Boolean</code> indicating whether successful
     */
    public Boolean deleteBoard(String boardName) {
        Boolean rc = false;
        BoardObj board = getBoards().get(boardName);
        if (board != null) {
            for (SignObj signObj: getSigns().values())
                if (
                        ( signObj.attachment() != null ) &&
                        ( signObj.attachment().equals(boardName) )) {
                    signObj.detach();
                }
            if (getEntitiesFile().reloadConfig()) {
	            ConfigurationSection csect = getEntitiesFile().getConfig().getConfigurationSection("entities");
	            if (csect != null) {
	            	for (String key : csect.getKeys(false)) {
	            		String value = csect.getString(key);
	                    if (( value != null) && (value.contains(" ")) && (value.split(" ")[0].equals(boardName))) {
	                    	csect.set(key,  null);
	                    	HashMap<LivingEntity, EntityObj> entCopy = new HashMap<LivingEntity, EntityObj>();
	                    	entCopy.putAll(getEntities());
	                        for(LivingEntity entity : entCopy.keySet())
	                        	if (entity.getUniqueId().toString().equals(key))
	                        		getEntities().get(entity).detach();  
	                    }	
	            	}
	            	getEntitiesFile().saveConfig();
	            }
            }
            getBoardsFile().getConfig().set("boards." + boardName, null);
            getBoardsFile().saveConfig();
            getBoards().remove(boardName, board);
            rc = true;
        }
        return rc;
    }
    
    // deleteCategory:

    /**
     * Delete a category
     * @param categoryName <code>String</code> name of category to delete
     * @return <code>Boolean</code> indicating whether successful
     */
    public Boolean deleteCategory(String categoryName) {
        Boolean rc = false;
        if (categoryName != null) {
            if (getCategories().get(categoryName) != null) {
            	getCategories().get(categoryName).delete();
                rc = true;
            }
        }
        return rc;
    }

    
    public Boolean createSign(Sign sign) {
        Boolean rc = false;
        if (sign == null ) {
            getLogger().info(ChatColor.RED + "Attempted to create a sign with null sign.");
            getCore().log("**** NULL SIGN **** ", "debug");
        }
        else {
        	SignObj signObj = new SignObj(getPlugin(), sign);
            getSigns().put(sign, signObj);
            rc = true;
        }
        return rc;
    }

    
    /**
     * Delete a sign attachment.
     * @param sign <code>Sign</code> to delete
     * @return <code>Boolean</code> indicating whether successful
     */
    public Boolean deleteSign(Sign sign) {
        Boolean rc = false;
        SignObj signObj = getSigns().get(sign);
        if (signObj != null) {
            // Must match the quick-board naming used for entities. The coordinates are cast to
            // int, so a quick board bound to this sign is deleted along with it.
            String boardName = "[Q" + sign.getLocation().getWorld().getName() + "_" + (int) sign.getLocation().getX() + "_" + (int) sign.getLocation().getY() + "_" + (int) sign.getLocation().getZ() + "]";
            if (
                   ( signObj.attachment() != null ) &&
                   ( signObj.attachment().equals(boardName) )) {
                deleteBoard(boardName);
            }
            signObj.detach();
            getSigns().remove(sign, signObj);
            rc = true;
        }
        return rc;
    }

    /**
     * Remove stored sign attachments whose block in a loaded world is no longer a sign.
     */
    public void cleanupAttachments() {
        Boolean delete = false;
        Boolean deleted = false;
        ConfigurationSection csect = getAttachFile().getConfig().getConfigurationSection("attachments");
        if (csect != null) {
            // Blocks in worlds that are not loaded are kept. Only an address in a loaded world
            // whose block is no longer a sign is removed. The file is saved only when something
            // changed.
            getAttachFile().reloadConfig();
            for (String worldName : csect.getKeys(false)) {
                Map<String, Object> signs = getAttachFile().getConfig().getConfigurationSection("attachments." + worldName).getValues(false);
                for (String addr : signs.keySet()) {
                    int X = Integer.valueOf(addr.split("_")[0]).intValue();
                    int Y = Integer.valueOf(addr.split("_")[1]).intValue();
                    int Z = Integer.valueOf(addr.split("_")[2]).intValue();
                    World w = getServer().getWorld(worldName);
                    if (w == null)
                        delete = false;
                    else {
                        delete = false;
                        Block bl = w.getBlockAt(X, Y, Z);
                        if (!bl.getType().name().contains("SIGN"))
                            delete = true;
                    }
                    if (delete) {
                        getAttachFile().getConfig().set("attachments." + worldName + "." + addr, null);
                        deleted = true;
                    }
                }
            }
            if (deleted)
                getAttachFile().saveConfig();
        }
    }
    
    public Sign signPlayerLooking(Player player) {
        return signPlayerLooking(player, null, null);
    }
    
    public Sign signPlayerLooking(Player player, Block block, BlockFace blockface) {
        Sign sign = null;
        // Ray tracing runs only when either the block or the face is missing. The face then acts
        // as the sign that a block was actually hit.
        if ((blockface == null  || block == null)) {
            RayTraceResult rayTraceResult = getCore().getPlayerTargetBlock(player, Settings.viewDistance.intValue());
            if (rayTraceResult != null) {
            	block = rayTraceResult.getHitBlock();
            	blockface = rayTraceResult.getHitBlockFace();
            }
        }
        if ((blockface != null) && (block.getType().name().contains("SIGN")))
            sign = (Sign) block.getState();
        return sign;
    }
    
    /**
     * Check to see if player is board/set owner.
     * @param bsName <code>String</code> name of board or set
     * @param player <code>OfflinePlayer</code> to check
     * @return <code>Boolean</code> indicating whether player is owner
     */
    public Boolean isBSOwnedByPlayer(String bsName, OfflinePlayer player) {
        Boolean rc = false;
        if (( bsName != null) && ( player != null )) {
            BoardObj board = getBoards().get(bsName);
            if (board != null) {
            	rc = isBSOwnedByPlayer(board, player);
            }
            else {
                SetObj set = getSets().get(bsName);
                if (set != null) {
                	rc = isBSOwnedByPlayer(set, player);
                }
            }	
        }
        return rc;
    }
    
    /**
     * Check to see if player is board/set owner.
     * @param bs <code>BoardObj</code> or <code>SetObj</code> to check
     * @param player <code>OfflinePlayer</code> to check
     * @return <code>Boolean</code> indicating whether player is owner
     */
    public Boolean isBSOwnedByPlayer(Object bs, OfflinePlayer player) {
        Boolean rc = false;
        // Anything that is not a BoardObj is cast to SetObj. An owner that is null gives false.
        if (bs instanceof BoardObj) {
        	BoardObj board = (BoardObj) bs;
            if (( board.owner() != null) && ( player != null)) {
            	rc = board.owner().getUniqueId().equals(player.getUniqueId());
            }
        }
        else {
            SetObj set = (SetObj) bs;
            if ((set.owner() != null) && ( player != null)) {
            	rc = set.owner().getUniqueId().equals(player.getUniqueId());
           }
        }
        return rc;
    }

    // isSignEditable
    
    /**
     * Checks to see if player has permission to edit the board by 
     * firing a block break event for the player, which other plugins
     * can cancel.
     * @param player <code>Player</code> to be checked
     * @return <code>Boolean</code> indicating whether player has permission
     * to edit the sign
     */
    public Boolean isSignEditable(Player player) {
       return isSignEditable(player, null);
    }
    
    /**
     * Checks to see if player has permission to edit the board by 
     * firing a block break event for the player, which other plugins
     * can cancel.
     * @param player <code>Player</code> to be checked
     * @param sign <code>Sign to check
     * @return <code>Boolean</code> indicating whether player has permission
     * to edit the sign
     */
    public Boolean isSignEditable(Player player, Sign sign) {
        Boolean rc = false;
        if (sign == null)
            sign = signPlayerLooking(player);
        if (sign != null) {
            Long lastBreak = null;
            if ((signsBrokenByPlayer.containsKey(player))
                    && (signsBrokenByPlayer.get(player).containsKey(sign))) {
                lastBreak = signsBrokenByPlayer.get(player).get(sign);
                
                rc = true;
            }
            // A successful check is cached per player and sign for 90 seconds (90000 ms). Within
            // that window it returns true without firing the events again.
            if ((lastBreak == null)
                || (  System.currentTimeMillis() - lastBreak  > 90000 )) {
                // Set before the events fire so handlers can tell this probe break apart from a
                // real one, and so they know which sign is under test.
                testBreakSign = sign;
                Block block = sign.getBlock();
                Bukkit.getServer().getPluginManager().callEvent(new PlayerAnimationEvent(player));
                // The event is only dispatched to listeners. Nothing here breaks the block; this
                // code reads only the effect on testBreakSign.
                Bukkit.getServer().getPluginManager().callEvent(new BlockBreakEvent(block, player));
                if (testBreakSign == null) {

                    rc = true;
                    // This replaces the player's whole map, so only the most recently approved
                    // sign is remembered for each player.
                    HashMap <Sign, Long> timestamp = new HashMap<Sign, Long>();
                    timestamp.put(sign, System.currentTimeMillis());
                    signsBrokenByPlayer.put(player, timestamp);
                } else {
                    rc = false;
                    // A sign that had a cached approval but now fails the check loses its cache
                    // entry. Without this, the next call would skip the events again only after
                    // the 90 seconds ran out.
                    if (lastBreak != null)
                    	signsBrokenByPlayer.get(player).remove(sign);
                }
            }
            // Always cleared afterwards, so a stale value cannot make a later check fail or affect
            // a real break.
            testBreakSign = null;
        }
        return rc;
    }
    
    public Sign playerCanBreakSign(Player player) {
        Sign sign = signPlayerLooking(player);
        if (isSignEditable(player, sign)) {
        	return sign;
        }
        else
        	return null;
    }
    
    /**
     * Walks the player's line of sight block by block. It returns the living entity, other than
     * the player, that is most directly in front of the eyes near the first block where any entity
     * qualifies. Returns null if the sight line cannot be computed or nothing qualifies.
     */
    public LivingEntity playerLookingAtLivingEntity(Player player) {
        // Used as the base threshold when an entity type is in none of the three size lists.
        Double radius = 0.96;
        LivingEntity targetEntity = null;
        Double maxDotProduct = 0.0;
        List<Block> lineSightBlocks = null;
        try {
        	lineSightBlocks = player.getLineOfSight(getTransparent("entities"), Settings.entityViewDistance);
        }
        catch (Exception e) {
        	lineSightBlocks = null;
        }
    	if (lineSightBlocks != null) {
            List<Entity> checked = new ArrayList<Entity>(); 
            for (Block block : lineSightBlocks) {
                // Only entities within 0.2 of the block centre count as being in the line of
                // sight.
                Collection<Entity> nearby = player.getWorld().getNearbyEntities(block.getLocation().add(0.5, 0.5, 0.5), 0.2, 0.2, 0.2);
                for (Entity ent : nearby) {
                    if (( ent instanceof LivingEntity ) && (!checked.contains(ent))) {
                        checked.add(ent);
                        LivingEntity entity = (LivingEntity) ent;
                        if ((entity instanceof Player) && (player.equals(entity)))
                            continue;
                        double dist = player.getEyeLocation().distance(entity.getEyeLocation());
                        Vector toEntity = (entity.getEyeLocation().toVector()).subtract(player.getEyeLocation().toVector());
                        // This is the cosine of the angle between the gaze and the direction to
                        // the entity's eyes; 1.0 means straight ahead.
                        double dotProduct = toEntity.normalize().dot(player.getEyeLocation().getDirection());
                        if (entitysmall.contains(entity.getType()))
                            radius = 1.0 - Settings.entity_small_viewradius;
                        else if (entitymedium.contains(entity.getType()))
                            radius = 1.0 - Settings.entity_medium_viewradius;
                        else if (entitylarge.contains(entity.getType()))
                                radius = 1.0 - Settings.entity_large_viewradius;
                        else
                            radius = 0.96;
                        // the allowed angle widens as the entity gets closer
                        if (
                        		( dotProduct > 0.85 )  &&
                                ( dotProduct >= radius - (0.3217445 * Math.pow(Math.E, -2.00664 * dist))) &&
                                ( dotProduct > maxDotProduct)) {
                                    targetEntity = entity;
                                    maxDotProduct = dotProduct;

                        }
                    }
                }
                // Stops at the first block that produced a target, so nearer entities win over
                // farther ones even if the farther one is better aligned.
                if (targetEntity != null)
                    break; 
            }
        }
        return targetEntity;
    }

    public String addrFromKey(String key) {
        String addr = null;
        // Returns the last dot-separated part of the key if it is a valid address. Otherwise it
        // returns null, and a key with no dot always gives null.
        int keylen = key.split("\\.").length;
        if (keylen > 1) {
            addr = key.split("\\.")[keylen - 1];
            if ((addr == null)
                    || (  addr.isEmpty() )
                    || (!getCore().isAddress(addr))) {
                addr = null;
            }
        }
        return addr;
    }

    /**
     * Null until the player has had a sign approved in isSignEditable.
     */
    public HashMap<Sign, Long> getSignsBrokenByPlayer(Player player) {
		return signsBrokenByPlayer.get(player);
	}
    
    public Sign getTestBreakSign() {
    	return testBreakSign;
    }
    
    public void setTestBreakSign(Sign sign) {
    	testBreakSign = sign;
    }
    
    /**
     * Replaces characters that follow a specified string.
     * @param srcStr to replace
     * @param oldChar to replace
     * @param newChar replacement
     * @param afterChar to search for
     * @return <code>String</code> result 
     */
    public String replaceAfter(String srcStr, char oldChar, char newChar, String afterChar) {
		// Changes oldChar to newChar only after the first occurrence of afterChar. For example,
		// replaceAfter("a;b:c;d", ';', '.', ":") gives "a;b:c.d". If afterChar is absent, the
		// input is returned unchanged.
		String target = srcStr;
		if (srcStr.indexOf(afterChar) > -1) {
			String head = srcStr.substring(0, srcStr.indexOf(afterChar)+1);		
			String tail = srcStr.substring(srcStr.indexOf(afterChar)+1);
			if (!tail.isEmpty())
				tail = tail.replace(oldChar, newChar);
			target = head + tail;
		}
		return target;
    }
    
}
