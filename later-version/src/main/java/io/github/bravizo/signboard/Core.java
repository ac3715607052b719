/*
 * Decides, each time a player's view is processed, whether the player is looking at a registered
 * living entity or at a sign tied to a board or board set, and swaps the player's scoreboard to
 * match. processPlayerLook resolves the target, picks a board (possibly a category or permission
 * variant), then calls hideBoard and showBoardDelayed/showBoard, running configured commands
 * through runCmdAsPlayer before and after. Per-player state is kept in maps reached through
 * getters such as getBlockInSight, getentitiesInSight, getSbMap and getPlayerAfterCmd, which lets
 * each look be compared with the previous one. The remaining methods are helpers for text
 * substitution, line layout, delays, update checks, version comparison, logging, transparent
 * materials and locale lookup.
 */
package io.github.bravizo.signboard;

import be.maximvdw.featherboard.api.FeatherBoardAPI;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Holds the look-processing logic plus shared helpers; the board, sign, entity and player maps it
 * uses are all reached through inherited getters.
 */
public class Core extends PluginDependent {

	//-------------------------------------------------------------------------------------------------
	// Core logic
	//-------------------------------------------------------------------------------------------------

	public BukkitTask taskid;
    /**
     * Timestamp of the previous log event; log uses it to print the elapsed time and then
     * overwrites it, so 0 means no elapsed time is shown.
     */
    public Long prevLogEventMillis = new Long( 0 );
    /**
     * Players whose FeatherBoard display was toggled by showBoard, so hideBoard knows to toggle it
     * back when restoring their scoreboard.
     */
    private Set<Player> toggleFB = new HashSet<Player>();
	
	public Core(SignBoard plugin) {
		super(plugin);
	}
	
	public void processPlayerLook(Player player) {
		processPlayerLook(player, false);
	}
	
	/**
	 * forceupd makes the look count as changed even if the target is the same as last time, so the
	 * board is re-evaluated.
	 */
	public void processPlayerLook(Player player, Boolean forceupd) {
		processPlayerLook(player, forceupd, null);
	}
	
