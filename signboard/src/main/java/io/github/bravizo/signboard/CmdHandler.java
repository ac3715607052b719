/*
 * Handles the sb command for both the console and players. onCommand normalizes the first argument
 * and routes help, admin, board, sign and entity subcommands to the methods below. Those methods
 * validate the arguments, check ownership or operator status, change the shared board, sign and
 * entity maps reached through the PluginDependent getters, and reply through senderMsg. Some
 * actions must be issued twice: the cleanup command, and an operator's delete, copy or rename of
 * another player's board. The first call stores a key in cmdPending and schedules its removal 600
 * ticks later, and a matching repeat before then counts as confirmation. After most changes the
 * handler calls processPlayerLook so the player's displayed board catches up.
 */
package io.github.bravizo.signboard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Implements CommandExecutor so Bukkit calls onCommand for commands routed to it, and extends
 * PluginDependent, whose getters (getSigns, getBoards, getEntities, getRegister, getCore,
 * getPlugin) give every method here the same shared plugin state.
 */
public class CmdHandler extends PluginDependent implements CommandExecutor {
	
	/**
	 * Keys of commands waiting for a confirming repeat, shaped as name:command:board by
	 * cmdConfirmed and as name:cleanup by cleanupCmd. A key leaves the set when the command is
	 * repeated or when the task scheduled alongside it runs.
	 */
	private HashSet<String> cmdPending = new HashSet<String>();

	/**
	 * Hands the plugin to PluginDependent, which the getters used throughout this class rely on.
	 */
	public CmdHandler(SignBoard plugin) {
		super(plugin);
	}

	/**
	 * Splits on sender type first: consoles get a chain of independent checks, and players get a
	 * permission-checked switch.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {

		Boolean rc = true;

		//translate various special names
		if (args.length > 0) {
			// Plural words are folded to singular so that, for example, 'boards list' routes
			// exactly like 'board list'. The array is changed in place, so every helper that later
			// reads args[0] sees the folded, lowercased word.
			args[0] = args[0].toLowerCase().replace("boards", "board");
			args[0] = args[0].toLowerCase().replace("signs", "sign");
		}
		
		// Console branch: only help, update, reload, updateconfig, cleanup, version and 'board
		// list' are recognized here, and any other first word produces no reply at all.
		if (!(sender instanceof Player)) {

			// Console commands
			if (cmd.getName().equalsIgnoreCase("sb") && args.length == 0) {
				showHelpMenu(sender);
			}
			if (cmd.getName().equalsIgnoreCase("sb") && args.length > 0
					&& args[0].toLowerCase().equals("help")) {
				// 'help full' prints the complete listing, and 'help' followed by any other word
				// falls back to the short menu.
				if (args.length > 1 && args[1].toLowerCase().equals("full")) {
					showFullHelp(sender);
				} else {
					showHelpMenu(sender);
				}
			}
			if (cmd.getName().equalsIgnoreCase("sb") && args.length > 0
					&& args[0].toLowerCase().equals("update")) {
				getCore().checkUpdates(true);
			}
			if (cmd.getName().equalsIgnoreCase("sb") && args.length > 0
					&& args[0].toLowerCase().equals("reload")) {
				// Settings are reloaded first. The sign and board maps are then emptied before the
				// register refills them from file, so entries removed from the files do not linger
				// in memory, and boards are loaded before signs. The entity map is only cleared
				// here, not reloaded.
				getPlugin().loadSettings();
				getSigns().clear();
				getBoards().clear();
				getRegister().loadBoards();
				getRegister().loadSigns(null);
				getEntities().clear();
				senderMsg(sender,
						ChatColor.YELLOW
								+ "Reloaded plugin.yml, boards.yml, signs.yml, attachments.yml");
			}
			if (cmd.getName().equalsIgnoreCase("sb") && args.length > 0
					&& args[0].toLowerCase().equals("updateconfig")) {
				getPlugin().updateConfig();
			}
			if (cmd.getName().equalsIgnoreCase("sb") && args.length > 0
					&& args[0].toLowerCase().equals("cleanup")) {
				// cleanupCmd returns true only on the confirming second call, so the success line
				// is sent only when the cleanup actually ran.
				if (cleanupCmd(sender)) {
					senderMsg(sender,
							"signs.yml and attachments.yml were cleaned up.");
				}
			}
			if (cmd.getName().equalsIgnoreCase("sb") && args.length > 0
					&& args[0].toLowerCase().equals("version")) {
				rc = showSbVersion(args, sender);
			}
			// From the console, boardList treats the sender as allowed to see every owner, so
			// plain 'board list' already lists all players' boards.
			if (cmd.getName().equalsIgnoreCase("sb") && args.length > 0
					&& args[0].toLowerCase().equals("board") && args.length > 1
					&& args[1].toLowerCase().equals("list")) {
				rc = boardList(args, sender);
			}

		} else { // Player commands

			// Player branch. Subcommands are matched with a switch, and each case checks its own
			// permission before doing any work.
			if (cmd.getName().equalsIgnoreCase("sb")) {

				Player player = (Player) sender;
				
				// With no arguments, or with 'help' alone, the short menu is shown. 'help full'
				// shows the full listing, and 'help' with any other second word sends nothing.
				if (args.length == 0 || args[0].toLowerCase().equals("help")) {
					if (args.length > 1) {
						if (args[1].toLowerCase().equals("full")) {
							showFullHelp(sender);
						} 
					} else {
						showHelpMenu(sender);
					}
				} else {
					// args[0] was already lowercased by the folding step above, so this second
					// lowercase has no further effect.
					switch(args[0].toLowerCase()) {
					
					// Admin commands accept either the signboard.admin permission or operator
					// status.
					case "reload":
						if (player.hasPermission("signboard.admin") || player.isOp()) {
							getPlugin().loadSettings();
							getSigns().clear();
							getBoards().clear();
							getRegister().loadBoards();
							getRegister().loadSigns(null);
							getEntities().clear();
							senderMsg(sender,
									ChatColor.YELLOW
											+ "Reloaded plugin.yml, boards.yml, signs.yml, attachments.yml, actions.yml");
						} else {
							senderMsg(
									sender,"You don't have permission to run this command");
						}
						break;
						
					case "version":
						if (player.hasPermission("signboard.admin") || player.isOp()) {
							rc = showSbVersion(args, sender);
						} else {
							senderMsg(
									sender,"You don't have permission to run this command");
						}
						break;
										
					// The first call only explains the cleanup and waits for a repeat. The
					// confirmation message is sent only when the repeat actually ran the cleanup.
					case "cleanup":
						if (player.hasPermission("signboard.admin") || player.isOp()) {
							rc = cleanupCmd(sender);
							if (rc) {
								senderMsg(sender, "signs.yml and attachments.yml were cleaned up.");
							}
						} else {
							senderMsg(
									sender,"You don't have permission to run this command");
						}
						break;
						
					case "howto":
						// Unlike the admin commands, howto and variables are gated by
						// hasPermission alone, with no separate operator check.
						if (player.hasPermission("signboard.howto")) {
							showHowtoHelp(sender);
						} else {
							senderMsg(
									sender,"You don't have permission to run this command");
						}
						break;

					case "variables":
						if (player.hasPermission("signboard.variables")) {
							showVariableHelp(sender);
						} else {
							senderMsg(
									sender,"You don't have permission to run this command");
						}
						break;
												
					case "board":
						// A bare '/sb board' shows only the board block of the full help.
						if (player.hasPermission("signboard.board")) {
							if (args.length < 2) { // Short board help						
								showFullHelp(sender, "board");							
							} else {
								// Known second words select an operation. Any other word is taken
								// as a board name and handed to boardEdit, which is how '/sb board
								// [name] line3 text' reaches it.
								switch(args[1].toLowerCase()) {
								
								case "new":
									boardCreate(args, player);
									break;
								case "list":
									boardList(args, sender);
									break;
								// Copy and rename share boardRename, which reads args[1] itself to
								// tell the two apart.
								case "copy":
									boardRename(args, player);
									break;
								case "rename":
									boardRename(args, player);
									break;
								case "delete":
									boardDelete(args, player);
									break;
								default:
									boardEdit(args, player);
									break;
								}
							}
						} else {
							senderMsg(
									sender,"You don't have permission to run this command");
						}
						break;
					case "sign":
						if (player.hasPermission("signboard.sign")) {
							if (args.length < 2) { // Short sign help						
								showFullHelp(sender, "sign");							
							} else {
								// Sign subcommands act on the sign the player is looking at. Each
								// handler finds and checks that sign through signCheck.
								switch(args[1].toLowerCase()) {
								case "attach":
									signAttach(args, player);
									break;
								case "detach":
									signDetach(player);
									break;
								case "status":
									signStatus(player);
									break;
								case "show_board":
									signBoolActions(args, player);
									break;
								case "give_book":
									// Giving a board as a book needs signboard.book on top of
									// signboard.sign, and the entity branch below follows the same
									// rule.
									if (player.hasPermission("signboard.book")) {
										signBoolActions(args, player);
									} else {
										senderMsg(
												sender,"You don't have permission to run this command");
									}
									break;
								// Setting commands to run needs the extra signboard.signcmds
								// permission. All three action names share one handler, which
								// takes the action from args[1].
								case "onclick":
								case "before":
								case "after":
									if (player.hasPermission("signboard.signcmds")) {
										signCmdActions(args, player);
									} else {
										senderMsg(
												sender,"You don't have permission to run this command");
									}
									break;
								default:
									// Any other second word is tried as a lineX edit. signEdit
									// returns false when no usable sign is found or the line
									// number is rejected, and the sign help is shown after its own
									// message in that case.
									if (!signEdit(args, player)) {
										showFullHelp(sender, "sign");
									}
									break;
								}
							}
						} else {
							senderMsg(
									sender,"You don't have permission to run this command");
						}
						break;
					case "entity":
						if (player.hasPermission("signboard.entity")) {
							if (args.length < 2) { // Short entity help							
								showFullHelp(sender, "entity");							
							} else {						
								// Entity subcommands act on the living entity the player is
								// looking at, which the handlers look up through the register.
								switch(args[1].toLowerCase()) {
								case "attach":
									entityAttach(args, player);
									break;
								case "detach":
									entityDetach(args, player);
									break;
								case "status":
									entityStatus(player);
									break;
								case "show_board":
									entityBoolActions(args, player);
									break;
								case "nametag":
									entityOtherActions(args, player);
									break;
								case "give_book":
									if (player.hasPermission("signboard.book")) {
										entityBoolActions(args, player);
									} else {
										senderMsg(
												sender,"You don't have permission to run this command");
									}
									break;
								case "onattack":
								case "onkill":
								case "before":
								case "after":
									// Entity commands need signboard.entitycmds, and all four
									// action names share entityCmdActions.
									if (player.hasPermission("signboard.entitycmds")) {
										entityCmdActions(args, player);
									} else {
										senderMsg(
												sender,"You don't have permission to run this command");
									}
									break;
								default:
									showFullHelp(sender, "entity");
									break;
								}
							}
						} else {
							senderMsg(
									sender,"You don't have permission to run this command");
						}
						break;
					default:
						showFullHelp(sender);
						break;
					}
				}
			}
		}
		// The result is forced to true, so Bukkit never prints the command's usage text, whatever
		// the helpers returned along the way.
		rc = true;
		return rc;
	}

	/**
	 * Short help menu. Console senders always see the reload and version lines. Players see them,
	 * plus the cleanup line, only with signboard.admin or operator status.
	 */
	public void showHelpMenu(CommandSender sender) {
		senderMsg(sender, ChatColor.GREEN
				+ "====================================================");
		senderMsg(sender, ChatColor.GREEN + "SignBoard"
				+ ChatColor.DARK_AQUA 
				+ " expands a sign's text to the scoreboard.");
		senderMsg(sender, ChatColor.RESET + "More help at " + ChatColor.AQUA + "https://dev.bukkit.org/projects/signboard.");
		senderMsg(sender, ChatColor.YELLOW + "/sb help full " + ChatColor.RESET
				+ "- Shows long list of all SignBoard commands.");
		senderMsg(sender, ChatColor.YELLOW + "/sb howto " + ChatColor.RESET
				+ "- Step by step instructions for SignBoard.");
		senderMsg(sender, ChatColor.YELLOW + "/sb board " + ChatColor.RESET
				+ "- Cmds to create, list and edit boards.");
		senderMsg(sender, ChatColor.YELLOW + "/sb sign " + ChatColor.RESET
				+ "- Cmds to edit signs and attach/detach boards.");
		senderMsg(sender, ChatColor.YELLOW + "/sb entity " + ChatColor.RESET
				+ "- Cmds to attach/detach boards to living entities.");
		senderMsg(sender, ChatColor.YELLOW + "/sb variables " + ChatColor.RESET
				+ "- Explains how to use variables on boards.");
		if (!(sender instanceof Player)) {
			senderMsg(
					sender,
					ChatColor.AQUA
							+ "/sb reload " + ChatColor.RESET
							+ "- (OP only) reloads config.yml settings and all yml files (except entities.yml).");
			senderMsg(sender,
					ChatColor.AQUA + "/sb version <nbr>" + ChatColor.RESET
							+ "- (OP only) shows SignBoard version history.");

		} else {
			Player player = (Player) sender;
			if (sender.hasPermission("signboard.admin") || player.isOp()) {
				senderMsg(sender,
						ChatColor.AQUA + "/sb version <nbr> "
								+ ChatColor.RESET
								+ "- (OP only) shows version history.");
				senderMsg(sender,
						ChatColor.AQUA
								+ "/sb reload " + ChatColor.RESET
								+ "- (OP only) reloads config.yml and all yml files.");
				senderMsg(
						sender,
						ChatColor.AQUA
								+ "/sb cleanup " + ChatColor.RESET
								+ "- (OP only) cleans signs.yml and attachments.yml  of 'dead' signs - signs that no longer exist in the game.");
			}
		}
		senderMsg(sender, ChatColor.GREEN
				+ "====================================================");
	}

