// Stand-in for the Gravity update checker (not served by any registry). It does the checker's
// work against the host that its own plugins/Updater/config.yml names (none by default), never a
// public server: it reads the project's file list, compares the newest file's version with the
// plug-in's, and on DEFAULT downloads it into the server's update folder.
package io.github.bravizo.signboard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Updater {

    public enum UpdateType {
        DEFAULT, NO_DOWNLOAD
    }

    public enum UpdateResult {
        SUCCESS, NO_UPDATE, DISABLED, FAIL_DOWNLOAD, FAIL_DBO, FAIL_NOVERSION, FAIL_BADID, FAIL_APIKEY, UPDATE_AVAILABLE
    }

    private final JavaPlugin plugin;
    private final int projectId;
    private final File file;
    private final UpdateType type;
    private final boolean announce;
    private String latestName;
    private String latestType;
    private String latestFileLink;
    private String latestGameVersion;
    private String redirectFileLink;
    private final UpdateResult result;

    public Updater(JavaPlugin plugin, int projectId, File file, UpdateType type, boolean announce) {
        this.plugin = plugin;
        this.projectId = projectId;
        this.file = file;
        this.type = type;
        this.announce = announce;
        // The check runs to its end inside the constructor, on the calling thread; the public
        // Updater runs it on a thread of its own, and its getResult waits for that thread.
        this.result = check();
    }

    private UpdateResult check() {
        File configFile = new File(new File(plugin.getDataFolder().getParentFile(), "Updater"), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        if (!configFile.exists()) {
            config.set("disable", false);
            config.set("host", "");
            try {
                config.save(configFile);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create " + configFile);
            }
        }
        if (config.getBoolean("disable", false)) {
            return UpdateResult.DISABLED;
        }
        String host = config.getString("host", "");
        JsonArray files;
        try {
            URL list = new URL(host + "/servermods/files?projectIds=" + projectId);
            try (InputStream in = list.openStream()) {
                files = JsonParser.parseString(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8)).getAsJsonArray();
            }
        } catch (IOException | RuntimeException e) {
            return UpdateResult.FAIL_DBO;
        }
        if (files.size() == 0) {
            return UpdateResult.FAIL_NOVERSION;
        }
        JsonObject latest = files.get(files.size() - 1).getAsJsonObject();
        latestName = text(latest, "name");
        latestType = text(latest, "releaseType");
        latestFileLink = text(latest, "downloadUrl");
        latestGameVersion = text(latest, "gameVersion");
        if (latestName == null || !latestName.contains(" v")) {
            return UpdateResult.FAIL_NOVERSION;
        }
        String version = latestName.substring(latestName.lastIndexOf(" v") + 2);
        // Here only a strictly higher number counts as newer, e.g. 1.2.0 against 1.1.0; the public
        // Updater treats any version text that differs, ignoring case, as an update.
        if (!isNewer(version, plugin.getDescription().getVersion())) {
            return UpdateResult.NO_UPDATE;
        }
        if (type == UpdateType.NO_DOWNLOAD) {
            return UpdateResult.UPDATE_AVAILABLE;
        }
        return download() ? UpdateResult.SUCCESS : UpdateResult.FAIL_DOWNLOAD;
    }

    private static String text(JsonObject object, String member) {
        JsonElement value = object.get(member);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Compares the numbers of two dotted versions, left to right. */
    private static boolean isNewer(String version, String current) {
        String[] a = version.split("[^0-9]+");
        String[] b = current.split("[^0-9]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** Saves the newest file under the plug-in jar's name in the server's update folder. */
    private boolean download() {
        File target = new File(plugin.getServer().getUpdateFolderFile(), file.getName());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(latestFileLink).openConnection();
            try (InputStream in = connection.getInputStream()) {
                redirectFileLink = connection.getURL().toString();
                target.getParentFile().mkdirs();
                // The file is saved as it arrives; the public Updater also unpacks a downloaded
                // zip.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        if (announce) {
            plugin.getLogger().info("Downloaded " + latestName + " to " + target);
        }
        return true;
    }

    public UpdateResult getResult() {
        return result;
    }

    public String getLatestName() {
        return latestName;
    }

    public String getLatestType() {
        return latestType;
    }

    public String getLatestFileLink() {
        return latestFileLink;
    }

    public String getLatestGameVersion() {
        return latestGameVersion;
    }

    public String getRedirectFileLink() {
        return redirectFileLink;
    }
}
