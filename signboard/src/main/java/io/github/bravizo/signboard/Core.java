package io.github.bravizo.signboard;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;

public class Core extends PluginDependent {

	public Core(SignBoard plugin) {
		super(plugin);
	}

	// Runnable Task ID
	public BukkitTask taskid;
	
	// Player lookAt:
	//  -> entity
	//  -> board from sign
	//  -> board from entity
	//  -> installed board from sign/entity
	public void processPlayerLook(Player player) {processPlayerLook(player, false);};
	public void processPlayerLook(Player player, Boolean forceupd) {
		String boardName = null;
		String update = null;
		Block block = null;
		LivingEntity entity = null;
		// Read before the sight map is overwritten below, so it holds the entity from the previous
		// call; its saved nametag status is restored when the board is hidden.
		LivingEntity previousEntity = getentitiesInSight().get(player);
		Sign sign = null;

		// Process players looking at something
		try {
			// If the sight trace throws, the block the player stands in is used instead.
			block = player.getTargetBlock(getTransparent("signs"), Settings.viewDistance);
		} catch (Exception e) {
			block = player.getLocation().getBlock();
		}

		// First see if the player is looking at a living entity
		entity = getRegister().playerLookingAtLivingEntity(player);
		if (entity != null) {

			// Keep track of which entity the player is looking at
			HashMap<Block, BlockFace> blockHash = new HashMap<Block, BlockFace>();
			// The standing block is recorded facing DOWN so that, once the player looks away from
			// the entity, the target block usually differs from this entry and the block branch
			// sees a change and hides the board.
			blockHash.put(player.getLocation().getBlock(), BlockFace.DOWN);
			getBlockInSight().put(player, blockHash);
			if (forceupd || 
					!getentitiesInSight().containsKey(player) || !getentitiesInSight().get(player).equals(entity)) {

				// Always prefer to use the actual attachment
				boardName = null;
				if (getEntities().get(entity) != null && 
						getEntities().get(entity).attachment() != null) {
					boardName = getEntities().get(entity).attachment().name();
				} else {
					getRegister().loadEntity(entity);
					if (getEntities().get(entity) != null &&
							getEntities().get(entity).attachment() != null) {
						boardName = getEntities().get(entity).attachment().name();
					}
				}
				// We have a board to work with
				if (boardName != null) {
					update = "entity";
				}
				// We have no board, entity has been deleted
				else if (!getRegister().boardExists(boardName)) {
					getRegister().deleteEntity(entity);
				}
			}
			getentitiesInSight().put(player, entity);
		} 

		// Else see if the player is looking at a block
		else
		{
			getentitiesInSight().remove(player);

			BlockFace currentBF = lookingAtBlockface(player, block);
			Boolean needToUpdate = false;

			if (forceupd ||
					!getBlockInSight().containsKey(player) ||							// Player is looking at a block now
					!getBlockInSight().get(player).containsKey(block) ||				// New current block
					(getBlockInSight().get(player).get(block) != null &&
					!getBlockInSight().get(player).get(block).equals(currentBF))) {		// New current facing
				needToUpdate = true;
			} 

			// UNLESS the player happens to be looking at a post. Sign posts are awkward because the blockface
			// switches between several areas very quickly and can cause greatly increased work, so a change
			// of facing on a post does not trigger an update
			if (!forceupd) {
				if (needToUpdate && getBlockInSight().containsKey(player) &&				// Player is looking at a block now
						getBlockInSight().get(player).containsKey(block) && 				// New current block
						getBlockInSight().get(player).get(block) != null &&					// New current facing
						!getBlockInSight().get(player).get(block).equals(currentBF)) {
					sign = getRegister().signPlayerLooking(player, block, currentBF);
					if (sign != null && sign.getType().equals(Material.SIGN_POST)) {
						needToUpdate = false;
					}
				}
			}
			if (needToUpdate) {
				HashMap<Block, BlockFace> blockHash = new HashMap<Block, BlockFace>();
				blockHash.put(block, currentBF);
				getBlockInSight().put(player, blockHash);
				sign = getRegister().signPlayerLooking(player, block, currentBF);

				// No other processing needed yet unless we've got a sign
				if (sign != null) {
					// The sign knows its own board
					if (getRegister().boardExists(sign.getLines()[0])) {
						boardName = sign.getLines()[0];
					} 
					// See if we've got use the attachment from storage
					else if (getSigns().get(sign) != null &&
							getSigns().get(sign).attachment() != null) {
						boardName = getSigns().get(sign).attachment().name();
					}
				}
				// Set even when no sign was found, so a board shown earlier can still be hidden
				// when the player looks at plain blocks.
				update = "sign";
			}
		}

		// If we have a board or an old board, do something, taking boardName into consideration
		if (update != null) {
			BoardObj board = null;
			if (boardName != null) {
				board = getBoards().get(boardName);
			}
			Boolean showOurBoard = board != null;
			Boolean hideOurBoard = getSbMap().containsKey(player) && 					// Player has a stored board to remember
					!player.getScoreboard().equals(board);								// Player not looking at our saved board

			// Only do anything if necessary
			if (showOurBoard || hideOurBoard) {
				// These defaults apply when the sign or entity has no stored object: show the
				// board, leave nametags alone, give no book and run no commands.
				String cmd_Before		= null;
				Boolean show_Board 		= true;
				String show_Nametag 	= "ignore";
				Boolean give_Book 		= false;
				String cmd_After		= null;
				if (update.equals("sign")) {
					SignObj sObj = getSigns().get(sign);
					if (sObj != null) {
						cmd_Before 	= sObj.getCmdBefore();
						show_Board 	= sObj.getShowBoard();
						give_Book 	= sObj.getGiveBook();
						cmd_After 	= sObj.getCmdAfter();
					}
				} else if (update.equals("entity")) {
					EntityObj eObj = getEntities().get(entity);
					if (eObj != null) {
						cmd_Before 		= eObj.getCmdBefore();
						show_Board 		= eObj.getShowBoard();
						show_Nametag 	= eObj.getShowNametag();
						give_Book 		= eObj.getGiveBook();
						cmd_After 		= eObj.getCmdAfter();
					}
				}


				// Player was looking at something, but not any more
				// or player was looking at a different board now
				if (hideOurBoard) {

					// Restore any old tags
					if (previousEntity != null) {
						EntityObj eObj = getEntities().get(previousEntity);
						if (eObj != null) {
							eObj.restoreOriginalTagStatus();
						}
					}

					// Then hide the board
					hideBoard(player);

					// If the player kept an after command around, run it
					if (getPlayerAfterCmd().containsKey(player)) {
						runCmdAsPlayer(getPlayerAfterCmd().get(player), player);
						getPlayerAfterCmd().remove(player);
					}
				}

				// Player was looking at nothing, but something now
				// or player was looking at a different board now
				if (showOurBoard) {

					// Run the cmd_Before
					runCmdAsPlayer(cmd_Before, player);
					EntityObj eObj = getEntities().get(entity);

					// Prevent nametag from being shown to the player
					if (eObj != null) {
						eObj.saveOriginalTagStatus(player);
					}
					showBoard(player, board, show_Board, entity, show_Nametag); 

					// Add the book if requested and it isn't already in the player's inventory
					if (give_Book) {
						giveBook(player, board);
					}

					// Save the cmd_After in case we get booted
					getPlayerAfterCmd().put(player, cmd_After);
				}
			}
		}
	}