	/**
	 * A null section makes the overload below print every block.
	 */
	public void showFullHelp(CommandSender sender) {
		showFullHelp(sender, null);
	}

	/**
	 * section selects one block: header, instructions, sign, entity, board or admin. Null prints
	 * all of them in that order, and any other name prints only the two separator lines. The
	 * variables hint and the more-help line inside the sign and entity blocks appear only when a
	 * single section was asked for, so the full listing does not repeat them.
	 */
	public void showFullHelp(CommandSender sender, String section) {

		senderMsg(sender, ChatColor.GREEN
				+ "====================================================");
		if (section == null || section.equals("header")) {
			senderMsg(sender, ChatColor.GREEN + "SignBoard"
					+ ChatColor.DARK_AQUA
					+ " expands a sign's text to the scoreboard.");
			senderMsg(sender, ChatColor.DARK_AQUA + "Create '"
					+ ChatColor.RESET + "boards" + ChatColor.DARK_AQUA
					+ "' containing up to 16 lines of text, then");
			senderMsg(sender, ChatColor.RESET
					+ "attach a board to a sign " + ChatColor.DARK_AQUA
					+ "with the " + ChatColor.RESET + "attach "
					+ ChatColor.DARK_AQUA + "command, or place the");
			senderMsg(sender, ChatColor.DARK_AQUA
					+ "board's name in brackets [ ] on the first line of the sign.");
			senderMsg(sender, ChatColor.DARK_AQUA + "You can also "
					+ ChatColor.RESET + "attach a board to a living entity"
					+ ChatColor.DARK_AQUA + " (like an NPC.)");
			senderMsg(sender, ChatColor.DARK_AQUA + "Each board can"
					+ " be used on as many signs as you want.");
			senderMsg(sender, ChatColor.GREEN + "SignBoard"
					+ ChatColor.DARK_AQUA + " also lets you "
					+ ChatColor.RESET + "edit single lines"
					+ ChatColor.DARK_AQUA + " directly on a sign.");
			senderMsg(sender, ChatColor.DARK_AQUA + " ");
		}
		if (section == null || section.equals("instructions")) {
			senderMsg(sender, ChatColor.YELLOW + "/sb howto "
					+ ChatColor.RESET
					+ "- Step by step instructions for SignBoard.");
			senderMsg(sender, ChatColor.YELLOW
					+ "/sb variables " + ChatColor.RESET
					+ "- Explains how to use variables on boards.");
		}
		if (section == null || section.equals("sign")) {
			senderMsg(
					sender,
					ChatColor.YELLOW + "/sb sign line1 <text> "
							+ ChatColor.RESET
							+ "- Edit lines of the sign you're looking at.");
			senderMsg(sender, ChatColor.YELLOW + "/sb sign attach [board] "
					+ ChatColor.RESET
					+ "- Attaches a board to a sign.");
			senderMsg(sender, ChatColor.YELLOW + "/sb sign detach "
					+ ChatColor.RESET
					+ "- Detaches all boards from a sign.");
			senderMsg(sender, ChatColor.YELLOW + "/sb sign status "
					+ ChatColor.RESET
					+ "- Show current attachments and actions.");
			senderMsg(
					sender,
					ChatColor.YELLOW + "/sb sign show_board "
							+ ChatColor.RESET
							+ "- Toggle board when looking at sign.");
			senderMsg(
					sender,
					ChatColor.YELLOW + "/sb sign give_book "
							+ ChatColor.RESET
							+ "- Toggle giving board as book.");
			senderMsg(sender,
					ChatColor.YELLOW + "/sb sign before <cmd>|<cmd> "
							+ ChatColor.RESET
							+ "- Run cmds when looking at sign.");
			senderMsg(sender,
					ChatColor.YELLOW + "/sb sign after <cmd>|<cmd> "
							+ ChatColor.RESET
							+ "- Run cmds when looking away.");
			senderMsg(sender,
					ChatColor.YELLOW + "/sb sign onclick <cmd>|<cmd> "
							+ ChatColor.RESET
							+ "- Run cmds when sign is clicked.");
			if (section != null) {
				senderMsg(sender, ChatColor.GOLD
						+ "All <cmds> accept variable substitution. See "
						+ ChatColor.AQUA + "/sb variables" + ChatColor.RESET
						+ ".");
			}
			if (section != null) {
				senderMsg(sender, ChatColor.RESET + "More help at " + ChatColor.AQUA + "https://dev.bukkit.org/projects/signboard.");
			}
		}
		if (section == null || section.equals("entity")) {
			senderMsg(sender,
					ChatColor.YELLOW + "/sb entity attach [board] "
							+ ChatColor.RESET
							+ "- Attaches a board to a living entity.");
			senderMsg(sender, ChatColor.YELLOW + "/sb entity detach "
					+ ChatColor.RESET
					+ "- Detaches all boards from a living entity.");
			senderMsg(sender, ChatColor.YELLOW + "/sb entity status "
					+ ChatColor.RESET
					+ "- Show current attachments and actions.");
			senderMsg(sender,
					ChatColor.YELLOW + "/sb entity show_board "
							+ ChatColor.RESET
							+ "- Toggle board when looking at entity.");
			senderMsg(sender, ChatColor.YELLOW
					+ "/sb entity nametag ignore|hide|show "
					+ ChatColor.RESET + "- Entity nametag options.");
			senderMsg(sender,
					ChatColor.YELLOW + "/sb entity give_book "
							+ ChatColor.RESET
							+ "- Toggle giving board as book.");
			senderMsg(sender,
					ChatColor.YELLOW + "/sb entity before <cmd>|<cmd> "
							+ ChatColor.RESET
							+ "- Run cmds when looks at entity.");
			senderMsg(sender,
					ChatColor.YELLOW + "/sb entity after <cmd>|<cmd> "
							+ ChatColor.RESET
							+ "- Run cmds when looks away.");
			senderMsg(sender, ChatColor.YELLOW
					+ "/sb entity onattack <cmd>|<cmd> "
					+ ChatColor.RESET + "- Run cmds when ent. attacked.");
			senderMsg(sender, ChatColor.YELLOW
					+ "/sb entity onkill <cmd>|<cmd> "
					+ ChatColor.RESET + "- Run cmds when entitiy killed.");
			if (section != null) {
				senderMsg(sender, ChatColor.GOLD
						+ "All <cmds> accept variable substitution. See "
						+ ChatColor.AQUA + "/sb variables" + ChatColor.RESET
						+ ".");
			}
			if (section != null) {
				senderMsg(sender, ChatColor.RESET + "More help at " + ChatColor.AQUA + "https://dev.bukkit.org/projects/signboard.");
			}
		}
		if (section == null || section.equals("board")) {
			senderMsg(sender, ChatColor.YELLOW + "/sb board new [board] "
					+ ChatColor.RESET
					+ "- Make new board for use in signs.");
			senderMsg(sender, ChatColor.YELLOW + "/sb board list "
					+ ChatColor.RESET + "- List all of your boards.");
			senderMsg(sender, ChatColor.YELLOW + "/sb board list [board] "
					+ ChatColor.RESET
					+ "- List all the lines of a board.");
			// player stays null for the console. The null test runs first in the condition below,
			// so isOp is never called on null and the console always sees the 'list all' line.
			Player player = null;
			if (sender instanceof Player) {
				player = (Player) sender;
			}
			if (player == null || sender.hasPermission("signboard.admin") || player.isOp()) {
				senderMsg(sender, ChatColor.AQUA + "/sb board list all "
						+ ChatColor.RESET
						+ "- (OP only) List board names for all players.");
			}
			senderMsg(sender, ChatColor.YELLOW + "/sb board delete [board] "
					+ ChatColor.RESET + "- Delete a board.");
			senderMsg(sender,
					ChatColor.YELLOW + "/sb board copy [board] [newname] "
							+ ChatColor.RESET
							+ "- Copy to a new board.");
			senderMsg(sender,
					ChatColor.YELLOW + "/sb board rename [board] [newname] "
							+ ChatColor.RESET
							+ "- Rename a board.");
			senderMsg(sender,
					ChatColor.YELLOW + "/sb board [board] line1 <text> "
							+ ChatColor.RESET
							+ "- Edit the lines on a board.");
		}
		// For consoles the admin lines are always shown. For players, this block requires both
		// signboard.admin and operator status, while the short menu accepts either one.
		if (section == null || section.equals("admin")) {
			if (!(sender instanceof Player)) {
				senderMsg(
						sender,
						ChatColor.AQUA
								+ "/sb reload " + ChatColor.RESET
								+ "- (OP only) reloads config.yml settings and all yml files (except entities.yml).");
				senderMsg(
						sender,
						ChatColor.AQUA
								+ "/sb version <nbr>" + ChatColor.RESET
								+ "- (OP only) shows SignBoard version history.");
			}
			else {
				Player player = (Player) sender;
				if (sender.hasPermission("signboard.admin") && player.isOp()) {
					senderMsg(sender, ChatColor.AQUA + "/sb version <nbr> "
							+ ChatColor.RESET
							+ "- (OP only) shows version history.");
					senderMsg(sender,
							ChatColor.AQUA
									+ "/sb reload " + ChatColor.RESET
									+ "- (OP only) reloads config.yml and all yml files.");
					senderMsg(
							sender,
							ChatColor.AQUA
									+ "/sb cleanup " + ChatColor.RESET
									+ "- (OP only) cleans signs.yml and attachments.yml  of 'dead' signs - signs that no longer exist in the game.");
				}
			}
		}
		senderMsg(sender, ChatColor.GREEN
				+ "====================================================");
	}

