package io.github.bravizo.signboard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The update check 100 ticks after enabling, the config upgrade, and the operators' join notice. */
class UpdatesIT {

    /**
     * Served for every request path ending in .jar, so the auto test can compare the downloaded
     * file byte for byte.
     */
    static final byte[] NEW_JAR = "a newer SignBoard".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path folder;

    HttpServer files;

    @AfterEach
    void stopFiles() {
        // Null when the test never called serve; stop(0) closes the listener without waiting for
        // open exchanges to finish.
        if (files != null) {
            files.stop(0);
        }
    }

    /** Serves a file list whose newest file is named "SignBoard v" + version, and that file. */
    String serve(final String version) throws IOException {
        // Port 0 lets the system pick a free port, which is read back just below, so tests never
        // clash on a fixed port.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String host = "http://127.0.0.1:" + files.getAddress().getPort();
        files.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // One context on "/" answers every path. The stub asks for
                // /servermods/files?projectIds=..., which gets the JSON list. The stub takes the
                // last entry as the newest, so only the second entry's version is compared, and
                // that entry's downloadUrl ends in .jar so that fetching it returns NEW_JAR.
                byte[] body = exchange.getRequestURI().getPath().endsWith(".jar") ? NEW_JAR
                        : ("[{\"name\":\"SignBoard v1.0.2\",\"downloadUrl\":\"" + host + "/old.jar\"},"
                                + "{\"name\":\"SignBoard v" + version + "\",\"releaseType\":\"release\",\"gameVersion\":\"1.12\","
                                + "\"downloadUrl\":\"" + host + "/SignBoard.jar\"}]").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        files.start();
        return host;
    }

