/*
 * Wraps one placed sign and keeps its state in three config files: board attachments under
 * attachments.<world>.<x>_<y>_<z>, click actions under actions.signs.<world>.<x>_<y>_<z>, and
 * owner records under signs.<owner uuid>.<world>.<x>_<y>_<z>. Building it with a non-null sign
 * reads the attachment and actions back from those files. Each action setter writes the actions
 * file at once. The signs file is written only by save, and only once an owner and block face have
 * been set.
 */
package io.github.bravizo.signboard;

import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;

public class SignObj extends PluginDependent {
  private Sign sign = null;
  private BoardObj attachment = null;
  private OfflinePlayer owner = null;
  private String blockface = null;
  private Boolean show_board = true;
  private Boolean give_book = false;
  private String cmd_before = null;
  private String cmd_after = null;
  private String cmd_onclick = null;
  
  public SignObj(SignBoard plugin, Sign sign) {
    super(plugin);
    if(sign != null) {
      this.sign = sign;
      load();
    }
  }
  
  public Boolean setOwner(OfflinePlayer newOwner) {
    owner = newOwner;
    return true;
  }
  
  public Boolean setBlockFace(String newBlockface) {
    Boolean rc = false;
    // Membership is a substring test on this space-separated list, so a value is accepted whenever
    // it appears anywhere inside the string.
    String faces = " NORTH NORTH_EAST EAST SOUTH_EAST SOUTH SOUTH_WEST WEST NORTH_WEST UP DOWN";
    if(faces.contains(newBlockface)) {
      rc = true;
      blockface = newBlockface;
    }
    return rc;
  }
  
  public String blockface() {
    return blockface;
  }
  
  public Boolean attachBoard(BoardObj board) {
    return attachBoard(board.name());
  }
  
  /**
   * Looks the name up in getBoards(). If nothing is found, it returns false and changes neither
   * the field nor the file. For a sign at 10,64,-3 in world "w", the stored key is
   * attachments.w.10_64_-3.
   */
  public Boolean attachBoard(String boardName) {
    Boolean rc = false;
    BoardObj board = getBoards().get(boardName);
    if(boardName != null && board != null) {
      rc = true;
      attachment = board;
      Block bl = sign.getBlock();
      getAttachFile().getConfig().set("attachments."+bl.getWorld().getName()+"."+
                                      bl.getX()+"_"+
                                      bl.getY()+"_"+
                                      bl.getZ(), boardName);
      getAttachFile().saveConfig();
    }
    return rc;
  }
  
  /**
   * Removes both the attachment entry and the whole actions subtree for this location. It then
   * puts the action fields back to the same defaults that loadActions uses when no keys exist.
   */
  public void detachBoard() {
    attachment = null;
    Block bl = sign.getBlock();
    String path = bl.getWorld().getName()+"."+
                  bl.getX()+"_"+
                  bl.getY()+"_"+
                  bl.getZ();
    getAttachFile().getConfig().set("attachments."+path, null);
    getAttachFile().saveConfig();
    getActionsFile().getConfig().set("actions.signs."+path, null);
    getActionsFile().saveConfig();
    attachment = null;
    show_board = true;
    give_book = false;
    cmd_before = null;
    cmd_after = null;
    cmd_onclick = null;
  }
  
  public void load() {
    if(sign != null) {
      // Reloads before reading so the lookup sees the file's current contents rather than an
      // earlier in-memory copy.
      getAttachFile().reloadConfig();
      String worldName = sign.getWorld().getName();
      String addr = sign.getX()+"_"+
                    sign.getY()+"_"+
                    sign.getZ();
      String boardName = getAttachFile().getConfig().getString("attachments."+worldName+"."+addr);
      // With no stored entry, the attachment field keeps its current value, which is null for a
      // fresh object.
      if(boardName != null) {
        attachment = getBoards().get(boardName);
      }
      loadActions();
    }
  }
  
