/*
 * Keeps one named board, an ordered list of text lines plus an owning player, in the boards config
 * under "boards.<name>", and can render it as a written book for a player. Index 0 of the list is
 * the top (title) line, while line numbers given to insertLine count up from the bottom. save()
 * writes the board to disk and registers it in the getBoards() map; rename() rewrites matching
 * attachments and removes the old entry. The usage counters only read the attachments and entities
 * configs.
 */
package io.github.bravizo.signboard;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class BoardObj extends PluginDependent {

  private String boardName = null;
  /**
   * Initial capacity matches the sixteen lines setDefault writes.
   */
  private ArrayList<String> content = new ArrayList<>(16);
  private OfflinePlayer owner = null;

  public BoardObj(SignBoard plugin, String name) {
    super(plugin);
    if (name != null) {
      boardName = name;
      load();
    }
  }

  public void load() {
    // Reloads first so the board reflects the file on disk; a board with no entry loads an empty
    // list.
    getBoardsFile().reloadConfig();
    content = (ArrayList<String>) getBoardsFile().getConfig()
        .getStringList("boards." + boardName + ".content");
    String ownerUUID =
        getBoardsFile().getConfig().getString("boards." + boardName + ".owner", null);
    // A missing owner key leaves owner unchanged and a malformed UUID is swallowed, so a broken
    // entry gives an ownerless board, which save() then refuses to write.
    if (ownerUUID != null) {
      UUID oUUID = null;
      try {
        oUUID = UUID.fromString(ownerUUID);
      } catch (Exception e) {
        // invalid UUID: owner stays unset
      }
      if (oUUID != null) {
        owner = Bukkit.getOfflinePlayer(oUUID);
      }
    }
  }

  /**
   * Returns false and writes nothing unless there is an owner and at least one line. On success
   * the board is also put into the board map under its current name, which rename() relies on.
   */
  public Boolean save() {
    Boolean rc = false;
    if (owner != null && !content.isEmpty()) {
      getBoardsFile().getConfig()
          .set("boards." + boardName + ".owner", owner.getUniqueId().toString());
      getBoardsFile().getConfig().set("boards." + boardName + ".content", content);
      getBoardsFile().saveConfig();
      getBoards().put(boardName, this);
      rc = true;
    }
    return rc;
  }

  public Boolean setDefault(String ownerUUID) {
    Boolean rc = false;
    // Only a fresh board (no owner, no lines) is filled; index 0 is the title, matching "line16"
    // in the help text.
    if (owner == null && content.isEmpty()) {
      content.add(0, "&a===== " + boardName + " =====");
      content.add(1, "&r");
      content.add(2, "&eThis is your new board!!!!");
      content.add(3, "&r");
      content.add(4, "To edit a board, use the command");
      content.add(5, "&b/sb board [board] lineX [text]");
      content.add(6, "where X is a line number, 1-16");
      content.add(7, "&r");
      content.add(8, "&cImportant:");
      content.add(9, "Boards must have at least &a2 lines");
      content.add(10, "You can use standard color codes");
      content.add(11, "The title line (top) is line16");
      content.add(12, "No 2 lines can be identical.");
      content.add(13, "&r");
      content.add(14, "&r");
      content.add(15, "&r");
      // UUID.fromString throws on a malformed string after the default lines are already added, so
      // they stay in place without an owner.
      owner = Bukkit.getOfflinePlayer(UUID.fromString(ownerUUID));
      rc = owner != null;
      save();
    }
    return rc;
  }

  /**
   * Returns the live list, so edits made through it are written by the next save() or
   * insertLine().
   */
  public ArrayList<String> content() {
    return this.content;
  }

  /**
   * Clears the old list before dropping it, so anyone still holding the list from content() sees
   * it emptied; the same list passed back is kept as it is.
   */
  public void setContent(ArrayList<String> newContent) {
    if (newContent != this.content) {
      this.content.clear();
    }
    this.content = newContent;
  }

  public String name() {
    return this.boardName;
  }

  public OfflinePlayer owner() {
    return this.owner;
  }

  /**
   * Counts entries at any depth under "attachments" whose value contains the board name as a
   * substring, so a board "ab" also counts entries naming "abc"; returns 0 without the section.
   */
  public Integer signUsageCnt() {
    Integer count = 0;
    ConfigurationSection csect = getAttachFile().getConfig().getConfigurationSection("attachments");
    if (csect != null) {
      for (String key : csect.getKeys(true)) {
        if (csect.getString(key).contains(this.boardName)) {
          count++;
        }
      }
      return count;
    }
    return count;
  }

  /**
   * Same substring count over the "entities" section, whose values begin with the board name.
   */
  public Integer entityUsageCnt() {
    Integer count = 0;
    ConfigurationSection csect =
        getEntitiesFile().getConfig().getConfigurationSection("entities");
    if (csect != null) {
      for (String key : csect.getKeys(true)) {
        if (csect.getString(key).contains(this.boardName)) {
          count++;
        }
      }
      return count;
    }
    return count;
  }

  public void setOwner(OfflinePlayer newOwner) {
    this.owner = newOwner;
  }

  public void setOwner(String ownerUUID) {
    this.owner = Bukkit.getOfflinePlayer(UUID.fromString(ownerUUID));
  }

  /**
   * Returns false unless oldName is the current name. The board is saved under newName first; if
   * save() refuses, the old name is put back and nothing else changes.
   */
  public Boolean rename(String oldName, String newName) {
    Boolean rc = false;
    if (oldName.equals(this.boardName) && newName != null) {
      this.boardName = newName;

      if (save()) {
        ConfigurationSection csect =
            getAttachFile().getConfig().getConfigurationSection("attachments");
        if (csect != null) {
          Set<String> attachWorlds = csect.getKeys(false);
          for (String worldName : attachWorlds) {
            Map<String, Object> signs = getAttachFile().getConfig()
                .getConfigurationSection("attachments." + worldName).getValues(true);
            for (String key : signs.keySet()) {
              String value = (String) signs.get(key);
              // Unlike the usage counters, this match is exact; the file is saved after each
              // replaced sign.
              if (value.equals(oldName)) {
                getAttachFile().getConfig()
                    .set("attachments." + worldName + "." + key, newName);
                getAttachFile().saveConfig();
              }
            }
          }
        }
        // The old entry and map key are removed only after the board exists under newName.
        getBoardsFile().getConfig().set("boards." + oldName, null);
        getBoardsFile().saveConfig();
        getBoards().remove(oldName);
        rc = true;
      } else {
        this.boardName = oldName;
      }
    }
    return rc;
  }

  public Boolean insertLine(Integer lineNbr, String line) {
    int ndxNbr = 16 - lineNbr;
    int curSize = content.size();
    if (curSize <= ndxNbr) {
      for (int i = curSize; i < ndxNbr; ++i) {
        content.add(i, "&r");
      }
      content.add(ndxNbr, line);
    } else {
      content.set(ndxNbr, line);
    }
    // Written straight to the file without save()'s owner check.
    getBoardsFile().getConfig().set("boards." + this.boardName + ".content", content);
    getBoardsFile().saveConfig();
    getBoardsFile().reloadConfig();
    return true;
  }

  /**
   * The owner must be set, as its name becomes the author. A line wraps once its width would pass
   * 18.7 or at a newline, and a page closes after 13 lines or 215 width.
   */
  public ItemStack toBook(Player player) {
    ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
    BookMeta bm = (BookMeta) book.getItemMeta();
    String pagetxt = "";
    String linetxt = "";
    ArrayList<String> pages = new ArrayList<>();
    int lines = 1;
    double lchars = 0;
    double pchars = 0;
    char chr;
    double chw;

    for (String contentline : content) {
      char prevchar = '\n';
      String cline = getCore().replaceColorCode(contentline, true);
      cline = getCore().replaceVariableCode(player, cline);
      // A typed \\n is parked as a placeholder, each remaining \n becomes a space plus line break,
      // and the placeholder returns as a literal \n.
      cline = cline.replace("\\\\n", "§~n");
      cline = cline.replace("\\n", " \n");
      cline = cline.replace("§~n", "\\n");
      // Keeps the outer two characters on each side and tests whether the middle is one repeated
      // character; the regex drops each character that appears again later, so "=====" leaves "=".
      // If chwidth gave 1.5 for it, the middle becomes (int)(15 / 1.5) = 10 copies.
      if (cline.length() > 7) {
        String first2 = cline.substring(0, 2);
        String last2 = cline.substring(cline.length() - 2, cline.length());
        String sline = cline.substring(2, cline.length() - 2);
        if (sline.length() > 2) {
          String unique = sline.trim().replaceAll("(?i)(.)(?=.*?\\1)", "");
          if (unique.length() == 1) {
            int n = (int) (15 / getCore().chwidth(unique.toCharArray()[0]));
            sline = "";
            for (int i = 1; i <= n; i++) {
              sline += unique;
            }
            cline = first2 + sline + last2;
          }
        }
      }
      // Empty or "§0" lines become a blank line; others start with a reset so colours do not leak
      // across lines.
      if (!cline.equals("§0") && !cline.isEmpty()) {
        cline = ChatColor.RESET + cline;
      } else {
        cline = "\n";
      }
      if (linetxt.length() > 0 && !linetxt.endsWith(" ")) {
        // separate from the text carried over from the previous line
        linetxt += " ";
      }
      for (int i = 0; i < cline.length(); i++) {
        chr = cline.charAt(i);
        chw = getCore().chwidth(chr);
        // A § before a valid code character, and that character itself, take no width, so
        // formatting never forces a wrap.
        if (chr == '§' && cline.length() > i + 1
            && "0123456789abcdefklmnor".contains(cline.charAt(i + 1) + "")) {
          chw = 0.0;
        } else if (prevchar == '§' && "0123456789abcdefklmnor".contains(chr + "")) {
          chw = 0.0;
        }
        if ((lchars + chw > 18.7) | (chr == '\n')) {
          // Wraps at the last pending space so words stay whole; the rest carries over and its
          // width is measured again below. With no space, or at a newline, everything pending is
          // flushed.
          int prevspace = linetxt.lastIndexOf(' ');
          if (chr != '\n' && prevspace >= 0) {
            pagetxt += linetxt.substring(0, prevspace).trim() + "\n";
            linetxt = linetxt.substring(prevspace);
            if (linetxt.length() > 0 && linetxt.charAt(0) == ' ') {
              linetxt = linetxt.substring(1);
            }
          } else {
            pagetxt += linetxt + "\n";
            linetxt = "";
          }
          lchars = 0;
          char pc = '.';
          for (int j = 0; j < linetxt.length(); j++) {
            char c = linetxt.charAt(j);
            double cw = getCore().chwidth(c);
            if (c == '§' && linetxt.length() > j + 1
                && "0123456789abcdefklmnor".contains(linetxt.charAt(j + 1) + "")) {
              cw = 0.0;
            } else if (pc == '§' && "0123456789abcdefklmnor".contains(c + "")) {
              cw = 0.0;
            }
            lchars += cw;
            pc = c;
          }
          if (lchars >= chw) {
            lchars -= chw;
          }
          lines++;
        }
        // A blank content line with nothing pending adds a second break on top of the one from the
        // wrap above.
        if (i == 0 && cline.equals("\n") && linetxt.isEmpty()) {
          pagetxt += "\n";
          lines++;
        }
        if ((lines > 13) | (pchars + chw > 215.0)) {
          pages.add(pagetxt);
          pagetxt = "";
          pchars = 0;
          lines = 0;
        }
        if (chr != '\n') {
          linetxt += chr;
          lchars += chw;
          pchars += chw;
        }
        prevchar = chr;
      }
    }

    // When the page already has 13 or more lines it is closed first, so leftover text starts a new
    // page; replacing "\n " drops the leading spaces wrapping leaves.
    if (!pagetxt.trim().isEmpty() || !linetxt.isEmpty()) {
      if (lines >= 13) {
        pagetxt = pagetxt.trim().replace("\n ", "\n");
        pages.add(pagetxt);
        pagetxt = "";
      }
      if (!linetxt.isEmpty()) {
        pagetxt += linetxt.trim() + "\n";
      }
      if (!pagetxt.trim().isEmpty()) {
        pagetxt = pagetxt.trim().replace("\n ", "\n");
        pages.add(pagetxt);
      }
    }

    bm.setPages(pages);
    bm.setAuthor(this.owner.getName());
    bm.setTitle(this.boardName);
    book.setItemMeta(bm);
    return book;
  }
}
