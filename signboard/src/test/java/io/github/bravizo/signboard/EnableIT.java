/*
 * Starts a TestHost in an empty folder and checks that enabling writes each listed data file under
 * plugins/SignBoard, logs the version read from the plugin description, answers a bare /sb, and
 * leaves Disabled SignBoard as the last console line once the host stops.
 */
package io.github.bravizo.signboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnableIT {

    @TempDir
    Path folder;

    @Test
    void enablingMakesTheDataFilesAndAnswersSb() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        String version = host.plugin.getDescription().getVersion();
        for (String name : Arrays.asList("signs.yml", "boards.yml", "attachments.yml", "entities.yml",
                "version_history.yml", "config.yml", "actions.yml")) {
            // The file name is the assertion message, so a failure names the file not found.
            assertTrue(new File(folder.toFile(), "plugins/SignBoard/" + name).isFile(), name);
        }
        assertTrue(host.output.contains("[console] Enabled SignBoard. Running version " + version));
        List<String> said = host.perform("join Alex", "/sb");
        assertTrue(said.contains("[Alex] SignBoard expands a sign's text to the scoreboard."));
        assertTrue(said.contains("[Alex] /sb help full - Shows long list of all SignBoard commands."));
        host.stop();
        assertEquals("[console] Disabled SignBoard", host.output.get(host.output.size() - 1));
    }
}
