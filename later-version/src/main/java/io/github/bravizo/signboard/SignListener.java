/*
 * Reacts to server events for signs and living entities that the register links to boards or sets.
 * Clicks and hits run the configured commands through runCmds and step the linked set through
 * rotateBoard, which redraws the player's view via the core. Joining seeds per-player state (a
 * fresh scoreboard, a look-tracking entry, categories and locales), and quitting removes it, so
 * the maps keyed by Player do not outlive the session. Breaking a sign or killing a tracked entity
 * deletes it from the register. Right-clicks on entities are throttled per player through
 * lastRCTime, and cancelInteract carries a cancellation from the at-entity handler to the
 * entity-interact event that follows it.
 */
package io.github.bravizo.signboard;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.meta.BookMeta;

public class SignListener extends PluginDependent implements Listener {
	/**
	 * Time in milliseconds of each player's last accepted right-click on a tracked entity; entries
	 * are removed on quit.
	 */
	private HashMap<Player,Long> lastRCTime = new HashMap<Player,Long>();
	/**
	 * Set by onEntityRightClicked when it rotated a set, then read and reset to false by
	 * onEntityClicked.
	 */
	private Boolean cancelInteract = false;

	public SignListener(final SignBoard plugin) {
		super(plugin);
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerJoin(final PlayerJoinEvent event) {
		final Player player = event.getPlayer();
		// Each joining player gets a new scoreboard of their own, so what is drawn on it is not
		// shared with other players.
		player.setScoreboard(getServer().getScoreboardManager().getNewScoreboard());
		// Seeds the look-tracking entry with the block at the player's feet and face DOWN, so the
		// map has an entry for the player before their first look is processed.
		HashMap<Block,BlockFace> blockHash = new HashMap<Block,BlockFace>();
		blockHash.put(player.getLocation().getBlock(), BlockFace.DOWN);
		getBlockInSight().put(player, blockHash);
		getRegister().checkPlayerCategories(player);
		getRegister().loadPlayerLocales(player);
		if (player.isOp() && Settings.showInGameUpdateMsg) {
			String opList = getVersionFile().getConfig().getString("last_version_notified");
			// The names of notified operators are stored as one space-separated string; each
			// operator gets the update message once, when the whole name is not already in it.
			if (opList == null || (!(" " + opList + " ").contains(" " + player.getName() + " "))) {
				if (opList == null) {
					opList = player.getName();
				}
				else {
					opList += (" " + player.getName()); 
				}
				getVersionFile().getConfig().set("last_version_notified",opList);
				getVersionFile().saveConfig();
				// The update notice is sent 100 ticks after joining; the name is already saved
				// above, so a later join will not repeat the notice.
				getServer().getScheduler().runTaskLater(getPlugin(), new Runnable() {
					public void run() {
						player.sendMessage(
							getCore().translate("systemmsg15",player,true,getPlugin().getDescription().getVersion())
						);
						player.sendMessage(
							getCore().translate("systemmsg16",player,true,getPlugin().getDescription().getVersion())
						);
					}
				}, 100);
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPlayerExit(final PlayerQuitEvent event) {
		getBlockInSight().remove(event.getPlayer());
		getSbMap().remove(event.getPlayer());
		lastRCTime.remove(event.getPlayer());
	}

	/**
	 * Runs at HIGHEST, before onPlayerBreakSign at MONITOR. A break of the sign that the register
	 * holds as its test sign is cancelled once and the mark is cleared; because the monitor
	 * handler skips cancelled events, that sign is not deleted.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onTestBreakSign(final BlockBreakEvent event) {
		if (event.getBlock().getState() instanceof Sign) {
			final Sign sign = (Sign) event.getBlock().getState();
			if (sign.equals(getRegister().getTestBreakSign()) && !event.isCancelled()) {
				getRegister().setTestBreakSign(null);
				event.setCancelled(true);
			}
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerBreakSign(final BlockBreakEvent event) {
		// Deletes a sign from the register only when no handler cancelled the break, then
		// reprocesses the breaking player's look.
		if (event.getBlock().getState() instanceof Sign && !event.isCancelled()) {
			getRegister().deleteSign((Sign) event.getBlock().getState());
			getCore().processPlayerLook(event.getPlayer(),true);
		}
	}

	/**
	 * A left click on a registered sign runs its shift-click or plain click commands under the
	 * signclick permission and steps the attached set to its next board.
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerClick(final PlayerInteractEvent event) {
		if (event.getAction().equals(Action.LEFT_CLICK_BLOCK)) {
			if (event.getClickedBlock().getState() instanceof Sign) {
				final Sign sign = (Sign) event.getClickedBlock().getState();
				if (sign != null && getSigns().get(sign) != null) {
					SignObj sObj = getSigns().get(sign);
					String commands = null;
					if (event.getPlayer().isSneaking()) {
						commands = sObj.getCmdOnShiftClick();
					}
					else {
						commands = sObj.getCmdOnClick();
					}
					runCmds(commands,event.getPlayer(),sObj.attachment(),"signboard.cmdrun.signclick");
					rotateBoard(event.getPlayer(),sObj.attachment(),"next");
				}
			}
		}
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerUse(final PlayerInteractEvent event) {
		// Right clicks also fire for the off hand; skipping OFF_HAND keeps one click from running
		// commands and rotating twice.
		if (event.getAction().equals(Action.RIGHT_CLICK_BLOCK) && event.getHand() != EquipmentSlot.OFF_HAND) {
			if (event.getClickedBlock().getState() instanceof Sign) {
				final Sign sign = (Sign) event.getClickedBlock().getState();
				if (sign != null && getSigns().get(sign) != null) {
					SignObj sObj = getSigns().get(sign);
					String commands = null;
					if (event.getPlayer().isSneaking()) {
						commands = sObj.getCmdOnRightShiftClick();
					}
					else {
						commands = sObj.getCmdOnRightClick();
					}
					runCmds(commands,event.getPlayer(),sObj.attachment(),"signboard.cmdrun.signrightclick");
					// A right click steps the set backward, where a left click steps it forward.
					rotateBoard(event.getPlayer(),sObj.attachment(),"previous");
				}
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onEntityAttacked(final EntityDamageByEntityEvent event) {
		if (event.getEntity() instanceof LivingEntity) {
			// The attacker is the damaging player or the player who shot the projectile; damage
			// from anything else is ignored.
			Player attacker = null;
			if (event.getDamager() instanceof Player) {
				attacker = (Player) event.getDamager();
			}
			else if (event.getDamager() instanceof Projectile) {
				Projectile prjc = (Projectile) event.getDamager();
				if (prjc.getShooter() instanceof Player) {
					attacker = (Player) prjc.getShooter();
				}
			}
			if (attacker != null && getEntities().get(event.getEntity()) != null) {
				EntityObj eObj = getEntities().get(event.getEntity());
				runCmds(eObj.getCmdOnattack(),attacker,eObj.attachment(),"signboard.cmdrun.entityattack");
				// The hit is cancelled only when the entity's attachment names an existing set, so
				// a tracked entity attached to a single board, or to nothing, still takes damage.
				if (rotateBoard(attacker,eObj.attachment(),"next")) {
					event.setCancelled(true);
				}
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onEntityClicked(final PlayerInteractEntityEvent event) {
		// Cancels the entity interaction that follows an at-entity click which rotated a set, then
		// clears the flag so only that one event is affected.
		if (cancelInteract) {
			event.setCancelled(true);
		}
		cancelInteract = false;
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onEntityRightClicked(final PlayerInteractAtEntityEvent event) {
		if (event.getRightClicked() instanceof LivingEntity){
			LivingEntity entity = (LivingEntity) event.getRightClicked();
			if (getEntities().get(entity) != null) {
				Boolean first = false;
				// Cleared first, so a click that is throttled or does not rotate leaves nothing
				// for onEntityClicked to cancel.
				cancelInteract = false;
				// A player with no recorded time is always accepted; later clicks are accepted
				// only when more than 300 ms have passed. For example, with the last at 1000, a
				// click at 1200 is ignored because 1300 < 1200 is false, and a click at 1400
				// rotates the set and records 1400.
				if(lastRCTime.isEmpty() || lastRCTime.get(event.getPlayer()) == null) {
					lastRCTime.put(event.getPlayer(), System.currentTimeMillis());
					first = true;
				}
				Long last = lastRCTime.get(event.getPlayer());
				if (first || ((last+300) < System.currentTimeMillis())) {
					lastRCTime.put(event.getPlayer(), System.currentTimeMillis());
					EntityObj eObj = getEntities().get(entity);
					cancelInteract = rotateBoard(event.getPlayer(),eObj.attachment(),"previous");
					if (cancelInteract) {
						event.setCancelled(true);
					}
				}
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onEntityDeath(final EntityDeathEvent event) {
		// Kill commands run only when the killer is a player, and only then is the tracked entity
		// removed from the register.
		if (event.getEntity().getKiller() instanceof Player) {
			final Player player = event.getEntity().getKiller();
			if (getEntities().get(event.getEntity()) != null) {
				EntityObj eObj = getEntities().get(event.getEntity());
				runCmds(eObj.getCmdOnkill(),player,eObj.attachment(),"signboard.cmdrun.entitykill");
				getRegister().deleteEntity(event.getEntity());
			}
		}
	}

	@EventHandler
	public void onMerchantInventoryClick(final InventoryClickEvent event){
	  // In a merchant inventory, a click on a written book whose author starts with (sb) is
	  // cancelled, so such books cannot be traded.
	  if(event.getInventory().getType().equals(InventoryType.MERCHANT) && event.getCurrentItem() != null && event.getCurrentItem().getType() == Material.WRITTEN_BOOK){
	    BookMeta bm = (BookMeta) event.getCurrentItem().getItemMeta();
	    if(bm.getAuthor() != null && bm.getAuthor().startsWith("(sb)")){
	      event.setCancelled(true);
	      Player player = (Player) event.getWhoClicked();
	      player.sendMessage("That item cannot be traded");
	    }
	  }
	}

	/**
	 * Returns true only when setName names an existing set. That set's index for the sequence
	 * ("next" or "previous" as used here) goes to processPlayerLook; a null or board-only name
	 * returns false and redraws nothing.
	 */
	public boolean rotateBoard(Player player, String setName, String sequence) {
		Boolean rotated = false;
		if (setName != null && getSets().get(setName) != null) {
			Integer idx = getSets().get(setName).getIndex(sequence);
			getCore().processPlayerLook(player,true,idx);
			rotated = true;
		}
		return rotated;
	}

	/**
	 * Commands run as the player only when there are commands, the player holds the given
	 * permission node, and the core accepts the player for the attached board or set name.
	 */
	public void runCmds(String commands,Player player,String bsName,String perm) {
		if (commands != null && player.hasPermission(perm) && getCore().checkBoardActivePerm(player,bsName)) {
			getCore().runCmdAsPlayer(commands,player);
		}
	}
}
