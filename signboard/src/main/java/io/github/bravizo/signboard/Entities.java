package io.github.bravizo.signboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class  Entities extends PluginDependent {
	
	/**
	 * Size groups pick the view radius in playerLookingAtLivingEntity; types in no list get the
	 * default radius.
	 */
	private List<EntityType> entitysmall = new ArrayList<EntityType>(Arrays.asList(
	  		EntityType.BAT,
	  		EntityType.CHICKEN,
	  		EntityType.ENDERMITE,
	  		EntityType.MAGMA_CUBE,
	  		EntityType.OCELOT,
	  		EntityType.PIG,
	  		EntityType.RABBIT,
	  		EntityType.SILVERFISH,
	  		EntityType.WOLF));
	private List<EntityType> entitymedium = new ArrayList<EntityType>(Arrays.asList(
	  		EntityType.BLAZE,
	  		EntityType.CAVE_SPIDER,
	  		EntityType.CREEPER,
	  		EntityType.GUARDIAN,
	  		EntityType.GUARDIAN,
	  		EntityType.PLAYER,
	  		EntityType.PIG_ZOMBIE,
	  		EntityType.SHEEP,
	  		EntityType.SKELETON,
	  		EntityType.SLIME,
	  		EntityType.SPIDER,
	  		EntityType.VILLAGER,
	  		EntityType.WITCH,
	  		EntityType.ZOMBIE));
	private List<EntityType> entitylarge = new ArrayList<EntityType>(Arrays.asList(
	  		EntityType.COW,
	  		EntityType.ENDER_DRAGON,
	  		EntityType.ENDERMAN,
	  		EntityType.GHAST,
	  		EntityType.GIANT,
	  		EntityType.HORSE,
	  		EntityType.IRON_GOLEM,
	  		EntityType.MUSHROOM_COW,
	  		EntityType.SNOWMAN));

	public Entities(SignBoard plugin)
	{
		super(plugin);
  		// These types are added only on servers recent enough to have them.
  		if (getVersionGTE(getCBVersion(), "1.10")){
  			//entity types added in 1.10
  			entitylarge.add(EntityType.POLAR_BEAR);
  			entitymedium.add(EntityType.SHULKER);
  		}
	}
	
	//**************************************************************************************************
	//
	// Entity Code
	//
	
	public String entityAttachedBoard(Entity entity)
	{
		String boardName=null;
		boardName=getEntitiesFile().getConfig().getString("entities." + entity.getUniqueId().toString());
        //stored value is "board world chunkX chunkZ time"; keep only the board name
        if (boardName != null)
        	if (boardName.contains(" ")){
        		// Only the first token is kept, so board names stored here must not contain
        		// spaces.
        		boardName=boardName.split(" ")[0];
        	}
		return boardName;
	}
	
	public void entityAttachBoard(Entity entity, String boardName)
	{
		String worldName=entity.getLocation().getWorld().getName();
		String chunkXZ=entity.getLocation().getChunk().getX() + " " +entity.getLocation().getChunk().getZ();		
		// Stored value is space separated: board, world, chunk X, chunk Z, then epoch
		// milliseconds.
		getEntitiesFile().getConfig().set("entities." + entity.getUniqueId().toString(), boardName +" " + worldName + " " + chunkXZ + " " + System.currentTimeMillis());
        getEntitiesFile().saveConfig();
	}	
	
	public void entityDetachBoard(Entity entity)
	{
		getEntitiesFile().getConfig().set("entities." + entity.getUniqueId().toString(), null);
        getEntitiesFile().saveConfig();
	}
	
	public Entity playerLookingAtLivingEntity(Player player) {
		  // Get the player's line of sight
		    Double radius=0.96; //default view radius
		    Entity targetEntity = null;
		    // Starts at 0, so only entities in front of the player, with a positive dot product,
		    // can win.
		    Double maxDotProduct = 0.0; // Dot product close to 1 means entity is in the line of sight
		    List<Block> lineSightBlocks = null;
		    try{
		    	lineSightBlocks = player.getLineOfSight(getTransparent("entities"), Settings.entityViewDistance);
		    }
		    catch (Exception e)
		    {
		    	lineSightBlocks = null;
		    }
		    // Check for entities near the player's line of sight
		    if (lineSightBlocks != null)
		    {
		    	List<Entity> checked = new ArrayList<Entity>();
		    	
			    for (Block block : lineSightBlocks) {
			      // Gets a collection of the nearby entities
			      Collection<Entity> nearby = player.getWorld().getNearbyEntities(block.getLocation().add(.5, .5, .5), 0.2, 0.2, 0.2);
			      for (Entity ent : nearby) {
			        if (ent instanceof LivingEntity && !checked.contains(ent)) { // If the entity is a LivingEntity
			          checked.add(ent);
			          LivingEntity entity = (LivingEntity) ent;
			          if (entity instanceof Player && player.equals(entity)) {
			            continue; // Continue if the entity is the player
			          }
			          // See if the entity is within the player's field of view
			          double dist = player.getEyeLocation().distance(entity.getEyeLocation());
			          
			          //when using dot product, we have to add the point 0,0,0 to find the correct vector
			          Vector toEntity = entity.getEyeLocation().toVector().subtract(player.getEyeLocation().toVector());
			          double dotProduct = toEntity.normalize().dot(player.getEyeLocation().getDirection());
			          
			          //view radius depends on the entity's size
			          if (entitysmall.contains(entity.getType()))
			          {
			        	  // Settings hold widths, so 1 minus the width gives the minimum dot
			        	  // product, e.g. a 0.1 width gives 0.9.
			        	  radius=1-Settings.entity_small_viewradius;
			          }else if (entitymedium.contains(entity.getType()))
			          {
			        	  radius=1-Settings.entity_medium_viewradius;
			          }else if (entitylarge.contains(entity.getType()))
			          {
			        	  radius=1-Settings.entity_large_viewradius;
			          }else
			          {
			        	  radius=0.96;
			          }

			          // Fixed cutoff of about 32 degrees off the view direction before the
			          // size-based test.
			          if (dotProduct > .85){
				          //closer entities get a wider threshold
				          double threshold=radius - 0.3217445* Math.pow(Math.E, -2.00664*dist);
				          if (dotProduct >= threshold) {
			            if (dotProduct > maxDotProduct) { // The entity is more in the center of the player's line of sight
			              targetEntity = entity;
			              maxDotProduct = dotProduct;
			            }
			          }
			        }
			      }
			    }
			    //stop at the first block along the line of sight that yields a target
			    if (targetEntity != null) 
			    {
			      return targetEntity;
			    }
			    }
			  
		    }
	    return targetEntity;
	  }
	
	public void entitiesCleanup(){
		//it is possible that entities get removed while a board is assigned to them
		//this method checks all the assigned entities and makes sure they exist 
		//best to call this on plugin load/reload
		
		Boolean deleted=false;
		if (getEntitiesFile().getConfig().getConfigurationSection("entities") != null)
		{
			// Reloads the file after the null check, so the check runs against the in-memory copy.
			getEntitiesFile().reloadConfig();
			Set<String> entities=getEntitiesFile().getConfig().getConfigurationSection("entities").getKeys(false);
				for (String eID: entities)
				{
					Boolean found=false;
					//find this entity!
					for (World w: getServer().getWorlds())
					{						
						// Scans every loaded entity in every world for each stored id
						for (Entity ent: w.getEntities())
						{
							if (ent.getUniqueId().toString().equals(eID)){
								found=true;
							}
						}
					}
					
					// An entity in a chunk that is not loaded is missing from its world's entities, so
					// its entry ("board world chunkX chunkZ time") is kept, as is one without a place
					String[] entry=getEntitiesFile().getConfig().getString("entities." + eID).split(" ");
					World ew=entry.length > 3 ? getServer().getWorld(entry[1]) : null;
					if (!found && ew != null && ew.isChunkLoaded(Integer.valueOf(entry[2]), Integer.valueOf(entry[3]))){
						getEntitiesFile().getConfig().set("entities." + eID, null);
						deleted=true;
					}
				}
				// Saves once at the end, and only if something was removed.
				if (deleted==true)
					getEntitiesFile().saveConfig();
		}
	}
}