	/**
	 * Sends fixed step-by-step text and reads no plugin state.
	 */
	public void showHowtoHelp(CommandSender sender) {
		senderMsg(sender, ChatColor.GREEN
				+ "====================================================");
		senderMsg(sender, ChatColor.YELLOW + "You will first create a "
				+ ChatColor.RESET + "board, " + ChatColor.YELLOW
				+ "then you'll attach it to a " + ChatColor.RESET + "sign");
		senderMsg(sender, ChatColor.YELLOW + "or to " + ChatColor.RESET
				+ "an entity " + ChatColor.YELLOW
				+ "and finally you will " + ChatColor.RESET + "edit "
				+ ChatColor.YELLOW + "the board's lines.");
		senderMsg(sender,
				ChatColor.AQUA + "1. " + ChatColor.RESET + "Use "
						+ ChatColor.AQUA + "/sb board new [boardname] "
						+ ChatColor.RESET + "to create a new board.");
		senderMsg(
				sender,
				ChatColor.AQUA
						+ "   "
						+ ChatColor.RESET
						+ "('boardname' is a 1-word name for your board.)");
		senderMsg(sender, ChatColor.AQUA + "2. " + ChatColor.RESET
				+ "To attach a board to a " + ChatColor.YELLOW
				+ "sign " + ChatColor.RESET
				+ ", put up a sign somewhere, with ");
		senderMsg(
				sender,
				ChatColor.RESET + "   " + ChatColor.AQUA + "[boardname] "
						+ ChatColor.RESET + "on the first line "
						+ ChatColor.YELLOW + ChatColor.UNDERLINE + "OR"
						+ ChatColor.RESET + " look at the sign and use ");
		senderMsg(sender, ChatColor.RESET + "   " + ChatColor.AQUA
				+ "/sb sign attach [boardname]" + ChatColor.RESET
				+ ". Remove with " + ChatColor.AQUA + "/sb sign detach");
		senderMsg(sender, ChatColor.AQUA + "3. " + ChatColor.RESET
				+ "To attach a board to an " + ChatColor.YELLOW
				+ "entity" + ChatColor.RESET + ", look at it and use ");
		senderMsg(sender, ChatColor.AQUA + "   " + ChatColor.AQUA
				+ "/sb entity attach [boardname]" + ChatColor.RESET
				+ ". To remove: " + ChatColor.AQUA
				+ "/sb entity detach");
		senderMsg(
				sender,
				ChatColor.AQUA + "4. " + ChatColor.RESET + "Use "
						+ ChatColor.AQUA
						+ "/sb board [boardname] lineX <text> "
						+ ChatColor.RESET + "to edit the board's");
		senderMsg(sender, ChatColor.AQUA + "   " + ChatColor.RESET
				+ "lines (the title line is line16).");
		senderMsg(sender, ChatColor.AQUA + "5. " + ChatColor.RESET
				+ "You can Control what happens when you"
				+ ChatColor.YELLOW + " look or click " + ChatColor.RESET
				+ "a sign ");
		senderMsg(sender, ChatColor.AQUA + "   " + ChatColor.RESET
				+ "or an entity - whether to " + ChatColor.YELLOW
				+ "show the board " + ChatColor.RESET + "on the screen or ");
		senderMsg(sender, ChatColor.AQUA + "   " + ChatColor.YELLOW
				+ "as a book" + ChatColor.RESET + ", and even"
				+ ChatColor.RED + " run commands" + ChatColor.RESET
				+ "! See " + ChatColor.AQUA + "/sb sign help"
				+ ChatColor.RESET);
		senderMsg(sender, ChatColor.AQUA + "   " + ChatColor.RESET
				+ "and " + ChatColor.AQUA + "/sb entity help"
				+ ChatColor.RESET + " for more info.");
		senderMsg(sender, ChatColor.YELLOW
				+ "That's it. Use the board on as many signs/entities as you want.");
		senderMsg(sender, ChatColor.YELLOW
				+ "You can also edit signs without having to break them: ");
		senderMsg(sender, ChatColor.YELLOW + "just look at a sign and use "
				+ ChatColor.AQUA + "/sb sign lineX <text>");
	}

