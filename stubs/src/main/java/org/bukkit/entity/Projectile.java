// Stand-in for the Minecraft server's Bukkit API: a projectile such as an arrow, and who shot it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Projectile extends Entity {

    private LivingEntity shooter;

    public Projectile(Location location, EntityType type, UUID uniqueId) {
        super(location, type, uniqueId);
    }

    public LivingEntity getShooter() {
        return shooter;
    }

    public void setShooter(LivingEntity shooter) {
        this.shooter = shooter;
    }
}
