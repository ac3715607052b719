/*
 * Finds the sign a player is looking at and maintains two config files about signs. The signs file
 * records sign coordinates under each player's UUID, with a face string as the value. The attach
 * file maps a sign location (world plus x_y_z) to a board name. signPlayerLooking feeds the
 * own-sign checks; attach, detach and rename write the attach file and save it at once. The
 * cleanup methods reload their file, drop entries whose location no longer holds a sign, and save
 * only if something was removed, using isAddress and checkVartype to decide which keys are
 * coordinates.
 */
package io.github.bravizo.signboard;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;

public class  Signs extends PluginDependent {
	
    public Signs(SignBoard plugin) {
		super(plugin);
	}

    //***************************************************************************************************************
	//
	// Sign code
	//
	public Sign signPlayerLooking(Player player){
		return signPlayerLooking(player, null, null);
	}
	
	public Sign signPlayerLooking(Player player, Block block, BlockFace blockface)
    {
		Sign sign = null;
		// When either the block or the face is missing, both are recomputed from the player's
		// view. A failed lookup leaves both null, and the method then returns null.
		if (blockface==null || block==null)
		{
		    try{		            	
		    	block=player.getTargetBlock(getTransparent("signs"), Settings.viewDistance);
		    } catch (Exception e) {		    		
		    	block=null;
		    	blockface=null;
		    }
	        if (block!=null)
	        {
	        	blockface = getCore().lookingAtBlockface(player, block);		        
	        }
    	}
		
        // A wall sign counts when it sits in front of the looked-at face of the target block (UP
        // excluded); otherwise a standing sign counts only if it is the target block itself. A
        // null face or DOWN never yields a sign.
        if (blockface != null && !blockface.equals(BlockFace.DOWN))
	        {
        	if (block.getRelative(blockface).getType().equals(Material.WALL_SIGN) && !blockface.equals(BlockFace.UP))    	    	
    	        sign = (Sign) block.getRelative(blockface).getState();
    	    else if ((block.getType().equals(Material.SIGN) || block.getType().equals(Material.SIGN_POST)))
    	    	//we can also target standing signs directly
    	        sign = (Sign) block.getState();
    	}
        return sign;
    }

	public Boolean isPlayerLookingAtOwnSign(Player player){
		return isPlayerLookingAtOwnSign(player, null);
	}
	
	public Boolean isPlayerLookingAtOwnSign(Player player, Sign sign){
		Boolean rc=false;
		// With no sign given, the sign the player is looking at is found here.
		if (sign == null)
			sign=signPlayerLooking(player);
    	if (sign !=null)
    	{
			Block bl=sign.getBlock();

            //check for owner under the world name first
    	    String signOnFile=getSignsFile().getConfig().getString("signs." + player.getUniqueId().toString()+"."+player.getWorld().getName()+"."+bl.getX()+"_"+bl.getY()+"_"+bl.getZ());
    	    if (signOnFile == null)
    	    	//fall back to the key without a world name
    	    	signOnFile=getSignsFile().getConfig().getString("signs." + player.getUniqueId().toString()+"."+bl.getX()+"_"+bl.getY()+"_"+bl.getZ());
	    	if (signOnFile!=null)
    	    {
	    		rc=true;
	    		// For a wall sign, the stored value must also equal the face lookingAtBlockface
	    		// returns for the sign block now; for example, a sign stored as NORTH counts only
	    		// when seen from that face. Standing signs match on the key alone.
	    		if (bl.getType().equals(Material.WALL_SIGN))
	    		{
	    			BlockFace bf=getCore().lookingAtBlockface(player, bl);
	    			rc=signOnFile.equals(bf.toString());
	    		}
    	    }
    	}
    	return rc;
	}
	
	public Sign playerLookingAtOwnSign(Player player){
		Sign sign=signPlayerLooking(player);
		if (isPlayerLookingAtOwnSign(player, sign)){
			return sign;
		}
		else return null;
	}
	
	public String signAttachedBoard(Sign sign)
    {
		String boardName=null;
		Block bl=sign.getBlock();
		// Keys take the form "attachments.<world>.<x>_<y>_<z>", so a sign at 10, 64, -3 in a world
		// named lobby is read from attachments.lobby.10_64_-3. A null result means no board is
		// attached.
		boardName=getAttachFile().getConfig().getString("attachments."+bl.getWorld().getName()+"."+bl.getX()+"_"+bl.getY()+"_"+bl.getZ());
        return boardName;
    }
    	 
	public void signAttachBoard(Sign sign, String boardName)
    {
        Block bl=sign.getBlock();
    	// Any earlier board for that spot is overwritten, and the file is saved at once.
    	getAttachFile().getConfig().set("attachments."+bl.getWorld().getName()+"."+bl.getX()+"_"+bl.getY()+"_"+bl.getZ(), boardName);
        getAttachFile().saveConfig();
    }
	    
	public void signDetachBoard(Sign sign)
	{
        Block bl=sign.getBlock();
    	// Setting the value to null removes the key.
    	getAttachFile().getConfig().set("attachments."+bl.getWorld().getName()+"."+bl.getX()+"_"+bl.getY()+"_"+bl.getZ(), null);
        getAttachFile().saveConfig();	        
	}
	
