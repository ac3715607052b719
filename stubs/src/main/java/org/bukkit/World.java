// Stand-in for the Minecraft server's Bukkit API: a world of unit blocks (air unless set) and
// entities, kept in a file of the server folder while the server is down.
package org.bukkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.yaml.snakeyaml.Yaml;

public class World {

    /** Every entity is a plain upright box this wide and this tall, standing on its location. */
    public static final double ENTITY_WIDTH = 0.6;
    public static final double ENTITY_HEIGHT = 1.8;

    private final String name;
    /** Stand-in storage read and written by Block and Sign: block types and sign lines. */
    public final Map<Block, Material> blockTypes = new LinkedHashMap<Block, Material>();
    public final Map<Block, String[]> signLines = new LinkedHashMap<Block, String[]>();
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

    /** The whole world is kept in memory while the server runs, so each of its chunks is loaded. */
    public boolean isChunkLoaded(int x, int z) {
        return true;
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
            // A real server throws when asked to spawn a player; this makes an NPC instead.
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

    /** Host side: writes every block that isn't air, sign lines, and each living entity but players. */
    public void save(File file) {
        List<Map<String, Object>> blocks = new ArrayList<Map<String, Object>>();
        for (Map.Entry<Block, Material> entry : blockTypes.entrySet()) {
            Map<String, Object> block = new LinkedHashMap<String, Object>();
            block.put("x", entry.getKey().getX());
            block.put("y", entry.getKey().getY());
            block.put("z", entry.getKey().getZ());
            block.put("type", entry.getValue().name());
            if (signLines.containsKey(entry.getKey())) {
                block.put("lines", Arrays.asList(signLines.get(entry.getKey())));
            }
            blocks.add(block);
        }
        List<Map<String, Object>> living = new ArrayList<Map<String, Object>>();
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity && !(entity instanceof Player)) {
                Map<String, Object> saved = new LinkedHashMap<String, Object>();
                saved.put("type", entity.getType().name());
                saved.put("uuid", entity.getUniqueId().toString());
                saved.put("x", entity.getLocation().getX());
                saved.put("y", entity.getLocation().getY());
                saved.put("z", entity.getLocation().getZ());
                saved.put("name", entity.getCustomName());
                saved.put("name_visible", entity.isCustomNameVisible());
                living.add(saved);
            }
        }
        Map<String, Object> world = new LinkedHashMap<String, Object>();
        world.put("blocks", blocks);
        world.put("entities", living);
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml().dump(world, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host side: what save wrote in the file comes back (nothing without a file); gives the entities. */
    @SuppressWarnings("unchecked")
    public List<Entity> load(File file) {
        List<Entity> loaded = new ArrayList<Entity>();
        if (!file.exists()) {
            return loaded;
        }
        Map<String, List<Map<String, Object>>> world;
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            world = (Map<String, List<Map<String, Object>>>) new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map<String, Object> saved : world.get("blocks")) {
            Block block = getBlockAt((Integer) saved.get("x"), (Integer) saved.get("y"), (Integer) saved.get("z"));
            blockTypes.put(block, Material.valueOf((String) saved.get("type")));
            if (saved.containsKey("lines")) {
                signLines.put(block, ((List<String>) saved.get("lines")).toArray(new String[0]));
            }
        }
        for (Map<String, Object> saved : world.get("entities")) {
            Entity entity = new LivingEntity(new Location(this, (Double) saved.get("x"), (Double) saved.get("y"), (Double) saved.get("z")),
                    EntityType.valueOf((String) saved.get("type")), UUID.fromString((String) saved.get("uuid")));
            entity.setCustomName((String) saved.get("name"));
            entity.setCustomNameVisible((Boolean) saved.get("name_visible"));
            entities.add(entity);
            loaded.add(entity);
        }
        return loaded;
    }
}
