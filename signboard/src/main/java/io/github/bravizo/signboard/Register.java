/*
 * Keeps the in-memory registries of boards, signs and entities in step with their YAML files by
 * loading, creating, deleting and pruning entries. Sign entries sit under
 * signs.PLAYER.WORLD.X_Y_Z, or the older PLAYER.X_Y_Z layout, with the sign's facing as the value.
 * getSignFromKey and addrFromKey decode these keys, and loading, owner lookup and cleanup all
 * share them. Helpers trace a player's view to find the sign or living entity being looked at.
 * Deleting a board also detaches it from every registered sign and from each entity listed with it
 * in the entities file.
 */
package io.github.bravizo.signboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

// sign, board and entity register

public class Register extends PluginDependent {

    public Register(SignBoard plugin) {
        super(plugin);
    }

    // board and sign file loading functions

    // load all boards in the boards config file
    public void loadBoards() {
        // Reloads first so edits on disk are picked up, and each top-level key under boards
        // becomes a BoardObj keyed by its name. Entries are only put, never cleared, so a board
        // already in the map but gone from the file stays registered. A missing boards section
        // loads nothing.
        getBoardsFile().reloadConfig();
        ConfigurationSection csect = getBoardsFile().getConfig().getConfigurationSection("boards");
        if (csect != null) {
            for (String key: csect.getKeys(false)) {
                getBoards().put(key, new BoardObj(getPlugin(), key));
            }
        }
    }