	/**
	 * Sends a fixed list of variable tokens with their descriptions. Nothing here reads or
	 * substitutes them.
	 */
	public void showVariableHelp(CommandSender sender) {
		senderMsg(sender, ChatColor.GREEN
				+ "====================================================");
		senderMsg(sender, ChatColor.YELLOW
				+ "Use any of these variables anywhere in your boards.");
		senderMsg(sender, ChatColor.YELLOW + "Make sure to include the "
				+ ChatColor.AQUA + "{" + ChatColor.YELLOW + " and "
				+ ChatColor.AQUA + "}" + ChatColor.YELLOW + ".");
		senderMsg(sender, ChatColor.YELLOW
				+ "When the board is shown to a player,"
				+ " the variables will be replaced"
				+ " with their real-time values.");
		senderMsg(sender, ChatColor.YELLOW
				+ "SignBoard also supports Placeholder API variables.");
		senderMsg(sender, ChatColor.AQUA + "{ServerDate}  " + ChatColor.RESET
				+ " = the current date.");
		senderMsg(sender, ChatColor.AQUA + "{ServerTime}  " + ChatColor.RESET
				+ " = the current time.");
		senderMsg(sender, ChatColor.AQUA + "{PlayersNow}  " + ChatColor.RESET
				+ " = the number of players on the server.");
		senderMsg(
				sender,
				ChatColor.AQUA + "{PlayersMax}  " + ChatColor.RESET
						+ " = the max. number of players on the server.");
		senderMsg(sender, ChatColor.AQUA + "{PName}         " + ChatColor.RESET
				+ " = the player's name.");
		senderMsg(sender, ChatColor.AQUA + "{PDisplayName}" + ChatColor.RESET
				+ " = the player's display name.");
		senderMsg(sender, ChatColor.AQUA + "{PHealth}       " + ChatColor.RESET
				+ " = the player's health.");
		senderMsg(sender, ChatColor.AQUA + "{PCoords}      " + ChatColor.RESET
				+ " = the player's current position.");
		senderMsg(
				sender,
				ChatColor.AQUA + "{PMobKills}     " + ChatColor.RESET
						+ " = the number of mobs killed by the player.");
		senderMsg(
				sender,
				ChatColor.AQUA + "{PKills}          " + ChatColor.RESET
						+ " = the number of players killed by the player.");
		senderMsg(
				sender,
				ChatColor.AQUA + "{PDeaths}      " + ChatColor.RESET
						+ " = the number times the player has died.");
		senderMsg(
				sender,
				ChatColor.AQUA + "{PTimeAlive}    " + ChatColor.RESET
						+ " = the time since the player last died.");
		senderMsg(
				sender,
				ChatColor.AQUA
						+ "{PMoney}        "
						+ ChatColor.RESET
						+ " = the player's money (requires Vault).");

	}

	/**
	 * Sends nothing and returns false when the sender or the message is null, or when the message
	 * is empty; otherwise it sends the message and returns true. Callers can therefore pass
	 * optional text without checking it first.
	 */
	public Boolean senderMsg(CommandSender sender, String msg) {
		Boolean rc = false;
		if (sender != null && msg != null && !msg.isEmpty()) {
			sender.sendMessage(msg);
			rc = true;
		}
		return rc;
	}

	/**
	 * Adds a missing opening bracket and a missing closing bracket and leaves brackets that are
	 * already there alone. 'shop' becomes '[shop]', '[shop' becomes '[shop]', and '[' becomes
	 * '[]'. The name must not be empty, because substring(0, 1) throws on an empty string.
	 */
	public String padBoardName(String boardName) {
		if (!boardName.substring(0, 1).equals("[")) {
			boardName = "[" + boardName;
		}
		if (!boardName.substring(boardName.length() - 1).equals("]")) {
			boardName += "]";
		}
		return boardName;
	}

	/**
	 * Accepts a name only if it starts with [, ends with ], and is 4 to 15 characters long with
	 * the brackets counted. '[ab]' has exactly 4 characters and passes, while '[a]' has 3 and
	 * fails. On failure the reason is sent to the sender and false is returned.
	 */
	public Boolean boardNameOK(CommandSender sender, String boardName) {
		Boolean rc = true;
		if (!boardName.substring(0, 1).equals("[")
				|| !boardName.substring(boardName.length() - 1).equals("]")) {
			senderMsg(sender, ChatColor.YELLOW
					+ "Please use [ ] around the board name, like this: "
					+ ChatColor.RESET + "[" + boardName + "]"
					+ ChatColor.YELLOW + ".");
			senderMsg(sender, ChatColor.YELLOW
					+ "(The board name cannot contain spaces.)");
			rc = false;
		} else {
			if (boardName.length() < 4 || boardName.length() > 15) {
				senderMsg(sender, ChatColor.YELLOW + "Board name "
						+ ChatColor.RESET + boardName + ChatColor.YELLOW
						+ " must have between 4 and 15 characters.");
				rc = false;
			}
		}
		return rc;
	}

	/**
	 * Pads and validates the name, then looks it up in the board map. An invalid name returns
	 * false without any lookup, after boardNameOK has already explained why, and a missing board
	 * is reported to the sender.
	 */
	public Boolean checkBoardExists(CommandSender sender, String boardName) {
		Boolean rc = false;
		boardName = padBoardName(boardName);
		if (boardNameOK(sender, boardName)) {
			// A reserved name counts as taken, but it is no board to act on
			rc = getBoards().containsKey(boardName);
			if (!rc) {
				senderMsg(sender, ChatColor.YELLOW + "No board named "
						+ boardName + " exists.");
			}
		}
		return rc;
	}

	/**
	 * The board's owner passes at once, and a non-owner who is not an operator is refused with a
	 * message. An operator acting on another player's board must send the same command twice. The
	 * first call stores the key, names the current owner and schedules the key's removal, and an
	 * identical second call finds the key, removes it and returns true.
	 */
	public Boolean cmdConfirmed(Player player, String command,
			String boardName) {
		Boolean confirm = false;
		// The key joins sender name, command word and padded board name, for example
		// name:delete:[shop], so a pending delete is not confirmed by a rename of the same board.
		final String cmd = player.getName() + ":" + command + ":" + boardName;
		if (getRegister().isBoardOwnedBy(boardName, player)) {
			confirm = true;
		} else if (!player.isOp()) {
			senderMsg(player, ChatColor.YELLOW + "Board " + boardName
					+ " belongs to another player.");
		} else { // operator
			if (cmdPending.contains(cmd)) {
				confirm = true;
				cmdPending.remove(cmd);
			} else {
				cmdPending.add(cmd);
				senderMsg(
						player,
						ChatColor.YELLOW + "Board " + boardName
								+ " belongs to "
								+ (getBoards().get(boardName).owner() == null ? "nobody"
										: getBoards().get(boardName).owner().getName())
								+ ".");
				senderMsg(player, ChatColor.YELLOW + "Please "
						+ ChatColor.AQUA + "confirm the command "
						+ ChatColor.YELLOW + "by repeating it within 30 seconds.");
				// 600 ticks is 30 seconds at the standard 20 ticks per second, matching the
				// message. Removing a key that was already consumed leaves the HashSet unchanged.
				getServer().getScheduler().runTaskLater(
						getPlugin(), new Runnable() {
							@Override
							public void run() {
								cmdPending.remove(cmd);
							}
						}, 600);
			}

		}
		return confirm;
	}

	/**
	 * Applies the same two-step confirmation as cmdConfirmed, but to any sender and with no
	 * ownership check, using the key name:cleanup. The first call sends the warnings and schedules
	 * the key's removal. Only the confirming repeat asks the register to clean signs and
	 * attachments, and only that call returns true.
	 */
	public Boolean cleanupCmd(CommandSender sender) {
		Boolean confirm = false;
		final String cmd = sender.getName() + ":cleanup";
			// Within 600 ticks of the first call, a repeat from the same sender name finds the key
			// and confirms.
			if (cmdPending.contains(cmd)) {
				confirm = true;
				cmdPending.remove(cmd);
			} else {
				cmdPending.add(cmd);
				senderMsg(sender, ChatColor.GREEN
						+ "====================================================");
				senderMsg(sender, ChatColor.YELLOW + "The " + ChatColor.AQUA
						+ "cleanup " + ChatColor.YELLOW
						+ " command will attempt to clean the "
						+ ChatColor.AQUA + "signs.yml " + ChatColor.YELLOW
						+ "and " + ChatColor.AQUA + "attachments.yml "
						+ ChatColor.YELLOW
						+ "files by removing any signs that no longer exist"
						+ " in the game.");
				senderMsg(sender, ChatColor.RESET + "Make sure "
						+ ChatColor.GREEN + "all your worlds "
						+ ChatColor.RESET + "are currently loaded "
						+ ChatColor.RESET + "- otherwise, existing signs in"
						+ " worlds that aren't currently loaded may no longer"
						+ " be recognized by SignBoard.");
				senderMsg(sender, ChatColor.RED + "BACK UP "
						+ ChatColor.AQUA + "signs.yml " + ChatColor.YELLOW
						+ "and " + ChatColor.AQUA + "attachments.yml "
						+ ChatColor.RED + "BEFORE " + ChatColor.YELLOW
						+ "running cleanup.");
				senderMsg(sender, ChatColor.YELLOW
						+ "Please " + ChatColor.AQUA + "REPEAT "
						+ ChatColor.YELLOW + "the " + ChatColor.AQUA
						+ "cleanup " + ChatColor.YELLOW + "command"
						+ " within 30s to confirm.");
				getServer().getScheduler().runTaskLater(getPlugin(),
						new Runnable() {
							@Override
							public void run() {
								cmdPending.remove(cmd);
							}
						}, 600);
			}
		if (confirm) {
			getRegister().cleanupSigns();
			getRegister().cleanupAttachments();
		}
		return confirm;
	}
	
