/*
 * Holds one sign's attachment to a board or set name and its action settings, kept in two config
 * files under a key built from the sign's world name and x_y_z coordinates. For example, a sign at
 * 10, 64, -5 in world "world" uses attachments.world.10_64_-5 and actions.signs.world.10_64_-5.
 * The constructor loads both when given a sign, and every setter writes through saveActions at
 * once, so the fields and the actions file stay in step. detach clears both entries and restores
 * the defaults that loadActions uses.
 */
package io.github.bravizo.signboard;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;

public class SignObj extends PluginDependent {
	private Sign sign = null;
	private String attachment = null;
	private Boolean show_board = true;
	private Boolean give_book = false;
	private String cmd_before = null;
	private String cmd_after = null;
	private String cmd_onclick = null;
	private String cmd_onshiftclick = null;
	private String cmd_onrightclick = null;
	private String cmd_onrightshiftclick = null;

	/**
	 * With a null sign nothing is loaded and all fields keep their defaults.
	 */
	public SignObj(SignBoard plugin,Sign sign) {
		super(plugin);
		if (sign != null) {
			this.sign = sign;
			load();
		}
	}

	/**
	 * Accepts a BoardObj or SetObj and attaches it by its name; any other object returns false and
	 * changes nothing.
	 */
	public Boolean attach(Object bs) {
		Boolean rc = false;
		if (bs instanceof BoardObj) {
			rc = attach(((BoardObj) bs).name());
		}
		if (bs instanceof SetObj) {
			rc = attach(((SetObj) bs).name());
		}
		return rc;
	}

	public Boolean attach(String bsName) {
		Boolean rc = false;
		// Only the name of an existing board or set is attached and saved; otherwise the current
		// attachment is kept and false is returned.
		if (bsName != null && (getBoards().get(bsName) != null || getSets().get(bsName) != null)) {
			rc = true;
			this.attachment= bsName;
			Block bl = sign.getBlock();
			getAttachFile().getConfig().set("attachments." + bl.getWorld().getName() + "." + bl.getX() + "_" + bl.getY() + "_" + bl.getZ(),bsName);
			getAttachFile().saveConfig();
		}
		return rc;
	}

	/**
	 * Removes the attachment and actions entries from their files and resets the fields to the
	 * defaults of loadActions: board shown, no book, no commands.
	 */
	public void detach() {
		this.attachment = null;
		Block bl = sign.getBlock();
		String path = bl.getWorld().getName() + "." + bl.getX() + "_" + bl.getY() + "_" + bl.getZ();
		getAttachFile().getConfig().set("attachments." + path,null);
		getAttachFile().saveConfig();
		getActionsFile().getConfig().set("actions.signs." + path,null);
		getActionsFile().saveConfig();
		this.attachment = null;
		this.show_board = true;
		this.give_book = false;
		this.cmd_before = null;
		this.cmd_after = null;
		this.cmd_onclick = null;
		this.cmd_onshiftclick = null;
		this.cmd_onrightclick = null;
		this.cmd_onrightshiftclick = null;
	}

	public void load() {
		if (this.sign != null) {
			// Reloads from disk before reading, so the value reflects the saved file; when no
			// entry exists, the attachment field is left as it was.
			getAttachFile().reloadConfig();
			String worldName = this.sign.getWorld().getName();
			String addr = this.sign.getX() + "_" + this.sign.getY() + "_" + this.sign.getZ();
			String bsName = getAttachFile().getConfig().getString("attachments." + worldName + "." + addr);
			if (bsName != null) {
				this.attachment = bsName;
			}
			loadActions();
		}
	}

	public void loadActions() {
		if (this.sign != null) {
			String key = "actions.signs." + this.sign.getWorld().getName() + "." + this.sign.getX() + "_" + this.sign.getY() + "_" + this.sign.getZ();
			getActionsFile().reloadConfig();
			// Missing keys fall back to show_board true, give_book false and null commands, the
			// same values saveActions leaves unwritten.
			this.show_board = getActionsFile().getConfig().getBoolean(key + ".show_board",true);
			this.give_book = getActionsFile().getConfig().getBoolean(key + ".give_book",false);
			this.cmd_before = getActionsFile().getConfig().getString(key + ".cmd_before",null);
			this.cmd_after = getActionsFile().getConfig().getString(key + ".cmd_after",null);
			this.cmd_onclick = getActionsFile().getConfig().getString(key + ".cmd_onclick",null);
			this.cmd_onshiftclick = getActionsFile().getConfig().getString(key + ".cmd_onshiftclick",null);
			this.cmd_onrightclick = getActionsFile().getConfig().getString(key + ".cmd_onrightclick",null);
			this.cmd_onrightshiftclick = getActionsFile().getConfig().getString(key + ".cmd_onrightshiftclick",null);
		}
	}

