// Stand-in for the Minecraft server's Bukkit API: a written book's title, author and pages.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public class BookMeta extends ItemMeta {

    private String title;
    private String author;
    private List<String> pages = new ArrayList<String>();

    public String getTitle() {
        return title;
    }

    /**
     * Always returns true and keeps a title of any length, where Bukkit limits the title to 32
     * characters.
     */
    public boolean setTitle(String title) {
        this.title = title;
        return true;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public List<String> getPages() {
        return new ArrayList<String>(pages);
    }

    public void setPages(List<String> pages) {
        this.pages = new ArrayList<String>(pages);
    }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<String>(pages);
        return copy;
    }
}