	public Boolean showSbVersion(String[] args, CommandSender sender) {

		Boolean rc = true;
		// Reads the history section of the version file. It may be null when the file lacks that
		// section.
		ConfigurationSection csect = getVersionFile().getConfig().getConfigurationSection("history");
		// Without a version number, the running version and the available history keys are shown.
		// getKeys(true) also returns nested keys, and underscores are turned back into dots for
		// display.
		if (args.length < 2) {
			senderMsg(
					sender,
					ChatColor.YELLOW + "Running SignBoard version "
							+ getPlugin().getDescription().getVersion());
			senderMsg(sender, ChatColor.YELLOW + "Use " + ChatColor.AQUA
					+ "/sb version <nbr>" + ChatColor.RESET
					+ " to list a version's changes.");
			if (csect != null) {
			senderMsg(sender, ChatColor.RESET
					+ "<nbr> can be one of:  "
					+ csect.getKeys(true)
							.toString().replace("_", "."));				
			} else {
				senderMsg(sender, ChatColor.RESET
						+ "The version_history.yml file may be corrupt. To fix it, please delete it and restart SignBoard.");
				// A missing history section is the only case in which this method returns false.
				rc = false;
			}
		} else {
			// Dots become underscores to form the config key, so '2.1' is looked up as
			// history.2_1.
			String version = args[1].replace(".", "_");
			// When the section is missing the lookup is still tried. getStringList then returns an
			// empty list, and the 'no history' reply is sent.
			if (csect == null || csect.getKeys(true).contains(version)) {
				ArrayList<String> history = (ArrayList<String>) getVersionFile().getConfig()
						.getStringList("history." + version);
				if (history != null && !history.isEmpty()) {
					senderMsg(
							sender,
							ChatColor.YELLOW + "Running SignBoard version "
									+ getPlugin().getDescription().getVersion());
					senderMsg(sender, ChatColor.YELLOW + "Version " + args[1]
							+ " history:");
					for (String line : history) {
						senderMsg(sender, "- " + line);
					}
				} else {
					senderMsg(sender, "There is no history for version "
							+ args[1]);
					senderMsg(sender, "To see all versions available, use "
							+ ChatColor.AQUA + "/sb version");
				}
			} else {
				senderMsg(sender, "There is no history for version "
						+ args[1]);
				senderMsg(sender, "To see all versions available, use "
						+ ChatColor.AQUA + "/sb version");
			}
		}
		return rc;
	}
	/**
	 * Needs the board name in args[2]. The name is padded and validated, refused if the register
	 * already knows it, and otherwise created with the player's UUID string as owner. The player's
	 * view is refreshed only when creation succeeded.
	 */
	public Boolean boardCreate(String[] args, Player player) {
		Boolean rc = false;
		if (args.length < 3) {
			senderMsg(player,
			ChatColor.YELLOW + "Please specify the name of the board to create.");
		} else {
			String boardName = padBoardName(args[2]);
			if (boardNameOK(player, boardName)) {
				if (getRegister().boardExists(boardName)) {
					senderMsg(player, ChatColor.YELLOW
							+ "A board by that name already exists.");
					senderMsg(player, ChatColor.YELLOW
							+ "Please use a different name.");
				} else {
					if (getRegister().createBoard(boardName, player.getUniqueId().toString())) {
						senderMsg(player,
								ChatColor.YELLOW + "Board " + boardName
										+ " created.");
						senderMsg(player,
								ChatColor.YELLOW
										+ "Edit its lines with "
										+ ChatColor.RESET + "/sb board "
										+ boardName + " line1 <text> ");
						getCore().processPlayerLook(player);
						rc = true;
					} else {
						senderMsg(player, ChatColor.YELLOW
								+ "Error: could not create board " + boardName);
					}
				}
			}
		}
		return rc;
	}

	/**
	 * Checks run in order: the board exists, the player owns it or is an operator, and the command
	 * is confirmed. cmdConfirmed lets owners through at once and makes operators repeat the
	 * command for other players' boards. After a confirmed attempt the view is refreshed whether
	 * or not the delete succeeded.
	 */
	public Boolean boardDelete(String[] args, Player player) {
		Boolean rc = false;
		if (args.length < 3) {
			senderMsg(player,
			ChatColor.YELLOW + "Please specify the name of the board to delete.");
		} else {
			String boardName = padBoardName(args[2]);
			if (checkBoardExists(player, boardName)) {
				if (!player.isOp() && !getRegister().isBoardOwnedBy(boardName, player)) {
					senderMsg(player,
							ChatColor.YELLOW
									+ "You can only delete boards that you own.");
				} else { // isOP() or isBoardOwnedBy()
					if (cmdConfirmed(player, "delete", boardName)) {
						if (getRegister().deleteBoard(boardName)) {
							senderMsg(player,
									ChatColor.YELLOW + "Board " + boardName
										+ " was deleted and all its attachments were removed.");
							rc = true;
						} else {
							senderMsg(player,
									ChatColor.YELLOW + "Could not delete board " + boardName
									+ ". The boards.yml file may be corrupted.");
						}
						getCore().processPlayerLook(player, true);
					}		   
				}
			}
		}
		return rc;
	}

	/**
	 * Serves both copy and rename, with args[1] deciding which. That word is also passed to
	 * cmdConfirmed, so a pending copy cannot be confirmed by a rename. The caller guarantees at
	 * least two arguments, which makes reading args[1] before the length check safe.
	 */
	public Boolean boardRename(String[] args, Player player) {
		Boolean rc = false;
		String cmdname = args[1].toLowerCase();
		if (args.length < 4) {
			senderMsg(player,
			ChatColor.YELLOW + "Please specify both the old name and the new name.");
		} else {
			String oldName = padBoardName(args[2]);
			String newName = padBoardName(args[3]);
			if (checkBoardExists(player, oldName)) {
				// The target name is checked against the register before it is validated below, so
				// an existing target is reported even if its name would also fail validation.
				if (getRegister().boardExists(newName)) {
					senderMsg(player, ChatColor.YELLOW + "Board " + newName
							+ " already exists.");
					senderMsg(player, ChatColor.YELLOW
							+ "Please use a different name.");
				} else if (!player.isOp() && !getRegister().isBoardOwnedBy(oldName, player)) {
					senderMsg(player, ChatColor.YELLOW
							+ "You can only rename or copy boards that you own.");
				} else {
					if (boardNameOK(player, newName)) {
						if (cmdConfirmed(player, cmdname, oldName)) {
							// The copy is owned by the acting player, even when an operator copies
							// another player's board. Only a successful rename sets rc to true.
							if (cmdname.equals("copy")) {
								getRegister().copyBoard(oldName,
										newName, player.getUniqueId().toString());
								senderMsg(player, ChatColor.YELLOW + "Board "
										+ oldName + " copied to " + newName);								
							} else { // rename
								if (getBoards().get(oldName).rename(oldName, newName)) {
									senderMsg(player, ChatColor.YELLOW + "Board "
											+ oldName + " renamed to " + newName);
									rc = true;
								} else {
									senderMsg(player, ChatColor.RED + "Rename operation failed. " + oldName + " may have corrupt data.");
									senderMsg(player, ChatColor.RED + "Try copying it to a new board, instead.");
								}
							}
							getCore().processPlayerLook(player, true);
						}
					}
				}
			}
		}
		return rc;
	}