	/**
	 * setIndex picks which board of a board set to show; null is treated as index 0.
	 */
	public void processPlayerLook(Player player, Boolean forceupd, Integer setIndex) {

		// Players without signboard.active are ignored entirely: no state is updated and no board
		// is shown or hidden.
		if ( player.hasPermission("signboard.active") ) {
			
	        String bsName = null;
	        String update = null;
	        Sign sign = null;
	        LivingEntity entity = null;
	        // Remembered before the new lookup so the previous entity's nametag can be restored if
	        // its board gets hidden.
	        LivingEntity previousEntity = getentitiesInSight().get(player);
	
	        // see if the player is looking at a registered living entity
			entity = getRegister().playerLookingAtLivingEntity(player);

			if ( entity != null ) {
				
				// Replaces the remembered block with the player's own position, so that looking
				// back at a sign afterwards is always seen as a new target.
				HashMap<Block,BlockFace> blockHash = new HashMap<Block,BlockFace>();
				blockHash.put(player.getLocation().getBlock(), BlockFace.DOWN);
				getBlockInSight().put(player, blockHash);
				
				// The entity is only re-evaluated when forced, when nothing was remembered, or
				// when it differs from the remembered entity; otherwise update stays null and
				// nothing changes.
				if ( forceupd || !getentitiesInSight().containsKey(player) || !getentitiesInSight().get(player).equals(entity) ) {
					
					bsName = null;
					update = "entity";

					if ( getEntities().get(entity) != null && getEntities().get(entity).attachment() != null ) {
						bsName = getEntities().get(entity).attachment();
					} else {
						// On a miss the entity's data is loaded from the register and the
						// attachment is read again.
						getRegister().loadEntity(entity);
						if ( getEntities().get(entity) != null && getEntities().get(entity).attachment() != null ) {
							bsName = getEntities().get(entity).attachment();
						}
					}

					// An entity with no attachment, or one naming a board or set that no longer
					// exists, is removed from the register.
					if ( bsName == null || !getRegister().bsExists(bsName) ) {
						getRegister().deleteEntity(entity);
					}

				}
				
				getentitiesInSight().put(player, entity);
				
			}

			// check if the player is looking at a 'signBoard' type sign
			else {
				
				// Defaults used when the ray trace hits nothing: the block at 0,0,0 with face UP,
				// which still lets the previous board be hidden.
				Block block = player.getWorld().getBlockAt(0, 0, 0);
				BlockFace currentBF = BlockFace.UP;
				RayTraceResult rayTraceResult = getPlayerTargetBlock(player, Settings.viewDistance);
				if ( rayTraceResult != null ) {
					block = rayTraceResult.getHitBlock();
					currentBF = rayTraceResult.getHitBlockFace();
				}
	
				getentitiesInSight().remove(player);
				
   			    Boolean needToUpdate = false;
	
	   			// A sign look counts as changed when forced, when no block is remembered, when the
	   			// block differs, or when the same block is seen from another face.
	   			if ( forceupd || !getBlockInSight().containsKey(player) || !getBlockInSight().get(player).containsKey(block) ) {
	   				needToUpdate = true;
	   			} else if ( 
	   					getBlockInSight().get(player).get(block) != null &&
						!getBlockInSight().get(player).get(block).equals(currentBF) ) {
   				    needToUpdate = true;
	   			}
	   			
	   			if (needToUpdate) {
	   				
					update = "sign";
	
					HashMap<Block,BlockFace> blockHash = new HashMap<Block,BlockFace>();
					blockHash.put(block, currentBF);
					// Only the latest block is kept per player; the map is replaced rather than
					// added to.
					getBlockInSight().put(player, blockHash);
	
		   			sign = getRegister().signPlayerLooking(player, block, currentBF);
					
					if ( sign != null ) {
	
						getRegister().loadSign(sign);
						
						// The sign's first line wins if it names an existing board or set;
						// otherwise the attachment stored for the sign is used.
						if ( getRegister().bsExists(sign.getLines()[0]) ) {
							bsName = sign.getLines()[0];
						} else if ( getSigns().get(sign) != null && getSigns().get(sign).attachment() != null ) {
							bsName = getSigns().get(sign).attachment();
						}
							
					}
	
	    		}
	   			
			}

			if ( update != null ) {

				BoardObj board = null;
					
				// checkBoardActivePerm can veto the board, in which case board stays null and only
				// hiding can happen.
				if ( (bsName != null) && checkBoardActivePerm(player,bsName) ) {
	
					if ( setIndex == null ) {
						setIndex = 0;
					}
					
					// A name that matches a set selects a board by index; otherwise the name is
					// looked up as a single board.
					if ( getSets().get(bsName) != null ) {							// if setName exists
						if ( setIndex != null ) {
							board = getSets().get(bsName).getBoard(setIndex);		// select board from set by index
						}
					} else {
						board = getBoards().get(bsName);							// else select board by name
					}
					
					Boolean catMatch=false;
					Boolean permMatch=false;
					BoardObj bd = null;

					if ( board == null ) {
						// Reported on the console when the name resolves to nothing, e.g. an index
						// beyond the set's boards.
						Bukkit.getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + getPlugin().getName() + "] " +
						translate("systemmsg30", bsName));
					} else {
	
						String rn = board.getRootBoardName();
						// The player's categories, keyed by UUID; when absent the category pass is
						// skipped and only the permission pass runs.
						HashSet<String> playerCats = getPlayercats().get((player.getUniqueId()));

						if (playerCats != null) {
							// Category variants are board keys holding Settings.categorySeparator
							// whose text before it plus ']' equals the root name, e.g. with
							// separator ':' the key "[shop:vip]" belongs to root "[shop]". The
							// first variant, in key iteration order, whose categories are all held
							// by the player is taken; a variant with no categories always matches
							// here.
							for (String bdKey : getBoards().keySet() ) {
								if ( bdKey.contains(Settings.categorySeparator) ) {
									catMatch=false;
									String bdKeyRootName = bdKey.substring(0, bdKey.indexOf(Settings.categorySeparator)) + ']';
									if ( bdKeyRootName.equals(rn) ) {
										bd  = getBoards().get(bdKey);
										catMatch = playerCats.containsAll(bd.getBoardCats());
										if (catMatch) {
											break;
										}
									}
								}
							}
						}
						
						if (!catMatch) {
							// Fallback pass: a variant matches when the player has every one of
							// its categories as a permission. A variant with no categories never
							// matches here because permMatch stays false.
							for (String bdKey : getBoards().keySet() ) {
								if ( bdKey.contains(Settings.categorySeparator) ) {
									String bdKeyRootName = bdKey.substring(0, bdKey.indexOf(Settings.categorySeparator)) + ']';
									if ( bdKeyRootName.equals(rn) ) {
										bd  = getBoards().get(bdKey);
										permMatch = false;
										for (String bdCat : bd.getBoardCats() ) {
											permMatch = player.hasPermission(bdCat);
											if (!permMatch) {
												break;
											}
										}
										if (permMatch) {
											break;
										}
									}
								}
							}
						}
						
						// Without a match the base board is kept; bd may still point at the last
						// variant examined, so it is only used on a match.
						if (catMatch || permMatch) {
							board = bd;
						}
	
					}
	
				}
	
				Boolean showOurBoard = board != null;
				// Hiding applies when a saved scoreboard is recorded for the player and the
				// current scoreboard differs from the selected board.
				Boolean hideOurBoard = (
					getSbMap().containsKey(player) && !player.getScoreboard().equals(board)
					);
	
				if ( showOurBoard || hideOurBoard ) {
	
					String cmd_Before = null;
					// Defaults for a target without stored settings: show the board, leave
					// nametags alone, give no book and run no commands.
					Boolean show_Board = true;
					String show_Nametag = "ignore";
					Boolean give_Book = false;
					String cmd_After = null;
	
					if ( update.equals("sign") ) {
	
						SignObj sObj = getSigns().get(sign);
	
						if ( sObj != null ) {
	
							// Commands configured on a sign run only for players with
							// signboard.cmdrun.signlook; display settings apply regardless.
							if ( player.hasPermission("signboard.cmdrun.signlook") ) {
								cmd_Before = sObj.getCmdBefore();
							}
							show_Board = sObj.getShowBoard();
							give_Book = sObj.getGiveBook();
							if ( player.hasPermission("signboard.cmdrun.signlook") ) {
								cmd_After = sObj.getCmdAfter();
							}
	
						}
	
					}
	
					else if ( update.equals("entity") ) {
	
						EntityObj eObj = getEntities().get(entity);
	
						if ( eObj != null ) {
	
							// Same rule for entities, using signboard.cmdrun.entitylook.
							if ( player.hasPermission("signboard.cmdrun.entitylook")  ) {
								cmd_Before = eObj.getCmdBefore();
							}
							show_Board = eObj.getShowBoard();
							show_Nametag = eObj.getShowNametag();
							give_Book = eObj.getGiveBook();
							if ( player.hasPermission("signboard.cmdrun.entitylook") ) {
								cmd_After = eObj.getCmdAfter();
							}
	
						}
	
					}
	
					// Hiding runs before showing, so the old scoreboard is restored and its
					// after-command runs before the new board's before-command.
					if (hideOurBoard) {
	
						if ( previousEntity != null ) {
							EntityObj eObj = getEntities().get(previousEntity);
							if ( eObj != null ) {
								eObj.restoreOriginalTagStatus();		// restore previous nametag
							}
						}
						hideBoard(player);
	
						if ( getPlayerAfterCmd().containsKey(player) ) {
							// The after-command stored when the previous board was shown runs once
							// and is then forgotten.
							runCmdAsPlayer(getPlayerAfterCmd().get(player),player);
							getPlayerAfterCmd().remove(player);
						}
	
					}
					
					if (showOurBoard) {
	
						runCmdAsPlayer(cmd_Before,player);
						// The nametag status is saved before the board is shown so it can be
						// restored when the player looks away; for a sign look entity is null and
						// this lookup finds nothing.
						EntityObj eObj = getEntities().get(entity);
						if ( eObj != null ) {
							eObj.saveOriginalTagStatus(player);
						}
						showBoardDelayed(player, board, show_Board, entity, show_Nametag);
						if ( give_Book ) {
							giveBook(player, board);
						}
						// Stored even when null, replacing any earlier after-command for this
						// player.
						getPlayerAfterCmd().put(player,cmd_After);

					}
	
				}
	
			}
	
		}
		
	}
	
	//-------------------------------------------------------------------------------------------------
	// Auxiliary methods
	//-------------------------------------------------------------------------------------------------

	public Boolean checkBoardActivePerm(Player player, String bsName) {

		// A board is allowed unless the permission signboard.active.<name> is explicitly set and
		// denied, so unset permissions allow everything. Square brackets are stripped first, e.g.
		// "[shop]" checks signboard.active.shop. A null name returns false.
		boolean perm = false;

		if ( bsName != null ) {

			if ( bsName.substring(0,1).equals("[")	) {
				bsName = bsName.substring(1);
				if ( bsName.substring(bsName.length()-1).equals("]") ) {
					bsName = bsName.substring(0,bsName.length()-1);
				}
			}
			perm = 
				!player.isPermissionSet("signboard.active."+bsName)
				|| 
				player.hasPermission("signboard.active."+bsName);

		}
		
		return perm;
		
    }

	/**
	 * Returns the first block along the player's eye direction within maxDistance that is not in
	 * the "signs" transparent set; null when nothing is hit in range.
	 */
	public RayTraceResult getPlayerTargetBlock(Player player, double maxDistance) {

		double distLeft = 0;
		Block block = null;
		RayTraceResult rtr = null;
		Location start = player.getEyeLocation();
		World world = start.getWorld();
		Vector direction = start.getDirection().normalize();

		// Fluids are never hit and passable blocks are not ignored by the trace itself;
		// transparency is handled by the loop below.
		rtr = world.rayTraceBlocks(start, direction, maxDistance, FluidCollisionMode.NEVER, false);

		if ( rtr != null ) {
		    block = rtr.getHitBlock();
		    // Remaining range is measured from the eye to the hit block's corner location, not to
		    // the exact hit point.
		    distLeft = maxDistance - block.getLocation().distance(start);
		}
		
		// Each transparent hit restarts the trace at the hit position with the remaining range, so
		// glass, fences and similar blocks are looked through until a solid block is hit or the
		// range runs out.
		while ( rtr != null && getTransparent("signs").contains(block.getType()) && distLeft >= 0 ) {
	        Location newstart = rtr.getHitPosition().toLocation(world);
	        rtr = world.rayTraceBlocks(newstart, direction, distLeft, FluidCollisionMode.NEVER, false);
    		if ( rtr != null ) {
    		    block = rtr.getHitBlock();
    		    distLeft = maxDistance - block.getLocation().distance(start);
    		}
		}

		return rtr;

	}

	/**
	 * Case-insensitive name match over every known offline player; the last match wins and null is
	 * returned when none matches.
	 */
	public OfflinePlayer getOfflinePlayerByName(String pName) {

		OfflinePlayer offplr = null;
		for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
			if ( offlinePlayer.getName() != null ) {
				if (offlinePlayer.getName().equalsIgnoreCase(pName)) {
					offplr = offlinePlayer;
				}
			}
		}

		return offplr;
		
	}

    /**
     * Delays by 4 ticks when another scoreboard using the "enbtemp" objective is active,
     * presumably so that board settles before ours replaces it; otherwise the board is shown at
     * once.
     */
    void showBoardDelayed(Player player, BoardObj board, Boolean show_board, LivingEntity entity, String show_Nametag) {

    	Boolean delay = false;

    	// If the current scoreboard carries the temporary "enbtemp" objective, show our board a few ticks later.
    	Scoreboard currentSC = player.getScoreboard();
    	if ( currentSC != null ) {
    		Objective obj = currentSC.getObjective("enbtemp");
    		if ( obj != null ) {
    			delay = true;
    		}
    	}

    	if ( !delay ) {
        	showBoard(player, board, show_board, entity, show_Nametag);
    	} else {
        	getServer().getScheduler().runTaskLater(getPlugin(), new Runnable() {
            	public void run() {
        			showBoard(player, board, show_board, entity, show_Nametag);
            	}
            }, 4);
    	}

    }

	public void showBoard(Player player, BoardObj board, Boolean show_board, LivingEntity entity, String show_Nametag) {

		// The first call for a player records the scoreboard in use so hideBoard can restore it;
		// later calls keep that first recording.
		Scoreboard oldSC = player.getScoreboard();
		Boolean hasOldSC = oldSC != null && oldSC.getEntries() != null;

    	if ( getSbMap().get(player) == null ) {
    		if ( hasOldSC ) {
    			getSbMap().put(player,oldSC);
    		} else {
    			getSbMap().put(player,null);
    		}
    	}

		// Scorecard builds a fresh scoreboard for this player from the board, the entity and the
		// nametag mode.
		Scorecard sc = new Scorecard(getPlugin(), board, player, entity, show_Nametag);
		Scoreboard newSC = sc.getScoreboard();

		// Nothing happens when the built scoreboard is null or equal to the current one, so the
		// global before-command is not repeated.
		if ( newSC != null && !(oldSC).equals(newSC)) {

			runCmdAsPlayer(Settings.cmdBefore,player);

			// When FeatherBoard integration is on and the plugin is present, a shown FeatherBoard
			// is toggled off and the player is remembered so hideBoard can toggle it back.
			if ( Settings.featherboard && getServer().getPluginManager().getPlugin("FeatherBoard") != null ) {
				if ( FeatherBoardAPI.isToggled(player) ) {
					FeatherBoardAPI.toggle(player, true);
					toggleFB.add(player);
				}
			}

			// With show_board false the scoreboard is built and side effects run, but the player's
			// view is left unchanged.
			if (show_board)
				player.setScoreboard(newSC);

		}

	}
	
	/**
	 * Restores the scoreboard recorded by showBoard, or a blank new scoreboard when none was
	 * recorded, runs the global after-command and drops the record. Players with no record are
	 * left alone.
	 */
	public void hideBoard(Player player) {
		
		if ( getSbMap().containsKey(player) ) {

			if ( taskid != null ) {

	        	taskid.cancel();

			} else { 

				if ( getSbMap().get(player) == null ) {
					player.setScoreboard(getServer().getScoreboardManager().getNewScoreboard());
				} else {
	    			if ( toggleFB != null && toggleFB.contains(player) ) {
						FeatherBoardAPI.toggle(player, true);
						toggleFB.remove(player);
	    			}
					player.setScoreboard(getSbMap().get(player));
				}
	
				runCmdAsPlayer(Settings.cmdAfter,player);
	
				getSbMap().remove(player);

			}

		}
		
	}

	/**
	 * Adds the board as a written book unless the inventory already holds a written book with the
	 * same title, so repeated looks do not stack copies.
	 */
	public void giveBook(Player player, BoardObj board) {
		
		ItemStack book = board.toBook(player);
		BookMeta newbm = (BookMeta) book.getItemMeta();
		Boolean hasbook = false;
		
		for (ItemStack it : player.getInventory()) {
			if (it!=null) {
				if (it.getType().equals(Material.WRITTEN_BOOK)) {
		    		BookMeta bm = (BookMeta) it.getItemMeta();
		    		if (bm.getTitle().equals(newbm.getTitle())) {
		    			hasbook = true;
		    		}
		    	}
			}
		}
		
		if (!hasbook) {
			player.getInventory().addItem(book);
		}
		
	}

	/**
	 * Resolves {code} variables first, then PlaceholderAPI % placeholders, then MVdW {} variables;
	 * an empty line is returned unchanged. Placeholder and MVdW failures, including Errors, are
	 * swallowed so the text is returned as far as it got. Example: "Hi {pname}, {x} {playersnow}"
	 * becomes "Hi Steve, {x} 3".
	 */
	public String replaceVariableCode(Player player, String line) {
		
		if ( !line.isEmpty() ) {
			String baseline = line;
			if ( player != null ) {
				// Only the first '{' and first '}' are used; line.replace swaps every occurrence
				// of that code at once.
				if ( line.contains("{") && line.contains("}") && line.indexOf("{") < line.indexOf("}") ) {
					int pos1 = line.indexOf("{");
					int pos2 = line.indexOf("}");
					if ( pos2 > pos1 ) {
						String code = line.substring(pos1,pos2+1);
						line = line.replace(code, variableFromCode(player, code)+"");
						// an unknown code stays as it is, and the codes after it are still resolved
						if ( line.equals(baseline) ) {
							line = line.substring(0,pos2+1) + replaceVariableCode(player, line.substring(pos2+1));
						}
					}
				}
				// After a successful replacement the whole line is scanned again, so codes
				// produced by the substitution are resolved as well.
				if ( !line.equals(baseline) && line.contains("{") && line.contains("}") && line.indexOf("{") < line.indexOf("}") ) {
					line = replaceVariableCode(player, line);
				}
			}
			try { 
				if ( getServer().getPluginManager().isPluginEnabled("PlaceholderAPI") && line.contains("%") ) {
	                line = PlaceholderAPI.setBracketPlaceholders(player, line);	
	                line = PlaceholderAPI.setPlaceholders(player, line);	
	            }
		    } catch (Exception | Error e1) { }
			try {
				if ( line.contains("{") && line.contains("}") && line.indexOf("{") < line.indexOf("}") ) {
			        line = getMVdwAPI().replaceMVdwVariables(player,line);
				}
		    } catch (Exception | Error e1) { }
		}

		return line;
		
	}

    /**
     * Codes are matched case-insensitively after stripping the braces; unknown codes, or text that
     * is not a braced code of at least three characters, are returned unchanged.
     */
    public String variableFromCode(Player player, String vname){
    	
    	String variable = vname;

    	if ( vname.length() > 2 && vname.substring(0,1).equals("{") 
		  && vname.substring(vname.length()-1,vname.length()).equals("}") ) {
    	
	    	vname = vname.substring(1, vname.length()-1);
	
			switch (vname.toLowerCase()) {
			case "pname":
				variable = player.getName();
				break;
			case "pdisplayname":
				variable = player.getDisplayName();
				break;
			case "serverdate":
				SimpleDateFormat dfmt = new SimpleDateFormat ("dd/MM/yyyy");
				variable = dfmt.format(new Date());
				break;		
			case "servertime":
				SimpleDateFormat tfmt = new SimpleDateFormat ("HH:mm:ss");
				variable = tfmt.format(new Date());
				break;		
			case "playersnow":
				variable = getServer().getOnlinePlayers().size() + "";
				break;			
			case "playersmax":
				variable = getServer().getMaxPlayers() + "";
				break;
			case "phealth":
				// Health with two decimals, e.g. 20.0 becomes "20.00".
				variable = String.format("%2.2f", player.getHealth());
				break;
			case "pcoords":
				// Coordinates are cast to int, which truncates toward zero, e.g. -3.7 becomes -3.
				variable = (int) player.getLocation().getX() + ":" + (int) player.getLocation().getY() + ":" + (int) player.getLocation().getZ();
				break;
			case "pmobkills":
				variable = player.getStatistic(Statistic.MOB_KILLS) + "";
				break;
			case "pkills":
				variable = player.getStatistic(Statistic.PLAYER_KILLS) + "";
				break;
			case "pdeaths":
				variable = player.getStatistic(Statistic.DEATHS) + "";
				break;
			case "ptimealive":
				// The statistic counts ticks, so dividing by 20 gives seconds; e.g. 93784 seconds
				// formats as "1d 2h03m04s".
				final int time = player.getStatistic(Statistic.TIME_SINCE_DEATH) / 20;
	            variable = String.format("%dd %dh%02dm%02ds", time / 60 / 60 / 24, time % 86400 / 60 / 60, time % 3600 / 60,
	                time % 60);
				break;
			case "money":
			case "pmoney":
	            if (getServer().getPluginManager().getPlugin("Vault") == null) {
	                variable = "Requires Vault.";
	                break;
	            }
	            // The economy is looked up lazily on first use and checked again in case Vault has
	            // no economy provider.
	            if (getEconomy().economy == null) {
	            	setEconomy();
	            }
	            if (getEconomy().economy == null) {
	                variable = "No Economy.";
	                break;
	            }
	            // At most two decimals and no trailing zeros, e.g. 12.5 gives "12.5" and 3.0 gives
	            // "3".
	            final DecimalFormat df = new DecimalFormat("0.##");
	            variable = df.format(getEconomy().economy.getBalance(player));
				break;
			}
					
    	}

		return variable;
    	
    }

   public String replaceColorCode(String line) {
	   return replaceColorCode(line, false);
   }

   /**
    * Each pass finds the first '&' followed by a valid code character and replaces every
    * occurrence of that two-character code; it recurses until a pass changes nothing. dark swaps
    * light colours for darker ones, e.g. "&aHi" gives dark green instead of green.
    */
   public String replaceColorCode(String line, Boolean dark) {
	   String baseline = line;
	   if ( line.contains("&") ) {
		   int pos1 = line.indexOf("&");
		   // an '&' that is not followed by a colour or format code is plain text
		   while ( pos1 >= 0 && pos1 + 1 < line.length() && !"0123456789abcdefklmnor".contains(line.charAt(pos1+1) + "") ) {
			   pos1 = line.indexOf("&", pos1+1);
		   }
		   int pos2 = pos1 + 1;
		   String code;
		   // No replacement happens when the only '&' found is the last character or none is
		   // followed by a code character.
		   if ( pos1 >= 0 && pos2 < line.length() ) {
			   code = line.substring(pos1,pos2+1);
			   line = line.replace(code, colorFromCode(code, dark) + "");
		   }
	   }
	   // only continue while codes are still being replaced
	   if ( line.contains("&") && !line.equals(baseline) ) {
		   line = replaceColorCode(line, dark);
	   }
	   return line;
   }
   
   /**
    * Unrecognised codes fall through to BLACK; in dark mode &f and &r also give BLACK.
    */
   public ChatColor colorFromCode(String code, Boolean dark){
	   ChatColor color;
       if (code.equals("&0")) { color = ChatColor.BLACK; return color;}
       if (code.equals("&1")) { color = ChatColor.DARK_BLUE; return color;}
       if (code.equals("&2")) { color = ChatColor.DARK_GREEN; return color;}
       if (code.equals("&3")) { color = ChatColor.DARK_AQUA; return color;}
       if (code.equals("&4")) { color = ChatColor.DARK_RED; return color;}
       if (code.equals("&5")) { color = ChatColor.DARK_PURPLE; return color;}
       if (code.equals("&6")) { color = ChatColor.GOLD; return color;}
       if (code.equals("&7")) { color = ChatColor.GRAY; return color;}
       if (code.equals("&8")) { color = ChatColor.DARK_GRAY; return color;}
       if (code.equals("&9")) { color = dark ? ChatColor.DARK_BLUE : ChatColor.BLUE; return color;}
       if (code.equals("&a")) { color = dark ? ChatColor.DARK_GREEN : ChatColor.GREEN; return color;}
       if (code.equals("&b")) { color = dark ? ChatColor.DARK_AQUA : ChatColor.AQUA; return color;}
       if (code.equals("&c")) { color = dark ? ChatColor.DARK_RED :ChatColor.RED; return color;}
       if (code.equals("&d")) { color = dark ? ChatColor.DARK_PURPLE :ChatColor.LIGHT_PURPLE; return color;}
       if (code.equals("&e")) { color = dark ? ChatColor.GOLD :ChatColor.YELLOW; return color;}
       if (code.equals("&f")) { color = dark ? ChatColor.BLACK : ChatColor.WHITE; return color;}
       if (code.equals("&k")) { color = ChatColor.MAGIC; return color;}
       if (code.equals("&l")) { color = ChatColor.BOLD; return color;}
       if (code.equals("&m")) { color = ChatColor.STRIKETHROUGH; return color;}
       if (code.equals("&n")) { color = ChatColor.UNDERLINE; return color;}
       if (code.equals("&o")) { color = ChatColor.ITALIC; return color;}
       if (code.equals("&r")) { color = dark ? ChatColor.BLACK :ChatColor.RESET; return color;}
       color = ChatColor.BLACK;
       return color;
   }

   /**
    * Works out which face of the block the player's eye ray enters, by checking which side of the
    * block's unit box the intersection point lies on within 1e-7. When the ray misses, the face
    * opposite the player's cardinal direction is used; an intersection on none of the faces leaves
    * null.
    */
   public BlockFace lookingAtBlockface(Player player, Block block) {

      BlockFace bf = null;
      AABB aabb = new AABB(block.getLocation());
	  AABB.Ray3D ray = new AABB.Ray3D(player.getEyeLocation());
	  // The ray is tested up to one block beyond the view distance so a block at the edge of the
	  // range still intersects.
	  AABB.Vec3D intersect = aabb.intersectsRay(ray, 0, Settings.viewDistance + 1 );

	  if ( intersect != null ) {
		if ( Math.abs(intersect.x - block.getX())  < 0.0000001) { 
			bf = BlockFace.WEST;
		}
		else if ( Math.abs(intersect.x - block.getX() - 1)  < 0.0000001) { 
			bf = BlockFace.EAST;
		}
		else if ( Math.abs(intersect.y - block.getY())  < 0.0000001) { 
			bf = BlockFace.DOWN;
		}
		else if ( Math.abs(intersect.y - block.getY() - 1)  < 0.0000001) { 
			bf = BlockFace.UP;
		}
		else if ( Math.abs(intersect.z - block.getZ())  < 0.0000001) { 
			bf = BlockFace.NORTH;
		}
		else if ( Math.abs(intersect.z - block.getZ() - 1)  < 0.0000001) { 
			bf = BlockFace.SOUTH;
		}
	  }

	  else {
		  bf = getCardinalDirection(player).getOppositeFace();
	  }

      return bf;

  }
   
  /**
   * Shifts yaw by -90 and wraps it into 0..360, then maps 90-degree sectors to faces. Example: yaw
   * 0 gives rotation 270, which is SOUTH; yaw 90 gives 0, which is WEST.
   */
  public BlockFace getCardinalDirection(Player player) {

      BlockFace bf = null;
      double rotation = (player.getLocation().getYaw() - 90.0F) % 360.0F;
      if (rotation < 0.0D) rotation += 360.0D;
      if ((0.0D <= rotation) && (rotation < 45.0D))  { bf = BlockFace.WEST; }
      else 
      if ((45.0D <= rotation) && (rotation < 135.0D)) {	bf = BlockFace.NORTH; }
      else 
      if ((135.0D <= rotation) && (rotation < 225.0D)) { bf = BlockFace.EAST; }
      else 
      if ((225.0D <= rotation) && (rotation < 315.0D)) { bf = BlockFace.SOUTH; }
      else 
      if ((315.0D <= rotation) && (rotation < 360.0D)) { bf = BlockFace.WEST; }

      return bf;

  }

  public void checkUpdates() {
	  checkUpdates(false);
  }

  /**
   * Settings.updates "auto" or "replace" downloads updates, "check" or "check_only" only checks;
   * any other value, or null, runs no update check and prints nothing.
   */
  public void checkUpdates(Boolean verbose) {

	Updater.UpdateType updatetype = null;
    ChatColor msgColor = ChatColor.RESET;
    
    if (Settings.consoleMsgsUseColor) {
    	msgColor = ChatColor.GREEN;
    }

    String updmsg1 = msgColor + translate("systemmsg01");
    String updmsg2 = msgColor + translate("systemmsg02");
    String resultmsg = msgColor + " ";
	
    if ( Settings.updates != null ) {
		if ( Settings.updates.equalsIgnoreCase("auto") || Settings.updates.equalsIgnoreCase("replace") ) {
			updatetype = Updater.UpdateType.DEFAULT;
			updmsg1 = msgColor + translate("systemmsg01");
			updmsg2 = msgColor + translate("systemmsg02");
		} else if ( Settings.updates.equalsIgnoreCase("check") || Settings.updates.equalsIgnoreCase("check_only") ) {
			updatetype = Updater.UpdateType.NO_DOWNLOAD;
			updmsg1 = msgColor + translate("systemmsg03");
			updmsg2 = msgColor + translate("systemmsg04");
		}
	}

	if ( updatetype != null ) {
		
		Updater updater = new Updater(getPlugin(), 101933, this.getPlugin().getPluginFile(), updatetype, verbose);
		Updater.UpdateResult result = updater.getResult();
		
		// Each updater result is turned into a translated console message; unknown results use a
		// generic message.
		switch (result) {
			case SUCCESS:
				resultmsg = msgColor + translate("systemmsg05",updater.getLatestName());
				break;
			case NO_UPDATE:
				resultmsg = msgColor + translate("systemmsg06",getPlugin().getDescription().getVersion());
				break;
			case DISABLED:
				resultmsg = msgColor + translate("systemmsg07");
				break;
			case FAIL_DOWNLOAD:
				resultmsg = msgColor + translate("systemmsg08");
				break;
			case FAIL_DBO:
				resultmsg = msgColor + translate("systemmsg09");
				break;
			case FAIL_NOVERSION:
				resultmsg = msgColor + translate("systemmsg10");
				break;
			case FAIL_BADID:
				resultmsg = msgColor + translate("systemmsg11");
				break;
			case FAIL_APIKEY:
				resultmsg = msgColor + translate("systemmsg12");
				break;
			case UPDATE_AVAILABLE:
				resultmsg = msgColor + translate("systemmsg13");
				break;
			default:
				resultmsg = msgColor + translate("systemmsg14");
				break;
		}	
	
		// verbose additionally prints the details the updater reported about the latest file.
		if (verbose & (updater != null) ) {
			Bukkit.getConsoleSender().sendMessage( msgColor + "Latest Name: " + updater.getLatestName() );
			Bukkit.getConsoleSender().sendMessage( msgColor + "Latest Type: " + updater.getLatestType() );
			Bukkit.getConsoleSender().sendMessage( msgColor + "Latest file link: "  + updater.getLatestFileLink() );
			Bukkit.getConsoleSender().sendMessage( msgColor + "Latest GameVersion: " + updater.getLatestGameVersion());
	    }
		
    }

	if ( updatetype != null ) {
		Bukkit.getConsoleSender().sendMessage( updmsg1 );
		Bukkit.getConsoleSender().sendMessage( updmsg2 );
		Bukkit.getConsoleSender().sendMessage( resultmsg );
    }

  }

  /**
   * Compares dot-separated numeric versions part by part, treating missing parts as 0. Equal
   * versions or a null argument return true. Example: "1.13.2" vs "1.13" gives true, "1.12" vs
   * "1.13.0" gives false. Each part must parse as an int, otherwise Integer.parseInt throws.
   */
  public Boolean versionGTE(String V1, String V2) {
				 
	Boolean gte = true;
	
	if (V1==null || V2==null) {
		return gte;
	}
	
    String[] V1Parts = V1.split("\\.");
    String[] V2Parts = V2.split("\\.");
    
    int length = Math.max(V1Parts.length, V2Parts.length);
    
    for (int i = 0; i < length; i++)
    {
       int V1Part = i < V1Parts.length ? Integer.parseInt(V1Parts[i]) : 0;
       int V2Part = i < V2Parts.length ? Integer.parseInt(V2Parts[i]) : 0;
       if(V1Part < V2Part) {
          gte = false;
          break;
       }
       if(V1Part > V2Part) {
          gte = true;
          break;
       }
    }
    return gte;
    
   }

  /**
   * True only for exactly three underscore-separated integers, e.g. "10_64_-5"; "1.5_2_3" or
   * "a_b_c" give false.
   */
  public Boolean isAddress(String addr) {
		Boolean rc = false;
		if ( addr.split("_").length==3) {
			if ( checkVartype(addr.split("_")[0]).equals("int") && 
				 checkVartype(addr.split("_")[1]).equals("int") && 
				 checkVartype(addr.split("_")[2]).equals("int")    ) {
				rc = true;
			}
		}
		return rc;
  }

  public String checkVartype(String checkvar) {
	  
	  // "int" for an optional minus sign followed by digits, "dbl" for anything else
	  // Double.valueOf accepts such as "1.5" or "1e3", and "str" when parsing fails.
	  try {
		  Double.valueOf(checkvar);
		  if ( !checkvar.matches("\\-?\\d+") ) { 
			  return "dbl";
		  }
		  return "int";
	  } catch (Exception e) { 
		  return "str";
	  }
	  
  }

  @SuppressWarnings("deprecation")
  public void runCmdAsPlayer(String cmdString, final Player player) {
	  
	  // Commands run only for players with signboard.active, including each tail of a chain.
	  if ( player.hasPermission("signboard.active") ) {

		  if ( cmdString != null &&  !cmdString.isEmpty() ) {
		  
			  String cmd = cmdString;
			  if ( cmd.contains("#") ) {
				  // Everything from the first '#' onward is dropped.
				  cmd = cmd.split("#")[0];
			  }
	  
			  // Every '/' in the command becomes a space, so a leading slash disappears after
			  // trim.
			  cmd = cmd.replace('/', ' ').trim();
			  String cmdTail = null;
			  // Text after the first '|' is the rest of a command chain and is handled by a
			  // recursive call.
			  int pos = cmd.indexOf("|");
			  if ( pos > -1 ) {
				  cmdTail = cmd.substring(pos+1,cmd.length()).trim();
				  cmd = cmd.substring(0,pos).trim();
			  }
			  
			  if ( !cmd.isEmpty() ) {
			  
				  Long delay = parseDelay(cmd);
				  // A head such as "[5s]" is a pause: it is not run itself, and the tail is
				  // scheduled that many ticks later. Example: "[5s]|say hi|spawn" runs "say hi"
				  // after 100 ticks and then "spawn".
				  if ( delay > 0 ) {

					  if ( cmdTail != null ) {
					  	  final String tail = cmdTail;
				    	  getPlugin().getServer().getScheduler().runTaskLater(getPlugin(),new Runnable(){
				      		@Override
				      		public void run() {
				      			runCmdAsPlayer(tail, player);
				      		}
				    	  }, delay);
					  }
				  
				  } else {
					  
					  
					  // Op status is read before dispatch and written back in the finally block,
					  // whatever happens during dispatch.
					  Boolean playerOp = player.isOp();
					  try {
						  String command = replaceVariableCode(player,cmd).trim();
						  
						  // Empty commands are skipped, as is any text contained in
						  // "[0s][0m][0h]", which covers zero-length pauses such as "[0s]".
						  if ( !command.isEmpty() && !"[0s][0m][0h]".contains(command) ) {
							  try {
			  					  if ( command.startsWith("_rfc_") ) {
			  						// A "_rfc_" prefix runs the command from the console;
			  						// substring(6) drops the prefix and the character after it,
			  						// e.g. "_rfc_ say hi" runs "say hi".
			  						getServer().dispatchCommand(Bukkit.getConsoleSender(), command.substring(6));
			  					  } else {
			  						getServer().dispatchCommand(player, command);
			  					  }
							  } catch (Exception | Error e) { } // silently ignore invalid commands 
						  }
					  } finally {
				  		  player.setOp(playerOp);
					  }

			  		  if ( cmdTail != null ) {
			  			// The tail of the chain runs immediately after this command.
			  			runCmdAsPlayer(cmdTail, player);
			  		  }

				  }
			  
			  } else if ( cmdTail != null && !cmdTail.isEmpty() ) {
	        	 runCmdAsPlayer(cmdTail, player);
			  }
		  
		  }
	  
	  }

  }

  //-------------------------------------------------------------------------------------------------
  // [10s] [5m] [1h] syntax here
  //-------------------------------------------------------------------------------------------------

  public Long parseDelay(String cmd) {

	  // Accepts "[<int><unit>]" with unit s, m or h and returns the delay in ticks (20 per
	  // second); e.g. "[10s]" gives 200 and "[2m]" gives 2400. Anything else, including an unknown
	  // unit or a non-integer value, gives 0.
	  Long milis = 0L;

	  if ( cmd.length() > 3 && cmd.substring(0,1).equals("[") && cmd.substring(cmd.length()-1,cmd.length()).equals("]") ) {

		  String unit = cmd.substring(cmd.length() - 2, cmd.length() - 1);

		  int mult = 0;
		  if (unit.equals("s")) mult = 1000;
		  if (unit.equals("m")) mult = 60000;
		  if (unit.equals("h")) mult = 3600000;

		  String sval = cmd.substring(1,cmd.length()-2);

		  if ( checkVartype(sval).equals("int") ) {
			  try { milis = Long.valueOf(sval) * mult; } catch (Exception | Error e) { } // silently ignore invalid format 
		  }

	  }

	  return milis * 20 / 1000;

  }

  //-------------------------------------------------------------------------------------------------
  // Horizontal board centering
  //-------------------------------------------------------------------------------------------------

  public double chwidth(char chr) {

	  // Approximate width of a printable ASCII character relative to a normal one: std/16 is about
	  // 1.19 for '@', std/56 about 0.34 for 'i'. Other characters count as 1, and characters
	  // outside 32..126 count as 0.
	  final double std = 19;
	  double width = 0;

	  if (chr >= 32 && chr < 127) {

		  width = 1;
		  String st = chr + "";

		  if ( "@".contains(st) ) {
			  width = std/16;
		  } else if ( "BCL".contains(st) ) {
			  width = std/20;
		  } else if ( "*fk)(}{<>\"".contains(st) ) {
			  width = std/24;
		  } else if ( "t] [I".contains(st) ) {
			  width = std/28;
		  } else if ( "l".contains(st) ) {
			  width = std/37;
		  } else if ( ".i!\u00b4';,:|".contains(st) ) {
			  width = std/56;
		  }

	  }

	  return width;

  }

  public String centerBoardLine(String line, String ctrCode) {

	  // The line must be at least two characters long and start with ctrCode; otherwise it is
	  // returned unchanged.
	  if ( line.substring(0,2).equals(ctrCode) ) {

		  double visible = 0;
		  line = line.substring(2);
		  line = line.trim();
		  char prevchar = ' ';

		  for (int i=0; i < line.length();  i++) {
			  char chr = line.charAt(i);
			  double chw = chwidth(chr);
			  getLogger().info(chr + " ");
			  // Colour codes take no space: both the '&' and the code character after it are given
			  // width 0.
			  if ( chr == '&' && line.length() > i+1 && "0123456789abcdefklmnor".contains(line.charAt(i+1) + "") ) {
				  chw =0;
			  }
			  if ( prevchar == '&' && "0123456789abcdefklmnor".contains(chr + "") ) {
				  chw =0;
			  }

			  visible+=chw;
			  prevchar=chr;
		  }

		  double spacewidth = chwidth(' ');
		  // Pads to centre within a width of 39 units. Example: "Hello" is about 4.03 wide and a
		  // space about 0.68, so (39-4.03)/2/0.68 gives 25 spaces.
		  int spacecnt = (int) ((39 - visible)/2/spacewidth);
		  String spaces = "";
		  for (int i=0; i<spacecnt; i++) {
			  spaces+=" ";
		  }

		  getLogger().info(line + " -- visible: " + visible + " -- spacew: " + spacewidth + " -- spacecnt: " + spacecnt + " -- spaces: " + spaces.length());

		  line = spaces+line;
		  
	  }

	  return line;

  }

  public ArrayList<String> splitBoardLines(String ln) {

	  ArrayList<String> lines = new ArrayList<String>();
	  char nwln = '\n';

	  // A literal backslash-n in the text becomes a real newline, by way of the º character, so
	  // any º already in the text also becomes a newline.
	  ln = ln.replace("\\n","\u00ba").replace('\u00ba',nwln);
	  // There is always at least one line, so empty input returns a single empty string.
	  lines.add("");

	  int lnCnt = 0;
	  
	  for (int i=0; i < ln.length();  i++) {
		  char chr = ln.charAt(i);
		  // A new line starts at each newline or once the current line holds 40 characters; e.g.
		  // 45 characters give lines of 40 and 5.
		  if ( chr==nwln || lines.get(lnCnt).length() > 39 ) {
			  lnCnt++;
			  lines.add("");
		  }
		  if ( chr != nwln )
			  lines.set(lnCnt, lines.get(lnCnt) + chr);
	  }

	  return lines;

  }
  
  //-------------------------------------------------------------------------------------------------
  // LOG/VERBOSE
  //-------------------------------------------------------------------------------------------------

  public void log(String eventDesc, String output) {
	  log(eventDesc, null, output, null, true);
  }
  
  public void log(String eventDesc, String output, String logType) {
	  log(eventDesc, null, output, logType, true);
  }
  
  public void log(String eventDesc, String output, String logType, Boolean showElapsed) {
	  log(eventDesc, null, output, logType, showElapsed);
  }
  
  public void log(String eventDesc) {
	  log(eventDesc, null, null, null, true);
  }
  
  public void log(String eventDesc, Long startMillis) {
	  log(eventDesc, startMillis, null, null, true);
  }
  
  /**
   * Logs when logging is on globally or when logType equals the configured Settings.logType. A
   * non-null startMillis resets the elapsed-time base before the elapsed time is computed.
   */
  public void log(String eventDesc, Long startMillis, String output, String logType, Boolean showElapsed) {

	  if ( Settings.logOn || Settings.logType.equals(logType) ) {

		  Date now  = new Date();
		  SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		  String stamp = "[" + dtfmt.format(now) + "]";
		  Long currMillis = System.currentTimeMillis();

		  if ( startMillis != null ) {
			  prevLogEventMillis = startMillis;
		  }
		  String elapsed = "";
		  if (prevLogEventMillis > 0 && showElapsed) {
			  // Elapsed seconds with three decimals, e.g. 1234 ms gives "(after 1.234s) ".
			  elapsed = "(after " + String.format("%.3f",Math.abs((double)(currMillis-prevLogEventMillis)*1F/1000F)) + "s) ";
		  }
		  prevLogEventMillis = currMillis;
		  // A null output or "file" writes to the log file keyed by the timestamp; any other value
		  // goes to the console in green.
		  if ( output==null || output.equals("file") ) {
			  getLogFile().getConfig().set(stamp,elapsed + eventDesc);
			  getLogFile().saveConfig();
		  } else {
			  Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + stamp + " "  + elapsed + eventDesc);
		  }

	  }
  }

  //-------------------------------------------------------------------------------------------------
  // Transparent Materials
  //-------------------------------------------------------------------------------------------------

  public HashSet<Material> setTransparent(String type) {

	  // Builds the set of materials a player can see through; names the running server does not
	  // know are skipped, so the list can mix names from different server versions.
	  HashSet<Material> transparent = new HashSet<Material>();
	  ArrayList<String> materials = new ArrayList<String>(Arrays.asList(
			  "AIR",
			  "CAVE_AIR",
			  "VOID_AIR",
			  "ACACIA_FENCE",
			  "ACACIA_FENCE_GATE",
			  "AIR",
			  "BIRCH_FENCE",
			  "BIRCH_FENCE_GATE",
			  "BLACK_STAINED_GLASS",
			  "BLACK_STAINED_GLASS_PANE",
			  "BLUE_STAINED_GLASS",
			  "BLUE_STAINED_GLASS_PANE",
			  "BROWN_STAINED_GLASS",
			  "BROWN_STAINED_GLASS_PANE",
			  "CYAN_STAINED_GLASS",
			  "CYAN_STAINED_GLASS_PANE",
			  "DARK_OAK_FENCE",
			  "DARK_OAK_FENCE_GATE",
			  "GLASS",
			  "GLASS_PANE",
			  "GRAY_STAINED_GLASS",
			  "GRAY_STAINED_GLASS_PANE",
			  "GREEN_STAINED_GLASS",
			  "GREEN_STAINED_GLASS_PANE",
			  "ICE",
			  "IRON_BARS",
			  "JUNGLE_FENCE",
			  "JUNGLE_FENCE_GATE",
			  "LIGHT_BLUE_STAINED_GLASS",
			  "LIGHT_BLUE_STAINED_GLASS_PANE",
			  "LIGHT_GRAY_STAINED_GLASS",
			  "LIGHT_GRAY_STAINED_GLASS_PANE",
			  "LIME_STAINED_GLASS",
			  "LIME_STAINED_GLASS_PANE",
			  "MAGENTA_STAINED_GLASS",
			  "MAGENTA_STAINED_GLASS_PANE",
			  "NETHER_BRICK_FENCE",
			  "OAK_FENCE",
			  "OAK_FENCE_GATE",
			  "ORANGE_STAINED_GLASS",
			  "ORANGE_STAINED_GLASS_PANE",
			  "PINK_STAINED_GLASS",
			  "PINK_STAINED_GLASS_PANE",
			  "PURPLE_STAINED_GLASS",
			  "PURPLE_STAINED_GLASS_PANE",
			  "RED_STAINED_GLASS",
			  "RED_STAINED_GLASS_PANE",
			  "SPRUCE_FENCE",
			  "SPRUCE_FENCE_GATE",
			  "WATER",
			  "WHITE_STAINED_GLASS",
			  "WHITE_STAINED_GLASS_PANE",
			  "YELLOW_STAINED_GLASS",
			  "YELLOW_STAINED_GLASS_PANE"
			  ));
	  // Newer servers add GRASS, older ones add their older material names for fences and glass.
	  if ( getVersionGTE(getCBVersion(), "1.13.0") ) {
		  materials.add("GRASS");
	  } else {
		  materials.add("FENCE");
		  materials.add("FENCE_GATE");
		  materials.add("IRON_FENCE");
		  materials.add("NETHER_FENCE");
		  materials.add("STAINED_GLASS");
		  materials.add("STAINED_GLASS_PANE");
		  materials.add("THIN_GLASS");
	  }

	  for (int i=0; i<materials.size(); i++) {
		  String mname = materials.get(i);
		  if ( Material.getMaterial(mname) != null )
			  transparent.add(Material.getMaterial(mname));
	  }

     return transparent;

  }

  //-------------------------------------------------------------------------------------------------
  // Locale translation
  //-------------------------------------------------------------------------------------------------

  public String translate(String txtKey) {
	  // Casting null passes one null argument, so a "[#0]" in the text becomes a single space.
	  return translate(txtKey, Bukkit.getConsoleSender(), true, (String) null);
  }

  public String translate(String txtKey, String... args) {
	  return translate(txtKey, Bukkit.getConsoleSender(), true, args);
  }

  public String translate(String txtKey, CommandSender sender) {
	  return translate(txtKey, sender, true, (String) null);
  }

  /**
   * Players use their stored locale preference; the console and players without one use
   * Settings.default_locale.
   */
  public String translate(String txtKey, CommandSender sender, Boolean swapColors, String... args) {
	  String locale = null;
	  if ( sender instanceof Player ) {
		  locale = getLocalePreferences().get(sender);
	  }
	  if ( locale == null ) {
		  locale = Settings.default_locale;
	  }
	  return translate(txtKey, locale, swapColors, args);
  }

  public String translate(String txtKey, String locale, Boolean swapColors, String... args) {

	  // Returned as is, without placeholder or colour handling, when the locale is missing; a
	  // missing key in a known locale still has both applied to this text.
	  String trans = "LOCALE TEXT NOT FOUND: " + txtKey;
	  if ( getLocaleStrings() != null ) {
		  LocaleObj locObj = getLocaleStrings().get(locale);
		  if ( locObj != null ) {
			  String trtxt = locObj.value(txtKey);
			  if ( trtxt != null ) {
				  trans = trtxt;
			  }
		  
			  // Placeholders are "[#0]", "[#1]" and so on by position; null arguments are replaced
			  // by a space in the caller's array as well.
			  if ( args != null && args.length > 0 ) {
				  for (int i = 0; i < args.length; i++) {
					  if ( args[i] == null ) { 
						  args[i] = " ";
					  }
					  trans = trans.replace("[#" + i + "]", args[i]);
				  }
			  }
		  
			  // swapColors turns '&' codes into Minecraft colour codes via
			  // ChatColor.translateAlternateColorCodes.
			  if (swapColors) {
				  trans = ChatColor.translateAlternateColorCodes('&', trans);
			  }
		  }
	  }

	  return trans;

  }

}