	// Show the board
	public void showBoard(Player player, BoardObj board, Boolean show_board, LivingEntity entity, String show_Nametag) {

		Scoreboard oldSC = player.getScoreboard();
		Boolean hasOldSC = oldSC != null && oldSC.getEntries() != null;

		// Keep track of the player's state
		if (getSbMap().get(player) == null) {
			if (hasOldSC) {
				getSbMap().put(player, oldSC);
			} else {
				getSbMap().put(player, null);
			}
		}

		// Create a ScoreCard and get its ScoreBoard
		ScoreCard sc = new ScoreCard(this.getPlugin(), board, player, entity, show_Nametag);
		final Scoreboard newSC = sc.getScoreboard();
		// Without a previous scoreboard or the FeatherBoard settings, the board is set at once.
		// Otherwise it is set 7 ticks later after running fbBefore. The task is kept in taskid so
		// hideBoard can cancel a pending show.
		if (newSC != null && !oldSC.equals(newSC)) {

			// Run the cmd_Before if it exists
			runCmdAsPlayer(Settings.cmdBefore, player);

			// Normal scoreboard
			if (!hasOldSC | Settings.fbBefore == null | !Settings.featherboard) {
				if (show_board) {
					player.setScoreboard(newSC);
				}
			}

			// FeatherBoard scoreboard
			else if (show_board) {
				this.taskid = this.getServer().getScheduler().runTaskLater(this.getPlugin(), 
						new Runnable() {          
					@Override
					public void run() {           
						runCmdAsPlayer(Settings.fbBefore, player);
						player.setScoreboard(newSC);
						taskid = null;
					}
				}, 7L);
			}
		}
	}