	/**
	 * Expects args[1] to be the board name, args[2] to be lineN, and any further arguments to be
	 * the text. The board must exist and belong to the player unless the player is an operator.
	 */
	public Boolean boardEdit(String[] args, Player player) {
		Boolean rc = false;
		if (args.length > 2) { //board lineX text...
			String boardName = padBoardName(args[1]);
			if (checkBoardExists(player, boardName)) {
				if (!player.isOp() && !getRegister().isBoardOwnedBy(boardName, player)) {
					senderMsg(player, ChatColor.YELLOW
							+ "Board " + boardName + " doesn't belong to you.");
				} else {
					// The suffix after 'line' must occur somewhere in this space-separated list.
					// contains tests for a substring, so 'line0' passes because '0' occurs inside
					// '10', and it is then rejected by the 1 to 16 range check below.
					String digits = "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16";
					if (!args[2].toLowerCase().contains("line")
							|| args[2].length() < 5
							|| !digits.contains(args[2].substring(4))) {
						senderMsg(
								player,
								ChatColor.YELLOW
										+ "/sb board [board] lineX <text> "
										+ ChatColor.RESET
										+ "- X must be 1-16.");
					} else {
						int lineNbr = Integer.valueOf(args[2].substring(4));
						if (lineNbr < 1 || lineNbr > 16) {
							senderMsg(
									player,
									ChatColor.YELLOW
											+ "/sb board [board] lineX <text> "
											+ ChatColor.RESET
											+ "- X must be 1-16.");
						} else {
							// Each remaining word is followed by one space, so 'Hello world' is
							// stored as 'Hello world ' with a trailing space. With no text at all,
							// '&r' becomes the line content.
							String line = "";
							if (args.length > 3) {
								for (int i = 3; i < args.length; i++) {
									line += args[i] + " ";
								}
							} else {
								line = "&r";
							}
							// The duplicate test compares the exact joined text, trailing space
							// included, against the board's current content.
							if (line != "&r" && getBoards().get(boardName).content().contains(line)) {
								senderMsg(player, "A line with that content already exists. A board cannot contain duplicate lines.");
							} else {
								// The truncation warning is sent only when the text contains both
								// braces, which is the shape of a variable token.
								if (line.contains("{") && line.contains("}")) {	
									senderMsg(player, "When variables are replaced, if the resulting line is longer than 40 characters it will be truncated.");
								}
								getBoards().get(boardName).insertLine(lineNbr, line);
								senderMsg(player, boardName + " line " + lineNbr + " updated.");
								rc = true;
								// The view is refreshed so a player looking at something that
								// shows this board sees the edited line.
								getCore().processPlayerLook(player, true);
							}
						}
					}
				}
			}
			
		} else {
			// With two or fewer arguments there is no line to edit, so only the board help is
			// shown.
			showFullHelp(player, "board");
		}
		return rc;
	}

	/**
	 * Always returns true. 'board list' and 'board list all' print boards grouped by owner, and
	 * any other third word is treated as a board name whose lines are listed.
	 */
	public Boolean boardList(String[] args, CommandSender sender){ 
		Boolean rc = true;
		Boolean fromConsole = true;
		Player player = null;
		if (sender instanceof Player) {
			player = (Player) sender;
			fromConsole = false;
		}
		// A non-operator who adds 'all' still takes this branch but sees only their own boards,
		// because of the owner selection below.
		if (args.length == 2
				|| (args.length == 3 && args[2].toLowerCase().equals(
						"all"))) {
			// Owners are keyed by name, so each name appears once and owners are listed in String
			// order, which is case-sensitive.
			TreeMap<String, OfflinePlayer> ownerList = new TreeMap<String, OfflinePlayer>();
			// The console, or an operator who asked for 'all', collects every named board owner.
			// Boards whose owner or owner name is null are left out of this listing.
			if (fromConsole
					|| (player.isOp() && args.length == 3 && args[2]
							.toLowerCase().equals("all"))) {
				for (String boardName : getBoards().keySet()) {
					if (getBoards().get(boardName) != null) {
						OfflinePlayer owner = getBoards()
							.get(boardName).owner();
						if (owner != null && owner.getName() != null) {
							ownerList.put(owner.getName(), owner);
						}
					}
				}
			} else {
				ownerList.put(player.getName(), player);
			}
			senderMsg(sender,
				ChatColor.YELLOW + "List of boards defined (and their attachments)");
				senderMsg(
					sender,
					ChatColor.RESET + "(Use " + ChatColor.AQUA
						+ "/sb board list [board] "
						+ ChatColor.RESET + "to list all lines on a given board.)");
			for (OfflinePlayer offPlayer : ownerList.values()) {
				String pName = "null";
				if (offPlayer != null) {
					pName = offPlayer.getName();
				}
				if (pName != null) {
					senderMsg(sender, "Boards for player "
							+ ChatColor.YELLOW + pName + ChatColor.RESET + ":");
					Boolean found = false;
					// Every board is scanned once per listed owner, and each owner's boards are
					// printed with their sign and entity usage counts.
					for (String boardName : getBoards().keySet()) {
						BoardObj board = getBoards().get(boardName);
						OfflinePlayer owner = getBoards().get(boardName)
								.owner();
						if (getRegister().isBoardOwnedBy(boardName,
								offPlayer) || (offPlayer == null && owner == null)) {
							senderMsg(sender, ChatColor.GREEN
								+ boardName
								+ ChatColor.GRAY
								+ " -- "
								+ "(" + board.signUsageCnt()
								+ " signs, "
								+ board.entityUsageCnt()
								+ " entities)");
							found = true;
						}
					}
					if (!found) {
						senderMsg(sender, ChatColor.GREEN
								+ "<Found no boards for " + pName + ">.");
					}
				}

			}
		} else {
			String boardName = padBoardName(args[2]);
			if (checkBoardExists(sender, boardName)) {
				senderMsg(sender, ChatColor.YELLOW + "Lines in board "
						+ ChatColor.RESET + boardName + ChatColor.YELLOW + ":");
				int lineNbr = 16;
				ArrayList<String> content = getBoards().get(boardName)
						.content();
				for (String line : content) {
					if (lineNbr > 0) {
						senderMsg(sender, lineNbr + " - " + ChatColor.GREEN
								+ line);
					}
					lineNbr--;
				}
			}
		}
		return rc;
	}

	/**
	 * Returns the sign the player is looking at, or null after telling the player why. A sign with
	 * no record of being placed by this player is still returned to an operator, silently, but is
	 * rejected for everyone else.
	 */
	public Sign signCheck(Player player) {
		Sign sign = getRegister().signPlayerLooking(player);
		if (sign == null) {
			senderMsg(player, ChatColor.YELLOW
					+ "You must be looking at a sign.");
		} else if (!getRegister().isPlayerLookingAtOwnSign(player, sign)) {
			if (!player.isOp()) {
				senderMsg(player, ChatColor.YELLOW
						+ "There's no record of you placing that sign.");
				senderMsg(player, ChatColor.YELLOW
						+ "Please try again with one of your own signs.");
				sign = null;
			}
		}
		return sign;
	}

	/**
	 * Needs a sign that has an entry in the sign map. Options that were never set print as 'null',
	 * because string concatenation turns a null value into that word.
	 */
	public Boolean signStatus(Player player) {
		Boolean rc = false;
		Sign sign = signCheck(player);
		if (sign != null) {
			SignObj sObj = getSigns().get(sign);
			if (sObj == null) {
				senderMsg(player, 
						ChatColor.YELLOW + "That sign doesn't have a board attached.");
			} else {
				String boardName = "<no current board>";
				if (sObj.attachment() != null) {
					boardName = sObj.attachment().name();
				}
				String sOwner = sObj.owner().getName();
				if (sOwner == null) {
					// The sign record is expected to have an owner object. Only a null name falls
					// back to the placeholder text.
					sOwner = "(this sign has no owner)";
				}
				senderMsg(player, ChatColor.YELLOW
						+ "Status of all options for this sign");
				senderMsg(player, ChatColor.RESET + "Sign owner: " + ChatColor.AQUA + sOwner);
				senderMsg(player, ChatColor.RESET + "Attached board: " + ChatColor.AQUA + boardName);
				senderMsg(player, ChatColor.GREEN + "show_board" + ChatColor.RESET + " - " + sObj.getShowBoard());
				senderMsg(player, ChatColor.GREEN + "give_book" + ChatColor.RESET + "   - " + sObj.getGiveBook());
				senderMsg(player, ChatColor.GREEN + "before" + ChatColor.RESET + "      - " + sObj.getCmdBefore());
				senderMsg(player, ChatColor.GREEN + "after" + ChatColor.RESET + "        - " + sObj.getCmdAfter());
				senderMsg(player, ChatColor.GREEN + "onclick" + ChatColor.RESET + "      - " + sObj.getCmdOnclick());
				senderMsg(player, ChatColor.RESET + "More help at " + ChatColor.AQUA + "https://dev.bukkit.org/projects/signboard.");
				rc = true;
			}
		}
		return rc;
	}
	
	/**
	 * Toggles show_board or give_book on a registered sign that has a board attached. A stored
	 * null counts as false, so the first toggle turns the option on, and the reply describes the
	 * new value.
	 */
	public Boolean signBoolActions(String[] args, Player player) {
		Boolean rc = false;
		Sign sign = signCheck(player);
		if (sign != null) {
			SignObj sObj = getSigns().get(sign);
			if (sObj == null || sObj.attachment() == null) {
				senderMsg(player, ChatColor.YELLOW
					+ "The sign must belong to you and have a board attached to it.");
				senderMsg(player, ChatColor.YELLOW + "Try "
					+ ChatColor.RESET	+ "/sb sign help" + ChatColor.YELLOW + ".");
			} else {
				String actions = "show_board|give_book";
				// contains is a substring test on the action list. The dispatcher sends only the
				// exact words show_board and give_book here.
				if (args.length >= 2 && actions.contains(args[1].toLowerCase())) {	
					String action = args[1].toLowerCase();
					if (action.equals("show_board")) {
						Boolean value = sObj.getShowBoard();
						if (value == null) {
							value = false;
						}
						sObj.setShowBoard(!value);
						if (!value) {
							senderMsg(player,	
								ChatColor.RESET + "This sign will show the board when the player looks at it.");
						} else {
							senderMsg(player,
								ChatColor.RESET + "This sign will not show the board when the player looks at it.");
						}
					}
					if (action.equals("give_book")) {
						Boolean value = sObj.getGiveBook();
						if (value == null) {
							value = false;
						}
						sObj.setGiveBook(!value);
						if (!value) {
							senderMsg(player,
								ChatColor.RESET + "This sign will give the board as a book when the player looks at it.");
						} else {
							senderMsg(player,
								ChatColor.RESET + "This sign will not give the board as a book when the player looks at it.");
						}
					}
					// The view is refreshed so the toggled option takes effect for the player's
					// current look target.
					getCore().processPlayerLook(player, true);
					rc = true;
				} else {
					showFullHelp(player, "sign");
				}			
			}
		}
		return rc;
	}
	