	public void updateAttachments(String oldName, String newName)
	{
		//handles multiple worlds; nothing to update before the first attachment
		if (getAttachFile().getConfig().getConfigurationSection("attachments") == null) return;
		Set<String> attachWorlds=getAttachFile().getConfig().getConfigurationSection("attachments").getKeys(false);
		//walk the worlds
		for (String worldName: attachWorlds)
		{
			Map<String, Object> signs=getAttachFile().getConfig().getConfigurationSection("attachments."+worldName).getValues(true); 
			for (String key : signs.keySet())
			{
				// Each value is cast to String and compared with oldName, and every match is
				// rewritten under the same key.
				String value = (String) signs.get(key);
				if (value.equals(oldName)){
					//find each occurrence of oldName and update.
			        getAttachFile().getConfig().set("attachments."+worldName+"."+key, newName);
			        // The file is saved after each match, not once at the end.
			        getAttachFile().saveConfig();
				}
			}
		}
	}
	
	public void signsCleanup(){
		//force validation on all signs
		Boolean deleted=false;
		if (getSignsFile().getConfig().getConfigurationSection("signs") != null)
		{
			getSignsFile().reloadConfig();
			// getKeys(true) lists every nested path, such as "<uuid>.<world>.10_64_-3" and also
			// its parents "<uuid>" and "<uuid>.<world>"; the isAddress test below skips the
			// parents.
			Set<String> keys=getSignsFile().getConfig().getConfigurationSection("signs").getKeys(true);
			for (String key: keys)
			{
				//keys ending in an x_y_z address are checked for a sign at that spot
				int keylen=key.split("\\.").length;
				if (keylen >1){
					String addr = key.split("\\.")[keylen-1];
					if (addr != null && !addr.isEmpty() && isAddress(addr))
					{
						int X=Integer.valueOf(addr.split("_")[0]);
						int Y=Integer.valueOf(addr.split("_")[1]);
						int Z=Integer.valueOf(addr.split("_")[2]);
						List<World> worldList=getServer().getWorlds();
						// The segment before the address is tried as a world name. If it names a
						// loaded world, only that world is searched; otherwise, as for keys with
						// no world part, every world is checked.
						World world =getServer().getWorld(key.split("\\.")[keylen-2]);
						if (world !=null)
						{
							//use the world to limit what we are searching
							worldList.clear();
							worldList.add(world);
						}
						//multi world search
						Boolean found=false;
						for (World w: worldList)
						{
							Block bl=w.getBlockAt(X,Y,Z);
							if (bl.getType().equals(Material.SIGN) || bl.getType().equals(Material.WALL_SIGN) || bl.getType().equals(Material.SIGN_POST))
							{
								found=true;
								break;
							}
						}
						
						// If no searched world has a sign at those coordinates, the whole path is
						// removed.
						if (!found){
							getSignsFile().getConfig().set("signs." + key, null);
							deleted=true;
						}
					}
				}
			}
			if (deleted==true)
				getSignsFile().saveConfig();
		}
	}
	
	public void attachmentsCleanup(){
		//force attachments to be validated
		Boolean delete=false;
		Boolean deleted=false;
		if (getAttachFile().getConfig().getConfigurationSection("attachments") != null){
			getAttachFile().reloadConfig();
			Set<String> attachWorlds=getAttachFile().getConfig().getConfigurationSection("attachments").getKeys(false);
			//walk the worlds
			for (String worldName: attachWorlds)
			{
				// getValues(false) gives only the direct x_y_z keys under each world.
				Map<String, Object> signs=getAttachFile().getConfig().getConfigurationSection("attachments."+worldName).getValues(false); 
				for (String addr: signs.keySet())
				{
					int X=Integer.valueOf(addr.split("_")[0]);
					int Y=Integer.valueOf(addr.split("_")[1]);
					int Z=Integer.valueOf(addr.split("_")[2]);
					World w =getServer().getWorld(worldName);
					// An entry is removed when its world is not loaded on the server, and also
					// when its block is no longer a sign.
					if (w == null)
					{
						delete=true;
					}else
					{
						// delete is reset for each entry so that one removal does not carry over
						// to the next.
						delete=false;
						Block bl=w.getBlockAt(X,Y,Z);
						if (!bl.getType().equals(Material.SIGN) && !bl.getType().equals(Material.WALL_SIGN) && !bl.getType().equals(Material.SIGN_POST))
						{
							delete=true;
						}
					}
					if (delete==true){
						getAttachFile().getConfig().set("attachments."+worldName+"."+addr, null);
						deleted=true;
					}
				}
			}
			
			if (deleted == true)
			{
				getAttachFile().saveConfig();
			}
		}
	}
	
	public Boolean isAddress(String addr){
		Boolean rc=false;
		// A key passes only with exactly three underscore-separated parts that are all whole
		// numbers: "10_64_-3" passes, while "10_64" and "1.5_2_3" do not.
		if(!(addr.split("_").length != 3 
          	    || !this.checkVartype(addr.split("_")[0]).equals("int")
          	    || !this.checkVartype(addr.split("_")[1]).equals("int")
          	    || !this.checkVartype(addr.split("_")[2]).equals("int")))
			rc=true;
		return rc;
	}
	
	public String checkVartype(String checkvar) /*Return the type 'checkvar' is*/
	{
		try
		{
			// Parsing as a double first sorts out plain text, and then a whole-number pattern with
			// an optional minus sign picks "int". So "7" gives int, "7.0" gives dbl and "x" gives
			// str.
			Double.valueOf(checkvar);
			if (checkvar.matches("\\-?\\d+"))
				return "int"; //Whole numbers count as int.
		}
		catch(Exception e) //Catch error if not able to create double.
		{
			return "str";
		}
		return "dbl";
	}
}