	public void saveActions() {
		String key = "actions.signs." + this.sign.getWorld().getName() + "." + this.sign.getX() + "_" + this.sign.getY() + "_" + this.sign.getZ();
		// Reloads before writing, so the file's other entries are taken from disk when it is
		// saved.
		getActionsFile().reloadConfig();
		// Booleans are stored only when they differ from their defaults; a default becomes null,
		// and setting null removes the key.
		Boolean show = null;
		Boolean give = null;
		if (!this.show_board){
			show = false;
		}
		if (this.give_book) {
			give = true;
		}
		// With every value at its default, the whole entry for the sign is removed; for example,
		// show_board true, give_book false and no commands leave no actions.signs entry for that
		// sign.
		if (show == null && give == null && this.cmd_before == null && this.cmd_after == null && this.cmd_onclick == null && this.cmd_onshiftclick == null && this.cmd_onrightclick == null && this.cmd_onrightshiftclick == null) {
			getActionsFile().getConfig().set(key,null);
			getActionsFile().saveConfig();
		}
		else {
			getActionsFile().getConfig().set(key + ".show_board",show);
			getActionsFile().getConfig().set(key + ".give_book",give);
			getActionsFile().getConfig().set(key + ".cmd_before",this.cmd_before);
			getActionsFile().getConfig().set(key + ".cmd_after",this.cmd_after);
			getActionsFile().getConfig().set(key + ".cmd_onclick",this.cmd_onclick);
			getActionsFile().getConfig().set(key + ".cmd_onshiftclick",this.cmd_onshiftclick);
			getActionsFile().getConfig().set(key + ".cmd_onrightclick",this.cmd_onrightclick);
			getActionsFile().getConfig().set(key + ".cmd_onrightshiftclick",this.cmd_onrightshiftclick);
			getActionsFile().saveConfig();
		}
	}

	public Sign sign() {
		return this.sign;
	}

	public String attachment() {
		return this.attachment;
	}

	public Boolean getShowBoard() {
		return this.show_board;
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

	public String getCmdOnClick() {
		return this.cmd_onclick;
	}

	public String getCmdOnShiftClick() {
		return this.cmd_onshiftclick;
	}

	public String getCmdOnRightClick() {
		return this.cmd_onrightclick;
	}

	public String getCmdOnRightShiftClick() {
		return this.cmd_onrightshiftclick;
	}

	public void setShowBoard(Boolean sb) {
		this.show_board = sb;
		saveActions();
	}

	public void setGiveBook(Boolean gb) {
		this.give_book = gb;
		saveActions();
	}

	/**
	 * An empty string is stored as null, so clearing a command removes its key and lets
	 * saveActions drop the whole entry when nothing else is set; the other command setters follow
	 * the same rule.
	 */
	public void setCmdBefore(String cmd) {
		if (cmd.isEmpty()) {
			cmd = null;
		}
		this.cmd_before = cmd;
		saveActions();
	}

	public void setCmdAfter(String cmd) {
		if (cmd.isEmpty()) {
			cmd = null;
		}
		this.cmd_after = cmd;
		saveActions();
	}

	public void setCmdOnClick(String cmd) {
		if (cmd.isEmpty()) {
			cmd = null;
		}
		this.cmd_onclick = cmd;
		saveActions();
	}

	public void setCmdOnRightClick(String cmd) {
		if (cmd.isEmpty()) {
			cmd = null;
		}
		this.cmd_onrightclick = cmd;
		saveActions();
	}

	public void setCmdOnShiftClick(String cmd) {
		if (cmd.isEmpty()) {
			cmd = null;
		}
		this.cmd_onshiftclick = cmd;
		saveActions();
	}

	public void setCmdOnRightShiftClick(String cmd) {
		if (cmd.isEmpty()) {
			cmd = null;
		}
		this.cmd_onrightshiftclick = cmd;
		saveActions();
	}
}