	/**
	 * Stores a command string for the before, after or onclick action of a registered sign that
	 * has a board attached.
	 */
	public Boolean signCmdActions(String[] args, Player player) {
		Boolean rc = false;
		Sign sign = signCheck(player);
		if (sign != null) {
			SignObj sObj = getSigns().get(sign);
			if (sObj == null || sObj.attachment() == null) {
				senderMsg(player, ChatColor.YELLOW
					+ "The sign must belong to you and have a board attached to it.");
				senderMsg(player, ChatColor.YELLOW + "Try "
						+ ChatColor.RESET	+ "/sb sign help" + ChatColor.YELLOW + ".");
			} else {		
				String actions = "before|after|onclick";
				if (args.length >= 2 && actions.contains(args[1].toLowerCase())) {	
					String action = args[1].toLowerCase();
					String value = "";
					// The words after the action are joined with single spaces and trimmed, so
					// '/sb sign before say hi|say bye' stores 'say hi|say bye'. With no words an
					// empty string is stored, and the reply then shows null.
					for (int i = 2;i < args.length; i++) {
						value += " " + args[i];
					}
					value = value.trim();
					if (action.equals("before")) {
						sObj.setCmdBefore(value);
					}
					if (action.equals("after")) {
						sObj.setCmdAfter(value);
					}
					if (action.equals("onclick")) {
						sObj.setCmdOnclick(value);
					}
					if (value.isEmpty()) {
						value = null;
					}
					senderMsg(player, ChatColor.RESET
							+ "The sign's '" + args[1]
							+ "' command was set to " + value);
					rc = true;
				} else {
					showFullHelp(player, "sign");
				}	
			}
		}
		return rc;
	}
	
	/**
	 * Edits one of a sign's four text lines directly. The sign only has to pass signCheck and need
	 * not be registered.
	 */
	public Boolean signEdit(String[] args, Player player) {
		Boolean rc = false;
		// Accepts single-digit suffixes by substring: 'line3' yields '3', which is found. 'line12'
		// yields '12', which is also a substring of the list, and is then rejected by the 1 to 4
		// range check.
		String digits = "123456789";
		Sign sign = signCheck(player);
		if (sign != null) {
			if (!args[1].toLowerCase().contains("line")
					|| args[1].length() < 5
					|| !digits.contains(args[1].substring(4))) {
				senderMsg(player, ChatColor.YELLOW + "/sb sign lineX <text> "
						+ ChatColor.RESET + "- X must be 1-4.");
			} else {
				int lineNbr = Integer.valueOf(args[1].substring(4));
				if (lineNbr < 1 || lineNbr > 4) {
					senderMsg(player,
							ChatColor.YELLOW
									+ "/sb sign lineX <text> "
									+ ChatColor.RESET
									+ "- X must be 1-4.");
				} else {
					String line = "";
					// Exactly two arguments means no text was given, and '&r' is written to the
					// line.
					if (args.length != 2) {
						for (int i = 2; i < args.length; i++) {
							line += args[i] + " ";
						}
					} else {
						line = "&r";
					}
					// Color codes are converted and the string is trimmed, which removes the
					// trailing space left by the joining loop.
					line = getCore().replaceColorCode(line).trim();
					// Sign.setLine uses a zero-based index, so line1 writes index 0. update() then
					// pushes the changed block state to the world.
					sign.setLine(lineNbr - 1, line);
					sign.update();
					getCore().processPlayerLook(player, true);
					rc = true;
				}
			}
		}
		return rc;
	}


	/**
	 * Detaches the board from a registered sign the player is allowed to edit. A sign missing from
	 * the map gets a message and nothing else.
	 */
	public void signDetach(Player player) {
		Sign sign = signCheck(player);
		if (sign != null) {
			if (getSigns().get(sign) == null) {
				senderMsg(player, ChatColor.YELLOW
						+ "That sign doesn't have any boards attached.");
			} else {
				getSigns().get(sign).detachBoard();
				senderMsg(player, ChatColor.YELLOW
						+ "This sign no longer has an attached board.");
				getCore().processPlayerLook(player, true);
			}
		}
	}

	/**
	 * Validates the board and its ownership first, then the sign being looked at. An operator
	 * looking at a sign not yet in the sign map gets it registered on the spot. A non-operator
	 * only gets an error for such a sign.
	 */
	public void signAttach(String[] args, Player player) {
		if (args.length < 3) {
			senderMsg(
					player,
					ChatColor.YELLOW
							+ "Please specify the name of the board to attach to the sign.");
		} else {
			String boardName = padBoardName(args[2]);
			if (checkBoardExists(player, boardName)) {
				if (!player.isOp() && !getRegister().isBoardOwnedBy(boardName, player)) {
					senderMsg(
							player,
							ChatColor.YELLOW + "Board " + boardName
									+ " doesn't belong to you.");
				} else {
					Sign sign = signCheck(player);
					if (sign != null) {
						if (getSigns().get(sign) == null) {
							if (!player.isOp()) {
								senderMsg(player, ChatColor.RED
										+ "There was an error attaching this board to this sign. Please inform the developer.");
							} else {
								// Registration needs the face of the block being looked at. If no
								// face is found, no sign is created, and the re-check below skips
								// the attach without a message.
								BlockFace bf = getCore().lookingAtBlockface(player, sign.getBlock());
								// The owner is read from the register's sign file. If none is
								// recorded, the operator becomes the owner.
								OfflinePlayer owner = getRegister().getSignOwnerFromFile(sign);
								if (bf != null) {
									if (owner == null) {
										owner = player;
										senderMsg(player, ChatColor.YELLOW
												+ "This sign had no owner. Now you own it.");
									}
									getRegister().createSign(sign, owner, bf);
								}
							}
						}
						// The map is read again, so the attach goes ahead only if the sign was
						// already registered or was registered just now.
						if (getSigns().get(sign) != null) {
							getSigns().get(sign).attachBoard(boardName);
							senderMsg(
									player,
									ChatColor.YELLOW + "Board " + boardName
											+ " was attached to this sign");
							getCore().processPlayerLook(player, true);
						}
					}
				}
			}
		}
	}
		
	/**
	 * Checks that the board exists and is owned by the player (operators exempt), then finds the
	 * living entity being looked at. Only operators may attach boards to players. createEntity
	 * records the entity with the board name.
	 */
	public void entityAttach(String[] args, Player player) {
		if (args.length < 3) {
			senderMsg(
					player,
					ChatColor.YELLOW
							+ "Please specify the name of the board to attach to the entity.");
		} else {
			String boardName = padBoardName(args[2]);
			if (checkBoardExists(player, boardName)) {
				if (!player.isOp() && !getRegister().isBoardOwnedBy(boardName, player)) {
					senderMsg(
							player,
							ChatColor.YELLOW + "Board " + boardName
									+ " doesn't belong to you.");
				} else {
				LivingEntity entity = getRegister().playerLookingAtLivingEntity(player);
					if (entity == null) {
						senderMsg(
								player,
								ChatColor.YELLOW
										+ "You must be looking at the entity to which you want to attach the board.");
					} else {
						if (!player.isOp() && entity instanceof Player) {
							senderMsg(
									player,
									ChatColor.YELLOW
											+ "Only OPs can attach boards to players.");
						} else {
							getRegister().createEntity(entity, boardName);
							senderMsg(
										player,
										ChatColor.YELLOW + "Board " + boardName
												+ " was attached to this entity");
							getCore().processPlayerLook(player, true);	
						}
					}
				}
			}
		}
	}
	
	/**
	 * Finds the entity being looked at and requires that it has a record with a board attached. A
	 * non-operator must own that board and cannot detach from players.
	 */
	public void entityDetach(String[] args, Player player) {
		LivingEntity entity = getRegister().playerLookingAtLivingEntity(player);
		if (entity == null) {
			senderMsg(
					player,
					ChatColor.YELLOW
					+ "You must be looking at the entity in order to detach a board from it.");
		} else if (getEntities().get(entity) == null || getEntities().get(entity).attachment() == null) {
			senderMsg(player, ChatColor.YELLOW
					+ "This entity doesn't have an attached board.");
		} else {
			BoardObj board = getEntities().get(entity).attachment();
			if (!player.isOp() && !getRegister().isBoardOwnedBy(board, player)) {
				senderMsg(player, ChatColor.YELLOW
						+ "This board doesn't belong to you.");
			} else {
				if (!player.isOp() && entity instanceof Player) {
					senderMsg(player,
						ChatColor.YELLOW + "Only OPs can detach boards from players.");
				} else {
					// The entity's original nametag state is restored while its record still
					// exists, because deleteEntity removes that record on the next step.
					getRegister().getEntities().get(entity).restoreOriginalTagStatus();									
					getRegister().deleteEntity(entity);
					senderMsg(player, ChatColor.YELLOW
							+ "This entity no longer has an attached board.");
					// The board is hidden from the player directly, since there is no longer an
					// attachment to show.
					getCore().hideBoard(player);
				}
			}
		}
	}
	
