/*
 * Links one living entity to a board or set name and keeps its action settings and its name-tag
 * state from before the board was shown. The entities file holds "entities.<uuid>" as "attachment
 * world chunkX chunkZ millis". The actions file holds the settings under
 * "actions.entities.<uuid>". Building the object with an entity loads both and writes them back at
 * once, refreshing location and time. Setters save actions straight away, and detach removes both
 * entries and drops the entity from the shared entities map.
 */
package io.github.bravizo.signboard;

import java.util.Iterator;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/* Holds the board or set attached to a living entity, its actions
 * and its original name tag state.
 */

public class EntityObj extends PluginDependent {
    // Node fields
    private LivingEntity entity;    // the entity this object tracks
    private String attachment;      // name of attachment (board or set)
    // Action fields
    private Boolean show_board;
    /**
     * Defaults to "ignore" when nothing is stored for the entity.
     */
    private String nametag;
    private Boolean give_book;
    private String cmd_before;
    private String cmd_after;
    private String cmd_onattack;
    private String cmd_onkill;
    // NameTag fields
    private Team.OptionStatus npcOriginalNTStatus = null;
    /**
     * Null means no visibility was recorded, and restore then leaves visibility alone.
     */
    private Boolean mobOriginalNTVisible = null;
    private String  entOriginalNT = null;

    public EntityObj(SignBoard signboard, LivingEntity ent) {
        super(signboard);
        entity = null;   // entity associated with this object
        attachment = null;
        show_board = true;
        nametag = "ignore";
        give_book = false;
        cmd_before = null;
        cmd_after  = null;
        cmd_onattack = null;
        cmd_onkill   = null;
        // With a null entity nothing is loaded or saved, and load, save and saveActions would fail
        // on this object.
        if (ent != null) { // if OK to proceed, load entity from file
            entity = ent;
            load();
            save();
        }
    }
    
    public void load() {
        getEntitiesFile().reloadConfig();
        String entry = getEntitiesFile().getConfig().getString(
                "entities." + entity.getUniqueId().toString());
        // Only an entry holding a space is read, and its first word is taken as the attachment;
        // otherwise attachment stays as it was.
        if (entry != null && entry.contains(" ")) {
            attachment = entry.split(" ")[0]; // first part is the board name
        }
        loadActions();
    }
    
    public void loadActions() {
        if (entity != null) {
            String key = "actions.entities." + entity.getUniqueId().toString();
            getActionsFile().reloadConfig();
            // Each missing setting falls back to its default: show the board, nametag "ignore", no
            // book, no commands.
            show_board = getActionsFile().getConfig().getBoolean(key + ".show_board", true);
            nametag = getActionsFile().getConfig().getString(key + ".nametag", "ignore");
            give_book = getActionsFile().getConfig().getBoolean(key + ".give_book",false);
            cmd_before = getActionsFile().getConfig().getString(key + ".cmd_before", null);
            cmd_after  = getActionsFile().getConfig().getString(key + ".cmd_after",  null);
            cmd_onattack = getActionsFile().getConfig().getString(key + ".cmd_onattack", null);
            cmd_onkill   = getActionsFile().getConfig().getString(key + ".cmd_onkill",   null);
        }
    }
    
    public void saveActions() {
        String key = "actions.entities." + entity.getUniqueId().toString();
        // The file is reloaded before writing, so other entries on disk are kept rather than
        // overwritten by stale cached config.
        getActionsFile().reloadConfig();
        getActionsFile().getConfig().set(key + ".show_board", show_board);
        getActionsFile().getConfig().set(key + ".nametag", nametag);
        getActionsFile().getConfig().set(key + ".give_book", give_book);
        getActionsFile().getConfig().set(key + ".cmd_before", cmd_before);
        getActionsFile().getConfig().set(key + ".cmd_after",  cmd_after);
        getActionsFile().getConfig().set(key + ".cmd_onattack", cmd_onattack);
        getActionsFile().getConfig().set(key + ".cmd_onkill",   cmd_onkill);
        getActionsFile().saveConfig();
    }
    
    public void save() {
        String worldName = entity.getLocation().getWorld().getName();
        String chunkXZ = entity.getLocation().getChunk().getX() + 
                " " + entity.getLocation().getChunk().getZ();
        String eUUID = entity.getUniqueId().toString();
        // Nothing is written to the entities file while no attachment is set, but actions are
        // still saved. An entry looks like "myboard world 3 -7 <millis>".
        if (attachment != null && eUUID != null && chunkXZ != null && worldName != null) {
            getEntitiesFile().getConfig().set("entities." + eUUID, 
                    attachment + " " + worldName + " " + chunkXZ + " "  + System.currentTimeMillis());
            getEntitiesFile().saveConfig();
        }
        saveActions();
    }
    
