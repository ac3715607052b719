package io.github.bravizo.signboard;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Base for helper objects that need the plugin's shared state. Every getter forwards to the
 * SignBoard given at construction and nothing is cached here, so each call returns whatever the
 * plugin holds at that moment.
 */
public abstract class PluginDependent {

    /** Immutable plugin field that is set during construction */
    private final SignBoard signboardPlugin;

    /** Binds this object to the given plugin */
    public PluginDependent(SignBoard signboardPlugin) {
        // Null is not rejected here, and every getter would then throw NullPointerException on
        // first use.
        this.signboardPlugin = signboardPlugin;
    }

    /**
     * @return Returns {@link SignBoard} associated with this object
     */
    public final SignBoard getPlugin(){
        // The final accessors cannot be overridden, so subclasses always reach the plugin passed
        // to this constructor.
        return signboardPlugin;
    }

    /**
     * @return Returns {@link Core} associated with this object
     */
    public final Core getCore(){
        return signboardPlugin.getCore();
    }

    /**
     * @return Returns {@link Register} associated with this object
     */
    public final Register getRegister(){
        return signboardPlugin.getRegister();
    }

    /**
     * Returns MVdWAPI variable
     * @return Returns MVdWAPI variable
     */
    public final MVdwAPI getMVdwAPI(){
        return signboardPlugin.getMVdwAPI();
    }

    /**
     * Returns version of Bukkit/CraftBukkit installed
     * @return Returns version of Bukkit/CraftBukkit installed
     */
    public final String getCBVersion() {
        return signboardPlugin.getCBVersion();
    }

    // Tests version strings for Greater than or Equal to
    public Boolean getVersionGTE(String V1, String V2) {
        // The comparison rules belong to Core, and this only forwards both strings in the order
        // given.
        return signboardPlugin.getCore().versionGTE(V1, V2);
    }

    /**
     * @see org.bukkit.plugin.Plugin#getLogger()
     */
    public final Logger getLogger(){
        return signboardPlugin.getLogger();
    }

    /**
     * @see org.bukkit.plugin.Plugin#getServer()
     */
    public final Server getServer(){
        return signboardPlugin.getServer();
    }

    /**
     * @see org.bukkit.plugin.Plugin#getDataFolder()
     */
    public final File getDataFolder(){
        return signboardPlugin.getDataFolder();
    }

    /**
     * @return Returns {@link FileAccessor} associated with this object
     */
    public FileAccessor getBoardsFile() {
        return signboardPlugin.getBoardsFile();
    }

    /**
     * @return Returns {@link FileAccessor} associated with this object
     */
    public FileAccessor getSignsFile() {
        return signboardPlugin.getSignsFile();
    }

    /**
     * @return Returns {@link FileAccessor} associated with this object
     */
    public FileAccessor getAttachFile() {
        return signboardPlugin.getAttachFile();
    }

    /**
     * @return Returns {@link FileAccessor} associated with this object
     */
    public FileAccessor getVersionFile() {
        return signboardPlugin.getVersionFile();
    }

    /**
     * @return Returns {@link FileAccessor} associated with this object
     */
    public FileAccessor getActionsFile() {
        return signboardPlugin.getActionsFile();
    }

    /**
     * @return Returns mapping of {@link Player}s to their respective {@link Scoreboard}s
     */
    public HashMap<Player, Scoreboard> getSbMap() {
        return signboardPlugin.getSbMap();
    }

    /**
     * @return Returns list of blocks for each player that is currently within viewable sight
     */
    public HashMap<Player, HashMap<Block, BlockFace>> getBlockInSight() {
        return signboardPlugin.getBlockInSight();
    }

    /**
     * @return Returns the set of {@link Material}s treated as transparent for the given type
     */
    public HashSet<Material> getTransparent(String type) {
        // The type string selects which set the plugin returns, and the values it accepts are
        // defined by the plugin.
        return signboardPlugin.getTransparent(type);
    }

    /**
     * @return Returns mapping of {@link Sign}s to their {@link SignObj}s
     */
    public HashMap<Sign, SignObj> getSigns() {
        return signboardPlugin.getSigns();
    }

    /**
     * @return Returns {@link FileAccessor} associated with this object
     */
    public FileAccessor getEntitiesFile() {
        return signboardPlugin.getEntitiesFile();
    }

    /**
     * @return Returns the entity for each player that is currently within viewable sight
     */
    public HashMap<Player, LivingEntity> getentitiesInSight() {
        return signboardPlugin.getentitiesInSight();
    }

    /**
     * @return Returns mapping of {@link LivingEntity}s to their {@link EntityObj}s
     */
    public HashMap<LivingEntity, EntityObj> getEntities() {
        return signboardPlugin.getEntities();
    }

    /**
     * @return Returns mapping of board names to their {@link BoardObj}s
     */
    public TreeMap<String, BoardObj> getBoards() {
        return signboardPlugin.getBoards();
    }

    /**
     * @return Returns list of players and how to handle the next PlayerCommandEvent
     */
    public HashMap<Player, String> getPlayerAfterCmd() {
        return signboardPlugin.getPlayerAfterCmd();
    }

    public VaultEconomy getEconomy() {
      return signboardPlugin.getEconomy();
    }

}
