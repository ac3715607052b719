package io.github.bravizo.signboard;

import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * Bukkit event handlers for joins, quits, sign placing, breaking and clicking, world loads, and
 * attacks on and deaths of registered entities. Registered once in onEnable.
 */
public class SignListener extends PluginDependent implements Listener {
    
    public SignListener(SignBoard plugin) { super(plugin); }
    
    // On player join show messages about SignBoard
    
    @SuppressWarnings("deprecation")    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent e) {
    // final so the delayed message task can use it.
    final Player p = e.getPlayer();
        // When they join, start tracking their look with the block at their location
        HashMap<Block,BlockFace> blockHash = new HashMap<Block,BlockFace>();
        // Seeds the player with the block at their feet, facing DOWN, so the look timer starts
        // processing them right away.
        blockHash.put(p.getLocation().getBlock(),BlockFace.DOWN);
        getBlockInSight().put(p,blockHash); 
        // Shows ops a message about the new plugin version
        if(p.isOp() && Settings.showInGameUpdateMsg) {
            // Holds space-separated player names. Padding both sides with spaces matches whole
            // names only: with "Bob Alice" stored, "Al" is not found, though a plain contains
            // would find it.
            String opList = getVersionFile().getConfig().getString("last_version_notified");
            // we only want to send it ONCE per player, uses yml File
            if(opList==null || !(" " + opList + " ").contains(" " + p.getName() + " ")) {
                // stores the name into the var so it won't send next time
                if(opList==null) opList = p.getName();                                                 
                else opList += " " + p.getName();
                // Saved before the delayed message, so a player counts as notified even if they
                // leave within the delay.
                getVersionFile().getConfig().set("last_version_notified", opList);
                getVersionFile().saveConfig();
                getServer().getScheduler().runTaskLater(getPlugin(), new Runnable() {
                    public void run() {
                        // updating notification message
                        p.sendMessage(ChatColor.YELLOW + "SignBoard was updated to version " + getPlugin().getDescription().getVersion()); 
                        p.sendMessage(ChatColor.YELLOW + "Check the change history with " + ChatColor.AQUA + "/sb version " + getPlugin().getDescription().getVersion()); 
                    }}, 100L);  // 5s delay after join    
            } // end opList check
        } // end op/setting check
    }

    // When player leaves, remove them from the scoreboard/blockHash track
        
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerExit(PlayerQuitEvent e) {
        // Dropping the key stops the look timer for this player and releases the Player
        // references.
        getBlockInSight().remove(e.getPlayer());
        getSbMap().remove(e.getPlayer()); } 
    
    // When player places sign, create it in the SignBoard signs.yml memory (then file)
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerPlaceSign(BlockPlaceEvent e) { 
    Block bl = e.getBlock();        
        if( !e.isCancelled() && bl.getState() instanceof Sign ) { // place event, calls register class                
        // Face is taken from the player's view at placement time and passed to createSign.
        BlockFace bf = getCore().lookingAtBlockface(e.getPlayer(),e.getBlock());
        getRegister().createSign((Sign)bl.getState(),e.getPlayer(),bf); } }
            
    // When a player breaks a sign, delete it from the SignBoard signs.yml memory (then file) db
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerBreakSign(BlockBreakEvent e) {
        if( !e.isCancelled() && e.getBlock().getState() instanceof Sign ) {   
        Block bl = e.getBlock();
        getRegister().deleteSign((Sign)bl.getState());
        // Reprocesses the breaker's look at once instead of waiting up to 5 ticks for the timer.
        getCore().processPlayerLook(e.getPlayer(),true); }                      
    }
    
    // When a world load occurs, run the sign apply function
    @EventHandler(priority = EventPriority.NORMAL)
    public void onWorldLoad(WorldLoadEvent e) {
        getRegister().loadSigns(e.getWorld()); }                         
    
    // When a player clicks on a sign, it runs the event specified in the sign
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerClick(PlayerInteractEvent e) {       
        // getClickedBlock is null for clicks on air. There is no action filter, so left and right
        // clicks on a registered sign both run its command.
        if(!e.isCancelled() && e.getClickedBlock() != null && e.getClickedBlock().getState() instanceof Sign) { // check cancelled and if action is on sign
        Sign sign = (Sign)e.getClickedBlock().getState();
            if(sign != null && getSigns().get(sign) != null) { // if sign in yml memory/db
            SignObj s = getSigns().get(sign);         
            getCore().runCmdAsPlayer(s.getCmdOnclick(), e.getPlayer()); } } } // execute click event, running command as player
    
    // When an entity is attacked, it runs the event specified if an entity hook is found in the config
    
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityAttacked(EntityDamageByEntityEvent e) {
        // check to see if we attacked a living entity
        if(e.getEntity() instanceof LivingEntity) {
        
        // checks to see if attacker was a player, directly or with a projectile  
        Player attacker = null;
            // Projectile hits, e.g. arrows, are credited to the player who shot them; any other
            // damager leaves attacker null and nothing runs.
            if(e.getDamager() instanceof Player) attacker = (Player) e.getDamager(); 
            else if(e.getDamager() instanceof Projectile) {
            Projectile prjc = (Projectile)e.getDamager();
                if(prjc.getShooter() instanceof Player)
                    attacker = (Player) prjc.getShooter(); }
            
            if(attacker != null && getEntities().get(e.getEntity()) != null) { // if entity in yml memory/db
    
            EntityObj eObj = getEntities().get(e.getEntity());
                getCore().runCmdAsPlayer(eObj.getCmdOnattack(), attacker); // attack event, running command as player   
            } 
        }
    }    

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDeath(EntityDeathEvent e) {
        // Check to see if entity has a killer and if killer is a player then act upon. 
        if(e.getEntity().getKiller() instanceof Player) {                
   
            Player player = e.getEntity().getKiller();
            if(getEntities().get(e.getEntity()) != null) { // if entity in yml memory/db
                EntityObj eObj = getEntities().get(e.getEntity());
                getCore().runCmdAsPlayer(eObj.getCmdOnkill(), player); // death event, running command as player                   
                // Removed after its kill command runs, so a registered entity triggers that
                // command once.
                getRegister().deleteEntity(e.getEntity());
            }
        }     
    }    
}