	// Hide the board
	public void hideBoard(Player player) {
		if (getSbMap().containsKey(player)) {

			// Cancel an existing task
			if (this.taskid != null) {
				this.taskid.cancel();
				this.taskid = null;
			}

			// Reset scoreboard
			else {
				if (getSbMap().get(player) == null) {
					player.setScoreboard(this.getServer().getScoreboardManager().getNewScoreboard());
				} else {

					// Featherboard commands, if present
					if (Settings.featherboard) {
						runCmdAsPlayer(Settings.fbAfter, player);
					}

					// Normal commands
					player.setScoreboard(getSbMap().get(player));
				}

				// Run the cmd_After if it exists
				runCmdAsPlayer(Settings.cmdAfter, player);

				// Remove from map
				getSbMap().remove(player);
			}
		}
	}

	// Add a book to the player's inventory, if it doesn't already exist
	public void giveBook(Player player, BoardObj board) {
		ItemStack book = board.toBook(player);
		BookMeta newbm = (BookMeta) book.getItemMeta();
		Boolean hasbook = false;
		// The book is added only if no written book already in the inventory has the same title.
		for (ItemStack it : player.getInventory()) {
			if (it != null && it.getType().equals(Material.WRITTEN_BOOK)) {
				BookMeta bm = (BookMeta) it.getItemMeta();
				if (bm.getTitle().equals(newbm.getTitle())) {
					hasbook = true;
				}
			}
		}
		if (!hasbook) {
			player.getInventory().addItem(book);
		}
	}

	// Replace variable codes in line with actual variable data
	public String replaceVariableCode(Player player, String line) {
		if (!line.isEmpty()) {

			String baseline = line;
			// With a null player, only the PlaceholderAPI and MVdW steps run.
			if (player != null) {

				// Verify format: {etc} has opening and closing braces in correct order
				if (line.contains("{") && line.contains("}") && line.indexOf("{") < line.indexOf("}")) {

					// Code to detect is between { and }
					int pos1 = line.indexOf("{");
					int pos2 = line.indexOf("}");
					if (pos2 > pos1) {
						// Only the first {...} pair is resolved per pass, and String.replace swaps
						// every occurrence of it. For example, "{pname} {pname}" becomes "Steve
						// Steve" in one step.
						String code = line.substring(pos1, pos2 + 1);
						line = line.replace(code, variableFromCode(player, code));
						// An unknown code stays as it is, and the codes after it are still resolved
						if (line.equals(baseline)) {
							// An unknown code comes back unchanged, so only the text after its
							// closing brace is resolved further, which prevents endless recursion
							// on the same code.
							line = line.substring(0, pos2 + 1) + replaceVariableCode(player, line.substring(pos2 + 1));
						}
					}
				}
				// Resolve any remaining codes if the last one was replaced
				if (!line.equals(baseline) && 
						line.contains("{") && line.contains("}") && 
						line.indexOf("{") < line.indexOf("}")) {
					// Recursion continues only while something changed and another brace pair
					// remains, so a line with only unknown codes stops.
					line = replaceVariableCode(player, line);
				}
			}

			// Replace PlaceholderAPI variables, if present
			try {
				if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI") 
						&& line.contains("%")) {
					line = PlaceholderAPI.setBracketPlaceholders(player, line);
					line = PlaceholderAPI.setPlaceholders(player, line);
				}
			} catch (Exception e) {
			} catch (Error e2) {
			}

			// Replace MV variables, if present
			try {
				if (line.contains("{") && line.contains("}") && 
						line.indexOf("{") < line.indexOf("}")) {
					line = getMVdwAPI().replaceMVdwVariables(player, line);
				}
			} catch (Exception e) {
			} catch (Error e2) {
			}
		}

