/*
 * Stores board content and owner UUIDs under "boards.<name>" in the boards config file, and
 * switches each player's scoreboard to match what they are looking at. The edit methods (insert,
 * create, delete, rename) check the caller's UUID against the stored owner and save the file after
 * each change. processPlayerLook turns a looked-at entity or sign into a board name, builds a
 * ScoreCard for it and hands the result to showBoard or hideBoard. Those two share the per-player
 * map from getSbMap, which remembers the scoreboard to restore. The maps from getBlockInSight and
 * getEntitiesList hold each player's last target, so a look that has not changed causes no
 * rebuild.
 */
package io.github.bravizo.signboard;

import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

public class Boards extends PluginDependent {
	
    public Boards(SignBoard plugin) {
		super(plugin);
	}
	//***************************************************************************************************************
	//
	// boards code
	//
    
    public ArrayList<String> boardContent(String boardName)
    {
        // The file is reloaded before reading so edits made outside the plugin are seen. A missing
        // or empty content list gives null rather than an empty list.
        ArrayList<String> board = null;
        if (boardName != null){
        	getBoardsFile().reloadConfig();
        	board = (ArrayList<String>) getBoardsFile().getConfig().getStringList("boards."+ boardName + ".content");
        	if (board.isEmpty())
        		board = null;
        }
        else
        	board=null;
        return board;
    }
    
    @Override
    public Boolean insertBoardLine(String boardName, String UUID, Integer lineNbr,  String line){
    	Boolean rc=false;
    	if (boardName != null && UUID != null && line != null)
    	{
    		if (boardExists(boardName) && UUID.equals(getBoardOwner(boardName)))
    		{
    			ArrayList<String> board = getBoard(boardName);
    			if (board != null){
	    			// Lines are numbered from the bottom, so lineNbr 16 maps to index 0 (the
	    			// title) and lineNbr 1 maps to index 15. On a new 17-entry board, lineNbr 5
	    			// replaces index 11; when the list is shorter than lineNbr, add inserts the
	    			// line instead and shifts later entries down.
	    			if (board.size() >= lineNbr){
	    				board.set(16-lineNbr, line); //replace the existing line
				     }else{
				    	 board.add(16-lineNbr, line);
				     }
    			}
    			getBoardsFile().getConfig().set("boards."+ boardName + ".content", board);
    			getBoardsFile().saveConfig();
    			// Reloading after the save keeps the in-memory config equal to what was just
    			// written.
    			getBoardsFile().reloadConfig();
    			rc=true;
    		}
    	}
    	return rc;
    }
    
    @Override
    public Boolean boardExists(String boardName){
    	Boolean rc=false;
    	if (boardName != null && !boardName.isEmpty()){
    		getBoardsFile().reloadConfig();
    		rc=getBoardsFile().getConfig().contains("boards." + boardName);
    		// A name that is not in the file still counts as existing if, after lower-casing and
    		// dropping one leading "[" and one trailing "]", it equals a whole entry of
    		// Settings.reservedNames. For example, "[Help]" becomes " help ", which is found in "
    		// list help " but not in " helpers ".
    		if (!rc){
    			//reserved names count as existing boards, with or without brackets
    			String stripped=boardName.toLowerCase();
    			if (boardName.substring(0,1).equals("["))
    				stripped=stripped.substring(1, stripped.length());
    			if (boardName.substring(boardName.length()-1).equals("]"))
    				stripped=stripped.substring(0,stripped.length()-1);
    			stripped=" "+stripped+" ";
    			String reserved=" "+String.join(" ", Settings.reservedNames).toLowerCase()+" ";
    			rc=reserved.contains(stripped);
    		}
    	}
    	return rc;
    }
    
    @Override
    public Boolean createBoard(String boardName, String UUID){
    	Boolean rc=false;
    	// Existing and reserved names are refused, so a stored board is never overwritten.
    	if (UUID != null && !boardExists(boardName))
    	{
    		ArrayList<String> board = new ArrayList<String>();
	        board.add(0, "&a===== "  + boardName + " =====");
	        board.add(1, "&r");
	        board.add(2, "&eThis is your new board!!!!");
	        board.add(3, "&r");
	        board.add(4, "To edit a board, use the command");
	        board.add(5, "&b/sb board [board] lineX [text]");
	        board.add(6, "where X is a line number, 1-16");
	        board.add(7, "&r");
	        board.add(8, "&cImportant:");
	        board.add(9, "Boards must have at least &a2 lines&r");
	        board.add(10, "You can use standard color codes");
	        board.add(11, "The title line (top) is line16");
	        board.add(12, "No 2 lines can be identical.");
	        board.add(13, "&r");
	        board.add(14, "&r");
	        board.add(15, "&r");
	        board.add(16, "&r");
	        
	        getBoardsFile().getConfig().set("boards."+boardName+".owner", UUID);
	        getBoardsFile().getConfig().set("boards."+boardName+".content", board);
	        getBoardsFile().saveConfig();
	
	        
	        rc=true;
		}else{
			getLogger().info(ChatColor.RED + "Attempted to create a board with null UUID or over existing board.");
		}
    	return rc;
    }
    
	@Override
	public Boolean deleteBoard(String boardName, String UUID)
	{
		Boolean rc=false;
		if (UUID != null && boardExists(boardName) && UUID.equals(getBoardOwner(boardName)))
		{			
			// Setting the whole section to null removes both the owner and the content.
			getBoardsFile().getConfig().set("boards." + boardName, null);
			getBoardsFile().saveConfig();
			rc=true;
		}
		return rc;
	}
	