	/**
	 * Reports the attached board and every option of the entity being looked at. Values that were
	 * never set print as 'null'.
	 */
	public Boolean entityStatus(Player player) {
		Boolean rc = false;
		LivingEntity entity = getRegister().playerLookingAtLivingEntity(player);
		if (entity == null) {
			senderMsg(player, ChatColor.YELLOW
					+ "You must be looking at the entity.");
		} else {
			EntityObj eObj = getEntities().get(entity);
			if (eObj == null || eObj.attachment() == null) {
				senderMsg(player, 
						ChatColor.YELLOW + "That entity doesn't have a board attached.");
			} else {
				senderMsg(player, ChatColor.YELLOW
						+ "Status of all options for this entity");
				senderMsg(player, ChatColor.RESET + "Attached board: " + ChatColor.AQUA + eObj.attachment().name());
				senderMsg(player, ChatColor.GREEN + "show_board" + ChatColor.RESET + " - " + eObj.getShowBoard());				
				senderMsg(player, ChatColor.GREEN + "nametag" + ChatColor.RESET + " - " + eObj.getShowNametag() + " (ignore|hide|show)");
				senderMsg(player, ChatColor.GREEN + "give_book" + ChatColor.RESET + "   - " + eObj.getGiveBook());
				senderMsg(player, ChatColor.GREEN + "before  " + ChatColor.RESET + "    - " + eObj.getCmdBefore());
				senderMsg(player, ChatColor.GREEN + "after   " + ChatColor.RESET + "     - " + eObj.getCmdAfter());
				senderMsg(player, ChatColor.GREEN + "onattack" + ChatColor.RESET + "    - " + eObj.getCmdOnattack());
				senderMsg(player, ChatColor.GREEN + "onkill  " + ChatColor.RESET + "      - " + eObj.getCmdOnkill());
				senderMsg(player, ChatColor.RESET + "More help at " + ChatColor.AQUA + "https://dev.bukkit.org/projects/signboard.");
				rc = true;
			}
		}
		return rc;
	}
	
	/**
	 * Operators always pass. Anyone else needs an attached board that they own, so an entity
	 * record without a board blocks non-operators.
	 */
	private Boolean ownsEntityBoard(Player player, EntityObj eObj) {
		BoardObj board = eObj.attachment();
		return player.isOp() || (board != null && getRegister().isBoardOwnedBy(board, player));
	}
	
	/**
	 * The ownership test runs only when the entity has a record. An entity with no record falls
	 * through to the entity help instead of a refusal.
	 */
	public Boolean entityBoolActions(String[] args, Player player) {
		Boolean rc = false;
		LivingEntity entity = getRegister().playerLookingAtLivingEntity(player);
		if (entity == null) {
			senderMsg(player, ChatColor.YELLOW
					+ "You must be looking at the entity.");
		} else if (getEntities().get(entity) != null && !ownsEntityBoard(player, getEntities().get(entity))) {
			senderMsg(player, ChatColor.YELLOW
					+ "This board doesn't belong to you.");
		} else {
			EntityObj eObj = getEntities().get(entity);
			if (eObj == null) {
				showFullHelp(player, "entity");					
			} else {
				String actions = "show_board|give_book";
				if (args.length >= 2 && actions.contains(args[1].toLowerCase())) {	
					String action = args[1].toLowerCase();
					// As with signs, a stored null counts as false, so the first toggle turns the
					// option on and the reply describes the new value.
					if (action.equals("show_board")) {
						Boolean value = eObj.getShowBoard();
						if (value == null) {
							value = false;
						}
						eObj.setShowBoard(!value);
						if (!value) {
							senderMsg(player,
								ChatColor.RESET + "This entity will show the board when the player looks at it.");
						} else {
							senderMsg(player,
								ChatColor.RESET + "This entity will not show the board when the player looks at it.");
						}
					}
					if (action.equals("give_book")) {
						Boolean value = eObj.getGiveBook();
						if (value == null) {
							value = false;
						}
						eObj.setGiveBook(!value);
						if (!value) {
							senderMsg(player,
								ChatColor.RESET + "This entity will give the board as a book when the player looks at it.");
						} else {
							senderMsg(player,
								ChatColor.RESET + "This entity will not give the board as a book when the player looks at it.");
						}
					}
					rc = true;
					getCore().processPlayerLook(player, true);
				} else {
					showFullHelp(player, "entity");
				}
			}
		}
		return rc;
	}
	
	/**
	 * Sets the nametag mode (ignore, hide or show) for a registered entity. The result is true on
	 * every path.
	 */
	public Boolean entityOtherActions(String[] args, Player player) {
		Boolean rc = true;
		LivingEntity entity = getRegister().playerLookingAtLivingEntity(player);
		if (entity == null) {
			senderMsg(player, ChatColor.YELLOW
					+ "You must be looking at the entity.");
		} else if (getEntities().get(entity) != null && !ownsEntityBoard(player, getEntities().get(entity))) {
			senderMsg(player, ChatColor.YELLOW
					+ "This board doesn't belong to you.");
		} else {
			EntityObj eObj = getEntities().get(entity);
			if (eObj == null) {
				showFullHelp(player, "entity");
			} else {
				String actions = "nametag";
				String values = "ignore|hide|show";
				// The action and the mode are both checked by substring against their lists. The
				// switch below then acts only on the three exact mode words.
				if (args.length >= 3 && actions.contains(args[1].toLowerCase()) && values.contains(args[2].toLowerCase())) {	
					String action = args[1].toLowerCase();
					if (action.equals("nametag"))  {
						String value = args[2].toLowerCase();
						switch (value) {
						case "show":
							// Each mode first restores the entity's original nametag state and
							// then stores the new mode, so switching modes always starts from the
							// original tag.
							eObj.restoreOriginalTagStatus();
							eObj.setShowNametag(value);
							senderMsg(player, ChatColor.RESET
									+ "Signboard will show the entity's nametag "
									+ " when the player sees the scoreboard.");
							break;
						case "hide":
							eObj.restoreOriginalTagStatus();
							eObj.setShowNametag(value);
							senderMsg(player, ChatColor.RESET
									+ "Signboard will hide the entity's nametag "
									+ "when the player sees the scoreboard.");
							break;
						case "ignore":
							eObj.restoreOriginalTagStatus();
							eObj.setShowNametag(value);
							senderMsg(player, ChatColor.RESET
									+ "SignBoard will not affect the behavior of the entity's nametag.");
							break;							
						}
					getCore().processPlayerLook(player, true);
					}
				} else {
					showFullHelp(player, "entity");
				}
			}
		}
		return rc;
	}
	
		
	/**
	 * Stores a command string for the before, after, onattack or onkill action of an entity. The
	 * ownership rules are the same as for the toggles, and an entity with no record gets a prompt
	 * to attach a board first.
	 */
	public Boolean entityCmdActions(String[] args, Player player) {
		Boolean rc = false;
		LivingEntity entity = getRegister().playerLookingAtLivingEntity(player);
		if (entity == null) {
			senderMsg(player, ChatColor.YELLOW
					+ "You must be looking at the entity.");
		} else if (getEntities().get(entity) != null && !ownsEntityBoard(player, getEntities().get(entity))) {
			senderMsg(player, ChatColor.YELLOW
					+ "This board doesn't belong to you.");
		} else {
			EntityObj eObj = getEntities().get(entity);
			if (eObj == null) {
				senderMsg(player, ChatColor.YELLOW
					+ "The entity must have a board attached to it.");
				senderMsg(player, ChatColor.YELLOW + "Try "
						+ ChatColor.RESET	+ "/sb entity help" + ChatColor.YELLOW + ".");
			} else {						
				String actions = "before|after|onattack|onkill";
				if (args.length >= 2 && actions.contains(args[1].toLowerCase())) {	
					String action = args[1].toLowerCase();
					String value = "";
					// The words after the action are joined with single spaces and trimmed, as for
					// signs. An empty result is stored as an empty string but reported as null.
					for (int i = 2;i < args.length; i++) {
						value += " " + args[i];
					}
					value = value.trim();
					if (action.equals("before")) {
						eObj.setCmdBefore(value);
					}
					if (action.equals("after")) {
						eObj.setCmdAfter(value);
					}
					if (action.equals("onattack")) {
						eObj.setCmdOnattack(value);
					}
					if (action.equals("onkill")) {
						eObj.setCmdOnkill(value);
					}
					if (value.isEmpty()) {
						value = null;
					}
					senderMsg(player, ChatColor.RESET
							+ "The entity's '" + args[1]
							+ "' command was set to " + value);
					rc = true;
				} else {
					showFullHelp(player, "sign");
				}
			}
		}
		return rc;
	}
}