    /**
     * Any object that is not a board or set returns false and changes nothing.
     */
    public Boolean attach(Object bs) {
        Boolean rc = false;
        if (bs instanceof BoardObj) {
            rc = attach(((BoardObj)bs).name());
        }  // get name based on what object was sent to attach
        if (bs instanceof SetObj) {
            rc = attach(((SetObj)bs).name());
        }
        return rc;
    }
    
    /**
     * A null name returns false; otherwise the name is stored and saved without checking that such
     * a board or set exists.
     */
    public Boolean attach(String bsName) {
        Boolean rc = false;
        if (bsName != null) {
            rc = true;
            this.attachment = bsName;
            save();
        }
        return rc;
    }
    
    /**
     * This will remove the attached board and remove the entity's entries
     * from the entities and actions files.
     */
    public void detach() {
        restoreOriginalTagStatus();
        attachment = null;
        getEntitiesFile().getConfig().set("entities." + 
                entity.getUniqueId().toString(), null);
        getEntitiesFile().saveConfig();
        getActionsFile().getConfig().set("actions.entities." + 
                entity.getUniqueId().toString(), null);
        getActionsFile().saveConfig();
        // Removes this entity from the shared map, so the object should not be used afterwards.
        getEntities().remove(entity);
    }

    public String attachment() {
        return attachment;
    }
    
    /**
     * Records the custom name for every entity. For a non-player it also records name visibility.
     * For a Player entity that is not online, it records the name-tag option of the first
     * main-scoreboard team listing its name.
     */
    public void saveOriginalTagStatus(Player player) {
        entOriginalNT = entity.getCustomName();
        if (!(entity instanceof Player)) {
            mobOriginalNTVisible = entity.isCustomNameVisible();
        } else {
            if (!getServer().getOnlinePlayers().contains(entity)) {
                Scoreboard sb = getServer().getScoreboardManager().getMainScoreboard();
                for (Team t: sb.getTeams()) {
                    if (t.getEntries().contains(entity.getName())) {
                        npcOriginalNTStatus = t.getOption(Team.Option.NAME_TAG_VISIBILITY);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Only non-player entities are restored, and only fields that were recorded; team options are
     * left for callers via getSavedNameTag.
     */
    public void restoreOriginalTagStatus() {
        if (!(entity instanceof Player)) {
            if (mobOriginalNTVisible != null) {
                entity.setCustomNameVisible(mobOriginalNTVisible);
            }
            if (entOriginalNT != null) {
                entity.setCustomName(entOriginalNT);
            }
        }
    }
    
    /**
     * Puts back the name recorded by saveOriginalTagStatus, which is null if nothing was recorded.
     */
    public void showNT() {
        entity.setCustomName(entOriginalNT);
    }

    /**
     * Blanks the custom name rather than clearing it; visibility is left as it is.
     */
    public void hideNT() {
        entity.setCustomName("");
    }
    
    public Boolean getShowBoard() {return show_board;}
    public String  getShowNametag() {return nametag;}
    public String  getOriginalNT(){ return entOriginalNT;}
    public Team.OptionStatus getSavedNameTag() {return npcOriginalNTStatus;}
    public Boolean getGiveBook() {return give_book;}
    public String  getCmdBefore() {return cmd_before;}
    public String  getCmdAfter()  {return cmd_after;}
    public String  getCmdOnattack() {return cmd_onattack;}
    public String  getCmdOnkill()   {return cmd_onkill;}

    public void setShowBoard(Boolean sb) {
        show_board = sb;
        saveActions();
    }

    public void setShowNametag(String nt) {
        nametag = nt;
        saveActions();
    }
    
    public void setGiveBook(Boolean gb) {
        give_book = gb;
        saveActions();
    }
 
    public void setCmdBefore(String cmd) {
        // An empty command is stored as null, which removes the key from the actions file; a null
        // argument throws NullPointerException here.
        if (cmd.isEmpty()) {cmd = null;}
        cmd_before = cmd;
        saveActions();
    }
    
    public void setCmdAfter(String cmd) {
        if (cmd.isEmpty()) {cmd = null;}
        cmd_after = cmd;
        saveActions();
    }
    
    public void setCmdOnattack(String cmd) {
        if (cmd.isEmpty()) {cmd = null;}
        cmd_onattack = cmd;
        saveActions();
    }
    
    public void setCmdOnkill(String cmd) {
        if (cmd.isEmpty()) {cmd = null;}
        cmd_onkill = cmd;
        saveActions();
    }

}