	@Override
	public Boolean renameBoard(String oldName, String newName, String UUID)
	{
		Boolean rc=false;
		if (UUID != null && boardExists(oldName) && UUID.equals(getBoardOwner(oldName)) && !boardExists(newName))
		{			
			ArrayList<String> oldContent=getBoard(oldName);
			
			if (oldContent != null)
			{
				// The copy is saved before the old board is removed, so a failed delete leaves
				// both names in the file rather than neither.
				getBoardsFile().getConfig().set("boards." + newName + ".owner", UUID);
				getBoardsFile().getConfig().set("boards." + newName + ".content", oldContent);
				getBoardsFile().saveConfig();
				
		        // The result is the delete's result.
		        rc=deleteBoard(oldName, UUID);
			}
		}
		return rc;
	}
	
	@Override
	public String getBoardOwner(String boardName){
		// This reads the loaded config without reloading it; the edit methods call boardExists
		// first, and that reloads.
		return getBoardsFile().getConfig().getString("boards." + boardName + ".owner");		
	}
	
	@Override
	public void showBoard(Player player, Scoreboard sb)
	{
        //remember the player's own scoreboard so it can be restored
        if (getSbMap().get(player) == null)
        {
        	// Only the first call for a player stores their scoreboard, so switching between
        	// boards still remembers the one the player had before any board was shown.
        	getSbMap().put(player, player.getScoreboard());
        }
        
        // Skipping an equal scoreboard avoids resetting it on every look.
        if (!player.getScoreboard().equals(sb))
        {
        	player.setScoreboard(sb);
        }
	}
	
	@Override
	public void hideBoard(Player player)
	{
		if (getSbMap().get(player) != null){
			//restore the player's previous scoreboard
			player.setScoreboard(getSbMap().get(player));
			getSbMap().remove(player);
		}
		else
		{
			// A key that holds null means the remembered scoreboard was null, so the player gets a
			// fresh empty scoreboard from the server's manager.
			if (getSbMap().containsKey(player))
			{
				player.setScoreboard(getServer().getScoreboardManager().getNewScoreboard());
				getSbMap().remove(player);
			}
			
		}
	}
	
	@Override
	public void processPlayerLook(Player player){
		processPlayerLook(player, false);
	}
	
	@Override
	public void processPlayerLook(Player player, Boolean forceupd){
		Scoreboard newSB=null;
		String boardName=null;
		Boolean update=false;
		Block block=null;
		Entity entity=null;
		
		try{
			block=player.getTargetBlock(getTransparent("signs"), Settings.viewDistance);
		} catch (Exception e) {
			// If the target-block lookup throws, the block at the player's feet is used instead.
			block=player.getLocation().getBlock();
		}	    	
    	entity=playerLookingAtLivingEntity(player);
    	if (entity !=null){
	    	HashMap<Block,BlockFace> blockHash=new HashMap<Block,BlockFace>();
	    	// Looking at an entity replaces any stored sign target with the player's own foot
	    	// block and face DOWN, so the next block-based look is compared against that entry.
	    	blockHash.put(player.getLocation().getBlock(), BlockFace.DOWN);
	    	getBlockInSight().put(player, blockHash);
	    	// A board is resolved only when forced, when no entity is stored for the player, or
	    	// when the stored entity differs from this one.
	    	if (forceupd || !getEntitiesList().containsKey(player) || !getEntitiesList().get(player).equals(entity))
	    	{
    			boardName=entityAttachedBoard(entity);
    			update=true;
	    	}
	    	getEntitiesList().put(player, entity);
    	}
    	else
    	{
    		getEntitiesList().remove(player);
	        BlockFace currentBF = getBFPlayerLookingAt(player, block);
	        // A refresh happens when forced, when nothing is stored for the player, when the
	        // stored map lacks this block, or when the stored face is non-null and differs from
	        // the current face.
	        if (forceupd || !getBlockInSight().containsKey(player)
	        	|| !getBlockInSight().get(player).containsKey(block)
	        	|| ((getBlockInSight().get(player).get(block) != null) 
	        			&& !(getBlockInSight().get(player).get(block)).equals(currentBF))){
	   			HashMap<Block, BlockFace> blockHash=new HashMap<Block,BlockFace>();
	   			blockHash.put(block, currentBF);
	   			getBlockInSight().put(player, blockHash);
	        	Sign sign=null;
	    			sign=getSignPlayerLook(player, block, currentBF);
	        	
		        if (sign != null){
		        	// If the sign's first line names an existing or reserved board, that board is
		        	// shown; otherwise the board attached to the sign's location is used.
		        	if (boardExists(sign.getLines()[0]))
		        		boardName=sign.getLines()[0];
		        	else
		        		boardName=signAttachedBoard(sign);
	        	}
		        // update is set even when no sign is found, so looking away from a sign leads to
		        // hideBoard.
		        update=true;
	       	}
    	}
        if (update){
    		//something changed, process.
	        if (boardName != null)
	        {
	    		ScoreCard sc=new ScoreCard(getPlugin(), boardName, player);
	    		newSB=sc.getScoreboard();
	        }
	        // A null scoreboard, whether from no board name or from ScoreCard, also leads to
	        // hideBoard.
	        if (newSB != null)
	        {
	        	showBoard(player, newSB);			
			}else
			{
				hideBoard(player);
			}
    	}

	}	
}
