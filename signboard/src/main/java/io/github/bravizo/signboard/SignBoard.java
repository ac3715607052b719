package io.github.bravizo.signboard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import org.bstats.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Main plugin class. It owns every in-memory map of signs, entities, boards and per-player state
 * and hands them out through getters; shown code touches them only from events and synchronous
 * scheduler tasks on the server thread.
 */
public class SignBoard extends JavaPlugin {
    
    // Plugin data holders
    private FileAccessor signsFile; // startup checks/saves file before other classes access it
    private FileAccessor boardsFile; // startup checks/saves file before other classes access it    
    private FileAccessor configFile; // startup checks/saves file before other classes access it
    private FileAccessor attachFile; // startup checks/saves file before other classes access it    
    private FileAccessor entitiesFile; // startup checks/saves file before other classes access it  
    private FileAccessor versionFile; // startup checks/saves file before other classes access it
    private FileAccessor actionsFile; // startup checks/saves file before other classes access it 

    // Plugin vars
    private HashMap<Player,Scoreboard> sbMap;
    /**
     * Listeners look signs up with a freshly fetched getState(), so keys must match by equality,
     * not by object identity.
     */
    private HashMap<Sign,SignObj> signs;
    private HashMap<LivingEntity,EntityObj> entities;
    private TreeMap<String,BoardObj> boards;
    /**
     * A player's presence as a key here is what makes the look timer process them; the join
     * listener adds the key and the quit listener removes it.
     */
    private HashMap<Player,HashMap<Block,BlockFace>> blockInSight;
    private HashMap<Player,LivingEntity> entitiesInSight;
    private HashMap<Player,String> playerAfterCmd;
    private HashSet<Material> transparencySigns;
    private HashSet<Material> transparencyEntities;
    
    // Classes
    private Register register;
    private Core core;
    private MVdwAPI mvdwapi;
    private String cbVersion;
     
    // Optional Vault API
    private VaultEconomy vaultEconomy;

