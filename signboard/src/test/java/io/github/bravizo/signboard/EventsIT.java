/*
 * Checks how the plugin reacts to game events, each test with its own TestHost; two tests stop one
 * host and start a second on the same folder, so only what was written to the data files carries
 * boards, signs and actions across the restart. Commands run by actions are read from
 * getDispatchedCommands, where "[X runs]" names the player a command ran as, showing {PName}
 * filled in with that player.
 */
package io.github.bravizo.signboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signs placed, broken and clicked, worlds loaded, entities attacked and killed. */
class EventsIT {

    /**
     * Both hosts in a restart test share this folder, which is how the second finds the first
     * one's files.
     */
    @TempDir
    Path folder;

    @Test
    void placingRecordsASignAndBreakingForgetsIt() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        host.perform("join Alex", "/sb board new shop", "sign 3 64 0 post x|||");
        // signs.yml records a placed sign under the placer's UUID, then the world, then x_y_z.
        String key = "signs." + host.player("Alex").getUniqueId() + ".world.3_64_0";
        assertNotNull(host.data("signs.yml").getString(key));
        // Breaking the sign forgets it in signs.yml and drops its attachment, so Alex, still
        // looking there, sees no board.
        host.perform("look 3 64 0", "/sb sign attach shop", "break 3 64 0");
        assertNull(host.data("signs.yml").getString(key));
        assertNull(host.data("attachments.yml").getString("attachments.world.3_64_0"));
        assertEquals(Collections.emptyList(), host.sidebar("Alex"));
        host.stop();
    }

    @Test
    void aWorldThatLoadsGetsItsSignsBack() throws Exception {
        TestHost first = new TestHost(folder.toFile());
        // The nether is made and Alex moved into it, so the sign and its attachment belong to a
        // second world.
        first.perform("join Alex", "/sb board new shop", "world nether", "at 0.5 64 0.5 nether", "sign 3 64 0 post x|||",
                "look 3 64 0", "/sb sign attach shop");
        first.stop();

        // restarted without the nether; it loads later, as saved, with the sign standing
        TestHost host = new TestHost(folder.toFile());
        // The board shows only after the nether is loaded and Alex looks at the sign from inside
        // it.
        host.perform("join Alex", "world nether", "at 0.5 64 0.5 nether", "look 3 64 0");
        assertEquals("===== [shop] =====", host.sidebar("Alex").get(0));
        host.stop();
    }

    @Test
    void signsAndEntitiesKeepTheirBoardsAndOnclickAcrossARestart() throws Exception {
        TestHost first = new TestHost(folder.toFile());
        LivingEntity cow = first.spawn("spawn COW 3.5 64 0.5");
        first.perform("join Alex", "perm signboard.signcmds true", "/sb board new shop", "sign 0 64 3 post x|||",
                "look 0 64 3", "/sb sign attach shop", "/sb sign onclick say hi {PName}", "look " + cow.getEntityId(),
                "/sb entity attach shop");
        first.stop();

        TestHost host = new TestHost(folder.toFile());
        // The first entity of the restarted world is taken as the saved cow, and its current
        // entity id is used for look.
        Entity again = host.server.getWorld("world").getEntities().get(0);
        host.perform("join Alex", "look " + again.getEntityId());
        assertEquals("===== [shop] =====", host.sidebar("Alex").get(0));
        host.perform("look 0 64 3");
        assertEquals("===== [shop] =====", host.sidebar("Alex").get(0));
        // The onclick saved before the restart still runs, with {PName} filled in as the clicker.
        host.perform("click 0 64 3");
        assertTrue(host.server.getDispatchedCommands().contains("[Alex runs] say hi Alex"));
        host.stop();
    }

    @Test
    void clickingARecordedSignRunsItsOnclickAsTheClicker() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        host.perform("join Alex", "perm signboard.signcmds true", "/sb board new shop", "sign 3 64 0 post x|||",
                "look 3 64 0", "/sb sign attach shop", "/sb sign onclick say hi {PName}", "join Bob", "click 3 64 0");
        // Alex set the onclick, but Bob clicks, so the command runs as Bob with his name.
        assertTrue(host.server.getDispatchedCommands().contains("[Bob runs] say hi Bob"));
        host.stop();
    }

    @Test
    void attackingByHandOrArrowRunsOnattackAsTheAttacker() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        LivingEntity cow = host.spawn("spawn COW 0.5 64 4.5");
        host.perform("join Alex", "perm signboard.entitycmds true", "/sb board new shop", "look " + cow.getEntityId(),
                "/sb entity attach shop", "/sb entity onattack say ouch {PName}", "join Bob", "hit " + cow.getEntityId(),
                "hit " + cow.getEntityId() + " arrow");
        // One melee hit and one arrow hit each run onattack once, so exactly two runs are counted
        // for Bob.
        assertEquals(2, Collections.frequency(host.server.getDispatchedCommands(), "[Bob runs] say ouch Bob"));
        host.stop();
    }

    @Test
    void killingRunsOnkillThenForgetsTheEntity() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        LivingEntity cow = host.spawn("spawn COW 0.5 64 4.5");
        host.perform("join Alex", "perm signboard.entitycmds true", "/sb board new shop", "look " + cow.getEntityId(),
                "/sb entity attach shop", "/sb entity onkill say got {PName}", "join Bob", "kill " + cow.getEntityId());
        // The kill runs onkill as the killer, and the entity is then gone from both entities.yml
        // and actions.yml.
        assertTrue(host.server.getDispatchedCommands().contains("[Bob runs] say got Bob"));
        assertNull(host.data("entities.yml").get("entities." + cow.getUniqueId()));
        assertNull(host.data("actions.yml").get("actions.entities." + cow.getUniqueId()));
        host.stop();
    }
}