		return line;
	}

	// Find a variable's value from {name}
	public String variableFromCode(Player player, String vname) {
		String variable = vname;
		// At least one character must sit between the braces, so "{}" is returned unchanged.
		// Unknown names are also returned with their braces, which lets the caller detect that
		// nothing was replaced.
		if (vname.length() > 2 && 
				vname.substring(0,1).equals("{") && 
				vname.substring(vname.length()-1,vname.length()).equals("}")) {
			vname = vname.substring(1, vname.length()-1);
			switch (vname.toLowerCase()) {
			case "pcoords":
				// The (int) cast truncates toward zero, so an x of -3.7 is shown as -3.
				variable = (int) player.getLocation().getX() + ":" + (int) player.getLocation().getY() + ":" + (int) player.getLocation().getZ(); 
				break;
			case "pmoney":
			case "money":
				if (getEconomy().economy != null) {
					// For example, 12.5 gives "12.5", 3.0 gives "3" and 1.234 gives "1.23".
					DecimalFormat df = new DecimalFormat("0.##");
					variable = df.format(getEconomy().economy.getBalance(player));
				} else {
					variable = "Requires Vault plugin.";
				}
				break;
			case "servertime":
				variable = new SimpleDateFormat("HH:mm:ss").format(new Date());
				break;
			case "serverdate":
				variable = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
				break;
			case "playersmax":
				variable = getServer().getMaxPlayers()+"";
				break;
			case "playersnow":
				variable = getServer().getOnlinePlayers().size()+"";
				break;
			case "phealth":
				// For example, 20.0 is shown as "20.00".
				variable = String.format("%2.2f", player.getHealth());
				break;
			case "ptimealive":
				// TIME_SINCE_DEATH counts ticks at 20 per second. For example, 93784 seconds is
				// shown as "1d 2h03m04s".
				int time = player.getStatistic(Statistic.TIME_SINCE_DEATH) / 20;
				variable = String.format("%dd %dh%02dm%02ds", time/60/60/24, (time%86400)/60/60, (time%3600)/60, time%60);
				break;
			case "pname":
				variable = player.getName();
				break;
			case "pdisplayname":
				variable = player.getDisplayName();
				break;
			case "pmobkills":
				variable = player.getStatistic(Statistic.MOB_KILLS) + "";
				break;
			case "pkills":
				variable = player.getStatistic(Statistic.PLAYER_KILLS) + "";
				break;
			case "pdeaths":
				variable = player.getStatistic(Statistic.DEATHS) + "";
			}
		}
		return variable;
	}

	// Replace color codes in a string
	public String replaceColorCode(String line) {
		return replaceColorCode(line, false);
	}
	public String replaceColorCode(String line, Boolean dark) {
		String baseline = line;
		if (line.contains("&")) {
			int pos1 = line.indexOf("&");
			// An '&' that is not followed by a colour or format code is plain text
			while (pos1 >= 0 && pos1 + 1 < line.length() && !"0123456789abcdefklmnor".contains(line.charAt(pos1 + 1) + "")) {
				pos1 = line.indexOf("&", pos1 + 1);
			}
			int pos2 = pos1 + 1;
			if (pos1 >= 0 && pos2 < line.length()) {
				String code = line.substring(pos1, pos2 + 1);
				// Every occurrence of this code is replaced at once. For example, "&aHi &lthere"
				// needs two passes, one for &a and one for &l.
				line = line.replace(code, colorFromCode(code, dark) + "");
			}
		}
		// Only continue while codes are still being replaced
		if (line.contains("&") && !line.equals(baseline)) {
			line = replaceColorCode(line, dark);
		}
		return line;
	}

	// Turn a color code into a ChatColor
	public ChatColor colorFromCode(String code, Boolean dark) {
		if (code.equals("&0")) {return ChatColor.BLACK;}
		if (code.equals("&1")) {return ChatColor.DARK_BLUE;}
		if (code.equals("&2")) {return ChatColor.DARK_GREEN;}
		if (code.equals("&3")) {return ChatColor.DARK_AQUA;}
		if (code.equals("&4")) {return ChatColor.DARK_RED;}
		if (code.equals("&5")) {return ChatColor.DARK_PURPLE;}
		if (code.equals("&6")) {return ChatColor.GOLD;}
		if (code.equals("&7")) {return ChatColor.GRAY;}
		if (code.equals("&8")) {return ChatColor.DARK_GRAY;}
		// In dark mode, bright colours map to their dark counterparts, and &f and &r map to BLACK.
		// Any unrecognised code also yields BLACK.
		if (code.equals("&9")) {return (dark ? ChatColor.DARK_BLUE : ChatColor.BLUE);}
		if (code.equals("&a")) {return (dark ? ChatColor.DARK_GREEN : ChatColor.GREEN);}
		if (code.equals("&b")) {return (dark ? ChatColor.DARK_AQUA : ChatColor.AQUA);}
		if (code.equals("&c")) {return (dark ? ChatColor.DARK_RED : ChatColor.RED);}
		if (code.equals("&d")) {return (dark ? ChatColor.DARK_PURPLE : ChatColor.LIGHT_PURPLE);}
		if (code.equals("&e")) {return (dark ? ChatColor.GOLD : ChatColor.YELLOW);}
		if (code.equals("&f")) {return (dark ? ChatColor.BLACK : ChatColor.WHITE);}
		if (code.equals("&k")) {return ChatColor.MAGIC;}
		if (code.equals("&l")) {return ChatColor.BOLD;}
		if (code.equals("&m")) {return ChatColor.STRIKETHROUGH;}
		if (code.equals("&n")) {return ChatColor.UNDERLINE;}
		if (code.equals("&o")) {return ChatColor.ITALIC;}
		if (code.equals("&r")) {return (dark ? ChatColor.BLACK : ChatColor.RESET);}
		return ChatColor.BLACK;
	}

	// Figure out which BlockFace we're looking at
	public BlockFace lookingAtBlockface(Player player, Block block) {
		BlockFace bf = null;
		AABB aabb = new AABB(block.getLocation());
		AABB.Ray3D ray = new AABB.Ray3D(player.getEyeLocation());
		AABB.Vec3D intersect = aabb.intersectsRay(ray, 1.00f, Settings.viewDistance + 1);
		if(intersect != null) {
			// Each axis is checked against the block's min and max planes with a 1E-7 tolerance.
			// On an edge or corner, X faces win over Y, and Y wins over Z. Min x is WEST, max x is
			// EAST, min z is NORTH and max z is SOUTH.
			if (Math.abs(intersect.x - block.getX()) < 1E-7) {
				bf = BlockFace.WEST;									
			} else if (Math.abs(intersect.x - block.getX() - 1.0) < 1E-7) {
				bf = BlockFace.EAST;
			} else if (Math.abs(intersect.y - block.getY()) < 1E-7) {
				bf = BlockFace.DOWN;		// it's the bottom of the block not the top
			} else if (Math.abs(intersect.y - block.getY() - 1.0) < 1E-7) {
				bf = BlockFace.UP;			// it's the top of the block not the bottom
			} else if (Math.abs(intersect.z - block.getZ()) < 1E-7) {
				bf = BlockFace.NORTH;
			} else if (Math.abs(intersect.z - block.getZ() - 1.0) < 1E-7) {
				bf = BlockFace.SOUTH;
			}
		} else {
			// inside the block look at the opposite side
			bf = getCardinalDirection(player).getOppositeFace();
		}
		return bf;
	}

	// Get the cardinal direction that the player is facing.
	// The yaw is shifted by -90 degrees and normalised to 0..360
	// before it is mapped to a direction.
	public BlockFace getCardinalDirection(Player player) {
		BlockFace bf = null;
		// Java's % keeps the sign of the dividend, so negative results are shifted up by 360. For
		// example, yaw 0 gives -90, then 270, which is SOUTH; yaw 90 gives 0, which is WEST; yaw
		// 180 gives 90, which is NORTH.
		double rotation = (player.getLocation().getYaw() - 90.0f) % 360.0f;
		if (rotation < 0.0) {
			rotation += 360.0;
		}
		// degree =  0  <= x < 45        West
		//          45 <= x < 135       North
		//         135 <= x < 225       East
		//         225 <= x < 315       South
		//         315 <= x < 360       West
		if (0.0 <= rotation && rotation < 45.0) {
			bf = BlockFace.WEST;
		} else if (45.0 <= rotation && rotation < 135.0) {
			bf = BlockFace.NORTH;
		} else if (135.0 <= rotation && rotation < 225.0) {
			bf = BlockFace.EAST;
		} else if (225.0 <= rotation && rotation < 315.0) {
			bf = BlockFace.SOUTH;
		} else if (315.0 <= rotation && rotation < 360.0) {
			bf = BlockFace.WEST;
		}		
		return bf;
	}

	// See if updates to SignBoard are available
	public void checkUpdates() { checkUpdates(false); }
	public void checkUpdates(Boolean verbose) {
		Updater.UpdateType updatetype = null;
		ChatColor msgColor = ChatColor.RESET;
		if (Settings.consoleMsgsUseColor) msgColor = ChatColor.GREEN;
		String updmsg1 = msgColor + "SignBoard can automatically check for and install updates.";
		String updmsg2 = msgColor + "You can control this behavior in config.yml, by changing 'updates:' to auto, check or off";
		String resultmsg = msgColor + " ";
		if (Settings.updates != null) {
			// "auto" or "replace" downloads updates, and "check" or "check_only" only looks for
			// them. Any other value, including null, skips the check and prints nothing.
			if (Settings.updates.equalsIgnoreCase("auto") || Settings.updates.equalsIgnoreCase("replace")) {
				updatetype = Updater.UpdateType.DEFAULT;
				updmsg1 = msgColor + "SignBoard will automatically check for and install updates.";
				updmsg2 = msgColor + "You can control this behavior in config.yml, by changing 'updates:' to auto, check or off";
			} else if (Settings.updates.equalsIgnoreCase("check") || Settings.updates.equalsIgnoreCase("check_only")) {
				updatetype = Updater.UpdateType.NO_DOWNLOAD;
				updmsg1 = msgColor + "SignBoard is checking if updates are available.";
				updmsg2 = msgColor + "To have updates installed automatically, change 'updates:' in config.yml to auto";
			}
		}
		if (updatetype != null) {
			Updater updater = new Updater(this.getPlugin(), 101933, this.getPlugin().getPluginFile(), updatetype, verbose);
			Updater.UpdateResult result = updater.getResult();
			switch (result)
			{
			case SUCCESS:
				resultmsg = msgColor + "An update was installed and will be activated on the next server restart.";
				break;
			case NO_UPDATE:
				resultmsg = msgColor + "You have the latest version: SignBoard version " + this.getPlugin().getDescription().getVersion();
				break;
			case DISABLED:
				resultmsg = msgColor + "No check was performed, the disable parameter in the Updater config.yml is set to true.";
				break;
			case FAIL_DOWNLOAD:
				resultmsg = msgColor + "An update was found, but the download failed. This is probably temporary.";
				break;
			case FAIL_DBO:
				resultmsg = msgColor + "An update was found, but the download failed. This is probably temporary.";
				break;
			case FAIL_NOVERSION:
				resultmsg = msgColor + "No update was found.";
				break;
			case FAIL_BADID:
				resultmsg = msgColor + "No update was found for the id.";
				break;
			case FAIL_APIKEY:
				resultmsg = msgColor + "No check was performed, the api-key parameter in the Updater config.yml is invalid.";
				break;
			case UPDATE_AVAILABLE:
				resultmsg = msgColor + "An update was found, but not downloaded or installed.";
				break;
			default:
				resultmsg = msgColor + "There was a problem checking for updates; nothing was done.";
			}
			// Debugging
			if (verbose & updater != null) {
				Bukkit.getConsoleSender().sendMessage(msgColor + "Latest Name: " + updater.getLatestName());
				Bukkit.getConsoleSender().sendMessage(msgColor + "Latest Type: " + updater.getLatestType());
				Bukkit.getConsoleSender().sendMessage(msgColor + "Latest redirect Link: " + updater.getRedirectFileLink());
				Bukkit.getConsoleSender().sendMessage(msgColor + "Latest file link: " + updater.getLatestFileLink());
				Bukkit.getConsoleSender().sendMessage(msgColor + "Latest GameVersion: " + updater.getLatestGameVersion());
			}
		}
		if (updatetype != null) {
			Bukkit.getConsoleSender().sendMessage(updmsg1);
			Bukkit.getConsoleSender().sendMessage(updmsg2);
			Bukkit.getConsoleSender().sendMessage(resultmsg);
		}
	}

	// Block types it's okay for the player to see through
	public HashSet<Material> setTransparent(String type) {
		HashSet<Material> transparent = new HashSet<Material>();
		
		// Blocks that can be seen through
		transparent.add(Material.AIR);
		transparent.add(Material.SNOW);
		transparent.add(Material.CARPET);
		transparent.add(Material.DAYLIGHT_DETECTOR);
		transparent.add(Material.IRON_FENCE);
		transparent.add(Material.LADDER);
		transparent.add(Material.REDSTONE_COMPARATOR);
		transparent.add(Material.REDSTONE_COMPARATOR_ON);
		transparent.add(Material.REDSTONE_COMPARATOR_OFF);
		transparent.add(Material.DIODE);
		transparent.add(Material.DIODE_BLOCK_OFF);
		transparent.add(Material.DIODE_BLOCK_ON);
		transparent.add(Material.TRAP_DOOR);
		transparent.add(Material.IRON_TRAPDOOR);
		
		// Buttons, levers, plates, rails and redstone
		transparent.add(Material.WOOD_BUTTON);
		transparent.add(Material.STONE_BUTTON);
		transparent.add(Material.LEVER);
		transparent.add(Material.WOOD_PLATE);
		transparent.add(Material.IRON_PLATE);
		transparent.add(Material.GOLD_PLATE);
		transparent.add(Material.STONE_PLATE);
		transparent.add(Material.POWERED_RAIL);
		transparent.add(Material.DETECTOR_RAIL);
		transparent.add(Material.RAILS);
		transparent.add(Material.ACTIVATOR_RAIL);
		transparent.add(Material.REDSTONE_WIRE);
		transparent.add(Material.REDSTONE_TORCH_OFF);
		transparent.add(Material.REDSTONE_TORCH_ON);
		transparent.add(Material.TORCH);
		
		// Blocks sitting on, or attached to (hanging) air or another block that are okay
		transparent.add(Material.FLOWER_POT);
		transparent.add(Material.FLOWER_POT_ITEM);
		transparent.add(Material.RED_ROSE);
		transparent.add(Material.BREWING_STAND);
		transparent.add(Material.BROWN_MUSHROOM);
		transparent.add(Material.LONG_GRASS);
		transparent.add(Material.YELLOW_FLOWER);

		// Wall signs are seen through as well
		transparent.add(Material.WALL_SIGN);
		if (type.equals("entities")) {
			transparent.add(Material.WALL_SIGN);
		}
		
		if (type.equals("signs")) {
			transparent.add(Material.WALL_SIGN);
		}

		return transparent;
	}

	// Compare two Minecraft version numbers
	public Boolean versionGTE(String V1, String V2) {
		Boolean gte = true;
		if (V1 != null && V2 != null) {
			String[] V1Parts = V1.split("\\.");
			String[] V2Parts = V2.split("\\.");
			int length = Math.max(V1Parts.length, V2Parts.length);
			for (int i = 0; i < length; i++) {
				// Missing parts count as 0, so "1.12" against "1.12.2" compares 0 with 2 and
				// returns false. Equal versions, or a null argument, return true. A non-numeric
				// part throws NumberFormatException.
				int V1Part = i < V1Parts.length ?
						Integer.parseInt(V1Parts[i]) : 0;
				int V2Part = i < V2Parts.length ?
						Integer.parseInt(V2Parts[i]) : 0;
				if (V1Part < V2Part) {
					gte = false;
					break;
				}
				if (V1Part > V2Part) {
					gte = true;
					break;
				}
			}
		}
		return gte;
	}

	// Verify x_y_z string is valid
	public Boolean isAddress(String addr) {
		Boolean rc = false;
		// For example, "10_-64_3" is accepted, while "1.5_2_3" or "1_2" is not.
		if (addr.split("_").length == 3 && 
				checkVartype(addr.split("_")[0]).equals("int") &&
				checkVartype(addr.split("_")[1]).equals("int") &&
				checkVartype(addr.split("_")[2]).equals("int")) {
			rc = true;
		}
		return rc;
	}

	// What type of value is in a string
	public String checkVartype(String checkvar) {
		try {
			// Double.valueOf accepts forms such as "1e3" or "+5", which fail the integer pattern
			// and are reported as "dbl". For example, "-5" gives "int" and "abc" gives "str".
			Double.valueOf(checkvar);
			if (!checkvar.matches("\\-?\\d+"))
				return "dbl";  
			else
				return "int";
		} catch (Exception e) {
			return "str";
		}
	}

	// Run 1 or more commands as the player
	public void runCmdAsPlayer(String cmdString, Player player) {
		if (cmdString != null) {

			// See if there's a comment to remove
			String cmds = cmdString;
			if (cmdString.contains("#")) {
				// Everything after the first '#' is dropped. Every '/' becomes a space, including
				// slashes inside arguments. '|' separates commands. For example, "/warp spawn|/say
				// hi # note" runs "warp spawn" and then "say hi".
				cmds = cmds.split("#")[0];
			}

			// Replace slashes in the command
			cmds = cmds.replace('/',' ');

			// Split the command in case the separator is present
			String[] cmdArray = cmds.split("\\|");

			// Run the commands, with the player's own rights
			for (String cmd : cmdArray) {
				String command = replaceVariableCode(player, cmd).trim();
				if (!command.isEmpty()) {
					// Failures are swallowed so that one bad command does not stop the ones after
					// it.
					try {
						getServer().dispatchCommand(player, command); 
					} catch (Exception e){ 
					} catch (Error e2) {
					}
				}
			}
		}
	}	
	
	// Approximate the display width of a character
    public double chwidth(char chr) {
		double width = 0;

		// Widths are relative to 19. For example, "@" is 19/16 ≈ 1.19, a space is 19/28 ≈ 0.68 and
		// "l" is 19/37 ≈ 0.51. Other printable ASCII counts as 1, and characters outside that
		// range count as 0.
		double std = 18 + 1;
		
		// Printable ASCII range
		if (chr >= 32 && chr < 127) {
			
			String st = chr + "";
			
			// Default width for char
			width = 1;
		
			// Widths relative to a standard character
			if ("@".contains(st)) 
				width = std / 16;
			else if ("BCL".contains(st)) 
				width = std / 20;
			else if ("*fk)(}{<>\"".contains(st)) 
				width = std / 24;
			else if("t] [I".contains(st)) 
				width = std / 28;
			else if ("l".contains(st)) 
				width = std / 37;
			else if (".i!´';,:|".contains(st)) 
				width = std / 56;
		}
		
		return(width);
    }
	
    // Center the line if it starts with the given code
	public String centerBoardLine(String line, String ctrCode) {
		// The line must have at least two characters, because the first two are compared with the
		// centre code.
		if (line.substring(0,2).equals(ctrCode)) {
			double visible = 0;	
			line = line.substring(2);
			line = line.trim();
			char prevchar = ' ';
			for (int i = 0; i<line.length(); i++){
				char chr = line.charAt(i);
				double chw = chwidth(chr);
				getLogger().info(chr + " ");
				if (chr == '&' && (line.length() > (i + 1))) {
					if ("0123456789abcdefklmnor".contains(line.charAt(i+1) + "")) {
						// Special char modifier, so, do not count this in visible width;
						chw = 0;
					}
				}
				// Both the '&' and the code character after it count as zero width, so colour
				// codes do not shift the centring.
				if (prevchar == '&') {
					if ("0123456789abcdefklmnor".contains(chr + "")) {
						chw = 0;
					}
				}
				visible += chw;
				prevchar = chr;
			}
			double spacewidth = chwidth(' ');
			// Half the unused width of 39 is filled with spaces. For example, a visible width of
			// 10 gives (29 / 2) / 0.68 ≈ 21 spaces. A line wider than 39 gets no spaces.
			int spacecnt = (int) ((39 - visible) / 2 / spacewidth);
			String spaces = "";
			for(int i = 0; i < spacecnt; ++i) {
				spaces = spaces + " ";
			}
			getLogger().info(line + " -- visible: " + visible + " -- spacew: " + spacewidth + " -- spacecnt: " + spacecnt + " -- spaces: " + spaces.length());
			line = spaces + line;
			return line;
		}
		return line;
	}
}
