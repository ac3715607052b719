// Stand-in for the Minecraft server's Bukkit API: a world of unit blocks (air unless set) and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;

public class World {

    /** Every entity is a plain upright box this wide and this tall, standing on its location. */
    public static final double ENTITY_WIDTH = 0.6;
    public static final double ENTITY_HEIGHT = 1.8;

    private final String name;
    /** Stand-in storage read and written by Block and Sign: block types and sign lines. */
    public final Map<Block, Material> blockTypes = new HashMap<Block, Material>();
    public final Map<Block, String[]> signLines = new HashMap<Block, String[]>();
    private final List<Entity> entities = new ArrayList<Entity>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public List<Entity> getEntities() {
        return new ArrayList<Entity>(entities);
    }

    /** The entities whose box meets the box of the given half sizes around the location. */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<Entity>();
        double half = ENTITY_WIDTH / 2;
        for (Entity entity : entities) {
            Location feet = entity.getLocation();
            if (Math.abs(feet.getX() - location.getX()) <= half + x
                    && Math.abs(feet.getZ() - location.getZ()) <= half + z
                    && feet.getY() <= location.getY() + y
                    && feet.getY() + ENTITY_HEIGHT >= location.getY() - y) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    /** Arrows come back as projectiles, players as players that are not online (NPCs). */
    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity;
        UUID id = UUID.randomUUID();
        if (type == EntityType.ARROW) {
            entity = new Projectile(location, type, id);
        } else if (type == EntityType.PLAYER) {
            entity = new Player(location, "NPC" + id.toString().substring(0, 4), id);
        } else {
            entity = new LivingEntity(location, type, id);
        }
        entities.add(entity);
        return entity;
    }

    /** Host side: an entity enters or leaves this world. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