    // load signs for given world in the signs config file
    public void loadSigns(World world) {
        // Lists every key under signs.PLAYER with getKeys(true), which yields intermediate world
        // keys as well as full WORLD.ADDRESS keys. Intermediate keys have no address, so the sign
        // lookup returns null and they are skipped. A null world loads signs of all worlds.
        getSignsFile().reloadConfig();
        ConfigurationSection csect = getSignsFile().getConfig().getConfigurationSection("signs");
        if (csect != null) {
            for (String pUUID: csect.getKeys(false)) {
                // Top-level keys are read as player UUIDs; a key that does not parse makes
                // UUID.fromString throw an IllegalArgumentException.
                OfflinePlayer player = getServer().getOfflinePlayer(UUID.fromString(pUUID));
                if (player != null) {
                    ConfigurationSection pCsect = getSignsFile().getConfig().getConfigurationSection("signs." + pUUID);
                    if (pCsect != null) {
                        for (String worldOrAddr: pCsect.getKeys(true)) {
                            // skip signs outside the specified world
                            String wName = null;
                            // Example: world.10_64_-5 splits into two parts, so wName is world. A
                            // worldless key like 10_64_-5 leaves wName null and is skipped
                            // whenever a world is given.
                            int keylen = (worldOrAddr.split("\\.")).length;
                            if (keylen > 1)
                                wName = (worldOrAddr.split("\\."))[keylen-2];
                            if (world != null) {
                                if (!world.getName().equals(wName)) continue;
                            }
                            String key = "signs." + pUUID + "." + worldOrAddr;
                            // With checkotherworlds true, a key whose second-to-last part is not a
                            // loaded world, such as signs.PLAYER.10_64_-5, is still matched by its
                            // coordinates in any loaded world.
                            Sign sign = getSignFromKey(key, true);
                            if (sign != null) {
                                // The value is the facing, and an entry with no value is skipped.
                                String bface = pCsect.getString(worldOrAddr);
                                if (bface != null) {
                                    SignObj signObj = new SignObj(getPlugin(), sign);
                                    signObj.setOwner(player);
                                    // cardinal direction of the placed sign (N,S,E or W)
                                    signObj.setBlockFace(bface);
                                    // The live map is keyed by the Sign block state, so later
                                    // lookups must pass an equal Sign.
                                    getSigns().put(sign, signObj);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // load entity if it is listed in the entities config file
    public void loadEntity(LivingEntity entity) {
        getEntitiesFile().reloadConfig();
        // Only whether an entry exists under the entity's UUID matters here; its value is not
        // read.
        String entry = getEntitiesFile().getConfig().getString("entities." + entity.getUniqueId());
        if (entry != null) getEntities().put(entity, new EntityObj(getPlugin(), entity));
    }

    // entity and board functions

    public void createEntity(LivingEntity entity, String boardName) {
        // An unknown board name is silently ignored.
        if (getBoards().get(boardName) != null) createEntity(entity, getBoards().get(boardName));
    }

    public void createEntity(LivingEntity entity, BoardObj board) {
        // An existing EntityObj is reused rather than recreated before the board is attached.
        if (getEntities().get(entity) == null) getEntities().put(entity, new EntityObj(getPlugin(), entity));
        getEntities().get(entity).attach(board);
    }

    public void deleteEntity(LivingEntity entity) {
        EntityObj entityObj = getEntities().get(entity);
        // An entity without a registered EntityObj is ignored.
        if (entityObj != null) entityObj.detach();
    }

    // a board also counts as existing if its name (without brackets) is a reserved name
    public Boolean boardExists(String boardName) {
        Boolean rc = false;
        // Null or empty names never exist, which also keeps the substring calls below from
        // indexing an empty string.
        if (boardName !=null && !boardName.isEmpty()) {
            rc = getBoards().containsKey(boardName);
            if (!rc) {
                // Example: [Help] lowercases to [help], loses both brackets to become help, and is
                // searched as " help ".
                String stripped = boardName.toLowerCase();
                if (boardName.substring(0,1).equals("[")) stripped = stripped.substring(1, stripped.length());
                if (boardName.substring(boardName.length()-1).equals("]")) stripped = stripped.substring(0, stripped.length() - 1);
                // Surrounding spaces make the match whole-word against the list's entries joined by
                // spaces, e.g. " help " in " help info ".
                stripped = " "+stripped+" ";
                String reserved = " "+String.join(" ", Settings.reservedNames).toLowerCase()+" ";
                rc = reserved.contains(stripped);
            }
        }
        return rc;
    }

    public Boolean createBoard(String boardName, String UUID) {
        Boolean rc = false;
        // Reserved names count as existing, so they can never be created; a refusal is logged and
        // false is returned.
        if (UUID != null && !this.boardExists(boardName)) {
            BoardObj newBoard = new BoardObj(getPlugin(), boardName);
            // The result of setDefault becomes the return value; this method does not put the
            // board in the board map.
            rc = newBoard.setDefault(UUID);
        } else getLogger().info(ChatColor.RED + "SignBoard attempted to create a board with null UUID or over existing board.");
        return rc;
    }

    public Boolean copyBoard(String oldName, String newName, String UUID) {
        Boolean rc = false;
        // Returns false for a null UUID or an unknown source board.
        if (UUID != null) {
            if (getBoards().containsKey(oldName)) {
                BoardObj newBoard = new BoardObj(getPlugin(), newName);
                newBoard.setOwner(UUID);
                // The content is copied into a new list, so the new board does not share the old
                // board's list object.
                newBoard.setContent(new ArrayList<String>(getBoards().get(oldName).content()));
                rc = newBoard.save();
            }
        }
        return rc;
    }

    public Boolean deleteBoard(String boardName) {
        Boolean rc = false;
        BoardObj board = getBoards().get(boardName);
        if (board != null) {
            // detach board from all signs
            for (SignObj signObj : getSigns().values()) {
                // Every registered sign is checked, so all signs showing this board are detached.
                if (signObj.attachment() != null) {
                    if (signObj.attachment().equals(board)) {
                        signObj.detachBoard();
                    }
                }
            }
            // detach board from all entities in the file
            getEntitiesFile().reloadConfig();
            ConfigurationSection csect = getEntitiesFile().getConfig().getConfigurationSection("entities");
            if (csect != null) {
                for (String key : csect.getKeys(false)) {
                    String value = csect.getString(key);
                    if (value != null) {
                        // Entity values have the form BOARD WORLD CHUNKX CHUNKZ TIME, and the
                        // first space-separated field names the board. A value with no space never
                        // matches.
                        if (value.contains(" ")) {
                            if (value.split(" ")[0].equals(boardName)) {
                                csect.set(key, null);
                                // detach board from all active entities
                                HashMap<LivingEntity, EntityObj> entCopy = new HashMap<>();
                                entCopy.putAll(getEntities());
                                for (LivingEntity entity : entCopy.keySet()) {
                                    // File keys are entity UUIDs, so live entities are matched by
                                    // their UUID string.
                                    if (entity.getUniqueId().toString().equals(key)) getEntities().get(entity).detach();
                                }
                            }
                        }
                    }
                }
                // entities that are not loaded keep no entry either
                getEntitiesFile().saveConfig();
            }
            // remove board from config
            getBoardsFile().getConfig().set("boards." + boardName, null);
            getBoardsFile().saveConfig();
            // remove(key, value) deletes the entry only if the name still maps to this board.
            getBoards().remove(boardName, board);
            rc = true;
        }
        return rc;
    }

    public Boolean createSign(Sign sign, OfflinePlayer owner, BlockFace bf) {
        Boolean rc = false;
        if (sign != null && owner != null) {
            SignObj signObj = new SignObj(getPlugin(), sign);
            signObj.setOwner(owner);
            // bf is converted with toString, so callers must pass a non-null face.
            signObj.setBlockFace(bf.toString());
            // Actions are loaded and the sign is saved before it enters the live map.
            signObj.loadActions();
            signObj.save();
            getSigns().put(sign, signObj);
            rc = true;
        } else getLogger().info(ChatColor.RED+"Attempted to create a sign with null sign or player.");
        return rc;
    }

    public Boolean deleteSign(Sign sign) {
        Boolean rc = false;
        SignObj signObj = getSigns().get(sign);
        if (signObj != null) {
            Block bl = sign.getBlock();
            signObj.detachBoard();
            // Clears the PLAYER.WORLD.X_Y_Z entry, e.g. signs.PLAYER.world.10_64_-5, which is the
            // layout loadSigns reads.
            getSignsFile().getConfig().set("signs." + signObj.owner().getUniqueId().toString()+"."+sign.getWorld().getName()+"."+bl.getX()+"_"+bl.getY()+"_"+bl.getZ(), null);
            getSignsFile().saveConfig();
            getSigns().remove(sign, signObj);
            rc=true;
        }
        return rc;
    }

    // get sign from player sight
    public Sign signPlayerLooking(Player player) {
        return signPlayerLooking(player, null, null);
    }

    public Sign signPlayerLooking(Player player, Block block, BlockFace blockface) {
        Sign sign = null;
        // A caller that already knows the block and face skips the trace; otherwise both come from
        // the player's view.
        if (blockface == null || block == null) {
            try {
                // The trace passes through the materials from getTransparent("signs") up to
                // Settings.viewDistance, and any exception leaves no sign found.
                block = player.getTargetBlock(getTransparent("signs"), Settings.viewDistance);
            } catch (Exception e) {
                block = null;
                blockface = null;
            }
            if (block != null) blockface = getCore().lookingAtBlockface(player, block);
        }
        // A DOWN face never yields a sign.
        if (!(blockface == null || blockface.equals(BlockFace.DOWN))) {
            // For a side face, a wall sign on the neighbouring block in that direction is taken
            // first; UP is excluded because wall signs hang on sides. Otherwise the targeted block
            // itself must be a standing sign, either SIGN or SIGN_POST.
            if (block.getRelative(blockface).getType().equals(Material.WALL_SIGN) && !blockface.equals(BlockFace.UP)) {
                sign = (Sign) block.getRelative(blockface).getState();
            } else if (block.getType().equals(Material.SIGN) || block.getType().equals(Material.SIGN_POST)) {
                sign = (Sign) block.getState();
            }
        }
        return sign;
    }

    // check to see if board still exists and is owned by player
    public Boolean isBoardOwnedBy(String boardName, OfflinePlayer player) {
        Boolean rc = false;
        BoardObj board = getBoards().get(boardName);
        if (board != null) {
            // False for an unknown board name or a null player.
            if (player != null) rc = isBoardOwnedBy(board, player);
        }
        return rc;
    }

    public Boolean isBoardOwnedBy(BoardObj board, OfflinePlayer player) {
        Boolean rc = false;
        if (board.owner() != null) {
            // Owners are compared by UUID rather than by player object.
            if (player != null) rc = board.owner().getUniqueId().equals(player.getUniqueId());
        }
        return rc;
    }

    // check to see if sign is signboard placed by player
    public Boolean isPlayerLookingAtOwnSign(Player player) {
        return isPlayerLookingAtOwnSign(player, null);
    }

    public Boolean isPlayerLookingAtOwnSign(Player player, Sign sign) {
        Boolean rc = false;
        if (sign == null) sign = signPlayerLooking(player);
        if (sign != null) {
            // Only signs in the live map count, so an unregistered sign block returns false.
            if (getSigns().get(sign) != null) rc = getSigns().get(sign).owner().equals(player);
        }
        return rc;
    }

    // returns sign which given player is both looking at and placed by player
    public Sign playerLookingAtOwnSign(Player player) {
        Sign sign = signPlayerLooking(player);
        // The same Sign is passed on, so the view trace runs only once.
        return isPlayerLookingAtOwnSign(player, sign) ? sign : null;
    }

    // returns entity if player looking at it, null otherwise
    public LivingEntity playerLookingAtLivingEntity(Player player) {
        // r is reassigned for every candidate below, so this starting value is never used in the
        // threshold.
        Double r = 0.96D;
        LivingEntity targetEntity = null;
        Double maxDotProduct = 0.0;
        List<Block> lineSightBlocks = null;
        try {
            // Blocks come from the player outward, passing through the materials from
            // getTransparent("entities"), up to Settings.entityViewDistance.
            lineSightBlocks = player.getLineOfSight(getTransparent("entities"), Settings.entityViewDistance);
        } catch (Exception e) {
            lineSightBlocks = null;
        }
        if (lineSightBlocks != null) {
            List<Entity> checked = new ArrayList<Entity>();
            for (Block block : lineSightBlocks) {
                // Only entities within 0.2 blocks of the block centre on each axis are tried for
                // each block.
                Collection<Entity> nearby = player.getWorld().getNearbyEntities(block.getLocation().add(0.5, 0.5, 0.5), .2, .2, .2);
                for (Entity ent : nearby) {
                    if (ent instanceof LivingEntity) {
                        // The checked list scores each entity once, even if it is near several
                        // blocks on the line.
                        if (!checked.contains(ent)) {
                            checked.add(ent);
                            LivingEntity entity = (LivingEntity) ent;
                            // skip self
                            if (entity instanceof Player) {
                                if (player.equals(entity)) continue;
                            }
                            double dist = player.getEyeLocation().distance(entity.getEyeLocation());
                            Vector toEntity = entity.getEyeLocation().toVector().subtract(player.getEyeLocation().toVector());
                            // dotProduct is the cosine of the angle between the look direction and
                            // the line to the entity's eyes, reaching 1 when the player looks
                            // straight at them.
                            double dotProduct = toEntity.normalize().dot(player.getEyeLocation().getDirection());
                            // A larger configured view radius lowers r and so accepts a wider
                            // angle; types in none of the lists use 0.96.
                            if (entitysmall.contains(entity.getType())) r=1-Settings.entity_small_viewradius;
                            else if (entitymedium.contains(entity.getType())) r=1-Settings.entity_medium_viewradius;
                            else if (entitylarge.contains(entity.getType())) r=1-Settings.entity_large_viewradius;
                            else r=0.96D;
                            // Anything more than about 32 degrees off the look direction (cosine
                            // 0.85) is rejected outright.
                            if (dotProduct > 0.85) {
                                // The threshold eases at close range. With r 0.96 and dist 1,
                                // 0.3217445 × e^(−2.00664) ≈ 0.0433, giving about 0.917; at dist 3
                                // the term is about 0.0008, so the threshold is nearly r at 0.959.
                                double threshold = r - 0.3217445 * Math.pow(Math.E, -2.00664 * dist);
                                if (dotProduct >= threshold) {
                                    // Among entities near the same block, the one closest to the
                                    // centre of view wins.
                                    if (dotProduct > maxDotProduct) {
                                        maxDotProduct = dotProduct;
                                        targetEntity = entity;
                                    }
                                }
                            }
                        }
                    }
                }
                // The search stops at the first block that yields a target, so a nearer entity
                // beats a better-aligned one farther away.
                if (targetEntity!=null) break;
            }
        }
        return targetEntity;
    }

    /*
     * clean-up routines (signs, entities)
     */

    // find owner of given (maybe deleted) sign, by looping through signs yaml file
    public OfflinePlayer getSignOwnerFromFile(Sign sign) {
        OfflinePlayer owner = null;
        getSignsFile().reloadConfig();
        ConfigurationSection csect = getSignsFile().getConfig().getConfigurationSection("signs");
        if (csect != null) {
            for (String pUUID: csect.getKeys(false)) {
                // Both the PLAYER.WORLD.X_Y_Z and the older PLAYER.X_Y_Z layout match, and the
                // sign need not be in the live map. If several players list the address, the last
                // one in key order is returned.
                if ((csect.contains(pUUID+"."+ sign.getWorld().getName()+"."+sign.getX()+"_"+sign.getY()+"_"+sign.getZ()))
                ||  (csect.contains(pUUID+"."+sign.getX()+"_"+sign.getY()+"_"+sign.getZ()))) {
                    owner = getServer().getOfflinePlayer(UUID.fromString(pUUID));
                }
            }
        }
        return owner;
    }

    // remove file entries of signs no longer found in their (loaded) world,
    // and move entries saved without a world name under the sign's world
    public void cleanupSigns() {
        Boolean deleted = false;
        getSignsFile().reloadConfig();
        ConfigurationSection csect = getSignsFile().getConfig().getConfigurationSection("signs");
        if (csect != null) {
            // Deep keys include intermediate player and world keys; these fail addrFromKey and are
            // skipped.
            for (String key : csect.getKeys(true)) {
                if (addrFromKey(key) != null) {
                    // Because other worlds are searched, a key whose second-to-last part is not a
                    // world can still resolve to a sign at those coordinates.
                    Sign sign = getSignFromKey(key, true);
                    int keylen = (key.split("\\.")).length;
                    if (sign == null) {
                        // unable to find sign with the key address in any loaded world
                        if (keylen > 1) {
                            // sign saved as PLAYER.WORLD.ADDRESS or PLAYER.ADDRESS
                            String wNameOrUUID = (key.split("\\."))[keylen - 2];
                            // only delete if the world is loaded
                            if (getServer().getWorld(wNameOrUUID) != null) {
                                // remove sign key from file
                                getSignsFile().getConfig().set("signs." + key, null);
                                deleted = true;
                            }
                        }
                    } else {
                        // found sign in world
                        if (keylen > 1) {
                            // sign saved as PLAYER.WORLD.ADDRESS or PLAYER.ADDRESS
                            String wNameOrUUID = (key.split("\\."))[keylen - 2];
                            // not a world name: entry may have been saved without a world
                            if (getServer().getWorld(wNameOrUUID) == null) {
                                // check that the key part is a player UUID
                                UUID pUUID = null;
                                try {
                                    // A part that is not a UUID makes fromString throw, and the
                                    // empty catch leaves pUUID null and the entry untouched.
                                    pUUID = UUID.fromString(wNameOrUUID);
                                } catch (Exception e) {
                                }
                                // move entry to PLAYER.WORLD.ADDRESS
                                if (pUUID != null) {
                                    String bface = csect.getString(key);
                                    if (bface != null) {
                                        // Example: key PLAYER.10_64_-5 for a sign found in world
                                        // becomes PLAYER.world.10_64_-5 with the same facing
                                        // value, and the old key is cleared.
                                        csect.set(wNameOrUUID + "." + sign.getWorld().getName()+"."+addrFromKey(key), bface);
                                        csect.set(key, null);
                                        deleted = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The file is written only when an entry was removed or moved.
        if (deleted) getSignsFile().saveConfig();
    }

    // double-check all un-removed entities are on one of the found worlds; delete file entry if not
    // so that all entities entered in yaml file are loaded at world load
    public void cleanupEntities() {
        Boolean deleted = false;
        ConfigurationSection csect = getEntitiesFile().getConfig().getConfigurationSection("entities");
        if (csect != null) {
            getEntitiesFile().reloadConfig();
            for (String eID : csect.getKeys(false)) {
                Boolean found = false;
                // Every loaded entity of every world is scanned for each file entry.
                for (World w : getServer().getWorlds()) {
                    for (Entity ent : w.getEntities()) {
                        if (ent.getUniqueId().toString().equals(eID)) {
                            found = true;
                        }
                    }
                }
                // An entity in a chunk that is not loaded is missing from its world's entities, so its
                // entry ("BOARD WORLD CHUNKX CHUNKZ TIME") is kept, as is one without a place
                String[] entry = csect.getString(eID).split(" ");
                // An entry with fewer than four fields, or one naming a world that is not loaded,
                // leaves ew null and is kept.
                World ew = entry.length > 3 ? getServer().getWorld(entry[1]) : null;
                // Example: "board1 world 3 -2 TIME" is deleted only when chunk (3,-2) of world is
                // loaded and no loaded entity has that UUID.
                if (!found && ew != null && ew.isChunkLoaded(Integer.valueOf(entry[2]), Integer.valueOf(entry[3]))) {
                    getEntitiesFile().getConfig().set("entities." + eID, null);
                    deleted = true;
                }
            }
            if (deleted) getEntitiesFile().saveConfig();
        }
    }

    // key format
    // signs.PLAYER/WORLD.ADDRESS = value
    public Sign getSignFromKey(String key, Boolean checkotherworlds) {
        Sign sign = null;
        int keylen = (key.split("\\.")).length;
        if (keylen > 1) {
            String addr = addrFromKey(key);
            if (addr !=null) {
                // Example: for signs.PLAYER.world.10_64_-5 the address 10_64_-5 gives X 10, Y 64,
                // Z −5, and world is the world name looked up below.
                int X = Integer.valueOf((addr.split("_"))[0]);
                int Y = Integer.valueOf((addr.split("_"))[1]);
                int Z = Integer.valueOf((addr.split("_"))[2]);
                List<World> worldList = getServer().getWorlds();
                World world = getServer().getWorld((key.split("\\."))[keylen - 2]);
                if (world != null) {
                    // When the named world is loaded, only that world is searched.
                    worldList.clear();
                    worldList.add(world);
                } else {
                    // world not found return immediately without checking other worlds
                    if (!checkotherworlds) worldList.clear();
                }
                for (World w : worldList) {
                    Block bl = w.getBlockAt(X, Y, Z);
                    // The first searched world whose block at X, Y, Z is any sign type wins; if
                    // none is found the result is null.
                    if (bl.getType().equals(Material.SIGN) || bl.getType().equals(Material.WALL_SIGN) || bl.getType().equals(Material.SIGN_POST)) {
                        sign = (Sign) bl.getState();
                        break;
                    }
                }
            }
        }
        return sign;
    }

    // key format
    // signs.PLAYER/WORLD.ADDRESS = value
    // attachments.WORLD.ADDRESS = value
    public String addrFromKey(String key) {
        String addr = null;
        int keylen = (key.split("\\.")).length;
        if (keylen > 1) {
            // Example: signs.PLAYER.world.10_64_-5 gives 10_64_-5, which is kept only if
            // getCore().isAddress accepts it. A single-part key always gives null.
            addr = (key.split("\\.")) [keylen-1];
            // make sure the last key part is an address
            if (addr == null || addr.isEmpty() || !getCore().isAddress(addr)) addr = null;
        }
        return addr;
    }

    // remove attachments whose block in a loaded world is no longer a sign
    public void cleanupAttachments() {
        Boolean delete = false;
        Boolean deleted = false;
        ConfigurationSection csect = getAttachFile().getConfig().getConfigurationSection("attachments");
        if (csect != null) {
            getAttachFile().reloadConfig();
            // Keys under attachments are world names, and their children are X_Y_Z addresses.
            for (String worldName: csect.getKeys(false)) {
                Map<String, Object> signs = getAttachFile().getConfig().getConfigurationSection("attachments." + worldName).getValues(false);
                for (String addr : signs.keySet()) {
                    int X = Integer.valueOf((addr.split("_"))[0]);
                    int Y = Integer.valueOf((addr.split("_"))[1]);
                    int Z = Integer.valueOf((addr.split("_"))[2]);
                    World w = getServer().getWorld(worldName);
                    // Entries in worlds that are not loaded are kept.
                    if (w == null) {
                        delete = false;
                    } else {
                        delete = false;
                        Block bl = w.getBlockAt(X, Y, Z);
                        // An entry is removed only when its block in a loaded world is none of the
                        // three sign types.
                        if (!bl.getType().equals(Material.SIGN) && !bl.getType().equals(Material.WALL_SIGN) && !bl.getType().equals(Material.SIGN_POST)) {
                            delete = true;
                        }
                    }
                    if (delete) {
                        getAttachFile().getConfig().set("attachments." + worldName + "." + addr, null);
                        deleted = true;
                    }
                }
            }
            // Saved only when at least one entry was removed.
            if (deleted) getAttachFile().saveConfig();
        }
    }


    // entity size lists
    private List<EntityType> entitysmall = new ArrayList(Arrays.asList(EntityType.BAT, EntityType.CHICKEN, EntityType.ENDERMITE, EntityType.MAGMA_CUBE, EntityType.OCELOT, EntityType.PIG, EntityType.RABBIT, EntityType.SILVERFISH, EntityType.WOLF));
    /**
     * playerLookingAtLivingEntity gives types in this list Settings.entity_medium_viewradius, and
     * entitysmall uses the small radius the same way.
     */
    private List<EntityType> entitymedium = new ArrayList(Arrays.asList(EntityType.BLAZE, EntityType.CAVE_SPIDER, EntityType.CREEPER, EntityType.GUARDIAN, EntityType.GUARDIAN, EntityType.PLAYER, EntityType.PIG_ZOMBIE, EntityType.SHEEP, EntityType.SKELETON, EntityType.SLIME, EntityType.SPIDER, EntityType.VILLAGER, EntityType.WITCH, EntityType.ZOMBIE));
    /**
     * Types in this list use Settings.entity_large_viewradius when matching what a player looks
     * at.
     */
    private List<EntityType> entitylarge = new ArrayList(Arrays.asList(EntityType.COW, EntityType.ENDER_DRAGON, EntityType.ENDERMAN, EntityType.GHAST, EntityType.GIANT, EntityType.HORSE, EntityType.IRON_GOLEM, EntityType.MUSHROOM_COW, EntityType.SNOWMAN));
}
