// Stand-in for the Minecraft server's Bukkit API: a living entity, with eyes that see along the
// blocks of its world, health, and the player who killed it.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity {

    public static final double EYE_HEIGHT = 1.62;
    public static final double MAX_HEALTH = 20;

    private double health = MAX_HEALTH;
    private Player killer;

    public LivingEntity(Location location, EntityType type, UUID uniqueId) {
        super(location, type, uniqueId);
    }

    public Location getEyeLocation() {
        return getLocation().add(0, EYE_HEIGHT, 0);
    }

    public double getHealth() {
        return health;
    }

    public Player getKiller() {
        return killer;
    }

    /**
     * The blocks the eyes pass through, nearest first, up to the given distance or up to and with
     * the first block whose type is not in the transparent set (null: only air is transparent).
     */
    public List<Block> getLineOfSight(Set<Material> transparent, int maxDistance) {
        List<Block> blocks = new ArrayList<Block>();
        Location eye = getEyeLocation();
        Vector direction = eye.getDirection();
        double[] origin = {eye.getX(), eye.getY(), eye.getZ()};
        double[] dir = {direction.getX(), direction.getY(), direction.getZ()};
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(origin[i]);
            step[i] = dir[i] > 0 ? 1 : -1;
            delta[i] = dir[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dir[i]);
            double toEdge = dir[i] > 0 ? cell[i] + 1 - origin[i] : origin[i] - cell[i];
            next[i] = dir[i] == 0 ? Double.POSITIVE_INFINITY : toEdge * delta[i];
        }
        double travelled = 0;
        // The distance has no cap here; the server limits it to 120 blocks.
        while (travelled <= maxDistance) {
            Block block = getWorld().getBlockAt(cell[0], cell[1], cell[2]);
            blocks.add(block);
            Material type = block.getType();
            if (transparent == null ? type != Material.AIR : !transparent.contains(type)) {
                break;
            }
            int axis = next[0] <= next[1] ? (next[0] <= next[2] ? 0 : 2) : (next[1] <= next[2] ? 1 : 2);
            travelled = next[axis];
            next[axis] += delta[axis];
            cell[axis] += step[axis];
        }
        return blocks;
    }

    /** The first block that is not transparent, or the last one within the distance. */
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        List<Block> blocks = getLineOfSight(transparent, maxDistance);
        return blocks.get(blocks.size() - 1);
    }

    /**
     * Hurts this entity on behalf of the source (a projectile counts for its shooter). At zero
     * health it dies: a killing player's statistics count it, EntityDeathEvent is fired, and it
     * leaves the world (a player instead counts a death and stands up again).
     */
    public void damage(double amount, Entity source) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(source, this);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled() || health <= 0) {
            return;
        }
        health = Math.max(0, health - amount);
        if (health > 0) {
            return;
        }
        Entity attacker = source instanceof Projectile ? ((Projectile) source).getShooter() : source;
        if (attacker instanceof Player) {
            killer = (Player) attacker;
            killer.incrementStatistic(this instanceof Player ? Statistic.PLAYER_KILLS : Statistic.MOB_KILLS);
        }
        Bukkit.getServer().getPluginManager().callEvent(new EntityDeathEvent(this));
        // A dying player is healed at once; the server leaves them dead until they respawn.
        if (this instanceof Player) {
            ((Player) this).incrementStatistic(Statistic.DEATHS);
            ((Player) this).setStatistic(Statistic.TIME_SINCE_DEATH, 0);
            health = MAX_HEALTH;
            killer = null;
        } else {
            remove();
        }
    }
}
