// Stand-in for the Minecraft server's Bukkit API: an entity in a world, equal to any entity or
// offline player with the same UUID.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;

public class Entity {

    private static int lastEntityId;

    private final int entityId = ++lastEntityId;
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private String customName;
    private boolean customNameVisible;

    public Entity(Location location, EntityType type, UUID uniqueId) {
        this.location = location.clone();
        this.type = type;
        this.uniqueId = uniqueId;
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always answers true in this stub, even when the entity has already left its world, whereas
     * Bukkit answers false when the teleport does not happen.
     */
    public boolean teleport(Location destination) {
        if (destination.getWorld() != location.getWorld()) {
            location.getWorld().removeEntity(this);
            destination.getWorld().addEntity(this);
        }
        location = destination.clone();
        return true;
    }

    public void remove() {
        location.getWorld().removeEntity(this);
    }

    /** The custom name, or else the type's name. */
    public String getName() {
        return customName != null ? customName : type.name();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Entity) {
            return ((Entity) other).uniqueId.equals(uniqueId);
        }
        return other instanceof OfflinePlayer && uniqueId.equals(((OfflinePlayer) other).getUniqueId());
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
