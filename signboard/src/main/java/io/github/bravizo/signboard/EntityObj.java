/*
 * Binds a living entity to one board and to per-entity action settings, each persisted in its own
 * config. The entities config stores "entities.<uuid>" as "<board> <world> <chunkX> <chunkZ>
 * <millis>", and the actions config keeps the show, nametag, book and command settings under
 * "actions.entities.<uuid>". The constructor loads both and saves straight back, refreshing
 * position and timestamp, and every setter persists the actions at once. The name tag methods
 * record the entity's tag state before it is changed so it can be put back.
 */
package io.github.bravizo.signboard;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class EntityObj extends PluginDependent {

  /**
   * A null entity skips load and save in the constructor; loadActions is the only method that
   * checks it.
   */
  private LivingEntity entity = null;
  private BoardObj attachment = null;
  private Boolean show_board = true;
  private String nametag = "ignore";
  private Boolean give_book = false;
  private String cmd_before = null;
  private String cmd_after = null;
  private String cmd_onattack = null;
  private String cmd_onkill = null;
  /**
   * Set for player-type entities that are not online players: the name-tag visibility of the first
   * main-scoreboard team listing the entity's name, and that team.
   */
  private Team.OptionStatus npcOriginalNTStatus = null;
  private Team npcOriginalNTTeam = null;
  /**
   * Mobs only; staying null until saved tells restoreOriginalTagStatus there is nothing to
   * restore.
   */
  private Boolean mobOriginalNTVisible = null;
  private String entOriginalNT = null;

  public EntityObj(SignBoard plugin, LivingEntity entity) {
    super(plugin);
    if (entity != null) {
      this.entity = entity;
      this.load();
      this.save();
    }
  }

  public void load() {
    getEntitiesFile().reloadConfig();
    String entry = getEntitiesFile().getConfig()
        .getString("entities." + entity.getUniqueId().toString());
    // Only the first space-separated token is read as the board name, so a name containing a space
    // comes back wrong; a name missing from the board map leaves no attachment.
    if (entry != null && entry.contains(" ")) {
      this.attachment = getBoards().get(entry.split(" ")[0]);
    }
    loadActions();
  }

  public void loadActions() {
    if (entity != null) {
      String key = "actions.entities." + entity.getUniqueId().toString();
      getActionsFile().reloadConfig();
      this.show_board = getActionsFile().getConfig().getBoolean(key + ".show_board", true);
      this.nametag = getActionsFile().getConfig().getString(key + ".nametag", "ignore");
      this.give_book = getActionsFile().getConfig().getBoolean(key + ".give_book", false);
      this.cmd_before = getActionsFile().getConfig().getString(key + ".cmd_before", null);
      this.cmd_after = getActionsFile().getConfig().getString(key + ".cmd_after", null);
      this.cmd_onattack = getActionsFile().getConfig().getString(key + ".cmd_onattack", null);
      this.cmd_onkill = getActionsFile().getConfig().getString(key + ".cmd_onkill", null);
    }
  }

  /**
   * Reloads before writing, so settings go on top of the file as on disk and unsaved in-memory
   * edits to it are dropped; null commands remove their keys.
   */
  public void saveActions() {
    String key = "actions.entities." + entity.getUniqueId().toString();
    getActionsFile().reloadConfig();
    getActionsFile().getConfig().set(key + ".show_board", this.show_board);
    getActionsFile().getConfig().set(key + ".nametag", this.nametag);
    getActionsFile().getConfig().set(key + ".give_book", this.give_book);
    getActionsFile().getConfig().set(key + ".cmd_before", this.cmd_before);
    getActionsFile().getConfig().set(key + ".cmd_after", this.cmd_after);
    getActionsFile().getConfig().set(key + ".cmd_onattack", this.cmd_onattack);
    getActionsFile().getConfig().set(key + ".cmd_onkill", this.cmd_onkill);
    getActionsFile().saveConfig();
  }

  public void save() {
    // For board "lobby" in world "world" at chunk 3, -7 the entry reads "lobby world 3 -7" plus
    // the current milliseconds. It is written only while a board is attached; actions are saved
    // either way.
    String worldName = this.entity.getLocation().getWorld().getName();
    String chunkXZ = this.entity.getLocation().getChunk().getX() + " " + this.entity
        .getLocation().getChunk().getZ();
    String eUUID = this.entity.getUniqueId().toString();

    if (this.attachment != null && eUUID != null && chunkXZ != null && worldName != null) {
      getEntitiesFile().getConfig().set("entities." + eUUID,
          this.attachment.name() + " " + worldName + " " + chunkXZ + " " + System
              .currentTimeMillis());
      getEntitiesFile().saveConfig();
    }
    saveActions();
  }

  public Boolean attach(BoardObj board) {
    return attach(board.name());
  }

  /**
   * Only boards already in the board map, which save() fills, can be attached; an unknown name
   * returns false and changes nothing.
   */
  public Boolean attach(String boardName) {
    Boolean rc = false;
    BoardObj board = getBoards().get(boardName);
    if (boardName != null && board != null) {
      rc = true;
      this.attachment = board;
      save();
    }
    return rc;
  }

  /**
   * Deletes both the entity entry and all its action settings, then drops the entity from the
   * getEntities() collection.
   */
  public void detach() {
    this.attachment = null;
    getEntitiesFile().getConfig().set("entities." + this.entity.getUniqueId().toString(), null);
    getEntitiesFile().saveConfig();
    getActionsFile().getConfig()
        .set("actions.entities." + this.entity.getUniqueId().toString(), null);
    getActionsFile().saveConfig();
    getEntities().remove(this.entity);
  }

  public BoardObj attachment() {
    return this.attachment;
  }

  /**
   * The custom name is recorded for every entity; mobs also record whether it is shown.
   */
  public void saveOriginalTagStatus(Player player) {
    entOriginalNT = entity.getCustomName();
    if (!(this.entity instanceof Player)) {
      mobOriginalNTVisible = entity.isCustomNameVisible();
    } else if (!getServer().getOnlinePlayers().contains(entity)) {
      Scoreboard sb = getServer().getScoreboardManager().getMainScoreboard();
      for (Team t : sb.getTeams()) {
        if (t.getEntries().contains(entity.getName())) {
          npcOriginalNTStatus = t.getOption(Team.Option.NAME_TAG_VISIBILITY);
          npcOriginalNTTeam = t;
          break;
        }
      }
    }
  }

  /**
   * Only mobs are restored, and only once their status was saved; player entities are left
   * untouched here.
   */
  public void restoreOriginalTagStatus() {
    if (!(this.entity instanceof Player) && mobOriginalNTVisible != null) {
      entity.setCustomNameVisible(mobOriginalNTVisible);
      entity.setCustomName(entOriginalNT);
    }
  }

  /**
   * Restores the saved custom name, which is null until saveOriginalTagStatus has run.
   */
  public void showNT() {
    this.entity.setCustomName(entOriginalNT);
  }

  public void hideNT() {
    // Hides the tag with an empty name rather than clearing it.
    this.entity.setCustomName("");
  }

  public Boolean getShowBoard() {
    return this.show_board;
  }

  public String getShowNametag() {
    return this.nametag;
  }

  public String getOriginalNT() {
    return this.entOriginalNT;
  }

  public Team.OptionStatus getSavedNameTag() {
    return this.npcOriginalNTStatus;
  }

  public Boolean getGiveBook() {
    return this.give_book;
  }

  public String getCmdBefore() {
    return this.cmd_before;
  }

  public String getCmdAfter() {
    return this.cmd_after;
  }

  public String getCmdOnattack() {
    return this.cmd_onattack;
  }

  public String getCmdOnkill() {
    return this.cmd_onkill;
  }

  public void setShowBoard(Boolean sb) {
    this.show_board = sb;
    saveActions();
  }

  public void setShowNametag(String nt) {
    this.nametag = nt;
    saveActions();
  }

  public void setGiveBook(Boolean gb) {
    this.give_book = gb;
    saveActions();
  }

  public void setCmdBefore(String cmd) {
    // The command must not be null; an empty string is stored as null, which removes the key on
    // save.
    if (cmd.isEmpty()) {
      cmd = null;
    }
    this.cmd_before = cmd;
    saveActions();
  }

  public void setCmdAfter(String cmd) {
    // Same empty-to-null rule as setCmdBefore.
    if (cmd.isEmpty()) {
      cmd = null;
    }
    this.cmd_after = cmd;
    saveActions();
  }

  public void setCmdOnattack(String cmd) {
    // Same empty-to-null rule; null input throws.
    if (cmd.isEmpty()) {
      cmd = null;
    }
    this.cmd_onattack = cmd;
    saveActions();
  }

  public void setCmdOnkill(String cmd) {
    // Same empty-to-null rule; null input throws.
    if (cmd.isEmpty()) {
      cmd = null;
    }
    this.cmd_onkill = cmd;
    saveActions();
  }
}