  public void loadActions() {
    if(sign != null) {
      String key = "actions.signs."+sign.getWorld().getName()+"."+
                   sign.getX()+"_"+
                   sign.getY()+"_"+
                   sign.getZ();
      getActionsFile().reloadConfig();
      // Missing keys fall back to defaults: the board is shown, no book is given, and no commands
      // are set.
      show_board = getActionsFile().getConfig().getBoolean(key+".show_board", true);
      give_book = getActionsFile().getConfig().getBoolean(key+".give_book", false);
      cmd_before = getActionsFile().getConfig().getString(key+".cmd_before", null);
      cmd_after = getActionsFile().getConfig().getString(key+".cmd_after", null);
      cmd_onclick = getActionsFile().getConfig().getString(key+".cmd_onclick", null);
    }
  }
  
  public void save() {
    // All three values are needed to build the key and value. If any is missing, nothing is
    // written, including the actions.
    if(sign != null && owner != null && blockface != null) {
      Block bl = sign.getBlock();
      getSignsFile().getConfig().set(  "signs."+
                                      owner.getUniqueId().toString()+"."+
                                      sign.getWorld().getName()+"."+
                                      bl.getX()+"_"+
                                      bl.getY()+"_"+
                                      bl.getZ(), blockface);
      getSignsFile().saveConfig();
      saveActions();
    }
  }
  
  public void saveActions() {
    String key = "actions.signs." + sign.getWorld().getName() + "." +
                 sign.getX() + "_" + sign.getY() + "_" + sign.getZ();
    getActionsFile().reloadConfig();
    // Only non-default values are stored. show_board is written only when false and give_book only
    // when true, and setting a key to null removes it. For example, with give_book true and no
    // commands, only give_book: true remains under the key.
    Boolean show = null, give = null;
    if(!show_board)
      show = false;
    if(give_book)
      give = true;
    // When every field is at its default, the whole key is removed, so plain signs leave no entry
    // in the actions file.
    if ((show == null) && (give == null) && (cmd_before == null) && (cmd_after == null) && (cmd_onclick == null)) {
      getActionsFile().getConfig().set(key, null);
      getActionsFile().saveConfig();
    } else {
      getActionsFile().getConfig().set(key + ".show_board", show);
      getActionsFile().getConfig().set(key + ".give_book", give);
      getActionsFile().getConfig().set(key + ".cmd_before", cmd_before);
      getActionsFile().getConfig().set(key + ".cmd_after", cmd_after);
      getActionsFile().getConfig().set(key + ".cmd_onclick", cmd_onclick);
      getActionsFile().saveConfig();
    }
  }
  
  public OfflinePlayer owner() {
    return owner;
  }
  
  public Sign sign() {
    return sign;
  }
  
  public BoardObj attachment() {
    return attachment;
  }

  public Boolean getShowBoard() {
    return show_board;
  }
  
  public Boolean getGiveBook() {
    return give_book;
  }
  
  public String getCmdBefore() {
    return cmd_before;
  }
  
  public String getCmdAfter() {
    return cmd_after;
  }
  
  public String getCmdOnclick() {
    return cmd_onclick;
  }

  /**
   * Each setter saves straight away through saveActions, which reloads the file first and then
   * rewrites this sign's whole action key.
   */
  public void setShowBoard(Boolean sb) {
    show_board = sb;
    saveActions();
  }

  public void setGiveBook(Boolean gb) {
    give_book = gb;
    saveActions();
  }

  public void setCmdBefore(String cmd) {
    // An empty command becomes null, so its key is removed instead of storing an empty string. A
    // null argument throws on isEmpty.
    if (cmd.isEmpty())
      cmd = null;
    cmd_before = cmd;
    saveActions();
  }

  public void setCmdAfter(String cmd) {
    if (cmd.isEmpty())
      cmd = null;
    cmd_after = cmd;
    saveActions();
  }

  public void setCmdOnclick(String cmd) {
    if (cmd.isEmpty())
      cmd = null;
    cmd_onclick = cmd;
    saveActions();
  }
}
