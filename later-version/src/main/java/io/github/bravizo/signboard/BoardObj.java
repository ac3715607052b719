package io.github.bravizo.signboard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class BoardObj extends PluginDependent {
    private String  boardName;                  // board name
    private ArrayList<String> content;          // the content as entered
    /**
     * Parallel to content, rebuilt only by translate or clearContent, so it can be stale after
     * other edits.
     */
    private ArrayList<String> translatedContent; //the content translated
    private OfflinePlayer owner;

    /**
     * With a null name nothing is read and the board stays nameless, empty and ownerless until
     * filled in.
     */
    public BoardObj(SignBoard signboard, String bName) {
        super(signboard);
        boardName = null;
        content = new ArrayList<String>(16);
        translatedContent = new ArrayList<String>(16);
        owner = null;
        if (bName != null) { // if OK to proceed, load board from file
            boardName = bName;
            load();
        }
    }
    
    public void load() {
        // Reloading first makes the values read below come from the file on disk rather than from
        // cached config.
        getBoardsFile().reloadConfig();
        String bName = getRegister().replaceAfter( // escape periods with semicolons
                boardName, '.', ';', Settings.categorySeparator);
        // The list read here replaces the current content outright, so any unsaved edits are lost.
        content = (ArrayList<String>) getBoardsFile().getConfig()
                .getStringList("boards." + bName + ".content");
        String ownerUUID = getBoardsFile().getConfig().getString(
                "boards." + bName + ".owner", null);
        if (ownerUUID != null) {
            UUID oUUID = null;
            // A malformed UUID leaves owner as it was, which is null on a freshly built object.
            try {oUUID = UUID.fromString(ownerUUID);} 
            catch (Exception ex) {} //UUID format wrong - Catch possible nul ptr exception
            if (oUUID != null) {owner = Bukkit.getOfflinePlayer(oUUID);}
        }
    }
    
    public Boolean save() {
        Boolean rc = false;   // return code
        // Returns false and writes nothing when the board has no owner or no lines, so callers
        // that ignore the result may keep an unsaved board.
        if (owner != null && !content.isEmpty()) {   // minimum fields required to save
            // Periods would otherwise split the config path into nested sections.
            String bName = boardName.replace('.', ';'); // escape periods with semicolons
            getBoardsFile().getConfig().set("boards." + bName + ".owner", 
                    owner.getUniqueId().toString());
            getBoardsFile().getConfig().set("boards." + bName + ".content", content);
            getBoardsFile().saveConfig();
            // Registering here means any successful save also makes the board visible to lookups
            // by name, including under a new name during rename.
            getBoards().put(boardName, this);
            rc = true;
        }
        return rc;
    }

    /**
     * Fills a board that is still blank with sixteen locale keys that translate later turns into
     * text; a board with an owner or any line is left untouched.
     */
    public Boolean setDefault(String ownerUUID) {
        Boolean rc = false;
        if (owner == null && content.isEmpty()) {
            content.add(0, "defaultBoardLine16");
            content.add(1, "defaultBoardLine15");
            content.add(2, "defaultBoardLine14");
            content.add(3, "defaultBoardLine13");
            content.add(4, "defaultBoardLine12");
            content.add(5, "defaultBoardLine11");
            content.add(6, "defaultBoardLine10");
            content.add(7, "defaultBoardLine09");
            content.add(8, "defaultBoardLine08");
            content.add(9, "defaultBoardLine07");
            content.add(10, "defaultBoardLine06");
            content.add(11, "defaultBoardLine05");
            content.add(12, "defaultBoardLine04");
            content.add(13, "defaultBoardLine03");
            content.add(14, "defaultBoardLine02");
            content.add(15, "defaultBoardLine01");
            // UUID.fromString throws IllegalArgumentException on a badly formed string, so callers
            // must pass a valid UUID.
            owner = Bukkit.getOfflinePlayer(UUID.fromString(ownerUUID));
            // The result reports only whether an owner was set; whether save succeeded is not
            // checked.
            rc = (owner != null);
            save();
        }
        return rc;
    }
    
    public void translate(CommandSender sender) {
        translatedContent = new ArrayList<String>(16);
        for (int i=0; i<content.size(); i++) {
            // The board name is passed as the only argument so locale text can refer to it.
            String[] arg = {boardName};
            String line = getCore().translate(content.get(i), sender, false, arg);
            // A line that is not a locale key comes back as a not-found message, so the raw line
            // is kept instead, letting boards mix keys and plain text.
            if (!line.contains("LOCALE TEXT NOT FOUND")) {
                translatedContent.add(line);
            } else {
                translatedContent.add(content.get(i));
            }
        }
    }
    
    /**
     * Leaves a single colored header line holding the board name in both lists and saves at once.
     */
    public void clearContent() {
        content = new ArrayList<String>(16);
        content.add(0, "&a===== &r" + boardName + "&a =====");
        translatedContent = new ArrayList<String>(16);
        translatedContent.add(0, "&a===== &r" + boardName + "&a =====");
        save();
    }
    
    /**
     * Returns the category parts of the name after its first separator, with the last character of
     * the name dropped; an uncategorized name gives an empty set.
     */
    public HashSet<String> getBoardCats() {
        HashSet<String> cats = new HashSet<String>();
        if (name().contains(Settings.categorySeparator)) {
            String suffix = name().substring(name().indexOf(Settings.categorySeparator)+1);
            // Drops the name's closing character. For a separator '[', "news[a[b]" gives suffix
            // "a[b]", then "a[b", split into {a, b}.
            suffix = suffix.substring(0, suffix.length() - 1);
            if (!suffix.isEmpty()) {
                // The regex is a character class holding the escaped separator, so a separator
                // such as '[' splits as itself.
                String[] catsArr = suffix.split("[\\" + Settings.categorySeparator + "]");
                for (int i=0; i<catsArr.length; i++) {
                    cats.add(catsArr[i]);
                }
            }
        }
        return cats;
    }
    
    /**
     * Returns the name itself when it has no separator. Otherwise it returns the part before the
     * first separator plus ']', or "" if no board by that root name is in the boards map.
     */
    public String getRootBoardName() {
        String rootName = name();
        if (rootName.contains(Settings.categorySeparator)) {
            rootName = rootName.substring(0, rootName.indexOf(Settings.categorySeparator)) + ']';
            BoardObj rootBoard = getBoards().get(rootName);
            if (rootBoard == null) {rootName = "";}
        }
        return rootName;
    }

    public ArrayList<String> content() {
        return content;
    }
    
    public ArrayList<String> translatedContent() {
        return translatedContent;
    }
    
    /**
     * Maps a board line number to an index: getLine(16) reads index 0, getLine(1) index 15;
     * numbers outside the filled range throw IndexOutOfBoundsException.
     */
    public String getLine(int nbr) {
        return content.get((16 - nbr));
    }
    
    public String getTranslatedLine(int nbr) {
        return translatedContent.get((16 - nbr));
    }
    
    /**
     * The old list is emptied before being replaced, so anyone still holding it sees it empty.
     */
    public void setContent(ArrayList<String> newContent) {
        content.clear();
        content = newContent;
    }
    
    public String name() {
        return boardName;
    }
    
    public OfflinePlayer owner() {
        return owner;
    }
    
    /**
     * Counts every attachment entry, at any depth, whose value contains this board's name; the
     * match is by substring, not equality.
     */
    public Integer signUsageCnt() {
        Integer count = 0;
        ConfigurationSection csect = getAttachFile().getConfig()
                .getConfigurationSection("attachments");
        if (csect != null) {
            for (String key : csect.getKeys(true)) {
                if (csect.getString(key).contains(boardName)) {
                    count++;
                }
            }
        }        
        return count;
    }
    
    /**
     * Same substring count as signUsageCnt but over the entities file.
     */
    public Integer entityUsageCnt() {
        Integer count = 0;
        ConfigurationSection csect = getEntitiesFile().getConfig()
                .getConfigurationSection("entities");
        if (csect != null) {
            for (String key : csect.getKeys(true)) {
                if (csect.getString(key).contains(boardName)) {
                    count++;
                }
            }
        }        
        return count;
    }
    
    public void setOwner(OfflinePlayer newOwner) {
        owner = newOwner;
    }
    
    public void setOwner(String ownerUUID) {
        owner = Bukkit.getOfflinePlayer(UUID.fromString(ownerUUID));
    }
    
    /**
     * Saves the board under newName, moves sign attachments from the old root to the new one when
     * the roots differ, then deletes the old entry. It returns false and keeps the old name when
     * oldName is not this board or the save fails.
     */
    public Boolean rename(String oldName, String newName) { 
        Boolean rc = false;
        String rootNewName = newName;
        if (rootNewName.contains(Settings.categorySeparator)) {
            rootNewName = rootNewName.substring(0, rootNewName.indexOf(Settings.categorySeparator)) + ']';
        }
        String rootOldName = oldName;
        if (rootOldName.contains(Settings.categorySeparator)) {
            rootOldName = rootOldName.substring(0, rootOldName.indexOf(Settings.categorySeparator)) + ']';
        }
        
        // Attachments store root names, so renaming within one root needs no sign updates.
        if (oldName.equals(boardName) && newName != null) {
            boardName = newName;
            if (save()) {
                if (!rootNewName.equals(rootOldName)) { // update only if roots are different
                    ConfigurationSection csect = getAttachFile().getConfig()
                            .getConfigurationSection("attachments");
                    if (csect != null) {
                        Set<String> attachWorlds = csect.getKeys(false); // change boardname on signs in all worlds
                        for (String worldName : attachWorlds) {
                            Map<String, Object> signs = getAttachFile().getConfig()
                                    .getConfigurationSection("attachments." + worldName).getValues(true);
                            for (String key : signs.keySet()) {
                                String value = (String) signs.get(key);
                                // Only exact matches on the old root are rewritten; values holding
                                // any other name are left as they are.
                                if (value.equals(rootOldName)) {
                                    getAttachFile().getConfig().set(
                                            "attachments." + worldName + "." + key, rootNewName);
                                    getAttachFile().saveConfig();
                                }
                            }
                        }
                    }
                }
                // delete board from file and list
                getBoardsFile().getConfig().set(
                        "boards." + oldName.replace('.', ';'), null);
                getBoardsFile().saveConfig();
                // Removed after save has already put the new name in the map, so the board is
                // never missing from it.
                getBoards().remove(oldName);
                rc = true;
            } else {
                // Restores the name so the object still matches its entry on file.
                boardName = oldName;
            }
        }
        return rc;
    }
    
    public Boolean insertLine(Integer lineNbr, String line) { 
      // Same numbering as getLine: lineNbr 14 gives index 2.
      int ndxNbr = 16 - lineNbr;
      int curSize = content.size();
      if (curSize > ndxNbr) { content.set(ndxNbr, line); }
      else {
          for (int i=curSize; i<ndxNbr; i++) {
              content.add(i, "&r");
          }
          content.add(ndxNbr, line);
      }
      save();
      return true;
    }    

    /*
     * Build a written book from the board content, wrapping lines and pages
     * by character width.
     */
    public ItemStack toBook(Player player) {
        // The owner must be set, since its name becomes the book's author below.
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta bm = (BookMeta) book.getItemMeta();
        String pagetxt = "";
        String linetxt = "";
        ArrayList<String> pages = new ArrayList<String>();
        int lines = 1;
        double lchars = 0;
        double pchars = 0;
        for (String contentline: content) {
            char prevchar = '\n';
            String cline = getCore().replaceColorCode(contentline, true);
            cline = getCore().replaceVariableCode(player, cline);
            // An escaped "\\n" is hidden behind a placeholder so that only a plain "\n" becomes a
            // real line break. The escaped form ends up as a literal "\n" in the text.
            cline = cline.replace("\\\\n", "\u00A7~n");
            cline = cline.replace("\\n", " \n");  // space before so don't break on /n
            cline = cline.replace("\u00A7~n","\\n");
            // Short lines are left alone; for longer ones the first and last two characters (often
            // color codes) are kept aside.
            if (cline.length() > 7) {  // don't do first 2 or last 2 characters
                String first2 = cline.substring(0, 2);
                String last2 = cline.substring((cline.length() - 2), cline.length());
                String sline = cline.substring(2, (cline.length() - 2));
                if (sline.length() > 2) { // don't repeat if only two characters left
                    // The regex deletes every character that occurs again later,
                    // case-insensitively, leaving one copy of each distinct character.
                    String unique = sline.trim().replaceAll("(?i)(.)(?=.*?\\1)", "");
                    if (unique.length() == 1) {
                        // A middle made of one repeated character, such as a row of '=', is
                        // rebuilt to fill a width of 15. If that character measured 1.5, it would
                        // be repeated 10 times.
                        int n = (int) (15.0 / getCore().chwidth(unique.toCharArray()[0]));
                        sline = "";
                        for (int i=1; i<=n; i++) {sline += unique;}
                        cline = first2 + sline + last2;
                    }
                }
            }
            // Empty lines, or lines holding only a color code, become a forced break; other lines
            // start with a reset so earlier formatting does not carry over.
            if (cline.equals("§0") || cline.isEmpty()) {
                cline = "\n"; // if no text, force a new line
            } else { 
                cline = ChatColor.RESET + cline; }

            // Consecutive content lines are joined by one space, so they can flow together on one
            // book line.
            if (linetxt.length() > 0 && !linetxt.endsWith(" ")) { 
                linetxt += " ";
            }
            for (int i=0; i < cline.length(); i++) {
                char chr = cline.charAt(i);
                double chw = getCore().chwidth(chr);
                // A section sign followed by a format code, and the code itself, take no width
                // because they are not drawn.
                if (chr == '§' && cline.length() > (i+1) && 
                        "0123456789abcdefklmnor".contains(cline.charAt(i+1) + "")) {chw=0;}
                if (prevchar == '§' && "0123456789abcdefklmnor".contains(chr + "")) {chw=0;}
                // A line wraps once its width would pass 18.7 or when a newline character arrives.
                if ((lchars + chw) > 18.7 | chr == '\n') {
                    int prevspace = linetxt.lastIndexOf(' ');
                    // The text after the last space moves to the next line and is measured again,
                    // so words are not split. A line with no space breaks where it is.
                    if (chr != '\n' && prevspace >= 0) {  // don't break line in middle of word
                        pagetxt += linetxt.substring(0, prevspace).trim() + '\n';
                        linetxt = linetxt.substring(prevspace);
                        if ((linetxt.length() > 0) && (linetxt.charAt(0) == ' ')) {
                            linetxt = linetxt.substring(1);
                        }
                    } else {
                        pagetxt += linetxt + '\n';
                        linetxt = "";
                    }
                    lchars = 0;
                    char pc = '.';
                    for (int j=0; j < linetxt.length(); j++) {
                        char c = linetxt.charAt(j);
                        double cw = getCore().chwidth(c);
                        if (c == '§' && linetxt.length() > (j+1) && 
                                "0123456789abcdefklmnor".contains(linetxt.charAt(j+1) + "")) {cw=0;}
                        if (pc == '§' && "0123456789abcdefklmnor".contains(c + "")) {cw=0;}
                        lchars += cw;
                        pc = c;
                    }
                    if (lchars >= chw) {
                        lchars -= chw;
                    }
                    lines ++;
                }
                // A blank content line adds an extra empty line when nothing is pending on the
                // current line.
                if (i == 0 && cline.equals("\n") && linetxt.isEmpty()) {
                    pagetxt += "\n";
                    lines ++;
                }
                // A page ends after more than 13 lines or once its summed character width would
                // pass 215.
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
                } // lines are limited by width, pages lines and chars
                prevchar = chr;
            }
        }
        // Flushes leftover text; a page that is already full is stored first so the pending line
        // starts a new page.
        if (!pagetxt.trim().isEmpty() || !linetxt.isEmpty()) {
            if (lines >= 13) {
                pagetxt = pagetxt.trim().replace("\n ", "\n");
                pages.add(pagetxt);
                pagetxt = "";
            }  // if you've filled up a page, then save off and start anew
            if (!linetxt.isEmpty()) {pagetxt += linetxt.trim() + '\n'; }
            if (!pagetxt.trim().isEmpty()) {
                pagetxt = pagetxt.trim().replace("\n ", "\n");
                pages.add(pagetxt);                
            }
        }
        bm.setPages(pages);
        bm.setAuthor("(sb)" + owner.getName());
        bm.setTitle(boardName);
        book.setItemMeta(bm);
        return book;
    }
    
}