    // === On enable, prepare manager and load objects into memory
    public void onEnable() {
        // Register main classes
        core = new Core(this);   
        // Get CB version from the server version string
        cbVersion = Bukkit.getVersion();
        // Keeps the text after "(MC: " up to the first ")". Every non-digit then becomes a dot,
        // and the two replace passes shrink runs of up to four dots to one. Example: "... (MC:
        // 1.8.8)" gives "1.8.8".
        cbVersion = cbVersion.substring(cbVersion.indexOf("(MC: ")+5);
        cbVersion = cbVersion.substring(0,cbVersion.indexOf(")"));
        cbVersion = cbVersion.replaceAll("[^\\d]", ".");
        cbVersion = cbVersion.replace("..", ".");
        cbVersion = cbVersion.replace("..", ".");
        // Check version is 1.8.7 and above to be safe
        try {
            // A version older than 1.8.7, or one versionGTE cannot parse, only prints a warning;
            // startup carries on either way.
            boolean versionOK = core.versionGTE(cbVersion,"1.8.7");          
            if(versionOK==false) 
            Bukkit.getConsoleSender().sendMessage(ChatColor.YELLOW + "SignBoard has only been tested with CraftBukkit/Spigot versions 1.8.7 and above!");          
        } catch (Exception e) { Bukkit.getConsoleSender().sendMessage(ChatColor.YELLOW + 
                "Could not recognize CraftBukkit/Spigot version. SignBoard has only been tested with 1.8.7 and above!"); } 
        // Starts bstats if possible
        try { @SuppressWarnings("unused") Metrics metrics = new Metrics(this); } 
        catch (Throwable t) {
            // Throwable rather than Exception, so errors such as a missing metrics class also end
            // here instead of stopping the enable.
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "SignBoard failed to start bstats metrics." );
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "Signboard should still run fine, but this should not be happening. " +
                "Please let the developer know." ); }
        // Load/check config, boards, signs
        signsFile = new FileAccessor(this, "signs.yml"); signsFile.saveDefaultConfig(); 
        boardsFile = new FileAccessor(this, "boards.yml"); boardsFile.saveDefaultConfig(); 
        attachFile = new FileAccessor(this, "attachments.yml"); attachFile.saveDefaultConfig(); 
        entitiesFile = new FileAccessor(this, "entities.yml"); entitiesFile.saveDefaultConfig();
        versionFile = new FileAccessor(this, "version_history.yml"); versionFile.saveDefaultConfig();     
        configFile = new FileAccessor(this, "config.yml"); configFile.saveDefaultConfig(); 
        actionsFile = new FileAccessor(this, "actions.yml"); actionsFile.saveDefaultConfig();

        // Runs only after every file above exists. loadSettings must come before updateConfig,
        // which compares Settings.version with the plugin version and writes the loaded Settings
        // back into config.yml.
        loadSettings();
        updateConfig();
       
        getCommand("sb").setExecutor(new CmdHandler(this)); // tie in commands
        getServer().getPluginManager().registerEvents(new SignListener(this), this); // activate sign listeners
        register = new Register(this); // Register main manager
        vaultEconomy = new VaultEconomy(this);        
        mvdwapi = new MVdwAPI(this);
        sbMap = new HashMap<Player,Scoreboard>();
        signs = new HashMap<Sign,SignObj>();
        entities = new HashMap<LivingEntity,EntityObj>();
        boards = new TreeMap<String,BoardObj>();
        blockInSight = new HashMap<Player,HashMap<Block,BlockFace>>();
        entitiesInSight = new HashMap<Player,LivingEntity>();
        playerAfterCmd = new HashMap<Player,String>();
        transparencyEntities = core.setTransparent("entities");
        transparencySigns = core.setTransparent("signs"); 
        // Runs after every map and transparency set is created; boards load before signs.
        // loadSigns gets null here, while the world-load listener passes the world just loaded.
        register.loadBoards(); // generates boards into memory
        register.loadSigns(null); // apply signs into memory
        // Started last, once the maps it reads from exist.
        checkPlayerMove(); // starts task which checks player look and processes when something is in view  
        
        // Get any new updates 
        getServer().getScheduler().runTaskLater(this, new Runnable() {
            // Delayed 100 ticks, about 5 s at the normal 20 ticks per second, so the check runs
            // after startup has finished.
            public void run() { core.checkUpdates(); }
        }, 100L); 
        // consoleMsgsUseColor is a Boolean unboxed here; loadSettings above always gives it a
        // value through the getBoolean default.
        ChatColor msgColor = ChatColor.RESET; if(Settings.consoleMsgsUseColor) msgColor=ChatColor.YELLOW;
        Bukkit.getConsoleSender().sendMessage(msgColor + "Enabled SignBoard. Running version " + this.getDescription().getVersion());
    }

    // === On disable, report to console
    public void onDisable() {
        ChatColor msgColor = ChatColor.RESET; if(Settings.consoleMsgsUseColor) msgColor=ChatColor.YELLOW;
        Bukkit.getConsoleSender().sendMessage(msgColor + "Disabled SignBoard");
    }
     
    // === Getters
     
    // Support classes interface
    public String getCBVersion() { return cbVersion; } // Minecraft version of the server
    public Register getRegister() { return register; } // sign handling actions   
    public MVdwAPI getMVdwAPI() {return mvdwapi;} // API for MVdwPlaceholderAPI
    public Core getCore() { return core; } // core functions    
        
    
    // File data in memory (cache)
    public FileAccessor getSignsFile() { return signsFile; } // raw signs data
    public FileAccessor getAttachFile() { return attachFile; } // raw board attachments data
    public FileAccessor getEntitiesFile() { return entitiesFile; } // raw entities data 
    public FileAccessor getBoardsFile() { return boardsFile; } // boards yml
    public FileAccessor getVersionFile() { return versionFile; } // version_history yml    
    public FileAccessor getActionsFile() { return actionsFile; } // raw actions data
    
    // State data - memory data for plugin use 
    public HashMap<Player,Scoreboard> getSbMap() { return sbMap; } // scoreboards in memory    
    public HashMap<Sign,SignObj> getSigns() { return signs; } // signs in memory    
    public HashMap<LivingEntity,EntityObj> getEntities() { return entities; } // entities in memory
    public TreeMap<String,BoardObj> getBoards() { return boards; } // boards in memory
    public HashMap<Player,HashMap<Block,BlockFace>> getBlockInSight() { return blockInSight; } // block player is looking at
    public HashMap<Player,LivingEntity> getentitiesInSight() { return entitiesInSight; } // entity player is looking at
    public HashMap<Player,String> getPlayerAfterCmd() {return playerAfterCmd;} // stores temp data for commands    
    /**
     * Null or "signs" returns the sign set; any other string returns the entity set.
     */
    public HashSet<Material> getTransparent(String type) {
        if(type != null && !type.equals("signs")) return transparencyEntities;
        return transparencySigns;
    } // materials should be transparent on player look
    
    // Parent Plugin data - from a JavaPlugin object
    public File getPluginFile() { return getFile(); }

    // Vault dependency
    public VaultEconomy getEconomy() { return vaultEconomy; }
    
    // === Player looking thread 
    
    // This task is needed to detect when player looks at signs and display them when in range
    
    public void checkPlayerMove() { 
        // Synchronous timer, so processPlayerLook runs on the server thread. It only visits
        // players keyed in blockInSight, which the join listener adds.
        getServer().getScheduler().runTaskTimer(this, new Runnable() { public void run() {
        for(Player player: blockInSight.keySet())
            core.processPlayerLook(player); 
        }}, 4L, 5L); // first check after 4 ticks, then every 5 ticks (.25s)
    }
    
    // === Various functions
    
    // Clears out unnecessary signs and attachments
    public void cleanUp() {
        register.cleanupSigns(); 
        register.cleanupAttachments(); }

    // Loads in settings and uses defaults if none
    public void loadSettings() {    
        // Reload config.yml
        configFile.reloadConfig();
        // A config without a version key counts as 1.0.2, so updateConfig treats it as that
        // version and names backups after it.
        Settings.version = configFile.getConfig().getString("version","1.0.2");
        Settings.updates = configFile.getConfig().getString("updates","auto");
        Settings.consoleMsgsUseColor = configFile.getConfig().getBoolean("msg_color_onconsole",true);
        Settings.showInGameUpdateMsg = configFile.getConfig().getBoolean("msg_ingame_update_OP",true);
        Settings.viewDistance = configFile.getConfig().getInt("view_distance",5);
        Settings.featherboard = configFile.getConfig().getBoolean("featherboard_aware",true);
        Settings.cmdBefore = configFile.getConfig().getString("cmd_before","# tell {PName} about to say hey | tell {PName} hey");
        Settings.cmdAfter = configFile.getConfig().getString("cmd_after","# tell {PName} about to say bye | tell {PName} bye");
        // Set whether or not featherboard_aware is true, and left untouched when FeatherBoard is
        // absent.
        if(getServer().getPluginManager().getPlugin("FeatherBoard") != null) {        
            Settings.fbBefore =  "fb off -s";
            Settings.fbAfter =  "fb on -s";
        }
        
        Settings.entityViewDistance = configFile.getConfig().getInt("entity_view_distance",5);
        Settings.entity_small_viewradius = configFile.getConfig().getDouble("entity_small_viewradius",0.1);
        Settings.entity_medium_viewradius = configFile.getConfig().getDouble("entity_medium_viewradius",0.06);
        Settings.entity_large_viewradius = configFile.getConfig().getDouble("entity_large_viewradius",0.02);
        // Each view radius is clamped to 0.01..0.15 before updateConfig can write it back; e.g.
        // 0.2 becomes 0.15 and 0.005 becomes 0.01.
        if(Settings.entity_small_viewradius  > 0.15 ) Settings.entity_small_viewradius  = 0.15;
        if(Settings.entity_small_viewradius  < 0.01 ) Settings.entity_small_viewradius  = 0.01;
        if(Settings.entity_medium_viewradius > 0.15 ) Settings.entity_medium_viewradius = 0.15;
        if(Settings.entity_medium_viewradius < 0.01 ) Settings.entity_medium_viewradius = 0.01;
        if(Settings.entity_large_viewradius  > 0.15 ) Settings.entity_large_viewradius  = 0.15;
        if(Settings.entity_large_viewradius  < 0.01 ) Settings.entity_large_viewradius  = 0.01;
        
        // The list is changed in place below, so it must come back as a mutable ArrayList for the
        // cast and the set/add calls to work.
        Settings.reservedNames = (ArrayList<String>) configFile.getConfig().getStringList("reserved_names");
        if(Settings.reservedNames.size() != 0) {
            // Makes sure all the names for this config are lower case to make it easier to compare internally
            for(int i=0; i<Settings.reservedNames.size(); i++)
                Settings.reservedNames.set(i, Settings.reservedNames.get(i).toLowerCase());
        } else {  // Otherwise the list is empty - fill in defaults
            // Each entry is one space-separated group of names; the defaults are already lower
            // case, matching the lowercasing done for configured names.
            Settings.reservedNames.add(0,"boards board board1 board2 board3 board01 board02 board03 signs sign sign1 sign2 sign3 sign01 sign02 sign03");
            Settings.reservedNames.add(1,"one two three four five six seven eight nine ten");
            Settings.reservedNames.add(2,"1 2 3 4 5 6 7 8 9 10");
            Settings.reservedNames.add(3,"server admin all"); }
    }      
        
    
    // Compares yml to plugin version on startup and copies version history. If needed, does an auto-update.
    public void updateConfig() { 
        // Check to see if update needed.
        if( !this.getDescription().getVersion().equals(Settings.version) ) {
            // Copies new version history from plugin overwriting 
            saveResource("version_history.yml", true); 
            // Always back up the data files  
            attachFile.backup("version_"+Settings.version+"_backup");
            // Backup names carry the old version, e.g. version_1.0.2_backup when upgrading from
            // 1.0.2.
            boardsFile.backup("version_"+Settings.version+"_backup");
            entitiesFile.backup("version_"+Settings.version+"_backup");
            signsFile.backup("version_"+Settings.version+"_backup");
                
            // If auto update is set, we'll backup old file and update config.yml with any saved changes
            if(Settings.updates!=null && Settings.updates.equalsIgnoreCase("auto")) { 
                // Back up current regular config to a backup, then making new one from current jar for base
                configFile.backup("version_"+Settings.version+"_backup");
                // Order matters: the old file is backed up first, then overwritten by the jar
                // copy, then the values loadSettings read before the overwrite are set on top, so
                // user choices carry over.
                saveResource("config.yml", true);                
                // Default settings            
                configFile.getConfig().set("version",this.getDescription().getVersion()); // updates to current version
                configFile.getConfig().set("updates",Settings.updates);                
                configFile.getConfig().set("msg_ingame_update_OP",Settings.showInGameUpdateMsg);
                configFile.getConfig().set("msg_color_onconsole",Settings.consoleMsgsUseColor);       
                configFile.getConfig().set("featherboard_aware",Settings.featherboard);
                configFile.getConfig().set("cmd_before",Settings.cmdBefore);                
                configFile.getConfig().set("cmd_after",Settings.cmdAfter);        
                configFile.getConfig().set("view_distance",Settings.viewDistance);
                configFile.getConfig().set("entity_view_distance",Settings.entityViewDistance);
                configFile.getConfig().set("entity_small_viewradius",Settings.entity_small_viewradius);                
                configFile.getConfig().set("entity_medium_viewradius",Settings.entity_medium_viewradius);                
                configFile.getConfig().set("entity_large_viewradius",Settings.entity_large_viewradius);
                // Written in lowercased form, or as the four default groups when the configured
                // list was empty.
                configFile.getConfig().set("reserved_names",Settings.reservedNames); 
                configFile.saveMergeComments(); // different from normal save, preserves comments and merges
                
            // Simply backs up the config and copies a new one in place
            } else { 
                configFile.backup("version_"+Settings.version+"_backup");
                configFile.copyToNew(); }      
        }
    }    
}