    void write(String path, String... lines) throws IOException {
        File file = new File(folder.toFile(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    List<String> checkAfterEnabling(String updates, String updaterConfig) throws Exception {
        // 1.1.0 is the value the merge test expects in config.yml after an upgrade.
        write("plugins/SignBoard/config.yml", "version: 1.1.0", "updates: " + updates);
        if (updaterConfig != null) {
            write("plugins/Updater/config.yml", updaterConfig);
        }
        TestHost host = new TestHost(folder.toFile());
        // perform adds five ticks after the line, so the check due at tick 100 has run before stop
        // collects the errors.
        List<String> said = host.perform("tick 100");
        host.stop();
        return said;
    }

    @Test
    void newerFileIsOnlyReportedWithCheck() throws Exception {
        // 1.2.0 beats the plug-in's 1.1.0 at the second number, so the stub finds an update; with
        // check, no jar may reach the update folder.
        List<String> said = checkAfterEnabling("check", "host: " + serve("1.2.0"));
        assertTrue(said.contains("[console] An update was found, but not downloaded or installed."), said.toString());
        assertFalse(new File(folder.toFile(), "plugins/update/SignBoard.jar").exists());
    }

    @Test
    void newerFileIsDownloadedWithAuto() throws Exception {
        List<String> said = checkAfterEnabling("auto", "host: " + serve("1.2.0"));
        assertTrue(said.contains("[console] An update was installed and will be activated on the next server restart."), said.toString());
        assertArrayEquals(NEW_JAR, Files.readAllBytes(new File(folder.toFile(), "plugins/update/SignBoard.jar").toPath()));
    }

    @Test
    void sameVersionIsTheLatest() throws Exception {
        // Equal versions: 1.1.0 splits into 1, 1, 0 on both sides and no number differs, so the
        // stub answers that there is no update.
        List<String> said = checkAfterEnabling("auto", "host: " + serve("1.1.0"));
        assertTrue(said.contains("[console] You have the latest version: SignBoard version 1.1.0"), said.toString());
    }

    @Test
    void disabledUpdaterChecksNothing() throws Exception {
        // The stub returns disabled before making any request; the newline inside the one argument
        // makes two YAML lines.
        List<String> said = checkAfterEnabling("check", "disable: true\nhost: " + serve("1.2.0"));
        assertTrue(said.contains("[console] No check was performed, the disable parameter in the Updater config.yml is set to true."), said.toString());
    }

    @Test
    void noHostFailsAndVerboseCheckTellsWhatItRead() throws Exception {
        // Without an Updater config the stub writes one with an empty host, so the list URL has no
        // protocol and fails to open; the assertion below reads that empty host back.
        List<String> said = checkAfterEnabling("check", null);
        assertTrue(said.contains("[console] An update was found, but the download failed. This is probably temporary."), said.toString());
        assertEquals("", YamlConfiguration.loadConfiguration(new File(folder.toFile(), "plugins/Updater/config.yml")).getString("host"));

        // The config written by the first run is replaced by one naming a live host, and a new
        // TestHost starts in the same folder.
        write("plugins/Updater/config.yml", "host: " + serve("1.2.0"));
        TestHost host = new TestHost(folder.toFile());
        // The console's update command prints what the stub read from the newest entry, here its
        // name and game version.
        said = host.perform("console sb update");
        assertTrue(said.contains("[console] Latest Name: SignBoard v1.2.0"), said.toString());
        assertTrue(said.contains("[console] Latest GameVersion: 1.12"), said.toString());
        host.stop();
    }

    @Test
    void oldConfigIsBackedUpAndMergedWithAuto() throws Exception {
        // 1.0.2 is older than the config version the jar expects, which starts the upgrade;
        // view_distance is a user's value that must survive the merge.
        write("plugins/SignBoard/config.yml", "version: 1.0.2", "updates: auto", "view_distance: 7");
        TestHost host = new TestHost(folder.toFile());
        // The upgrade needs no runner lines; the files are checked once the server has stopped.
        host.stop();
        File data = host.plugin.getDataFolder();
        for (String name : new String[] {"config.yml", "boards.yml", "signs.yml", "attachments.yml", "entities.yml"}) {
            assertTrue(new File(data, "version_1.0.2_backup/" + name).isFile(), name);
        }
        String merged = new String(Files.readAllBytes(new File(data, "config.yml").toPath()), StandardCharsets.UTF_8);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        assertEquals(7, config.getInt("view_distance", 0));
        assertEquals("1.1.0", config.getString("version"));
        // The merged file must keep the new config's comment directly above the old value.
        assertTrue(merged.contains("# How far away, in blocks, a player sees a sign's board.\nview_distance: 7"), merged);
        assertFalse(new File(data, "config.yml.new").exists());
    }

    @Test
    void oldConfigStaysWithCheckAndTheNewOneLandsBeside() throws Exception {
        write("plugins/SignBoard/config.yml", "version: 1.0.2", "updates: check", "view_distance: 7");
        // The host is stopped only at the end, so the files are read while the plug-in is still
        // enabled.
        TestHost host = new TestHost(folder.toFile());
        File data = host.plugin.getDataFolder();
        YamlConfiguration kept = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        assertEquals("1.0.2", kept.getString("version"));
        assertEquals("1.1.0", YamlConfiguration.loadConfiguration(new File(data, "config.yml.new")).getString("version"));
        assertTrue(new File(data, "version_1.0.2_backup/config.yml").isFile());

        // the console can ask for it again
        new File(data, "config.yml.new").delete();
        // The .new file was deleted first, so this shows that the command writes it anew rather
        // than finding the one left at enabling.
        host.perform("console sb updateconfig");
        assertTrue(new File(data, "config.yml.new").isFile());
        host.stop();
    }

    @Test
    void anOperatorIsToldOncePerVersion() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        // The 100 ticks let scheduled work run before the output is read.
        List<String> said = host.perform("join Steve op", "tick 100");
        assertTrue(said.contains("[Steve] SignBoard was updated to version 1.1.0"));
        assertTrue(said.contains("[Steve] Check the change history with /sb version 1.1.0"));
        // Once the version is recorded, a second join by the same operator and a join by a
        // non-operator must both pass without the notice.
        said = host.perform("quit", "join Steve op", "tick 100", "join Alex", "tick 100");
        assertFalse(said.toString().contains("SignBoard was updated"), said.toString());
        // The record names the last player who was told, read from the plug-in's data folder.
        assertEquals("Steve", host.data("version_history.yml").getString("last_version_notified"));
        host.stop();
    }
}
